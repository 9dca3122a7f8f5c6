package com.lanmetra.thechurchapp.handlers.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Parcel;
import android.util.Base64;

import com.google.gson.JsonParser;
import com.lanmetra.thechurchapp.AppRun;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler.DataError;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler.DataState;
import com.lanmetra.thechurchapp.handlers.grid.GridFragment;
import com.lanmetra.thechurchapp.handlers.notes.NoteListHandler;
import com.lanmetra.thechurchapp.handlers.pdf.PDFHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.reader.ReaderHandler;
import com.lanmetra.thechurchapp.handlers.rss.RssHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.util.HttpUtils;
import com.lanmetra.util.net.HttpHeader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HandlerCoreTest {
    /**
     * Ends with a slash so feed paths can be appended directly.
     */
    private String base;

    @Before
    public void serve() throws Exception {
        base = AppRun.serve().getBaseUrl() + "/apps/H6TBW5/";
    }

    @Test
    public void structureDocumentBecomesTabsOfTheirHandlers() {
        // Tabs come back in the order of the structure document, which the class list below relies
        // on.
        List<NavigationItem> tabs = AppRun.loadApp("H6TBW5").getStructure().navigationItems;
        List<Class<?>> classes = new ArrayList<>();
        for (NavigationItem tab : tabs) {
            classes.add(tab.getNavigationHandler().getClass());
        }
        assertEquals(List.of(TableHandler.class, RssHandler.class, ReaderHandler.class, PlaylistHandler.class, NoteListHandler.class), classes);
        assertEquals("News", tabs.get(1).title);
        // The tab's relative feed link resolves against the served app.
        assertEquals(Uri.parse(base + "feeds/news.xml"), tabs.get(1).getNavigationHandler().getFeedUri());
    }

    @Test
    public void handlerSurvivesParcelRoundTrip() {
        TableHandler grid = new TableHandler(DisplayOptions.Style.Grid);
        // The parcel carries the handler name, and CREATOR rebuilds the handler from it, so the
        // name decides what comes back.
        grid.setHandlerName("grid");
        grid.setFeedUri(Uri.parse(base + "feeds/grid.json"));

        Parcel parcel = Parcel.obtain();
        grid.writeToParcel(parcel, 0);
        // Rewinds so reading starts where writing began.
        parcel.setDataPosition(0);
        NavigationHandler copy = NavigationHandler.CREATOR.createFromParcel(parcel);

        assertNotSame(grid, copy);
        // Different objects but equal, so equality is by content.
        assertEquals(grid, copy);
        assertTrue(copy.getFragment() instanceof GridFragment);

        // a handler whose name the factory doesn't know comes back as a plain one
        grid.setHandlerName("calendar");
        // The same handler is written again under a name the factory does not know.
        Parcel unknown = Parcel.obtain();
        grid.writeToParcel(unknown, 0);
        unknown.setDataPosition(0);
        assertEquals(grid, NavigationHandler.CREATOR.createFromParcel(unknown));
    }

    @Test
    public void contentJsonGivesItsHandler() {
        String pdf = "\"contentUrl\":\"" + base + "feeds/bulletin.pdf\"";
        // The "browser" handler with a PDF content URL yields a PDFHandler, while content with no
        // handler key yields null.
        assertTrue(NavigationHandler.CreateHandler(JsonParser.parseString("{\"handler\":\"browser\"," + pdf + "}").getAsJsonObject()) instanceof PDFHandler);
        assertEquals(null, NavigationHandler.CreateHandler(JsonParser.parseString("{" + pdf + "}").getAsJsonObject()));
    }

    @Test
    public void displayOptionsKeepAccentsThatStandOut() {
        DisplayOptions options = new DisplayOptions();
        // Theme accent #EEEEEE differs from its primary; brand's accent equals its primary
        // #121314; the top bar's accent equals its primary #FFFFFF.
        options.parseJson("{\"colors\":{\"theme\":{\"primary\":\"#121314\",\"primaryAccent\":\"#EEEEEE\"},"
                + "\"brand\":{\"primary\":\"#121314\",\"primaryAccent\":\"#121314\"},\"topBar\":{\"primary\":\"#FFFFFF\",\"primaryAccent\":\"#FFFFFF\"}}}");
        options.ensureColorPalettes();
        // a bottom bar like the brand keeps the theme's accent
        assertEquals("#EEEEEE", options.getPalette(DisplayOptions.KEY_BOTTOM_BAR).primaryAccent);

        // After validate, accents equal to their primary are replaced: brand's #121314 becomes
        // #FFFFFF and the top bar's #FFFFFF becomes #000000, while the theme's differing accent is
        // kept.
        options.validate();
        assertEquals("#EEEEEE", options.getPalette(DisplayOptions.KEY_THEME).primaryAccent);
        assertEquals("#FFFFFF", options.getPalette(DisplayOptions.KEY_BRAND).primaryAccent);
        assertEquals("#000000", options.getPalette(DisplayOptions.KEY_TOP_BAR).primaryAccent);
    }

    @Test
    public void feedLoadParsesAndCompletes() {
        RssHandler news = (RssHandler) NavigationHandler.CreateHandler("rss", base + "feeds/news.xml");
        // loadData returns true once a download starts; the wait ends when the state leaves
        // DOWNLOADING, in either outcome.
        assertTrue(news.loadData());
        AppRun.waitFor(() -> news.dataState != DataState.DOWNLOADING);

        assertEquals(DataState.DOWNLOAD_COMPLETE, news.dataState);
        assertTrue(news.hasData());
        assertFalse(news.tableRows.isEmpty());
    }

    @Test
    public void failedFeedLoadReportsItsError() {
        // The server has no such feed, which is reported as SERVER.
        NavigationHandler missing = NavigationHandler.CreateHandler("rss", base + "feeds/missing.xml");
        missing.loadData();
        AppRun.waitFor(() -> missing.dataState != DataState.DOWNLOADING);
        assertEquals(DataState.DOWNLOAD_FAILED, missing.dataState);
        assertEquals(DataError.SERVER, missing.dataError);

        // Nothing is expected to listen on this loopback port, so the connection fails and is
        // reported as NETWORK.
        NavigationHandler unreachable = NavigationHandler.CreateHandler("rss", "http://127.0.0.1:9/feed.xml");
        unreachable.loadData();
        AppRun.waitFor(() -> unreachable.dataState != DataState.DOWNLOADING);
        assertEquals(DataError.NETWORK, unreachable.dataError);
    }

    @Test
    public void sapLinkGivesItsHandlersAndHeaders() {
        String json = "{\"handler\":\"rss\",\"url\":\"" + base + "feeds/news.xml\",\"headers\":{\"sap-test\":\"on\",\"Authorization\":\"Bearer link\"}}";
        // URL-safe Base64 without line breaks keeps the JSON inside a single path segment.
        String path = Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);

        List<ActionHandler> handlers = NavigationHandler.getSapHandlersFromUri(Uri.parse("lanmetra://sap/" + path));

        assertEquals(1, handlers.size());
        assertEquals(NavigationHandler.CreateHandler("rss", base + "feeds/news.xml"), handlers.get(0));
        boolean headerAdded = false;
        for (HttpHeader header : HttpUtils.getHeaders()) {
            // The flag is OR-ed across all headers, so one match anywhere is enough.
            headerAdded |= header.getName().equals("sap-test") && header.getValue().equals("on");
            assertFalse(header.getName().equals("Authorization")); // only the app's own headers
        }
        assertTrue(headerAdded);
        // Only the lanmetra scheme is accepted; the same path under https gives null.
        assertEquals(null, NavigationHandler.getSapHandlersFromUri(Uri.parse("https://sap/" + path)));
    }
}
