/*
 * Tracks audio focus for media playback and turns the system's focus changes into calls on the
 * registered listeners. requestFocus builds one focus request the first time and reuses it, so
 * abandonFocus can hand back that same request. onAudioFocusChange asks the FocusListeners whether
 * playback is busy. It then changes the volume through them, or asks the PlaybackControlListeners
 * for a pause or a restart. The two public flags carry state from a loss to the gain that follows
 * it, and abandonFocus clears them.
 */
package com.lanmetra.util;

import android.content.Context;
import android.media.AudioManager;

import androidx.media.AudioAttributesCompat;
import androidx.media.AudioFocusRequestCompat;
import androidx.media.AudioManagerCompat;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds audio focus for media playback and reacts when other apps take it: a short loss pauses
 * busy playback and a later gain resumes it, a loss that allows ducking lowers the volume until
 * focus comes back, and a permanent loss pauses for good.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    /**
     * The volume while ducked.
     */
    private static final float DUCK_VOLUME = 0.2f;

    /**
     * Told about volume changes, and asked whether playback is busy.
     */
    public interface FocusListener {
        void setVolume(float volume);

        /**
         * @return True while playback is running or about to run, so a focus loss should pause it.
         */
        boolean isPlaybackBusy();
    }

    /**
     * Asked to change the playback state.
     */
    public interface PlaybackControlListener {
        void onPlayerStateRequested(PlayerState playerState);

        void onPlayRequested();
    }

    /**
     * True while playback is paused by a short focus loss and waits for focus to resume.
     */
    public boolean pausedByFocusLoss = false;
    /**
     * True while the volume is lowered for another app.
     */
    public boolean duckedByFocusLoss = false;

    /**
     * Listeners are kept in the order they were added and are never removed, so a listener added
     * twice is called twice.
     */
    private final List<FocusListener> focusListeners = new ArrayList<>();
    private final List<PlaybackControlListener> playbackControlListeners = new ArrayList<>();
    /**
     * Built on the first requestFocus and kept for later requests and for abandoning. It stays
     * null until then, so an abandonFocus before any request only resets the flags.
     */
    private AudioFocusRequestCompat focusRequest = null;

    public void addListener(FocusListener listener) {
        focusListeners.add(listener);
    }

    public void addListener(PlaybackControlListener listener) {
        playbackControlListeners.add(listener);
    }

    /**
     * Requests audio focus for media playback.
     */
    public void requestFocus() {
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributesCompat.Builder()
                            .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                            .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
                            .build())
                    .setOnAudioFocusChangeListener(this)
                    .build();
        }

        // The result of the request is not checked here; any change in focus arrives only through
        // onAudioFocusChange.
        AudioManagerCompat.requestAudioFocus(getAudioManager(), focusRequest);
    }

    /**
     * Gives audio focus up, e.g. when playback stops, and forgets any pause or duck it caused.
     */
    public void abandonFocus() {
        if (focusRequest != null) {
            AudioManagerCompat.abandonAudioFocusRequest(getAudioManager(), focusRequest);
        }

        pausedByFocusLoss = false;
        if (duckedByFocusLoss) {
            duckedByFocusLoss = false;
            // No focus callbacks follow once focus is abandoned, so without this a ducked listener
            // would stay at DUCK_VOLUME.
            setVolume(1f);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Any focus value not listed below is ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // The duck is undone before playback resumes, so a restart never plays at the
                // lowered volume.
                if (duckedByFocusLoss) {
                    duckedByFocusLoss = false;
                    setVolume(1f);
                }
                if (pausedByFocusLoss) {
                    pausedByFocusLoss = false;
                    // Reached only after a transient loss that this helper itself paused for, so a
                    // gain never starts playback that was idle.
                    for (PlaybackControlListener listener : playbackControlListeners) {
                        listener.onPlayRequested();
                    }
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Only busy playback is ducked. A duck while paused leaves the flag false, and the
                // later gain changes nothing.
                if (isPlaybackBusy()) {
                    duckedByFocusLoss = true;
                    setVolume(DUCK_VOLUME);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (isPlaybackBusy()) {
                    // The flag is set before the pause request so that the matching gain knows to
                    // resume.
                    pausedByFocusLoss = true;
                    requestState(PlayerState.Paused);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss cancels any pending resume. A duck flag set earlier is left
                // alone, so the volume stays lowered until a gain or abandonFocus restores it.
                pausedByFocusLoss = false;
                if (isPlaybackBusy()) {
                    requestState(PlayerState.Paused);
                }
                break;
        }
    }

    private boolean isPlaybackBusy() {
        // Returns true as soon as any listener reports busy playback. With no listeners, playback
        // counts as idle and focus losses change nothing.
        for (FocusListener listener : focusListeners) {
            if (listener.isPlaybackBusy()) {
                return true;
            }
        }

        return false;
    }

    private void setVolume(float volume) {
        for (FocusListener listener : focusListeners) {
            listener.setVolume(volume);
        }
    }

    private void requestState(PlayerState playerState) {
        for (PlaybackControlListener listener : playbackControlListeners) {
            listener.onPlayerStateRequested(playerState);
        }
    }

    private AudioManager getAudioManager() {
        return (AudioManager) TheChurchApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);
    }
}
