/*
 * Plays the served sermons feed from the app's home screen, sets shuffle, a repeat mode and a
 * paused position, then releases the player and checks that a fresh instance reads all of them
 * back. The modes are expected in the preferences as soon as they change. The playlist and
 * position come back only when the feed is loaded again, and playback then resumes at the saved
 * spot.
 */
package com.lanmetra.thechurchapp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.databinding.Observable;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.thechurchapp.AppRun;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.PlayerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the player keeps in the preferences: the repeat and shuffle modes and the now-playing
 * playlist with its positions, read again by the next player.
 */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingRestoreTest {
    @Test
    public void modesAndNowPlayingStateOutliveThePlayer() throws Exception {
        String feed = AppRun.serve().getBaseUrl() + "/apps/H6TBW5/feeds/sermons.xml";
        Activity activity = AppRun.launch(new Intent(Intent.ACTION_MAIN));
        // The home screen shows "Welcome" once its data is in, and only then is the tab bar
        // switched.
        AppRun.waitFor(() -> AppRun.shownText(activity, "Welcome") != null);
        ((BottomNavigationView) activity.findViewById(R.id.bottom_tabbar)).setSelectedItemId(3);
        AudioPlayer player = AudioPlayer.getInstance();
        AppRun.waitFor(() -> player.getState() == PlayerState.Started);
        // Pausing first keeps the session alive but still, so its position can be set and saved.
        activity.findViewById(R.id.nowplaying_play).performClick();

        // the action menu's shuffle and repeat entries; repeat cycles none, all, one, none
        activity.findViewById(R.id.media_action_menu_button).performClick();
        ListView menu = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // Row 0 of the action menu toggles shuffle and row 1 advances the repeat mode; the same
        // list is clicked again for each step.
        menu.performItemClick(null, 0, 0);
        assertTrue(player.isShuffleEnabled());
        for (AudioPlayer.RepeatMode mode : new AudioPlayer.RepeatMode[] {AudioPlayer.RepeatMode.REPEAT_ALL,
                AudioPlayer.RepeatMode.REPEAT_ONE, AudioPlayer.RepeatMode.REPEAT_NONE, AudioPlayer.RepeatMode.REPEAT_ALL}) {
            menu.performItemClick(null, 1, 1);
            // Four clicks walk through ALL, ONE, NONE and back to ALL, and each mode is written at
            // once as its toString under "AudioPlayerPrefRepeat".
            assertEquals(mode, player.getRepeatMode());
            assertEquals(mode.toString(), TheChurchApp.getDefaultPreferences().getString("AudioPlayerPrefRepeat", null));
        }

        MediaBottomControls controls = activity.findViewById(R.id.media_bottom_controls);
        SeekBar bar = activity.findViewById(R.id.nowplaying_seek);
        controls.onStartTrackingTouch(bar);
        bar.setProgress(60);
        // Position 60, taken while paused, is where the next player must resume.
        controls.onStopTrackingTouch(bar);

        // the app closes while the session is paused: the state is saved; the player goes
        AudioPlayer.releaseAudioPlayer();
        player.release();
        AudioPlayer.releaseAudioPlayer();

        // the next start's player opens the feed and resumes where the last one was
        AudioPlayer next = AudioPlayer.getInstance();
        // A different instance, whose shuffle and repeat settings can only come from the
        // preferences.
        assertTrue(next != player && next.isShuffleEnabled());
        assertEquals(AudioPlayer.RepeatMode.REPEAT_ALL, next.getRepeatMode());
        long[] resumedAt = {-1};
        next.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                // Captures the position at the first Started only; -1 means playback has not
                // started yet.
                if (next.getState() == PlayerState.Started && resumedAt[0] < 0) {
                    resumedAt[0] = next.getPlayer().getCurrentPosition();
                }
            }
        });
        // Loading the same feed again is what brings the saved playlist and position back into
        // play.
        NavigationHandler.CreateHandler("audio", Uri.parse(feed)).loadData();
        AppRun.waitFor(() -> resumedAt[0] >= 0);
        assertEquals(60, resumedAt[0]);
        assertEquals(2, next.getPlaylistSize());
    }
}
