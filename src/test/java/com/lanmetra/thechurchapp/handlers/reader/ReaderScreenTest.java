/*
 * Opens the reader tab of the sample app and checks that its posts are listed and marked read when
 * opened. It then follows a post into the full-screen pager, where paging to the next post marks
 * that post read and changes the bar title. A second test serves a cut-off JSON feed to a reader
 * screen and waits for the error message.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.thechurchapp.AppRun;
import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.handlers.settings.SampleScreens;
import com.lanmetra.thechurchapp.handlers.table.ListScreens;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ApplicationInstance;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ReaderScreenTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reads the action bar title, which the post screen updates to the current page's post.
     */
    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.actionbar_title)).getText().toString();
    }

    @Test
    public void readerTabShowsItsPostsAndAPostOpensReadAndPagesOn() throws Exception {
        Activity main = SampleScreens.launch();
        ((BottomNavigationView) main.findViewById(R.id.bottom_tabbar)).setSelectedItemId(2);
        View tabs = main.findViewById(R.id.viewPager);
        AppRun.waitFor(() -> AppRun.findText(tabs, "A word for the week", false) != null);
        assertTrue(AppRun.findText(tabs, "Volunteers", false) != null);

        // The handler is read from the app structure's navigation item at the same index that was
        // selected above, so its rows and read marks are the ones on screen.
        ReaderHandler reader = (ReaderHandler) ApplicationInstance.getCurrentInstance().getStructure().navigationItems.get(2).getNavigationHandler();
        TableRow first = reader.tableRows.get(0);
        TableRow second = reader.tableRows.get(1);
        assertFalse(reader.isItemRead(first));

        View cell = AppRun.findText(tabs, "A word for the week", false);
        // Climbs from the title text to the first ancestor that has a click listener, the cell
        // that handles taps.
        while (!cell.hasOnClickListeners()) {
            cell = (View) cell.getParent();
        }
        cell.performClick();
        // The post is marked read at the click itself, before the post screen is started.
        assertTrue(reader.isItemRead(first));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(FullscreenFragmentActivity.class.getName(), opened.getComponent().getClassName());

        Activity post = AppRun.start(opened);
        ViewPager pager = post.findViewById(R.id.viewPager);
        // The wait holds until the pager shows the first post's title.
        AppRun.waitFor(() -> "A word for the week".equals(title(post)));
        assertEquals(0, pager.getCurrentItem());
        Set<String> pages = new HashSet<>();
        // Every WebView in the pager is checked because neighbouring pages can be built as well;
        // the set only needs to contain the first post's HTML.
        for (WebView page : ListScreens.views(pager, WebView.class)) {
            pages.add(shadowOf(page).getLastLoadDataWithBaseURL().data);
        }
        assertTrue(pages.contains("<p>Be still, and know.</p>"));

        assertFalse(reader.isItemRead(second));
        // Changing the page marks the new post read straight away, with no wait, while the title
        // change below is waited for.
        pager.setCurrentItem(1);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(reader.isItemRead(second));
        AppRun.waitFor(() -> "Serving together".equals(title(post)));
    }

    @Test
    public void malformedFeedShowsTheLoadError() throws Exception {
        // The feed body stops in the middle of an object, so it cannot parse as JSON.
        Files.write(new File(folder.getRoot(), "posts.json").toPath(), "{\"items\": [{\"title\": ".getBytes(StandardCharsets.UTF_8));
        String feed = AppRun.serve(folder.getRoot()).getBaseUrl() + "/posts.json";
        Activity reader = ListScreens.open("{\"handler\": \"reader\", \"url\": \"" + feed + "\"}");
        AppRun.waitFor(() -> AppRun.shownText(reader, "Something went wrong") != null);
    }
}
