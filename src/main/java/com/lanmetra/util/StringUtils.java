/*
 * Collects null-safe checks for strings, URIs, collections and maps, plus parsers for text read
 * from documents. The parsers share one rule: blank input gives null or 0 instead of an exception,
 * and malformed input is logged under the caller's tag through Logger. The precompiled patterns
 * are reused by sanitize, parseDuration and getTemplateKey.
 */
package com.lanmetra.util;

import android.net.Uri;
import android.webkit.URLUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String, collection and JSON helpers.
 */
public class StringUtils {
    /**
     * One or more whitespace characters, including line breaks and tabs.
     */
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");
    /**
     * [[hours:]minutes:]seconds, where only the seconds may have a fraction.
     */
    private static final Pattern DURATION = Pattern.compile("(?:(?:(\\d+):)?(\\d+):)?(\\d+(?:\\.\\d+)?)");
    /**
     * Matches "{{ type : name }}" with optional spaces. Group 1 is the type, without spaces,
     * colons or braces. Group 2 is the name, and the lazy match leaves its trailing spaces
     * outside, e.g. "{{ colors : brand }}" gives "colors" and "brand".
     */
    private static final Pattern TEMPLATE = Pattern.compile("\\{\\{\\s*([^:}\\s]+)\\s*:\\s*([^}]*?)\\s*\\}\\}");

    /**
     * @return True when the text is neither null nor empty.
     */
    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    /**
     * @return True when the URI is neither null nor empty.
     */
    public static boolean isNotEmpty(Uri uri) {
        // Both Uri.EMPTY and a URI whose text is empty count as empty.
        return uri != null && !Uri.EMPTY.equals(uri) && !uri.toString().isEmpty();
    }

    /**
     * @return True when the text is null or empty.
     */
    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * @return True when the text holds something besides whitespace.
     */
    public static boolean hasText(String text) {
        // trim removes spaces and control characters, so text of only spaces and line breaks
        // counts as none.
        return text != null && !text.trim().isEmpty();
    }

    /**
     * @return True when the collection is neither null nor empty.
     */
    public static boolean hasItems(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    /**
     * @return True when the collection is null or empty.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return !hasItems(collection);
    }

    /**
     * @return True when the map holds at least one entry.
     */
    public static boolean isValid(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }

    /**
     * @return True for an http or https URL with a host, e.g. "https://example.org/badge".
     */
    public static boolean isValidUrl(String url) {
        return URLUtil.isNetworkUrl(url) && isNotEmpty(Uri.parse(url).getHost());
    }

    /**
     * @return True when the text is XML rather than JSON, i.e. starts with '<'.
     */
    public static boolean isLegacyXml(String text) {
        // Leading whitespace is trimmed first, so "  <rss>" still counts as XML.
        return text != null && text.trim().startsWith("<");
    }

    /**
     * The member's value as a string; null when the member is missing, null, an object or an
     * array.
     */
    public static String getString(JsonObject json, String key) {
        JsonElement element = json != null ? json.get(key) : null;
        // getAsString turns numbers and booleans into text, e.g. 3 gives "3"; JsonNull is not a
        // primitive, so it gives null.
        return (element != null && element.isJsonPrimitive()) ? element.getAsString() : null;
    }

    /**
     * The name inside a template reference of the given type, e.g. "brand" for
     * getTemplateKey("{{colors:brand}}", "colors"); null for any other text.
     */
    public static String getTemplateKey(String text, String type) {
        if (text == null) {
            return null;
        }

        // matches needs the whole trimmed text to be one reference, so "x {{colors:brand}}" gives
        // null.
        Matcher matcher = TEMPLATE.matcher(text.trim());
        // A reference of another type, or one with nothing after the colon, gives null.
        if (matcher.matches() && matcher.group(1).equals(type) && !matcher.group(2).isEmpty()) {
            return matcher.group(2);
        }

        return null;
    }

    /**
     * Cleans text read from a document: trims it and turns each run of whitespace, such as line
     * breaks and indentation, into one space. Null stays null.
     *
     * @param tag The log tag of the caller.
     */
    public static String sanitize(String tag, String text) {
        if (text == null) {
            Logger.log(tag, "No text to sanitize");
            return null;
        }

        // e.g. "  Sunday", then a line break and indentation, then "service " becomes "Sunday
        // service".
        return WHITESPACE.matcher(text.trim()).replaceAll(" ");
    }

    /**
     * Parses a URL read from a document, after trimming it and encoding spaces. Returns null, and
     * logs, for blank or malformed text.
     *
     * @param tag The log tag of the caller.
     */
    public static URL cleanUrl(String tag, String text) {
        if (!hasText(text)) {
            return null;
        }

        try {
            return new URL(text.trim().replace(" ", "%20"));
        } catch (MalformedURLException e) {
            Logger.log(tag, "Malformed URL: " + text);
            return null;
        }
    }

    /**
     * Parses a duration into seconds. Accepts seconds ("95", "95.5"), "m:ss" ("1:35") and
     * "h:mm:ss" ("1:02:03" gives 3723). Blank or malformed text gives 0, and malformed text is
     * logged.
     *
     * @param tag The log tag of the caller.
     */
    public static float parseDuration(String tag, String text) {
        if (!hasText(text)) {
            return 0;
        }

        Matcher matcher = DURATION.matcher(text.trim());
        if (!matcher.matches()) {
            Logger.log(tag, "Malformed duration: " + text);
            return 0;
        }

        // Group 3 is always present; groups 2 and 1 are minutes and hours when given. "1:35" fills
        // only groups 2 and 3, giving 35 + 60 = 95, and minutes are not capped, so "90:00" gives
        // 5400.
        float seconds = Float.parseFloat(matcher.group(3));
        if (matcher.group(2) != null) {
            seconds += Integer.parseInt(matcher.group(2)) * 60;
        }
        if (matcher.group(1) != null) {
            seconds += Integer.parseInt(matcher.group(1)) * 3600;
        }

        return seconds;
    }

    /**
     * Parses a URI from text, e.g. a link in a header or a body. Returns null, and logs, for blank
     * text or text without a scheme.
     *
     * @param tag The log tag of the caller.
     */
    public static Uri parseUri(String tag, String text) {
        if (!hasText(text)) {
            return null;
        }

        Uri uri = Uri.parse(text.trim());
        // Uri.parse does not validate, so the scheme check is the only test, e.g. "example.org/a"
        // has no scheme and is rejected, while "tel:123" passes.
        if (uri.getScheme() == null) {
            Logger.log(tag, "Not a URI: " + text);
            return null;
        }

        return uri;
    }

    /**
     * The whole number in the text, e.g. 3 for " 3 "; 0 for null or anything that is not a whole
     * number.
     */
    public static int toIntOrZero(String text) {
        if (text == null) {
            return 0;
        }

        try {
            // Decimals, other text and numbers beyond the int range throw NumberFormatException,
            // which gives 0, e.g. "3.5" gives 0.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
