/*
 * Robolectric tests drive list-type screens: the list handler's rows, taps, row indicators,
 * refresh, empty and error views, the carousel, and TableRow ordering. serveFeed writes list.json
 * into the test's temporary folder and serves it, so a test can rewrite or move the file between
 * loads to change what the next load sees. opened reads the handler that a tap passed to
 * FragmentHostActivity so it can be compared with an expected one. row climbs from shown text to
 * its ListView row.
 */
package com.lanmetra.thechurchapp.handlers.table;

import static com.lanmetra.thechurchapp.handlers.table.ListScreens.open;
import static com.lanmetra.thechurchapp.handlers.table.ListScreens.sample;
import static com.lanmetra.thechurchapp.handlers.table.ListScreens.tap;
import static com.lanmetra.thechurchapp.handlers.table.ListScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.lanmetra.thechurchapp.AppRun;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TableScreenTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Serves a feed of the given rows from the temporary folder and returns its address. */
    private String serveFeed(String... titles) throws Exception {
        StringBuilder items = new StringBuilder();
        for (String title : titles) {
            // serveFeed("After", "Later") writes {"items": [{"title": "After"},{"title":
            // "Later"}]}, and no titles gives an empty array. Titles are inserted as they are, so
            // they must not contain quotes.
            items.append(items.length() > 0 ? "," : "").append("{\"title\": \"").append(title).append("\"}");
        }
        Files.write(new File(folder.getRoot(), "list.json").toPath(), ("{\"items\": [" + items + "]}").getBytes(StandardCharsets.UTF_8));
        // Each call overwrites the same file and serves the same folder, so the feed's address
        // stays the same across calls.
        return AppRun.serve(folder.getRoot()).getBaseUrl() + "/list.json";
    }

    private static NavigationHandler opened(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FragmentHostActivity.class.getName(), next.getComponent().getClassName());
        // The tapped row's handler travels as a parcelable extra under KEY_HANDLER_PARCEL;
        // handlers are compared with assertEquals.
        return next.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
    }

    /** The list row that shows the given name. */
    private static View row(Activity activity, String name) {
        AppRun.waitFor(() -> AppRun.shownText(activity, name) != null);
        View view = AppRun.shownText(activity, name);
        // Assumes the text sits inside a ListView row; the loop stops at the direct child of the
        // list.
        while (!(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    @Test
    public void rowsAppearFromTheFeedAndATapOpensTheRowsHandler() throws Exception {
        FragmentActivity list = open("{\"handler\": \"list\", \"url\": \"" + sample("home.json") + "\"}");
        AppRun.waitFor(() -> AppRun.shownText(list, "Welcome") != null);
        tap(list, "Latest news");
        // Handlers compare equal by type and address, so "Latest news" must open the rss handler
        // on the sample news feed.
        assertEquals(NavigationHandler.CreateHandler("rss", sample("news.xml")), opened(list));
    }

    @Test
    public void rowIndicatorsShowTheImagePositionOrDate() throws Exception {
        FragmentActivity list = open("{\"handler\": \"list\", \"url\": \"" + sample("grid.json") + "\"}");
        View image = row(list, "Youth");
        View position = row(list, "Step 3: Serve");
        View date = row(list, "Easter Service");

        // Each row shows one indicator. "Youth" shows a thumbnail and no position, "Step 3: Serve"
        // shows position "3" and no thumbnail, and "Easter Service" shows month "APR" and day "20"
        // with no position.
        assertEquals(View.VISIBLE, image.findViewById(R.id.row_thumbnail).getVisibility());
        assertNull(text(image.findViewById(R.id.row_position)));
        assertEquals("3", text(position.findViewById(R.id.row_position)));
        assertEquals(View.GONE, position.findViewById(R.id.row_thumbnail).getVisibility());
        assertEquals("APR", text(date.findViewById(R.id.row_month)));
        assertEquals("20", text(date.findViewById(R.id.row_dayOfMonth)));
        assertNull(text(date.findViewById(R.id.row_position)));
    }

    @Test
    public void pullToRefreshReloadsTheFeed() throws Exception {
        String feed = serveFeed("Before");
        FragmentActivity list = open("{\"handler\": \"list\", \"url\": \"" + feed + "\"}");
        AppRun.waitFor(() -> AppRun.shownText(list, "Before") != null);

        // The feed is rewritten before the refresh so that the reload reads the new rows.
        serveFeed("After", "Later");
        SwipeRefreshLayout refresh = list.findViewById(R.id.swipe_refresh);
        // setRefreshing(true) stands in for a swipe. Calling onRefresh then reloads, and after the
        // load the spinner must be off again.
        refresh.setRefreshing(true);
        ((HandlerListFragment) ListScreens.fragment(list)).onRefresh();
        AppRun.waitFor(() -> AppRun.shownText(list, "Later") != null);
        assertNull(AppRun.shownText(list, "Before"));
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void emptyFeedShowsTheEmptyView() throws Exception {
        // serveFeed() with no titles serves {"items": []}.
        FragmentActivity list = open("{\"handler\": \"list\", \"url\": \"" + serveFeed() + "\"}");
        AppRun.waitFor(() -> AppRun.shownText(list, "Nothing here yet.") != null);
    }

    @Test
    public void failedFeedShowsTheErrorViewAndRetryLoadsIt() throws Exception {
        String feed = serveFeed("Found");
        // Moving the file away makes the first load fail, which brings up the error view.
        new File(folder.getRoot(), "list.json").renameTo(new File(folder.getRoot(), "later.json"));
        FragmentActivity list = open("{\"handler\": \"list\", \"url\": \"" + feed + "\"}");
        AppRun.waitFor(() -> AppRun.shownText(list, "Something went wrong") != null);

        // With the file back in place, the error button's retry loads the feed and the error text
        // disappears.
        new File(folder.getRoot(), "later.json").renameTo(new File(folder.getRoot(), "list.json"));
        list.findViewById(R.id.error_button).performClick();
        AppRun.waitFor(() -> AppRun.shownText(list, "Found") != null);
        assertNull(AppRun.shownText(list, "Something went wrong"));
    }

    @Test
    public void carouselPagesShowTheirContentAndOpenTheirRows() throws Exception {
        FragmentActivity carousel = open("{\"handler\": \"carousel\", \"url\": \"" + sample("carousel.json") + "\"}");
        AppRun.waitFor(() -> AppRun.shownText(carousel, "Small groups") != null);
        // The first ViewPager in drawing order is the carousel.
        ViewPager pager = ListScreens.views(carousel.getWindow().getDecorView(), ViewPager.class).get(0);
        assertEquals(2, pager.getAdapter().getCount());

        // false switches pages without a smooth scroll; the wait still lets the pager settle on
        // page 1.
        pager.setCurrentItem(1, false);
        AppRun.waitFor(() -> pager.getCurrentItem() == 1);
        ImageView page = null;
        for (ImageView image : ListScreens.views(pager, ImageView.class)) {
            // Images carry their address as a tag, so the page is found by its image address. If
            // several match, the last one wins.
            if (sample("images/green.png").equals(image.getTag())) {
                page = image;
            }
        }
        assertNotNull(page);
        page.performClick();
        // Tapping the page opens the grid handler on the sample grid feed.
        assertEquals(NavigationHandler.CreateHandler("grid", sample("grid.json")), opened(carousel));
    }

    @Test
    public void carouselWhosePageHasNoImageCloses() throws Exception {
        // The item's carousel action has an empty images array, so its page has no image.
        Files.write(new File(folder.getRoot(), "carousel.json").toPath(), ("{\"items\": [{\"title\": \"Prayer night\","
                + " \"actions\": [{\"type\": \"carousel\", \"images\": []}]}]}").getBytes(StandardCharsets.UTF_8));
        FragmentActivity carousel = open("{\"handler\": \"carousel\", \"url\": \"" + AppRun.serve(folder.getRoot()).getBaseUrl() + "/carousel.json\"}");
        AppRun.waitFor(() -> AppRun.shownText(carousel, "Prayer night") != null);
        // The test passes if the screen goes through pause, stop and destroy without throwing.
        AppRun.controllerOf(carousel).pause().stop().destroy();
    }

    @Test
    public void rowsWithoutAPositionSortAfterTheOthers() {
        // Positions are strings, and "" counts as having no position.
        TableRow first = new TableRow(), unplaced = new TableRow(), second = new TableRow();
        first.setPosition("2");
        unplaced.setPosition("");
        second.setPosition("1");
        // Starting from unplaced, second, first, the sort must give first ("2"), second ("1"),
        // unplaced. This shows that "2" sorts before "1" and that a row with no position sorts
        // last.
        List<TableRow> rows = new ArrayList<>(List.of(unplaced, second, first));
        Collections.sort(rows);
        assertEquals(List.of(first, second, unplaced), rows);
        // compareTo returns exactly -1 when a row with a position is compared against one without.
        assertEquals(-1, first.compareTo(unplaced));
    }
}
