/*
 * Covers the app-detail screen and moving between apps. The first test opens the screen on the
 * sample feed, checks the fields it shows and that Start launches MainActivity with the app's key.
 * The second serves two apps from a temporary tree built with write. It opens the root app's
 * detail row, starts the other app as a sub-app, and checks that ApplicationInstance's current app
 * follows the sub-app in and back out. The sequence of lifecycle calls stands in for Android's
 * order when one activity replaces another.
 */
package com.lanmetra.thechurchapp.handlers.appDetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanmetra.thechurchapp.AppRun;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.SubAppMainActivity;
import com.lanmetra.thechurchapp.handlers.table.ListScreens;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ApplicationInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppDetailScreenTest {
    @Test
    public void showsTheAppsFieldsAndStartLaunchesIt() throws Exception {
        Activity detail = ListScreens.open("{\"handler\": \"appDetail\", \"url\": \"" + ListScreens.sample("appdetail.json") + "\"}");
        // The feed loads asynchronously; waiting on the last field to appear keeps the assertions
        // below from reading an empty screen.
        AppRun.waitFor(() -> AppRun.shownText(detail, "1 Church Street") != null);

        // the feed's title is the screen's, in the toolbar
        assertEquals("About the app", ((TextView) detail.findViewById(R.id.actionbar_title)).getText().toString());
        assertEquals("Sample Church", ((TextView) detail.findViewById(R.id.app_detail_title)).getText().toString());
        assertEquals("Version 1.0", ((TextView) detail.findViewById(R.id.app_detail_alt2)).getText().toString());
        // The "Phone" label appearing shows the extra fields are drawn in place of the
        // description.
        assertNotNull(AppRun.shownText(detail, "Phone"));
        // the other fields take the description's place
        assertEquals(View.GONE, detail.findViewById(R.id.app_detail_description).getVisibility());

        detail.findViewById(R.id.app_detail_start).performClick();
        Intent launched = shadowOf(detail).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launched.getComponent().getClassName());
        // The launch carries the app to open as the "appKey" extra.
        assertEquals("H6TBW5", launched.getStringExtra("appKey"));
    }

    @Test
    public void closingASubAppMakesTheRootAppCurrentAgain() throws Exception {
        // Content root; write puts every path under its "apps/" folder, the layout the server
        // expects.
        File content = Files.createTempDirectory("apps").toFile();
        write(content, "H6TBW5/instance.json", "{\"constants\": {\"title\": \"Root\"}}");
        write(content, "H6TBW5/structure.xml", "<structure><tabs><tab><name>Home</name><handler>list</handler>"
                + "<url>{{server}}/apps/H6TBW5/home.json</url></tab></tabs></structure>");
        write(content, "H6TBW5/home.json", "{\"items\": [{\"title\": \"Another app\", \"actions\": [{\"handler\": \"appDetail\","
                + " \"url\": \"{{server}}/apps/H6TBW5/detail.json\"}]}]}");
        // launchUrl names the key of the second app, so Start opens OTHER1; an empty
        // alternativeText shows no extra fields.
        write(content, "H6TBW5/detail.json", "{\"app\": {\"title\": \"Other\", \"launchUrl\": \"OTHER1\", \"alternativeText\": []}}");
        write(content, "OTHER1/instance.json", "{\"constants\": {\"title\": \"Other\"}}");
        write(content, "OTHER1/structure.xml", "<structure><tabs><tab><name>Start</name><handler>list</handler>"
                + "<url>{{server}}/apps/OTHER1/home.json</url></tab></tabs></structure>");
        write(content, "OTHER1/home.json", "{\"items\": [{\"title\": \"Other news\"}]}");
        AppRun.serve(content);

        Activity main = AppRun.launch(new Intent(Intent.ACTION_MAIN));
        ListScreens.tapRow(main, "Another app");
        Activity detail = AppRun.start(shadowOf(main).getNextStartedActivity());
        AppRun.waitFor(() -> AppRun.shownText(detail, "Other") != null);
        detail.findViewById(R.id.app_detail_start).performClick();
        // Pause, create the new activity, then stop: the order Android uses when one activity
        // starts another, so lifecycle code in either sees the usual sequence.
        AppRun.controllerOf(detail).pause();
        ActivityController<?> subApp = AppRun.controller(shadowOf(detail).getNextStartedActivity());
        AppRun.controllerOf(detail).stop();
        assertTrue(subApp.get() instanceof SubAppMainActivity);
        AppRun.waitFor(() -> AppRun.shownText(subApp.get(), "Other news") != null);
        // Once the sub-app is up, the current instance is the sub-app's, not the root's.
        assertEquals("OTHER1", ApplicationInstance.getCurrentInstance().getAppKey());

        // Back closes the sub-app: it is paused, the root app's screen resumes, then it is destroyed
        subApp.get().finish();
        subApp.pause();
        // The detail screen goes through restart before resume, as a stopped activity does when it
        // comes back.
        AppRun.controllerOf(detail).restart().resume();
        subApp.stop().destroy();
        // By the time the sub-app is destroyed, the root app's key is current again.
        assertEquals("H6TBW5", ApplicationInstance.getCurrentInstance().getAppKey());
    }

    /**
     * Creates missing parent folders and overwrites any file already there.
     */
    private static void write(File content, String path, String text) throws Exception {
        File file = new File(content, "apps/" + path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }
}
