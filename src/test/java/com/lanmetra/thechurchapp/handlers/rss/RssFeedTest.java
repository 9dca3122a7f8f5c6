/*
 * Checks RssHandler with RSS and Atom feeds: the news tab's rows, a tap that opens the item's link
 * in FragmentHostActivity, Atom entries loaded twice through the test server, and a bare Atom link
 * parsed directly. The rows helper flattens each TableRow into one string, so a whole feed is
 * compared with a single assertEquals.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.thechurchapp.AppRun;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler.DataState;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.settings.SampleScreens;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ApplicationInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RssFeedTest {
    /**
     * Path prefix of the feed files on the test server.
     */
    private static final String FEEDS = "/apps/H6TBW5/feeds/";

    /** Title, author, date and link of each row. */
    private static List<String> rows(RssHandler handler) {
        List<String> rows = new ArrayList<>();
        for (TableRow row : handler.tableRows) {
            // Dates go through toInstant so they print in UTC, for example 2020-01-05T10:00:00Z,
            // whatever the default time zone; the last part is the URL that the row's handler
            // opens.
            rows.add(row.getName() + " | " + row.getAlternative() + " | " + row.getDate().toInstant() + " | "
                    + row.getHandler().getFeedSource());
        }
        return rows;
    }

    @Test
    public void newsTabListsItsRssItemsAndATapOpensTheLink() throws Exception {
        Activity activity = SampleScreens.launch();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_tabbar)).setSelectedItemId(1);
        View list = activity.findViewById(R.id.viewPager);
        AppRun.waitFor(() -> AppRun.findText(list, "Choir practice moves", false) != null);
        assertTrue(AppRun.findText(list, "Church Office", false) != null);

        RssHandler news = (RssHandler) ApplicationInstance.getCurrentInstance().getStructure().navigationItems.get(1).getNavigationHandler();
        assertEquals("Church News", news.title);
        // The expected list fixes the order of the rows as well as their fields.
        assertEquals(List.of(
                "Potluck Sunday | Church Office | 2020-01-05T10:00:00Z | https://example.org/news/potluck",
                "Choir practice moves | Music Team | 2020-01-06T18:00:00Z | https://example.org/news/choir"), rows(news));

        View row = AppRun.findText(list, "Choir practice moves", false);
        // Climbs to the ListView's direct child so that the position and id passed to
        // performItemClick are the row's own.
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView rows = (ListView) row.getParent();
        int position = rows.getPositionForView(row);
        rows.performItemClick(row, position, rows.getItemIdAtPosition(position));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(FragmentHostActivity.class.getName(), opened.getComponent().getClassName());
        // The opened screen receives its handler as a parcel extra, and that handler's feed URI is
        // the item's link.
        NavigationHandler browser = opened.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
        assertEquals(Uri.parse("https://example.org/news/choir"), browser.getFeedUri());
    }

    @Test
    public void atomEntriesBecomeRowsEachFromItsOwnFields() throws Exception {
        RssHandler updates = (RssHandler) NavigationHandler.CreateHandler("atom", AppRun.serve().getBaseUrl() + FEEDS + "updates.xml");
        for (int load = 0; load < 2; load++) {
            // a refresh loads the feed again; its rows replace the shown ones
            updates.dataState = DataState.NOT_LOADED;
            updates.loadData();
            AppRun.waitFor(() -> updates.dataState == DataState.DOWNLOAD_COMPLETE);
        }

        // the second entry has no link: it opens its own content, not the first entry's link
        String content = "<p>The roof repairs are fully funded. Thank you!</p>";
        // An entry with no link gets a data URL instead: its content as UTF-8, Base64-encoded
        // without line breaks, behind a text/html header.
        assertEquals(List.of(
                "New small groups | Pastoral Team | 2020-01-07T19:00:00Z | https://example.org/updates/small-groups",
                "Building fund | Church Office | 2020-01-08T09:30:00Z | data:text/html;charset=utf-8;base64,"
                        + Base64.encodeToString(content.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)), rows(updates));
    }

    @Test
    public void anAtomLinkWithoutRelIsTheEntrysLink() {
        RssHandler handler = new RssHandler();
        // The link has no rel attribute, which Atom treats as alternate, so it becomes the entry's
        // feed source.
        new RssParser().parse("<feed xmlns='http://www.w3.org/2005/Atom'><entry><title>Picnic</title>"
                + "<link href='https://example.org/updates/picnic'/></entry></feed>", handler);
        // The parser fills messages directly, so the row can be read right after parse without
        // calling loadData.
        assertEquals("https://example.org/updates/picnic", handler.messages.get(0).getHandler().getFeedSource());
    }
}
