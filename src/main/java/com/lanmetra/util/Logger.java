/*
 * Sends the app's messages to Android's system log at info level.
 */
package com.lanmetra.util;

import android.util.Log;

/**
 * The app's log.
 */
public class Logger {

    /**
     * Writes an informational message to the system log.
     */
    public static void log(String tag, String message) {
        Log.i(tag, message);
    }
}
