/*
 * Checks small rules in shared helpers one case at a time: feed-URL normalising, zoned date
 * parsing in table rows, palette colour parsing and contrast repair, player time strings, global
 * HTTP headers on requests, and the download queue's handling of duplicates and cancels. The
 * network cases run against a local HttpServer or a socket that never answers, both bound to
 * loopback on a free port.
 */
package com.lanmetra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.net.Uri;

import com.lanmetra.thechurchapp.AppRun;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler.DataState;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.net.HttpHeader;
import com.lanmetra.util.network.NetworkUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {
    @Test
    public void navigationNormalizesTheFeedUrl() {
        NavigationHandler handler = NavigationHandler.CreateHandler("rss", "HTTP://Example.ORG:80");
        // The feed URI is normalised only when the intent is built, so getIntent runs before
        // getFeedUri.
        handler.getIntent(RuntimeEnvironment.getApplication());
        // Scheme and host are lowercased, the default port 80 is dropped and an empty path becomes
        // "/".
        assertEquals(Uri.parse("http://example.org/"), handler.getFeedUri());

        handler = NavigationHandler.CreateHandler("rss", "https://Example.org:8443/Feed?a=B");
        handler.getIntent(RuntimeEnvironment.getApplication());
        // A non-default port is kept, and the path and query keep their case.
        assertEquals(Uri.parse("https://example.org:8443/Feed?a=B"), handler.getFeedUri());
    }

    @Test
    public void rowDatesKeepTheirZone() {
        TableRow row = new TableRow();
        // The date is read back from row, whose builder did the parsing, not from the object
        // fromJson returns.
        row.createGsonBuilder().create().fromJson("{\"title\":\"Service\",\"date\":\"2024-05-01T10:30:00-05:00\"}", TableRow.class);
        assertEquals(1714577400000L, row.getDate().getTime());

        row.createGsonBuilder().create().fromJson("{\"date\":\"2024-05-01\"}", TableRow.class);
        // The two expected values differ by 55,800,000 ms, or 15.5 hours; 10:30 at offset -05:00
        // is 15:30 UTC, so a date with no time is read as midnight UTC.
        assertEquals(1714521600000L, row.getDate().getTime());

        row.createGsonBuilder().create().fromJson("{\"date\":\"not a date\"}", TableRow.class);
        // An unparseable date leaves the row's date null instead of failing the parse.
        assertEquals(null, row.getDate());
    }

    @Test
    public void paletteColoursParseAndStayVisible() {
        DisplayOptions options = new DisplayOptions();
        options.parseJson("{\"colors\":{\"theme\":{\"primary\":\"#FFF\",\"primaryAccent\":\"#FFFFFF\"},"
                + "\"brand\":{\"primary\":\"#801B4F8A\",\"primaryAccent\":\"#123456\"}}}");
        // The three-digit "#FFF" expands to opaque white, and an eight-digit value keeps its
        // alpha, here 0x80.
        assertEquals(Color.WHITE, options.getPalette("theme").getPrimaryColor());
        assertEquals(0x801B4F8A, options.getPalette("brand").getPrimaryColor());

        options.validate();
        // an accent equal to its primary would be invisible: a white primary gets black
        assertEquals(Color.BLACK, options.getPalette("theme").getPrimaryAccentColor());
        // A six-digit colour gets full alpha, 0xFF.
        assertEquals(0xFF123456, options.getPalette("brand").getPrimaryAccentColor());
        // Near-white 0xFFEEEEEE on white fails the contrast check that black on white passes.
        assertTrue(ColorUtils.hasSufficientContrast(Color.WHITE, Color.BLACK));
        assertFalse(ColorUtils.hasSufficientContrast(Color.WHITE, 0xFFEEEEEE));
    }

    @Test
    public void playerTimesFormat() {
        // 83,000 ms is 83 s, shown as 1:23; passing false adds a leading minus.
        assertEquals("1:23", TimeFormatter.formatTime(83000, true));
        assertEquals("-1:23", TimeFormatter.formatTime(83000, false));
        // 3,723,000 ms is 1 h 2 min 3 s, so the hours appear and the minutes are padded to two
        // digits.
        assertEquals("1:02:03", TimeFormatter.formatTime(3723000, true));
        // A negative time shows as placeholders.
        assertEquals("--:--", TimeFormatter.formatTime(-1, true));
    }

    @Test
    public void requestsCarryTheGlobalHeaders() throws Exception {
        final List<Map<String, List<String>>> received = new ArrayList<>();
        // Port 0 takes a free port, and the headers of each request are kept for the assert.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestHeaders());
            byte[] body = "<rss><channel><title>t</title></channel></rss>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            HttpUtils.addHeader(new HttpHeader("sap-test", "one"));
            // Header names that differ only in case count as one header, and the later value
            // replaces the earlier one.
            HttpUtils.addHeader(new HttpHeader("SAP-TEST", "two"));
            NavigationHandler handler = NavigationHandler.CreateHandler("rss", "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml");
            handler.loadData();
            // loadData downloads off the calling thread, so the test waits for the state to leave
            // DOWNLOADING before stopping the server.
            AppRun.waitFor(() -> handler.dataState != DataState.DOWNLOADING);
        } finally {
            server.stop(0);
        }

        Map<String, List<String>> headers = received.get(0);
        // HttpServer's Headers store names with only the first letter capitalised, hence these
        // keys; the app-version header is sent even though it is not added here.
        assertEquals(List.of("3.12.4"), headers.get("Sap-app-version"));
        assertEquals(List.of("two"), headers.get("Sap-test"));
    }

    @Test
    public void downloadsAreQueuedOnceAndCancelled() throws Exception {
        final List<String> cancelled = new ArrayList<>();
        NetworkUtils.DownloadListener listener = new NetworkUtils.DownloadListener() {
            @Override
            public void onDownloadCancelled(String url, String filePath, Object tag) {
                cancelled.add(url);
            }

            @Override
            public void onDownloadComplete(byte[] data, String url, String filePath, Object tag) {
            }

            @Override
            public void onDownloadFailed(String url, String filePath, Object tag) {
            }

            @Override
            public void onProgressChanged(String url, Object tag, long bytesComplete, long totalBytes, long timeRemaining) {
            }

            @Override
            public boolean shouldBeginDownload(String url, String filePath, Object tag) {
                return true;
            }
        };
        // a server that never answers keeps the first download running
        ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        String first = "http://127.0.0.1:" + silent.getLocalPort() + "/a.mp3";
        String second = "http://127.0.0.1:" + silent.getLocalPort() + "/b.mp3";
        NetworkUtils.enqueueDownload(first, null, listener, NetworkUtils.getDownloadFilePath("test", first));
        NetworkUtils.enqueueDownload(second, null, listener, NetworkUtils.getDownloadFilePath("test", second));
        // The duplicate enqueue adds no entry, since only one cancel callback arrives for second.
        NetworkUtils.enqueueDownload(second, null, listener, NetworkUtils.getDownloadFilePath("test", second));
        assertTrue(NetworkUtils.isDownloadQueued(second));

        // The URL match ignores the case of the scheme, and the callback carries the URL as it was
        // enqueued.
        assertTrue(NetworkUtils.cancelDownload(second.replace("http:", "HTTP:")));
        AppRun.waitFor(() -> cancelled.size() == 1);
        assertEquals(second, cancelled.get(0));
        assertFalse(NetworkUtils.isDownloadQueued(second));

        // A running download can be cancelled too, which gives the second callback.
        assertTrue(NetworkUtils.cancelDownload(first));
        AppRun.waitFor(() -> cancelled.size() == 2);
        silent.close();
    }
}
