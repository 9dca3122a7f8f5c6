/*
 * Launches the sample app, switches to the tab item with id 3 and follows its two-item playlist
 * from its automatic start to the end of the session. Each control on the player screen is driven
 * the way a user would drive it: a click on play, a tracked seek-bar drag, a short touch on the
 * skip buttons and a pick in the speed dialog. Between steps it waits on the player's state,
 * because loading, skipping and the end of an item all land asynchronously.
 */
package com.lanmetra.thechurchapp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.databinding.Observable;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.thechurchapp.AppRun;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.settings.SampleScreens;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.PlayerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The "Sermons" tab (handler "audio") through the start: the sample playlist loads into the
 * player, which plays it; the player screen's controls pause, seek, skip and change the speed.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerStartTest {
    /** A touch shorter than the long-press time, as the skip buttons' press-hold listener reads it. */
    private static void tap(View view) {
        // Both events carry the same time, so the press lasts zero milliseconds.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void sermonsTabPlaysAndItsControlsPauseSeekSkipAndChangeSpeed() throws Exception {
        Activity activity = SampleScreens.launch();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_tabbar)).setSelectedItemId(3);

        AudioPlayer player = AudioPlayer.getInstance();
        AppRun.waitFor(() -> player.getState() == PlayerState.Started);
        // The sample playlist holds two items, and playback begins at the first with playWhenReady
        // set.
        assertEquals(2, player.getPlaylistSize());
        assertEquals(0, player.getCurrentIndex());
        assertTrue(player.getPlayer().getPlayWhenReady());
        TextView title = activity.findViewById(R.id.media_info_view).findViewById(R.id.title);
        assertEquals("The Good Shepherd", title.getText().toString());

        View play = activity.findViewById(R.id.nowplaying_play);
        play.performClick();
        assertEquals(PlayerState.Paused, player.getState());
        // Pausing clears playWhenReady rather than stopping the player.
        assertFalse(player.getPlayer().getPlayWhenReady());

        // the seek bar hands the dragged-to position to the player
        MediaBottomControls controls = activity.findViewById(R.id.media_bottom_controls);
        SeekBar bar = activity.findViewById(R.id.nowplaying_seek);
        controls.onStartTrackingTouch(bar);
        bar.setProgress(50);
        controls.onStopTrackingTouch(bar);
        assertEquals(PlayerState.Paused, player.getState());
        // Progress 50 reaches the player as position 50, so the bar's units match the player's
        // position units, and a seek made while paused leaves the player paused.
        assertEquals(50, player.getPlayer().getCurrentPosition());

        tap(activity.findViewById(R.id.nowplaying_forward));
        // A skip while paused loads the next item only to Prepared, without starting it.
        AppRun.waitFor(() -> player.getState() == PlayerState.Prepared);
        assertEquals(1, player.getCurrentIndex());
        // The title view updates later than the index, so its text is polled.
        AppRun.waitFor(() -> "Evening Prayer".contentEquals(title.getText()));

        tap(activity.findViewById(R.id.nowplaying_rewind));
        AppRun.waitFor(() -> player.getState() == PlayerState.Prepared);
        // Rewind from the second item goes back to index 0.
        assertEquals(0, player.getCurrentIndex());

        activity.findViewById(R.id.media_playback_speed).performClick();
        ListView speeds = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // Row 4 of the speed list is 1.5x; the choice reaches the player and is saved under
        // "media_playback_speed" for the next player.
        speeds.performItemClick(null, 4, 4);
        assertEquals(1.5f, player.getPlayer().getPlaybackParameters().speed, 0f);
        assertEquals(1.5f, TheChurchApp.getDefaultPreferences().getFloat("media_playback_speed", 1f), 0f);

        // played to its end, an item hands on to the next; the last one ends the session
        List<String> started = new ArrayList<>();
        player.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                // Records each title once, the first time the player reports Started on it, so the
                // list shows the order in which items actually played.
                if (player.getState() == PlayerState.Started && !started.contains(player.getCurrentItem().title)) {
                    started.add(player.getCurrentItem().title);
                }
            }
        });
        play.performClick();
        // Idle is reached only after the last item ends, and the saved now-playing playlist is
        // then cleared.
        AppRun.waitFor(() -> player.getState() == PlayerState.Idle);
        assertEquals(List.of("The Good Shepherd", "Evening Prayer"), started);
        assertFalse(player.hasSavedPlaylist());
    }
}
