/*
 * Answers questions about the device and its screen from the application context's resources,
 * configuration and system services. It covers device type, time zone offset, resolution,
 * television and tablet checks, the largest useful image size and whether animations should run.
 * Each call reads the current values, so the results follow rotation and configuration changes.
 */
package com.lanmetra.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Facts about the device and its screen.
 */
public class DeviceUtils {
    /**
     * Screens at least this wide on their shorter side, in dp, are tablets.
     */
    private static final int TABLET_SMALLEST_WIDTH_DP = 600;

    /**
     * @return "tablet" or "phone".
     */
    public static String getDeviceType() {
        return isTablet() ? "tablet" : "phone";
    }

    /**
     * The device's current offset from UTC in minutes, e.g. "-300" for New York in winter and
     * "60" for Berlin.
     */
    public static String getTimezoneOffset() {
        // getOffset includes daylight saving at the current instant. Dividing milliseconds by
        // 60000 gives minutes, so -18000000 ms becomes -300.
        return Integer.toString(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);
    }

    /**
     * The screen size in pixels as "widthxheight", e.g. "1080x1920".
     */
    public static String getResolution() {
        DisplayMetrics metrics = getDisplayMetrics();
        // Locale.US keeps the digits ASCII whatever the device language.
        return String.format(Locale.US, "%dx%d", metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * @return True when the screen can't turn, as on a television, so the app leaves the
     * orientation alone.
     */
    public static boolean isOrientationFixed() {
        int uiMode = TheChurchApp.getAppContext().getResources().getConfiguration().uiMode;
        // Masking isolates the device type from the night-mode bits that share uiMode.
        return (uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * @return True on a tablet: a screen at least 600 dp wide on its shorter side.
     */
    public static boolean isTablet() {
        return isTablet(TheChurchApp.getAppContext());
    }

    /**
     * @return True on a tablet: a screen at least 600 dp wide on its shorter side. Lists keep no
     * adapter across rotations there, since their layout depends on the width.
     */
    public static boolean isTablet(Context context) {
        // smallestScreenWidthDp does not change with rotation, so a device counts as the same type
        // in both orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP;
    }

    /**
     * @return True when the area is wider than it is high.
     */
    public static boolean isLandscape(int width, int height) {
        // A square area counts as portrait.
        return width > height;
    }

    public static DisplayMetrics getDisplayMetrics() {
        return TheChurchApp.getAppContext().getResources().getDisplayMetrics();
    }

    /**
     * @return The screen width in pixels.
     */
    public static int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    /**
     * @return The largest image size worth fetching, in pixels: the longer side of the screen.
     */
    public static int getMaxImageSize() {
        DisplayMetrics metrics = getDisplayMetrics();
        // Taking the longer side lets one size serve both orientations, e.g. 2400 for a 1080x2400
        // screen.
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * @return True when animations should be skipped: the user turned animator animations off, or
     * battery saver is on.
     */
    public static boolean areAnimationsDisabled(Context context) {
        // Defaults to 1, normal speed, when the setting is absent.
        float scale = Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return scale == 0f || powerManager.isPowerSaveMode();
    }
}
