/*
 * Shows video from the shared AudioPlayer's ExoPlayer. It inflates a data-bound layout with the
 * player singleton as a variable and keeps its aspect-ratio frame, surface and subtitle view.
 * refreshAttachment decides from AudioPlayer flags whether to attach the ExoPlayer through
 * setPlayer, which binds the surface and listener, or to detach it. A FrameListener resizes the
 * frame to the video's aspect ratio, forwards subtitle cues, and marks video as requested once a
 * frame renders. release detaches the player and drops the view references.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.video.VideoSize;
import com.lanmetra.thechurchapp.databinding.PlayerBinding;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.PlayerState;

import java.lang.ref.WeakReference;
import java.util.List;

public class MediaVideoFrame extends FrameLayout {
    /**
     * NONE is both the starting value and a reset marker, so the next refreshAttachment counts as
     * a change.
     */
    public enum AttachState {
        NONE,
        ATTACHED,
        DETACHED,
    }

    private AspectRatioFrameLayout aspectRatioFrame;
    private SurfaceView surfaceView;
    private SubtitleView subtitleView;
    private ExoPlayer player;
    private FrameListener listener;
    private AttachState attachState = AttachState.NONE;

    public MediaVideoFrame(Context context) {
        super(context);
        init();
    }

    public MediaVideoFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private ExoPlayer getPlayer() {
        return player;
    }

    private void init() {
        // In the layout editor the layout is inflated plainly, with no binding, listener or
        // player.
        if (isInEditMode()) {
            ViewUtils.inflate(R.layout.media_video_frame, this, getContext());
            return;
        }

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewDataBinding binding = DataBindingUtil.inflate(inflater, R.layout.media_video_frame, this, true);
        binding.setVariable(PlayerBinding.VARIABLE_PLAYER, AudioPlayer.getInstance());
        ViewUtils.applyMarginPercent(binding, R.dimen.sdw_margin_percent_default);

        // The listener is created once. setPlayer adds and removes this same instance.
        listener = new FrameListener(this);
        aspectRatioFrame = findViewById(R.id.exo_content_frame);
        surfaceView = findViewById(R.id.surface_view);
        subtitleView = findViewById(R.id.exo_subtitles);
        if (subtitleView != null) {
            subtitleView.setUserDefaultStyle();
            subtitleView.setUserDefaultTextSize();
        }
    }

    /**
     * Detaches from the player, then drops references. Later listener callbacks see null views and
     * do nothing.
     */
    public void release() {
        // This must run before the views are nulled, because it clears the video surface using
        // surfaceView.
        setPlayer(null);
        aspectRatioFrame = null;
        surfaceView = null;
        subtitleView = null;
        player = null;
    }

    public void refreshAttachment() {
        ViewUtils.applyCaption(subtitleView, AudioPlayer.getInstance().getCurrentUrl());

        // Playback is blocked only when restoreOnResume is set and playback is not enabled.
        // Example: restoreOnResume true with playback disabled gives false, so the state becomes
        // DETACHED.
        boolean canBePlayed = !AudioPlayer.getInstance().restoreOnResume || AudioPlayer.getInstance().isPlaybackEnabled();
        // ATTACHED requires all four conditions: playable, video requested, a current item, and
        // ready to start.
        AttachState newAttachState = canBePlayed && AudioPlayer.getInstance().videoRequested && AudioPlayer.getInstance().getCurrentItem() != null && AudioPlayer.getInstance().isReadyToStart() ? AttachState.ATTACHED : AttachState.DETACHED;

        AttachState lastAttachState = attachState;
        attachState = newAttachState;

        // The player is rebound only when it differs from AudioPlayer's current one, so repeated
        // refreshes do not rebind.
        if (attachState == AttachState.ATTACHED && newAttachState != null && getPlayer() != AudioPlayer.getInstance().getPlayer()) {
            setPlayer(AudioPlayer.getInstance().getPlayer());
        } else if (attachState == AttachState.DETACHED && getPlayer() != null) {
            setPlayer(null);
        }

        // Example: attaching while Preparing resets attachState to NONE and leaves the player
        // attached. The next ATTACHED result then counts as a change and rechecks the state.
        if (canBePlayed && lastAttachState != attachState) {
            // attached while not paused or started - reset so the next refresh re-evaluates
            PlayerState playState = AudioPlayer.getInstance().getState();
            if (attachState == AttachState.ATTACHED && (playState != PlayerState.Paused && playState != PlayerState.Started)) {
                attachState = AttachState.NONE;
            }
        }
    }

    public void setPlayer(ExoPlayer player) {
        // Passing the same player, including null twice, returns early, so the listener is never
        // added twice.
        if (this.player == player) {
            return;
        }

        if (this.player != null) {
            // The old player loses the listener and surface before the field changes.
            this.player.removeListener(listener);
            this.player.clearVideoSurfaceView(surfaceView);
        }

        this.player = player;

        if (this.player != null) {
            this.player.setVideoSurfaceView(surfaceView);
            this.player.addListener(listener);
        }
    }

    private final static class FrameListener implements Player.Listener {
        /**
         * The weak reference lets the frame be collected while a player still holds this listener.
         * Callbacks after that do nothing.
         */
        private WeakReference<MediaVideoFrame> frameRef;

        public FrameListener(MediaVideoFrame frame) {
            frameRef = new WeakReference<>(frame);
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            MediaVideoFrame frame = frameRef.get();
            if (frame == null) return;

            if (frame.aspectRatioFrame != null) {
                float heightPX = videoSize.height;
                // The ratio is width times pixel ratio over height. Example: 1920x1080 with pixel
                // ratio 1 gives about 1.78. A height of 0 falls back to 1.
                float arValue = videoSize.height == 0 ? 1f : (videoSize.width * videoSize.pixelWidthHeightRatio) / heightPX;

                frame.aspectRatioFrame.setAspectRatio(arValue);
            }
        }

        @Override
        public void onCues(List<Cue> cues) {
            MediaVideoFrame frame = frameRef.get();
            if (frame == null) return;

            if (frame.subtitleView != null) {
                frame.subtitleView.setCues(cues);
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            // The first rendered frame sets the flag that refreshAttachment and the top controls
            // read.
            AudioPlayer.getInstance().videoRequested = true;
        }
    }
}
