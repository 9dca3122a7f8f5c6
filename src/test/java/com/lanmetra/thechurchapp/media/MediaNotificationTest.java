/*
 * Drives the sample app's playlist through its playback service and checks the notification that
 * service shows, the intents behind its buttons, media-key and headset broadcasts, and where a tap
 * on the notification leads. The test gets the service by binding to it, then hands it by hand the
 * start intent the player queued, because the host records started services instead of running
 * them. After each broadcast or pending-intent send it idles the main looper so receivers run
 * before the asserts. It re-reads the notification every time because the service replaces it as
 * the state changes.
 */
package com.lanmetra.thechurchapp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.thechurchapp.AppRun;
import com.lanmetra.thechurchapp.handlers.settings.SampleScreens;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.PlayerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * The playback notification and the media keys, on the "Sermons" tab's playlist.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaNotificationTest.CopyingPendingIntent.class)
public class MediaNotificationTest {
    /**
     * A pending intent keeps a copy of its intent on a device; the host keeps the caller's object,
     * so the buttons built from one intent would all send the last key put in it.
     */
    @Implements(PendingIntent.class)
    public static class CopyingPendingIntent extends ShadowPendingIntent {
        @Implementation
        protected static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
            // The copy constructor takes the action, component and extras as they stand at this
            // call, so a later putExtra on the caller's intent no longer changes this button's
            // intent.
            return ShadowPendingIntent.getBroadcast(context, requestCode, new Intent(intent), flags);
        }
    }

    /**
     * The test application, used for broadcasts, for binding and for the notification manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by the bind callback below, which runs when the main looper is idled; null before
     * that.
     */
    private MediaPlaybackService service;

    private Notification shownNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected at every read, so each state change must replace
        // the shown notification rather than add a second one.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    private void mediaKey(int action, int keyCode) {
        // The explicit component sends the key straight to MediaIntentReceiver, with the KeyEvent
        // in EXTRA_KEY_EVENT as a system media-button broadcast carries it.
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(app, MediaIntentReceiver.class));
        app.sendBroadcast(intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        // Broadcast delivery is queued on the main looper; idling it makes the receiver act before
        // the caller's assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notificationShowsTheItemAndItsButtonsAndMediaKeysReachThePlayer() throws Exception {
        Activity activity = SampleScreens.launch();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_tabbar)).setSelectedItemId(3);
        AudioPlayer player = AudioPlayer.getInstance();
        // Playback starts asynchronously once the tab has loaded its playlist, so the test polls
        // for Started.
        AppRun.waitFor(() -> player.getState() == PlayerState.Started);

        // the player started its service in the foreground; the system then starts it
        app.bindService(new Intent(app, MediaPlaybackService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((MediaPlaybackService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Runs the queued connection so that service is set before it is used below.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService returns the intent the player passed to startService; feeding it
        // to onStartCommand with flags 0 and start id 1 does what the system would, and the
        // notification asserted next comes from it.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);

        Notification notification = shownNotification();
        assertEquals("The Good Shepherd", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Pastor Smith", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Three actions: the sends below show that index 1 toggles play and pause and index 2
        // skips forward.
        assertEquals(3, notification.actions.length);

        notification.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayerState.Paused, player.getState());
        // The toggle's icon follows the state, so once paused it shows the play drawable.
        assertEquals(R.drawable.button_notification_play, shownNotification().actions[1].getIcon().getResId());

        shownNotification().actions[2].actionIntent.send();
        // After a skip the player is only Prepared, not Started, so the later headset press is
        // what restarts it.
        AppRun.waitFor(() -> player.getState() == PlayerState.Prepared);
        assertEquals(1, player.getCurrentIndex());
        // The notification is rebuilt for the new item, so its title now reads the second entry.
        assertEquals("Evening Prayer", shownNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // a headset's button toggles on its press only; unplugging the headset pauses
        mediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        // From Prepared, the press moves the player to Started; the release that follows must
        // leave it there.
        assertEquals(PlayerState.Started, player.getState());
        mediaKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(PlayerState.Started, player.getState());
        mediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(PlayerState.Paused, player.getState());
        mediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(PlayerState.Started, player.getState());
        // The system's becoming-noisy broadcast, sent when audio output is about to leave a
        // headset.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayerState.Paused, player.getState());

        // tapping the notification opens the player screen on the loaded playlist
        Activity screen = AppRun.start(shadowOf(shownNotification().contentIntent).getSavedIntent());
        // The content intent opens MediaActivity itself.
        assertTrue(screen instanceof MediaActivity);
        TextView title = screen.findViewById(R.id.media_info_view).findViewById(R.id.title);
        // The screen shows the item the player already holds, index 1, rather than restarting the
        // playlist at 0.
        assertEquals("Evening Prayer", title.getText().toString());
        assertEquals(1, player.getCurrentIndex());
    }
}
