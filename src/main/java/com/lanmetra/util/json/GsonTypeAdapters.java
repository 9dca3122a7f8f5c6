/*
 * Supplies one TypeAdapterFactory, for registering with a Gson builder, that reads and writes
 * Date, URL and Uri values as strings. The factory picks an adapter by the raw type and wraps it
 * with nullSafe, so JSON null and Java null map to each other both ways. For any other type it
 * returns null, which tells Gson to use its other factories. Date reading goes through parseDate,
 * which is also public for direct use.
 */
package com.lanmetra.util.json;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.util.Logger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gson adapters for the value types the data classes hold: Date, URL and Uri.
 * <ul>
 * <li>Date is read from ISO 8601 text: "2021-03-28", "2021-03-28T10:00:00Z",
 * "2021-03-28T10:00:00.250-05:00" or "2021-03-28T10:00:00+0100". Text without a zone is UTC.
 * It is written as UTC with milliseconds, e.g. "2021-03-28T15:00:00.250Z".</li>
 * <li>URL is read from its text; malformed text gives null.</li>
 * <li>Uri is read from its text.</li>
 * </ul>
 * Unreadable values become null (and are logged), so one bad value does not fail a whole feed.
 */
public class GsonTypeAdapters {
    private static final String TAG = "GsonTypeAdapters";
    /**
     * Group 1 to 3 are year, month and day. Groups 4 to 6 are hour, minute and an optional second.
     * Group 7 is a fraction of up to nine digits. Group 8 is the zone as Z, +hh, +hhmm or +hh:mm.
     * The time may follow a T or a space, and whitespace may come before the zone.
     */
    private static final Pattern ISO_8601 = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,9}))?)?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");

    public static final TypeAdapterFactory typeAdapterFactory = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<? super T> rawType = type.getRawType();

            if (rawType == Date.class) {
                // DATE is declared further down, but it is only read when create runs, after the
                // class has finished initializing.
                return (TypeAdapter<T>) DATE.nullSafe();
            }

            if (rawType == URL.class) {
                return (TypeAdapter<T>) URL_ADAPTER.nullSafe();
            }

            // Uri is abstract and its instances are subclasses, so any subtype is matched rather
            // than only the exact class.
            if (Uri.class.isAssignableFrom(rawType)) {
                return (TypeAdapter<T>) URI.nullSafe();
            }

            return null;
        }
    };

    private static final TypeAdapter<Date> DATE = new TypeAdapter<Date>() {
        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            // A fresh Calendar on each call means no calendar state is shared between writes. UTC
            // and Locale.US fix the zone and the digits.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
            calendar.setTime(value);
            // Calendar months are 0-based, hence the +1. E.g. a Date 1 ms after the epoch writes
            // "1970-01-01T00:00:00.001Z".
            out.value(String.format(Locale.US, "%04d-%02d-%02dT%02d:%02d:%02d.%03dZ",
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND),
                    calendar.get(Calendar.MILLISECOND)));
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            // nextString also accepts a JSON number, whose text then fails the pattern and gives
            // null.
            return parseDate(in.nextString());
        }
    };

    private static final TypeAdapter<URL> URL_ADAPTER = new TypeAdapter<URL>() {
        @Override
        public void write(JsonWriter out, URL value) throws IOException {
            out.value(value.toExternalForm());
        }

        @Override
        public URL read(JsonReader in) throws IOException {
            String text = in.nextString();
            try {
                // Text with no scheme or an unknown protocol throws MalformedURLException too, so
                // it reads as null.
                return new URL(text);
            } catch (MalformedURLException e) {
                Logger.log(TAG, "Malformed URL: " + text);
                return null;
            }
        }
    };

    private static final TypeAdapter<Uri> URI = new TypeAdapter<Uri>() {
        @Override
        public void write(JsonWriter out, Uri value) throws IOException {
            out.value(value.toString());
        }

        @Override
        public Uri read(JsonReader in) throws IOException {
            // Uri.parse does not validate, so any string yields a Uri.
            return Uri.parse(in.nextString());
        }
    };

    /**
     * Parses ISO 8601 text (see the class comment); null when it doesn't match.
     */
    public static Date parseDate(String text) {
        // The text must be non-null; the adapter's nullSafe wrapper keeps JSON null from reaching
        // here. Trimming first keeps surrounding spaces from failing the whole-string match.
        Matcher matcher = ISO_8601.matcher(text.trim());
        if (!matcher.matches()) {
            Logger.log(TAG, "Unreadable date: " + text);
            return null;
        }

        String zone = matcher.group(8);
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        // No zone, or Z, means UTC.
        if (zone != null && !zone.equals("Z")) {
            String digits = zone.replace(":", "");
            // Offsets are normalized to five characters, e.g. "+05" to "+0500" and "-05:30" to
            // "-0530". They are then split into an id such as "GMT-05:30" for TimeZone.
            String offset = digits.length() == 3 ? digits + "00" : digits;
            timeZone = TimeZone.getTimeZone(String.format("GMT%s:%s", offset.substring(0, 3), offset.substring(3)));
        }

        Calendar calendar = Calendar.getInstance(timeZone, Locale.US);
        // clear resets every field, milliseconds included, so text without a fraction gets 0 ms
        // rather than the current time's.
        calendar.clear();
        // The month is made 0-based for Calendar, and a missing hour, minute or second counts as
        // 0, so "2021-03-28" is midnight UTC.
        calendar.set(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)) - 1, Integer.parseInt(matcher.group(3)),
                number(matcher.group(4)), number(matcher.group(5)), number(matcher.group(6)));

        String fraction = matcher.group(7);
        if (fraction != null) {
            // The fraction is padded or cut to three digits of ms: ".5" gives 500, ".25" gives 250
            // and ".123456" gives 123.
            calendar.set(Calendar.MILLISECOND, Integer.parseInt((fraction + "00").substring(0, 3)));
        }

        return calendar.getTime();
    }

    private static int number(String text) {
        return text != null ? Integer.parseInt(text) : 0;
    }
}
