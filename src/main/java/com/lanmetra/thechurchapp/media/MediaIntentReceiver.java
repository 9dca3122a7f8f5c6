/*
 * Turns media-button and audio-becoming-noisy broadcasts into AudioPlayer calls. onReceive maps
 * toggle, play and pause keys to a play or pause code, and handles stop, next and previous itself.
 * dispatchMediaKey then records a play or pause event and applies it.
 */
package com.lanmetra.thechurchapp.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

public class MediaIntentReceiver extends BroadcastReceiver {
    private void dispatchMediaKey(int keyCode) {
        AudioPlayer playerController = AudioPlayer.getInstance();
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            playerController.trackEvent("pause");
            // When the duration is negative, playback is stopped instead of paused.
            if (playerController.getDuration() < 0) {
                playerController.stopPlayback();
            } else {
                AudioPlayer.pausePlayback();
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            playerController.trackEvent("play");
            playerController.playOrResume();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String intentAction = intent.getAction();
        int keyCode = -1;
        if (intentAction.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            // A noisy broadcast while the player is inactive is ignored.
            if (!AudioPlayer.getInstance().isPlayerActive()) {
                return;
            }
            keyCode = KeyEvent.KEYCODE_MEDIA_PAUSE;
        } else if (intentAction.equals(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            // Only the key-down event acts, so one press is handled once and not twice.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }

            AudioPlayer playerController = AudioPlayer.getInstance();
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // Toggle keys choose pause while the player is active and play otherwise.
                    keyCode = playerController.isPlayerActive() ? KeyEvent.KEYCODE_MEDIA_PAUSE : KeyEvent.KEYCODE_MEDIA_PLAY;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    keyCode = KeyEvent.KEYCODE_MEDIA_PLAY;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    keyCode = KeyEvent.KEYCODE_MEDIA_PAUSE;
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    playerController.stopPlayback();
                    // If the player still reports active after stopPlayback, a pause is dispatched
                    // as well.
                    if (playerController.isPlayerActive()) {
                        keyCode = KeyEvent.KEYCODE_MEDIA_PAUSE;
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    playerController.fastForward();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    playerController.rewind();
                    break;
            }
        }

        // Keys that set no code, such as next, previous or any unlisted key, stop here.
        if (keyCode != -1) {
            dispatchMediaKey(keyCode);
        }
    }
}
