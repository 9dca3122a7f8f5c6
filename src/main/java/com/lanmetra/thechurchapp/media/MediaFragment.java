/*
 * Hosts the full player view and keeps it in step with AudioPlayer. Each property change redraws
 * either just the metadata or the whole view. The change callback is attached when the view is
 * created and removed in onDestroy, which also releases the view. onPause sets the player's
 * restoreOnResume flag and onResume clears it again.
 */
package com.lanmetra.thechurchapp.media;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.Observable;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;

/**
 * Main fragment to show music controls
 *
 */

public class MediaFragment extends HandlerFragment {
    /**
     * Null before onCreateView and after onDestroy; each use checks for this.
     */
    private MediaPlayerView layout = null;

    private Observable.OnPropertyChangedCallback mediaPlaybackChangeCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observable, int propertyId) {

            switch (propertyId) {
                // Binding property id 2: the item metadata changed
                case 2:
                    if (layout != null) {
                        layout.refreshMetadata();
                    }
                    break;
                default:
                    if (layout != null) {
                        layout.refresh();
                    }
                    break;
            }
        }
    };

    @SuppressLint("ValidFragment")
    public MediaFragment(PlaylistHandler handler) {
        super(handler);
    }

    public MediaFragment() {
        super();

    }

    @Override
    public int getSupportedOrientations() {
        // From Android P on, USER follows the device's rotation lock. Older versions use SENSOR,
        // which rotates with the sensor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            return ActivityInfo.SCREEN_ORIENTATION_USER;

        return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    }

    @Override
    protected boolean supportsConnectionBar() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The player screen adds no options menu items.
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = new MediaPlayerView(getActivity());
        // Registered on the AudioPlayer singleton, which outlives this fragment; onDestroy removes
        // it.
        AudioPlayer.getInstance().addOnPropertyChangedCallback(mediaPlaybackChangeCallback);

        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AudioPlayer.getInstance().removeOnPropertyChangedCallback(mediaPlaybackChangeCallback);
        if(layout != null) {
            layout.release();
        }

        layout = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stays true while the fragment is out of the foreground, until onResume clears it.
        AudioPlayer.getInstance().restoreOnResume = true;
        if(layout != null) {
            layout.refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no active session and no saved playlist there is nothing to show. The player
        // screen closes before the flag is cleared; a tab in the main screen stays.
        if(getActivity() instanceof MediaActivity && !AudioPlayer.getInstance().isSessionActive() &&  !AudioPlayer.getInstance().hasSavedPlaylist()) {
            getActivity().finish();
            return;
        }

        AudioPlayer.getInstance().restoreOnResume = false;
        if(layout != null) {
            // Redraws at once, so the view shows the player's current state after being away.
            layout.refresh();
        }
    }
}
