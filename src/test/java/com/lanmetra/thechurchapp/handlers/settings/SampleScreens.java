/*
 * Shared helpers start the app against the local content server on the sample app, tap rows of its
 * home list, and read back what the server holds. launch serves before it starts the activity and
 * returns only once "Welcome" shows, so callers start from a loaded home list. served calls
 * AppRun.serve again, only to get the base address that uploads are read from.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lanmetra.thechurchapp.AppRun;
import com.lanmetra.thechurchapp.handlers.table.ListScreens;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The start on the sample app, its home rows, and what the content stand-in holds after uploads.
 */
public final class SampleScreens {
    /** Launches the app on the sample and waits for the home list. */
    public static Activity launch() throws IOException {
        // Serving starts before the launch so the app's first feed requests have a server to
        // reach.
        AppRun.serve();
        Activity main = AppRun.launch(new Intent(Intent.ACTION_MAIN));
        AppRun.waitFor(() -> AppRun.shownText(main, "Welcome") != null);
        return main;
    }

    /** Taps the home row with the title (on screen or not); returns the activity it starts, if any. */
    public static Intent tapHomeRow(Activity main, String title) throws Exception {
        ListScreens.tapRow(main, title);
        // Returns null when the tap started no activity, as with the "Prompt" row, which opens a
        // dialog instead.
        return shadowOf(main).getNextStartedActivity();
    }

    /** What the content stand-in now holds at the path under the sample app, null when nothing. */
    public static String served(String path) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(AppRun.serve().getBaseUrl() + "/apps/H6TBW5/" + path).openConnection();
            // Any status other than 200 gives null. This lets callers poll with AppRun.waitFor
            // until an upload appears.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK ? new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            // served declares no checked exception, so it can be called inside waitFor lambdas;
            // I/O failures fail the test as an AssertionError instead.
            throw new AssertionError(e);
        }
    }
}
