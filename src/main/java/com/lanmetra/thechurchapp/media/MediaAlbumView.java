/*
 * Shows the current AudioPlayer item as rounded artwork on a tinted background, with a badge for
 * its download state. Each constructor inflates media_album_view and calls refresh, which loads
 * the artwork and updates the badge only on the first pass or while the player is preparing. While
 * attached to a window, the view listens to PlaylistLibrary, so download-state changes update the
 * badge between refreshes. In the layout editor it only inflates the layout and never touches the
 * player or the library.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;

import com.bumptech.glide.request.RequestOptions;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.ViewHelper;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.glide.GlideApp;
import com.lanmetra.util.glide.GlideImages;
import com.lanmetra.util.glide.transformations.RoundedArtworkTransform;

public class MediaAlbumView extends ConstraintLayout implements PlaylistLibrary.Listener {

    /**
     * Last state seen by refresh. Field initializers run before the constructor body, so the
     * refresh in initView always sees Idle and binds.
     */
    private PlayerState playbackState = PlayerState.Idle;

    public MediaAlbumView(Context context) {
        super(context);

        initView();
    }

    public MediaAlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public MediaAlbumView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    private void initView() {
        // Edit-mode rendering uses a plain inflate and skips refresh, so the preview never reads
        // the player singleton.
        if (isInEditMode())
            ViewUtils.inflate(R.layout.media_album_view, this, getContext());
        else {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            DataBindingUtil.inflate(inflater, R.layout.media_album_view, this, true);

            refresh();
        }
    }

    private void bindArtwork() {
        final ImageView artwork = findViewById(R.id.artwork);

        if (artwork != null) {
            String defaultColorString = "#141414";

            // use the artwork color, if provided, otherwise use the default
            int color = ColorUtils.parseColor(AudioPlayer.getInstance().getActiveColorHex());

            // Falls back to the dark default when parsing gives 0 or when white on that color
            // fails the contrast check, so light content drawn over it stays readable.
            if (color == 0 || !ColorUtils.hasSufficientContrast(color, Color.WHITE))
                color = ColorUtils.parseColor(defaultColorString);

            View colorView = findViewById(R.id.background_view_tintable);
            ViewUtils.setBackgroundTint(colorView, color);

            // wait until the view has been measured before loading the images
            ViewTreeObserver vto = getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Width is 0 before layout. In that case the listener stays registered and
                    // tries again on the next pre-draw, so styling and loading use the measured
                    // size.
                    if (getWidth() > 0) {
                        int width = getWidth();
                        int height = getHeight();

                        ViewHelper.applyThumbnailStyle(GlideApp.with(TheChurchApp.getAppContext()), MediaAlbumView.this, width, height,
                                ColorUtils.withAlpha(Color.WHITE, .2f), .6f, false);

                        // generate artwork image
                        RequestOptions options = GlideImages.defaultOptions()
                                .transform(new RoundedArtworkTransform(getContext(), ViewUtils.dpToPx(3.0), 0));

                        GlideImages.load(AudioPlayer.getInstance().getAlbumArtSource(),
                                GlideApp.with(getContext()), options, null)
                                .into(artwork);

                        // Removed after the first sized pass so later frames don't reload the
                        // artwork; isAlive is checked because a dead observer throws when used.
                        if (getViewTreeObserver().isAlive())
                            getViewTreeObserver().removeOnPreDrawListener(this);
                    }

                    // Always true, so the current frame still draws.
                    return true;
                }
            });
        }
    }

    private void updateDownloadIndicator() {
        final ImageView downloadIndicator = findViewById(R.id.download_indicator);

        if (downloadIndicator != null) {
            // Without a current item there is no library lookup; a null item becomes UNKNOWN,
            // which hides the indicator.
            PlaylistItem playlistItem = (AudioPlayer.getInstance().getCurrentItem() != null) ?
                    PlaylistLibrary.getItem(AudioPlayer.getInstance().getCurrentItem()) : null;

            PlaylistItem.DownloadState downloadState = playlistItem != null ? playlistItem.downloadState : PlaylistItem.DownloadState.UNKNOWN;

            boolean visible = true;

            // DOWNLOAD_COMPLETE shows the downloaded icon, and DOWNLOAD_PENDING and
            // DOWNLOAD_IN_PROGRESS share the downloading icon; any other state, including UNKNOWN,
            // hides the indicator.
            switch (downloadState) {
                case DOWNLOAD_COMPLETE:
                    downloadIndicator.setImageResource(R.drawable.indicator_overlay_trackdownloadstate_downloaded);
                    break;
                case DOWNLOAD_PENDING:
                case DOWNLOAD_IN_PROGRESS:
                    downloadIndicator.setImageResource(R.drawable.indicator_overlay_trackdownloadstate_downloading);
                    break;
                default:
                    visible = false;
                    break;
            }

            ViewUtils.setVisible(downloadIndicator, visible);
        }
    }

    public void refresh() {
        PlayerState previousState = playbackState;
        playbackState = AudioPlayer.getInstance().getState();

        // The same gate as the activity's bar colors. For example, a Playing to Paused refresh
        // changes nothing, while any refresh during Preparing rebinds the artwork and badge for
        // the new item.
        if (previousState == PlayerState.Idle || playbackState == PlayerState.Preparing) {
            // load artwork
            bindArtwork();

            updateDownloadIndicator();
        }
    }

    //region life cycle

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (isInEditMode())
            return;

        // Registered only while attached and removed on detach, so the library stops calling this
        // view once it leaves the window.
        PlaylistLibrary.addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (isInEditMode())
            return;

        PlaylistLibrary.removeListener(this);
    }

    //endregion

    //region PlaylistLibrary.Listener implementation

    @Override
    public void onItemUpdated(PlaylistItem item) {
        // Updates for other items are ignored, since the badge only reflects the current track.
        if (item.matches(AudioPlayer.getInstance().getCurrentItem()))
            updateDownloadIndicator();
    }

    @Override
    public void onLibraryChanged() {
        // A library-wide change can affect the current item, so the badge is always recomputed.
        updateDownloadIndicator();
    }

    //endregion
}
