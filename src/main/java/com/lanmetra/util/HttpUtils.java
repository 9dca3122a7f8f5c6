/*
 * Holds one process-wide list of headers for all requests, guarded by the class lock. It also
 * offers small checks on status codes, URIs and paths, and a factory for HttpRequest. addHeader
 * and getHeaders share that lock, so a copy from getHeaders never sees an update half done.
 */
package com.lanmetra.util;

import android.net.Uri;

import com.lanmetra.util.net.HttpHeader;
import com.lanmetra.util.net.HttpRequest;
import com.lanmetra.util.net.ResponseListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * HTTP helpers: the global request headers, status checks and request creation.
 */
public class HttpUtils {
    private static final List<HttpHeader> headers = new ArrayList<>();

    /**
     * Adds a header sent with every request. A header with the same name (in any case) is
     * replaced.
     */
    public static synchronized void addHeader(HttpHeader header) {
        // A linear search by case-insensitive name. Replacing in place keeps the header at its
        // original position.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).getName().equalsIgnoreCase(header.getName())) {
                headers.set(i, header);
                return;
            }
        }

        headers.add(header);
    }

    /**
     * @return A copy of the headers sent with every request.
     */
    public static synchronized List<HttpHeader> getHeaders() {
        // Handing out a copy lets callers iterate while other threads add headers.
        return new ArrayList<>(headers);
    }

    /**
     * @return True for a status that is not a success or a redirect (below 200, or 400 and up).
     */
    public static boolean isErrorStatus(int statusCode) {
        // 3xx counts as no error, so 304 passes, while 199 and 404 do not.
        return statusCode < 200 || statusCode >= 400;
    }

    /**
     * The lower-case file extension of the URI's last path segment, e.g. "pdf" for
     * "https://example.org/files/Guide.PDF?x=1"; null when the segment has none.
     */
    public static String getExtension(Uri uri) {
        String segment = uri != null ? uri.getLastPathSegment() : null;
        if (segment == null) {
            return null;
        }

        int dot = segment.lastIndexOf('.');
        // A name ending in a dot, like "file.", has no extension. A leading dot, as in ".hidden",
        // gives "hidden".
        if (dot < 0 || dot == segment.length() - 1) {
            return null;
        }

        // Locale.US avoids locale-specific lower-casing such as the Turkish dotless i.
        return segment.substring(dot + 1).toLowerCase(Locale.US);
    }

    /**
     * Turns a local file path into a file URL, e.g. "/data/a b.mp3" gives "file:///data/a%20b.mp3".
     */
    public static String toLocalFileUrl(String path) {
        return Uri.fromFile(new File(path)).toString();
    }

    /**
     * Creates a request whose callbacks go to the listener; start it with execute.
     */
    public static HttpRequest request(ResponseListener listener) {
        return new HttpRequest(listener);
    }
}
