/*
 * Names the states a media player moves through during playback, for code that tracks and switches
 * on them.
 */
package com.lanmetra.util;

/**
 * The states of the media player.
 */
public enum PlayerState {
    Idle,
    Preparing,
    Prepared,
    Started,
    Paused,
    Stopped,
    PlaybackCompleted,
    Seeking,
    Error,
    End,
    /**
     * Playback is moving between the device and a cast receiver.
     */
    PlaybackLocationChanged
}
