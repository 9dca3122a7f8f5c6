/*
 * A navigation handler that leads to this app's own details page in system settings instead of to
 * a feed screen. The static dispatch and getIntent build the same intent: the
 * ACTION_APPLICATION_DETAILS_SETTINGS action with a package URI for this app. getIntent also adds
 * a new-task flag when the context is the application.
 */
package com.lanmetra.thechurchapp.handlers.locationSettings;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * The "locationSettings" handler: opens the system settings page where the user grants or revokes
 * this app's location permission.
 */
public class LocationSettingsHandler extends NavigationHandler {

    public LocationSettingsHandler() {
        super();
    }

    /**
     * Opens the app's system settings page, where its location permission is changed. Used once
     * the user has told the system not to ask for the permission again.
     */
    public static void dispatchPreferenceActivity(Activity activity) {
        activity.startActivity(createPreferenceIntent(activity));
    }

    private static Intent createPreferenceIntent(Context context) {
        // For example, package com.example.app gives the data URI package:com.example.app, which
        // selects that app's settings page.
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
    }

    /**
     * Location permissions are granted at run time, and so can be changed here, from API 23 on.
     */
    public boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * There is nothing to load, so data is always reported as present.
     */
    @Override
    public boolean hasData() {
        return true;
    }

    @Override
    public Intent getIntent(Context context) {
        Intent intent = createPreferenceIntent(context);

        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from the application
        // context and throws without it; an Activity context starts the page in its own task.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return intent;
    }
}
