/*
 * Robolectric tests open the subtabs handler and check the tabs it builds from a feed. One test
 * uses the sample subtabs feed: each item becomes a tab with a matching pager page, and a page's
 * content loads only after its tab is chosen. The other test serves an empty items array from a
 * temporary folder and checks that the screen shows the header title with no tabs, stopping its
 * own server afterwards.
 */
package com.lanmetra.thechurchapp.handlers.subtabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lanmetra.contentserver.ContentServer;
import com.lanmetra.thechurchapp.AppRun;
import com.lanmetra.thechurchapp.handlers.table.ListScreens;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SubtabsScreenTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void eachItemOfTheFeedBecomesATabWithItsPage() throws Exception {
        // The action JSON is what a row would carry: the handler type plus the feed's address on
        // the sample server.
        Activity subtabs = ListScreens.open("{\"handler\": \"subtabs\", \"url\": \"" + ListScreens.sample("subtabs.json") + "\"}");
        AppRun.waitFor(() -> AppRun.shownText(subtabs, "Children") != null);
        TabLayout tabs = subtabs.findViewById(R.id.tab_layout);
        ViewPager pager = subtabs.findViewById(R.id.viewPager);

        // Three feed items give three tabs and three adapter pages. Index 0 is titled "Ministries"
        // and index 2 "Home".
        assertEquals(3, tabs.getTabCount());
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Ministries", tabs.getTabAt(0).getText());
        assertEquals("Home", tabs.getTabAt(2).getText());

        // a page's feed loads when its tab is chosen
        assertNull(AppRun.findText(pager, "Welcome", false));
        tabs.getTabAt(2).select();
        // Selecting the tab moves the pager to the same index, which is what triggers that page's
        // load.
        assertEquals(2, pager.getCurrentItem());
        AppRun.waitFor(() -> AppRun.findText(pager, "Welcome", false) != null);
        assertNotNull(AppRun.findText(pager, "Children", false));
    }

    @Test
    public void feedWithoutItemsShowsNoTabs() throws Exception {
        // An explicit empty items array, unlike the settings test's feed, which omits the key.
        Files.writeString(folder.newFile("subtabs.json").toPath(), "{\"header\": {\"title\": \"Connect\"}, \"items\": []}");
        ContentServer server = AppRun.serve(folder.getRoot());
        try {
            Activity subtabs = ListScreens.open("{\"handler\": \"subtabs\", \"url\": \"" + server.getBaseUrl() + "/subtabs.json\"}");
            AppRun.waitFor(() -> AppRun.shownText(subtabs, "Connect") != null);
            assertEquals(0, ((TabLayout) subtabs.findViewById(R.id.tab_layout)).getTabCount());
        } finally {
            // This server serves the test's own folder; stopping it in finally releases it even
            // when an assertion fails.
            server.stop();
        }
    }
}
