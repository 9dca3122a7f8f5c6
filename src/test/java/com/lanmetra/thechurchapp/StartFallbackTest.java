/*
 * Checks that the main screen still builds a four-tab bar when loading fails. Each test serves a
 * temporary folder holding only the instance document, or nothing at all, then launches the app
 * and counts the tab bar's menu items.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.contentserver.ContentServer;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartFallbackTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Launches the app on the folder's documents and counts its tabs once the tab bar is made. */
    private int tabsServedFrom(File content) throws Exception {
        // A fresh server per call, stopped in finally, so a folder is served only for its own
        // test, even when the wait times out.
        ContentServer server = AppRun.serve(content);
        try {
            Activity activity = AppRun.launch(new Intent(Intent.ACTION_MAIN));
            // the tab bar is made when the structure's load has ended
            AppRun.waitFor(() -> activity.findViewById(R.id.bottom_tabbar) != null
                    && ((BottomNavigationView) activity.findViewById(R.id.bottom_tabbar)).getMenu().size() > 0);
            return ((BottomNavigationView) activity.findViewById(R.id.bottom_tabbar)).getMenu().size();
        } finally {
            server.stop();
        }
    }

    @Test
    public void structureThatFailsToLoadGivesPlaceholderTabs() throws Exception {
        File app = new File(folder.getRoot(), "apps/H6TBW5");
        app.mkdirs();
        // Only instance.json is copied, so the instance document is found but the structure's
        // documents are not.
        Files.copy(new File(ContentServer.SAMPLE_CONTENT, "apps/H6TBW5/instance.json").toPath(), new File(app, "instance.json").toPath());
        // The placeholder set has four tabs, while the full sample structure gives five in
        // StartTest.
        assertEquals(4, tabsServedFrom(folder.getRoot()));
    }

    @Test
    public void appThatFailsToLoadGivesPlaceholderTabs() throws Exception {
        // no instance document either: the first setup load fails with no constants and no structure
        assertEquals(4, tabsServedFrom(folder.getRoot()));
    }
}
