package com.lanmetra.thechurchapp.handlers.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import com.lanmetra.thechurchapp.AppRun;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.handlers.table.ListScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * The Connect screen's rows through the start: the app's browser, and the system's browser,
 * PDF viewer, share chooser, mail composer and dialer with the feed's data.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserScreensTest {
    /**
     * Set by each test before tap is used; tap both taps this screen and reads what it started.
     */
    private Activity connect;

    @Test
    public void connectRowsOpenTheirScreensWithTheFeedsData() throws Exception {
        // With no argument the sample content is served; its base URL prefixes the feed's relative
        // links expected below.
        String server = AppRun.serve().getBaseUrl();
        installSystemApps();
        Activity main = AppRun.launch(new Intent(Intent.ACTION_MAIN));
        connect = open(main, "Connect");

        Activity browser = AppRun.start(tap("Our website"));
        // The first WebView found under the browser's window.
        WebView webView = ListScreens.views(browser.getWindow().getDecorView(), WebView.class).get(0);
        assertEquals("https://example.org/", shadowOf(webView).getLastLoadedUrl());

        assertIntent(tap("Give online"), Intent.ACTION_VIEW, "https://example.org/give", null);
        // A relative PDF link resolves against the server and carries type application/pdf, which
        // the http-plus-PDF filter matches.
        assertIntent(tap("Sunday bulletin"), Intent.ACTION_VIEW, server + "/apps/H6TBW5/feeds/bulletin.pdf", "application/pdf");
        assertIntent(tap("Email the office"), Intent.ACTION_SENDTO, "mailto:office@example.org", null);
        assertIntent(tap("Call the office"), Intent.ACTION_DIAL, "tel:+15550100", null);
        assertIntent(tap("Send feedback"), Intent.ACTION_VIEW, server + "/apps/H6TBW5/feedback.html", null);

        // Sharing goes through a chooser that wraps the real ACTION_SEND intent in EXTRA_INTENT.
        Intent chooser = tap("Share this app");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertIntent(share, Intent.ACTION_SEND, null, "text/plain");
        assertEquals("https://example.org/app", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Sample Church app", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void emailRowWithoutAnAddressSaysItCantBeOpened() throws Exception {
        File content = Files.createTempDirectory("feeds").toFile();
        Files.writeString(new File(content, "contact.json").toPath(), "{\"items\": [{\"title\": \"Email us\", \"actions\": [{\"handler\": \"email\"}]}]}");
        String server = AppRun.serve(content).getBaseUrl();
        installSystemApps();
        connect = ListScreens.open("{\"handler\": \"list\", \"url\": \"" + server + "/contact.json\"}");
        // Nothing is started, so tap returns null.
        assertNull(tap("Email us"));
        assertEquals("This content can\u2019t be opened.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Asserts that the row leads to FragmentHostActivity before starting it, so a wrong screen
     * fails here rather than later.
     */
    private static Activity open(Activity activity, String row) throws Exception {
        ListScreens.tapRow(activity, row);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FragmentHostActivity.class.getName(), next.getComponent().getClassName());
        return AppRun.start(next);
    }

    /**
     * Returns the next intent started by connect, or null if the tap started none.
     */
    private Intent tap(String row) throws Exception {
        ListScreens.tapRow(connect, row);
        return shadowOf(connect).getNextStartedActivity();
    }

    /**
     * Null expectations are compared too, so an unexpected data URI or type fails.
     */
    private static void assertIntent(Intent intent, String action, String data, String type) {
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
        assertEquals(type, intent.getType());
    }

    /**
     * The apps a device has for web pages, PDFs, mail, calls and the share chooser; without them
     * the handlers show "content unavailable".
     */
    private static void installSystemApps() throws Exception {
        // Each entry is an action, a data scheme and a MIME type; a null leaves that part out of
        // the filter.
        String[][] apps = {{Intent.ACTION_VIEW, "https", null}, {Intent.ACTION_VIEW, "http", "application/pdf"},
                {Intent.ACTION_VIEW, "http", null}, {Intent.ACTION_SENDTO, "mailto", null},
                {Intent.ACTION_DIAL, "tel", null}, {Intent.ACTION_CHOOSER, null, null}};
        for (int i = 0; i < apps.length; i++) {
            // The index keeps components distinct: system.app0 through system.app5.
            ComponentName app = new ComponentName("system.app" + i, "system.app" + i + ".Main");
            IntentFilter filter = new IntentFilter(apps[i][0]);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // A filter with no scheme matches intents with no data, such as the chooser.
            if (apps[i][1] != null) {
                filter.addDataScheme(apps[i][1]);
            }
            if (apps[i][2] != null) {
                filter.addDataType(apps[i][2]);
            }
            // The activity is registered before its filter is added to it.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
        }
    }
}
