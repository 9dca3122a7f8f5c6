/*
 * Inflates media_layout into this FrameLayout and keeps its five parts, passing each refresh on to
 * them. refreshMetadata covers the background, info and top controls. refresh also reattaches the
 * video, syncs the bottom controls and sets both control bars' visibility from AudioPlayer.
 * release passes on to the top controls and the video frame.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.widget.FrameLayout;

import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ViewUtils;

/**
 * The player screen: backdrop, video, top controls, now-playing info and transport controls
 * (layout media_layout). MediaFragment refreshes it when AudioPlayer's properties change.
 */
public class MediaPlayerView extends FrameLayout {
    private MediaBackgroundView backgroundView;
    private MediaVideoFrame videoFrame;
    private MediaTopControls topControls;
    private MediaInfoView infoView;
    private MediaBottomControls bottomControls;

    public MediaPlayerView(Context context) {
        super(context);

        // The ids must exist in media_layout, or a field stays null and the first refresh throws.
        ViewUtils.inflate(R.layout.media_layout, this, context);
        backgroundView = findViewById(R.id.media_background_view);
        videoFrame = findViewById(R.id.media_video_frame);
        topControls = findViewById(R.id.media_top_controls);
        infoView = findViewById(R.id.media_info_view);
        bottomControls = findViewById(R.id.media_bottom_controls);
        refresh();
    }

    /**
     * The current item's text and artwork changed.
     */
    public void refreshMetadata() {
        backgroundView.refresh();
        infoView.refresh();
        topControls.refreshState();
    }

    /**
     * The player's state changed. In picture-in-picture only the video shows.
     */
    public void refresh() {
        refreshMetadata();
        videoFrame.refreshAttachment();
        bottomControls.syncPlayerState();

        boolean showControls = !AudioPlayer.getInstance().isPictureInPicture();
        // Visibility is set on every refresh, so leaving picture-in-picture brings the bars back
        // on the next call.
        ViewUtils.setVisible(topControls, showControls);
        ViewUtils.setVisible(bottomControls, showControls);
    }

    public void release() {
        topControls.release();
        videoFrame.release();
    }
}
