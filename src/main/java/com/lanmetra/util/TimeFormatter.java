/*
 * Gathers small text helpers: null-safe comparison, regular-expression search, Base64 keys, and
 * formatting of playback time, speed and time left. Every formatter uses Locale.US, so digits and
 * the decimal point are the same whatever the device language.
 */
package com.lanmetra.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Formats times, durations and speeds for display, and compares and encodes keys.
 */
public class TimeFormatter {

    /**
     * Null-safe equality: two nulls are equal, a null and a string are not.
     */
    public static boolean areEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * @return whether the text is not null and the regular expression is found in it.
     */
    public static boolean matches(String pattern, String text) {
        // find searches anywhere in the text, so "ab" matches "cabd"; the pattern is compiled on
        // every call.
        return text != null && Pattern.compile(pattern).matcher(text).find();
    }

    /**
     * Encodes any text, such as a URL, into a key safe for preferences: URL-safe Base64 of its
     * UTF-8 bytes, without padding or line breaks. Equal texts give equal keys.
     */
    public static String encodeKey(String text) {
        // URL_SAFE uses '-' and '_' instead of '+' and '/', so the key holds no slash.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Formats a playback time as "m:ss", or "h:mm:ss" from one hour on, e.g. 83000 gives "1:23"
     * and 3723000 gives "1:02:03". A negative time (unknown) gives "--:--".
     *
     * @param milliseconds The time in ms.
     * @param elapsed      True for a time counted up; false for a time counting down, which gets a
     *                     leading minus, e.g. "-1:23".
     */
    public static String formatTime(int milliseconds, boolean elapsed) {
        if (milliseconds < 0) {
            return "--:--";
        }

        // Division truncates, so 59999 ms gives 59 seconds and shows as "0:59".
        int totalSeconds = milliseconds / 1000;
        int hours = totalSeconds / 3600;
        // Modulo 60 keeps the minutes within the hour, e.g. 3723 s gives 62 % 60 = 2.
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        String sign = elapsed ? "" : "-";

        if (hours > 0) {
            return String.format(Locale.US, "%s%d:%02d:%02d", sign, hours, minutes, seconds);
        }

        return String.format(Locale.US, "%s%d:%02d", sign, minutes, seconds);
    }

    /**
     * Formats a playback speed, e.g. 1 gives "1x", 1.5 gives "1.5x" and 0.75 gives "0.75x".
     */
    public static String formatSpeed(float speed) {
        // "0.##" shows at most two decimals and drops trailing zeros, so 2.0 gives "2x".
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(speed) + "x";
    }

    /**
     * Formats a time left in whole minutes, e.g. "25 min left", "1 hr left" or "1 hr 5 min left";
     * anything under a minute shows as "1 min left".
     *
     * @param milliseconds The time in ms.
     * @param roundUpPercent The share of a minute, in percent, from which leftover seconds count as
     *                       a whole minute; 50 rounds to the nearest minute, so 24:30 gives
     *                       "25 min left" and 24:29 gives "24 min left".
     */
    public static String formatDuration(int milliseconds, int roundUpPercent) {
        int minutes = milliseconds / 60000;
        // The leftover ms are compared as a percentage of a minute in long arithmetic, e.g. with
        // 50, 20000 ms left over gives 2000000 < 3000000, so it is not rounded up.
        if ((milliseconds % 60000) * 100L >= roundUpPercent * 60000L) {
            minutes++;
        }
        // Zero and negative times end up here, e.g. 20 s with 50 gives 0 minutes, shown as 1.
        minutes = Math.max(minutes, 1);

        // e.g. 65 minutes splits into 1 hr 5 min, and 120 gives "2 hr left".
        int hours = minutes / 60;
        minutes = minutes % 60;

        if (hours == 0) {
            return String.format(Locale.US, "%d min left", minutes);
        }

        if (minutes == 0) {
            return String.format(Locale.US, "%d hr left", hours);
        }

        return String.format(Locale.US, "%d hr %d min left", hours, minutes);
    }
}
