package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import c.b.a.a.g0;
import c.b.a.a.s0.k;
import c.b.a.a.s0.l;
import c.b.a.a.w0.o;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.PlayerState;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Shows the shared AudioPlayer's video and subtitles while attachment conditions hold.
 */
public class MediaVideoFrame extends FrameLayout {
    public enum AttachState {
        NONE,
        ATTACHED,
        DETACHED,
    }

    private AspectRatioFrameLayout aspectRatioFrame;
    private SurfaceView surfaceView;
    private SubtitleView subtitleView;
    private g0 player;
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

    private g0 getPlayer() {
        return player;
    }

    private void init() {
        // In the editor no binding, listener or view lookups are made, so those fields stay null.
        if (isInEditMode()) {
            ViewUtils.inflate(R.layout.media_video_frame, this, getContext());
            return;
        }

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewDataBinding binding = DataBindingUtil.inflate(inflater, R.layout.media_video_frame, this, true);
        binding.setVariable(1, AudioPlayer.getInstance());
        ViewUtils.applyMarginPercent(binding, R.dimen.sdw_margin_percent_default);

        listener = new FrameListener(this);
        aspectRatioFrame = findViewById(R.id.exo_content_frame);
        surfaceView = findViewById(R.id.surface_view);
        subtitleView = findViewById(R.id.exo_subtitles);
        if (subtitleView != null) {
            subtitleView.a();
            subtitleView.b();
        }
    }

    /**
     * Drops references only. Later listener callbacks see null views and do nothing.
     */
    public void release() {
        aspectRatioFrame = null;
        surfaceView = null;
        subtitleView = null;
        player = null;
    }

    public void refreshAttachment() {
        ViewUtils.applyCaption(subtitleView, AudioPlayer.getInstance().getCurrentUrl());

        // Playable when not restoring on resume, or when playback is enabled.
        boolean canBePlayed = !AudioPlayer.getInstance().restoreOnResume || AudioPlayer.getInstance().isPlaybackEnabled();
        // The expression yields only ATTACHED or DETACHED. NONE comes only from the reset below.
        AttachState newAttachState = canBePlayed && AudioPlayer.getInstance().videoRequested && AudioPlayer.getInstance().getCurrentItem() != null && AudioPlayer.getInstance().isPlaybackReady() ? AttachState.ATTACHED : AttachState.DETACHED;

        AttachState lastAttachState = attachState;
        attachState = newAttachState;

        if (attachState == AttachState.ATTACHED && newAttachState != null && getPlayer() != AudioPlayer.getInstance().getExoPlayer()) {
            setPlayer(AudioPlayer.getInstance().getExoPlayer());
        } else if (attachState == AttachState.DETACHED && getPlayer() != null) {
            setPlayer(null);
        }

        // Checked only on a transition, and the player set above stays in place.
        if (canBePlayed && lastAttachState != attachState) {
            // attached while not paused or started - reset so the next refresh re-evaluates
            PlayerState playState = AudioPlayer.getInstance().getState();
            if (attachState == AttachState.ATTACHED && (playState != PlayerState.Paused && playState != PlayerState.Started)) {
                attachState = AttachState.NONE;
            }
        }
    }

    public void setPlayer(g0 player) {
        // The same instance returns early, so repeated refreshes never register listeners twice.
        if (this.player == player) {
            return;
        }

        // The outgoing player is given the same listener and surface view before the field is
        // replaced.
        if (this.player != null) {
            this.player.b((k) listener);
            this.player.a((g0.c_2) listener);
            this.player.a(surfaceView);
        }

        this.player = player;

        if (this.player != null) {
            this.player.b(surfaceView);
            this.player.b((g0.c_2) listener);
            this.player.d((l.a_2) listener);
        }
    }

    /**
     * Holds the frame weakly so a player keeping this listener does not keep the view reachable.
     * Callbacks after collection return early.
     */
    private final static class FrameListener implements g0.c_2, l.a_2 {
        private WeakReference<MediaVideoFrame> frameRef;

        public FrameListener(MediaVideoFrame frame) {
            frameRef = new WeakReference<>(frame);
        }

        @Override
        public void a(int width, int height) {
            o.a(this, width, height);
        }

        @Override
        public void a(int width, int height, int unappliedRotation, float pixelWidthHeightRatio) {
            MediaVideoFrame frame = frameRef.get();
            if (frame == null) return;

            if (frame.aspectRatioFrame != null) {
                float heightPX = (float)height;
                // Example: 1280x720 with pixel ratio 1.0 gives about 1.778; 720x576 with ratio
                // 1.333 gives about 1.667. A zero height falls back to 1 instead of dividing by
                // zero.
                float arValue = height == 0 ? 1f : (width * pixelWidthHeightRatio) / heightPX;

                frame.aspectRatioFrame.setAspectRatio(arValue);
            }
        }

        @Override
        public void a(List<c.b.a.a.s0.b_2> cues) {
            MediaVideoFrame frame = frameRef.get();
            if (frame == null) return;

            if (frame.subtitleView != null) {
                frame.subtitleView.a(cues);
            }
        }

        @Override
        public void b() {
            AudioPlayer.getInstance().setVideoRequested(true);
        }
    }
}
