/*
 * Robolectric tests cover settings screens: the rows of the sample settings feed, the Location
 * row's system intent, the upload of an edited profile, and a feed that has no items. open checks
 * that an intent names SettingsActivity and keeps its controller, so a test can pause the screen,
 * and pausing is what sends the upload. uploadedStates turns what the server then holds at a path
 * into a map of sapid to value. PromptTest also uses open for the screen its dialog starts.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import static com.lanmetra.thechurchapp.handlers.settings.SampleScreens.served;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lanmetra.thechurchapp.AppRun;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.ListScreens;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The SettingStates uploaded to the path: value by sapid. */
    static Map<String, String> uploadedStates(String path) {
        Map<String, String> values = new HashMap<>();
        // Expects a JSON object with a "settings" array of objects, each with string "sapid" and
        // "value". For example, [{"sapid":"first_name","value":"Anna"}] yields first_name→Anna. A
        // repeated sapid keeps its last value. Callers must wait until served(path) is non-null,
        // because parsing null fails.
        for (JsonElement setting : JsonParser.parseString(served(path)).getAsJsonObject().getAsJsonArray("settings")) {
            values.put(setting.getAsJsonObject().get("sapid").getAsString(), setting.getAsJsonObject().get("value").getAsString());
        }
        return values;
    }

    /** Starts the settings screen the intent names, keeping its controller to pause it. */
    static ActivityController<SettingsActivity> open(Intent intent) {
        // Fails at once if the intent starts another activity. The intent must carry a component,
        // or getComponent() is null here.
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return AppRun.controller(intent);
    }

    /** Taps the row that shows the text and starts the screen it opens. */
    static ActivityController<SettingsActivity> openRow(Activity screen, String text) {
        ListScreens.tap(screen, text);
        // The tap must have started an activity; a null intent fails inside open.
        return open(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void settingsRowsOpenTheProfileWhoseEditedNameIsUploaded() throws Exception {
        Activity main = SampleScreens.launch();
        ActivityController<SettingsActivity> settings = open(SampleScreens.tapHomeRow(main, "Settings"));
        // the feed's rows, the "Church" row showing the app's "title" constant
        for (String text : new String[] {"General", "Notifications", "Profile", "Location", "Church", "Sample Church"}) {
            // Each text is awaited in turn, so the loop ends only once every row and the church
            // title are shown.
            AppRun.waitFor(() -> AppRun.shownText(settings.get(), text) != null);
        }

        // the Location row that a settings feed gets opens the system's page of the app's permissions
        ComponentName system = new ComponentName("system.settings", "system.settings.Main");
        IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(system);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(system, filter);
        ListScreens.tap(settings.get(), "Location");
        // The intent is read from the application's shadow rather than the main activity's.
        Intent location = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, location.getAction());
        assertEquals("package:" + main.getPackageName(), location.getDataString());

        // the profile's text-input row edits the user's names; leaving the screen uploads them
        ActivityController<SettingsActivity> profile = openRow(settings.get(), "Profile");
        AppRun.waitFor(() -> AppRun.shownText(profile.get(), "Lee") != null);
        ((EditText) AppRun.shownText(profile.get(), "Ann")).setText("Anna");
        // Pausing the profile screen is the step that uploads the names; without it,
        // served("user") stays null.
        profile.pause();
        // served returns null until the server holds something at "user", so this polls until the
        // upload has arrived.
        AppRun.waitFor(() -> served("user") != null);
        Map<String, String> uploaded = uploadedStates("user");
        assertEquals("Anna", uploaded.get("first_name"));
        // The unchanged last name is uploaded alongside the edited first name.
        assertEquals("Lee", uploaded.get("last_name"));
    }

    @Test
    public void feedWithoutItemsShowsTheLocationRowAndAScreenRebuiltWithoutItsHandlerPauses() throws Exception {
        // The feed has a header but no "items" key at all.
        Files.write(new File(folder.getRoot(), "settings.json").toPath(), "{\"header\": {\"title\": \"Settings\"}}".getBytes(StandardCharsets.UTF_8));
        String feed = AppRun.serve(folder.getRoot()).getBaseUrl() + "/settings.json";
        // The handler is built directly from its type and feed address instead of through a home
        // row.
        ActivityController<SettingsActivity> settings = open(NavigationHandler.CreateHandler("settings", feed).getIntent(RuntimeEnvironment.getApplication()));
        AppRun.waitFor(() -> AppRun.shownText(settings.get(), "Location") != null);

        // the system re-creates a fragment through its no-argument constructor
        settings.get().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new SettingsFragment(), "FragmentContent").commitNow();
        settings.pause();
    }
}
