/*
 * Groups small app-wide helpers, most of which read app state through TheChurchApp. Percentage
 * margins depend on smallestWidth: init sets it from an activity, ensureInitialized fills it from
 * DeviceUtils while it is still 0, and reset clears it so the next margin request measures again.
 * The install id and the now-playing keys live in shared preferences, and the kebab helpers adjust
 * an activity's options menu.
 */
package com.lanmetra.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.util.UUID;

/**
 * App-wide helpers: screen margins, messages, the install id, the clock and the kebab menu.
 */
public class MarginUtils {
    private static final String TAG = "MarginUtils";
    private static final String KEY_INSTALL_ID = "sap_install_id";

    /**
     * The shorter side of the window in pixels, the base of percentage margins; 0 until
     * initialized.
     */
    private static int smallestWidth = 0;

    /**
     * Measures the activity's window, the base of percentage margins.
     */
    public static void init(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Taking the shorter side keeps margins the same in portrait and landscape, e.g. 1080 x
        // 2340 gives 1080 either way.
        smallestWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Measures the screen when init has not run, e.g. in a service started without an activity.
     */
    public static void ensureInitialized() {
        // 0 marks not measured; a positive width left by init or an earlier call is kept.
        if (smallestWidth == 0) {
            DisplayMetrics metrics = DeviceUtils.getDisplayMetrics();
            smallestWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
        }
    }

    /**
     * Forgets the measured window, e.g. after picture-in-picture shrank it; the next
     * ensureInitialized measures again.
     */
    public static void reset() {
        smallestWidth = 0;
    }

    /**
     * A margin given in percent of the window's shorter side, e.g. a dimen of 5 on a 1080 px wide
     * portrait screen gives 54 px.
     *
     * @param percentResId A float dimen holding the percentage.
     */
    public static int getMargin(int percentResId) {
        ensureInitialized();
        // The product is divided by 100 and rounded, e.g. 1080 * 2.5 / 100 = 27 px.
        return Math.round(smallestWidth * getDimensionFloat(percentResId) / 100f);
    }

    /**
     * Reads a float dimen, such as a ratio.
     */
    public static float getDimensionFloat(int resId) {
        // Reads through the application context, so it works without an activity.
        return ResourcesCompat.getFloat(TheChurchApp.getAppContext().getResources(), resId);
    }

    public static void setMarginStart(ViewGroup.MarginLayoutParams layoutParams, int margin) {
        layoutParams.setMarginStart(margin);
    }

    public static void setMarginEnd(ViewGroup.MarginLayoutParams layoutParams, int margin) {
        layoutParams.setMarginEnd(margin);
    }

    /**
     * Shows a short toast.
     */
    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a short toast from the application context.
     */
    public static void showToast(String message) {
        // The application context lets callers without an activity show a toast.
        showToast(TheChurchApp.getAppContext(), message);
    }

    /**
     * Writes a message to the log.
     */
    public static void logMessage(String message) {
        Logger.log(TAG, message);
    }

    /**
     * A random id made on first use and kept for the life of the install; it is not backed up,
     * so a restored device gets a new one.
     */
    public static String getInstallId() {
        SharedPreferences preferences = TheChurchApp.getNoBackupPreferences();
        // null marks that no id has been stored yet.
        String installId = preferences.getString(KEY_INSTALL_ID, null);

        if (installId == null) {
            installId = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is saved before it is returned and later
            // calls read the same value.
            preferences.edit().putString(KEY_INSTALL_ID, installId).commit();
        }

        return installId;
    }

    /**
     * The time in ms since boot, counting deep sleep; differences between two calls give the time
     * that passed between them.
     */
    public static long currentTime() {
        // Unlike wall-clock time, this clock does not jump when the date is changed, so it suits
        // measuring intervals.
        return SystemClock.elapsedRealtime();
    }

    public static String getPackageName() {
        return TheChurchApp.getAppContext().getPackageName();
    }

    /**
     * Forgets the saved now-playing playlist of the current app, so a finished or removed
     * playlist is not restored on the next start.
     */
    public static void clearNowPlaying() {
        // The keys are prefixed with the current app's key, so only that app's saved playlist and
        // track index are removed.
        String appKey = ApplicationInstance.getCurrentInstance().getAppKey();
        SharedPreferences.Editor editor = TheChurchApp.getDefaultPreferences().edit();
        editor.remove(String.format("%s_now_playing_playlist", appKey));
        editor.remove(String.format("%s_now_playing_audio_track_index", appKey));
        // commit writes synchronously, so the keys are gone before the next read.
        editor.commit();
    }

    /**
     * @return True when the activity has an action bar that can show a kebab menu.
     */
    public static boolean checkKebabSupport(Activity activity) {
        // The instanceof test comes before the cast, so any other activity gives false rather than
        // an exception.
        return activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null;
    }

    /**
     * Adds the kebab menu's own items. The app defines none, so the menu holds the screen's items.
     */
    public static void addKebabMenuItems(Menu menu, Activity activity) {
    }

    /**
     * Moves every item of the menu into the kebab (overflow) menu.
     */
    public static void prepareKebabMenu(Menu menu) {
        // Only items already in the menu are changed, so this runs after the menu is filled.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }
}
