package com.lanmetra.util.cast;

/**
 * The player side of casting: told by CastSessionListener about the cast session and the
 * receiver's playback.
 */
public interface CastPlaybackListener {
    /**
     * The receiver's player state changed.
     *
     * @param playbackState A MediaStatus player state: 1 idle, 2 playing, 3 paused, 4 buffering.
     * @param playWhenReady True while the receiver plays or buffers to play.
     */
    void onCastPlayerStateChanged(int playbackState, boolean playWhenReady);

    /**
     * @return True when the current item can be played on the receiver.
     */
    boolean canCastCurrentItem();

    /**
     * The receiver failed to play the current item.
     */
    void onPlaybackError();

    /**
     * @return True while playback is on this device rather than on the receiver.
     */
    boolean isLocalPlayback();

    /**
     * A cast session began (true) or ended (false).
     */
    void onCastSessionChanged(boolean castActive);
}
