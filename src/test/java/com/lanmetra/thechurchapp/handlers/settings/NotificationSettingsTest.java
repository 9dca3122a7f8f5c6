/*
 * Opens the notification channel settings from the home screen's Settings row and checks that the
 * toggles reach the server. Pausing the ActivityController is what triggers each upload.
 * SettingsTest.uploadedStates reads the channel states from the body served under settings.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import static com.lanmetra.thechurchapp.handlers.settings.SampleScreens.served;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import com.lanmetra.thechurchapp.AppRun;
import com.lanmetra.thechurchapp.handlers.table.ListScreens;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {
    private static SwitchCompat rowSwitch(Activity screen, String text) {
        View view = AppRun.shownText(screen, text);
        // Climbs to the list's direct child, which is the row, and returns its toggle; a text
        // outside any ListView makes the loop fail.
        while (!(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        return view.findViewById(R.id.toggle_switch);
    }

    @Test
    public void channelSwitchesAreUploadedAndTheMasterSwitchTurnsThemOff() throws Exception {
        Activity main = SampleScreens.launch();
        ActivityController<SettingsActivity> settings = SettingsTest.open(SampleScreens.tapHomeRow(main, "Settings"));
        AppRun.waitFor(() -> AppRun.shownText(settings.get(), "Notifications") != null);
        ActivityController<SettingsActivity> channels = SettingsTest.openRow(settings.get(), "Notifications");
        SettingsActivity screen = channels.get();
        AppRun.waitFor(() -> AppRun.shownText(screen, "Events") != null);
        // The master switch row reads On while notifications are enabled, and Off once they are
        // turned off.
        assertNotNull(AppRun.shownText(screen, "On"));
        assertTrue(rowSwitch(screen, "Sermon alerts").isChecked());

        // a tap on the row flips its switch; pausing uploads the changed states
        ListScreens.tap(screen, "Events");
        assertTrue(rowSwitch(screen, "Events").isChecked());
        // Pausing the screen sends the changed states; the wait ends when a settings body has been
        // served.
        channels.pause();
        AppRun.waitFor(() -> served("settings") != null);
        assertEquals("true", SettingsTest.uploadedStates("settings").get("events"));
        // The body also carries the app key, which is sent along with the states.
        assertTrue(served("settings"), served("settings").contains("\"appkey\":\"H6TBW5\""));

        // the master switch off: stored, shown, and every channel uploaded as off
        channels.resume();
        rowSwitch(screen, "On").performClick();
        AppRun.waitFor(() -> AppRun.shownText(screen, "Off") != null);
        // The master state is stored per app key, so it is read back with the same key that the
        // upload sent.
        assertFalse(SettingsHandler.notificationsEnabled("H6TBW5"));
        channels.pause();
        // Waiting for events to turn false and then checking sermons, which was still switched on,
        // shows that the master switch uploads every channel as off.
        AppRun.waitFor(() -> "false".equals(SettingsTest.uploadedStates("settings").get("events")));
        assertEquals("false", SettingsTest.uploadedStates("settings").get("sermons"));
    }
}
