/*
 * Static URL helpers. normalize turns a Uri or URL into a canonical form for comparison. The asset
 * methods map several spellings of a bundled file to one asset path, and two checks ask the system
 * about the network and about share targets. The asset methods share toAssetPath, which strips one
 * known prefix and leaves any other string unchanged.
 */
package com.lanmetra.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;

/**
 * URL helpers: normalized forms, bundled assets and connectivity.
 */
public class UrlHelper {
    private static final String ASSET_URL_PREFIX = "file:///android_asset/";
    private static final String ASSET_URI_PREFIX = "asset:///";

    /**
     * Normalizes a URI so equal addresses compare equal: the scheme and host become lower-case,
     * a default port (80 for http, 443 for https) is dropped, and an empty http(s) path becomes
     * "/". For example "HTTP://Example.ORG:80" gives "http://example.org/". Other parts, and URIs
     * without a scheme, are kept as they are.
     */
    public static Uri normalize(Uri uri) {
        if (uri == null || uri.getScheme() == null) {
            return uri;
        }

        // Locale.US keeps the lower-casing independent of the device's language.
        String scheme = uri.getScheme().toLowerCase(Locale.US);
        Uri.Builder builder = uri.buildUpon().scheme(scheme);

        // The authority is rebuilt only for http(s) URIs with a host; other schemes get just the
        // lower-cased scheme.
        if (("http".equals(scheme) || "https".equals(scheme)) && uri.getHost() != null) {
            int port = uri.getPort();
            boolean defaultPort = ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
            String authority = uri.getHost().toLowerCase(Locale.US);

            // User info is kept in its encoded form and placed back in front of the host.
            if (uri.getEncodedUserInfo() != null) {
                authority = uri.getEncodedUserInfo() + "@" + authority;
            }

            if (port != -1 && !defaultPort) {
                authority = authority + ":" + port;
            }

            builder.encodedAuthority(authority);

            if (uri.getEncodedPath() == null || uri.getEncodedPath().isEmpty()) {
                builder.encodedPath("/");
            }
        }

        return builder.build();
    }

    /**
     * The normalized string form of a URL (see normalize(Uri)), or defaultValue for a null URL.
     */
    public static String normalize(URL url, String defaultValue) {
        if (url == null) {
            return defaultValue;
        }

        // Parsed from the URL's string form, so URLs that differ only in scheme or host case or a
        // default port give the same string.
        return normalize(Uri.parse(url.toString())).toString();
    }

    /**
     * The string form of a URL, or defaultValue for a null URL.
     */
    public static String toUrlString(URL url, String defaultValue) {
        return url != null ? url.toString() : defaultValue;
    }

    /**
     * Opens the bundled asset a URL names: "file:///android_asset/a.mp3", "asset:///a.mp3" or a
     * plain relative path such as "a.mp3". Returns null when there is no such asset, for example
     * for an http URL or a downloaded file.
     */
    public static AssetFileDescriptor openAssetFile(Context context, String url) {
        if (url == null) {
            return null;
        }

        try {
            // A URL that isn't a bundled asset, such as an http address, reaches openFd unchanged
            // and fails there, and the catch turns that into null.
            return context.getAssets().openFd(toAssetPath(url));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The "asset:///" URI of the bundled asset a URL names, as media players read it.
     */
    public static Uri toAssetUri(String url) {
        return Uri.parse(ASSET_URI_PREFIX + toAssetPath(url));
    }

    /**
     * Only the first matching prefix is removed; a string with neither prefix is returned as
     * given.
     */
    private static String toAssetPath(String url) {
        if (url.startsWith(ASSET_URL_PREFIX)) {
            return url.substring(ASSET_URL_PREFIX.length());
        }

        if (url.startsWith(ASSET_URI_PREFIX)) {
            return url.substring(ASSET_URI_PREFIX.length());
        }

        return url;
    }

    /**
     * @return True when the device has a connected network.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) TheChurchApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives a null info, which counts as unavailable.
        return info != null && info.isConnected();
    }

    /**
     * @return True when some app on the device accepts shared text.
     */
    public static boolean isSharingAvailable() {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // resolveActivity returns null when no installed activity handles ACTION_SEND for
        // text/plain.
        return intent.resolveActivity(TheChurchApp.getAppContext().getPackageManager()) != null;
    }
}
