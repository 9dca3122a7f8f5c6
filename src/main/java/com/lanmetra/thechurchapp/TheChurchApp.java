package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Pair;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.microsoft.codepush.react.CodePush;
import com.reactnativecommunity.asyncstorage.AsyncStoragePackage;
import com.reactnativecommunity.cameraroll.CameraRollPackage;
import com.rt2zz.reactnativecontacts.ReactNativeContacts;
import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.handlers.chat.ChatReactPackage;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.media.AudioPlayer;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ActivityTracker;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.CacheManager;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.HttpUtils;
import com.lanmetra.util.JobManager;
import com.lanmetra.util.Logger;
import com.lanmetra.util.MarginUtils;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.TriggerActionManager;
import com.lanmetra.util.net.HttpHeader;
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Process-wide static state: current activity, queued handlers, one deferred permission, session
 * id, cold-start flag and the time the app went to the background.
 */
public class TheChurchApp extends Application implements ReactApplication {
    private static TheChurchApp instance;
    public static ArrayList<ActionHandler> queuedHandlers = new ArrayList<>();
    private static Activity currentActivity = null;
    private static String pendingPermission;
    private static String sessionId = null;
    private static boolean coldStart = true;
    /**
     * 0 means "not in background". onAppPaused sets it, and onForeground always clears it.
     */
    private static long backgroundedAt = 0;

    private final ReactNativeHost reactNativeHost =
            new ReactNativeHost(this) {
                @Override
                protected String getJSBundleFile() {
                    // Loads the JS bundle that CodePush chooses, so updates it has downloaded
                    // replace the bundle shipped in the APK.
                    return CodePush.getJSBundleFile();
                }
                @Override
                protected String getJSMainModuleName() {
                    return "index";
                }
                @Override
                public boolean getUseDeveloperSupport() {
                    // Developer support is off, so the bundle never comes from a dev server.
                    return false;
                }
                @Override
                protected List<ReactPackage> getPackages() {
                    return Arrays.asList(
                            new MainReactPackage(),
                            new RNGestureHandlerPackage(),
                            new AsyncStoragePackage(),
                            new CodePush("YOUR_CODEPUSH_DEPLOYMENT_KEY", TheChurchApp.this.getApplicationContext(), false),
                            new ChatReactPackage(),
                            new CameraRollPackage(),
                            new ReactNativeContacts()
                    );
                }
            };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    public TheChurchApp() {
        super();
        // Set in the constructor so getAppContext works as soon as the application object exists.
        // Before that it returns null.
        instance = this;
    }

    /**
     * Add launch analytics to the supplied list.
     */
    public static void addLaunchAnalytics(List<Pair<String, String>> parameters) {
        SharedPreferences preferences = getDefaultPreferences();
        // Defaults: a launch count of "0" and a push token of "none" when nothing is stored.
        parameters.add(Pair.create("analytics_launch_count", Integer.toString(preferences.getInt("analytics_launch_count", 0))));
        parameters.add(Pair.create("PushDeviceToken", preferences.getString("PushDeviceToken", "none")));
    }

    /**
     * This method will request permission from the user to enable the requested permission.
     * If the permission has already been granted, nothing happens (except returning true)
     * @param permission PackageManager constant for which permission to check
     * @return True if permission has been granted, false means a request has been made or deferred
     */
    public static boolean requestPermissionIfNeeded(String permission) {
        // Fine location uses request code 1 and everything else uses 0, compared
        // case-insensitively. resumePendingPermission applies the same rule, so deferred and
        // immediate requests report the same code.
        int requestCode = "android.permission.ACCESS_FINE_LOCATION".equalsIgnoreCase(permission) ? 1 : 0;
        return ensurePermission(permission, requestCode);
    }

    /**
     * Request permission from the user.  If no current activity is known, the permission is stored in
     * "pendingPermission" and requested later by resumePendingPermission.
     * @param permission Permission to request
     * @param requestCode Request code passed on to the system
     * @return True if the permission has already been granted, false means a request has been queued or made to the user.
     */
    public static boolean ensurePermission(String permission, int requestCode) {
        //skip if permission has already been granted
        if (hasPermission(permission)) { return true; }

        if (getCurrentActivity() != null) {
            requestPermission(getCurrentActivity(), permission, requestCode);

        } else {
            //defer the request until there is a current activity
            pendingPermission = permission;
        }

        return false;
    }

    /**
     * Check to see if an auth header is present in a list of headers
     */
    public static boolean hasAuthHeader(List<HttpHeader> headers) {
        if (headers != null) {
            for (HttpHeader header : headers) {
                // Exact, case-sensitive match: a header named "authorization" does not count.
                if ("Authorization".equals(header.getName())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Add an auth header to a list of headers if not already present.  Return a list with auth header.
     */
    public static List<HttpHeader> addAuthHeader(List<HttpHeader> headers) {
        // Returns the input unchanged, which may be null, when an Authorization header exists or
        // there is no guest token. Otherwise it builds a new list and leaves the caller's list
        // unmodified. Example: null headers with token "abc" give [Authorization: Bearer abc].
        if (!hasAuthHeader(headers) && ApplicationInstance.getRootInstance().getGuestToken() != null) {
            String token = String.format("Bearer %s", ApplicationInstance.getRootInstance().getGuestToken());
            HttpHeader authHeader = new HttpHeader("Authorization", token);

            List<HttpHeader> newHeaders = new ArrayList<>();

            if (headers != null) {
                newHeaders.addAll(headers);
            }

            newHeaders.add(authHeader);
            headers = newHeaders;
        }

        return headers;
    }

    /**
     * Mark that the app has been launched.
     */
    public static void markLaunched() {
        coldStart = false; //record that we've launched
    }

    /**
     * Check to see if app has launched or not.
     *
     * @return True is app is still in cold start mode.
     */
    public static boolean isFreshLaunch() {
        return coldStart;
    }

    /**
     * Request permission from the user.  Location permissions also request background location on API 29 and up.
     * @param activity Activity this permission should be attached too
     * @param permission PackageManager constant for which permission to check
     * @param requestCode User defined code utilized by system
     */
    public static void requestPermission(Activity activity, String permission, int requestCode) {
        // From API 29, background location is requested together with fine or coarse location in
        // one call.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && ("android.permission.ACCESS_FINE_LOCATION".equalsIgnoreCase(permission) || "android.permission.ACCESS_COARSE_LOCATION".equalsIgnoreCase(permission))) {
            ActivityCompat.requestPermissions(activity, new String[]{permission, "android.permission.ACCESS_BACKGROUND_LOCATION"}, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    /**
     * Record the given activity as current and resume any deferred permission request.
     *
     * @param context Current activity
     */
    public static void resumePendingPermission(Context context) {
        if (context instanceof Activity) {
            // Non-Activity contexts are ignored completely, and any pending permission stays
            // queued.
            currentActivity = (Activity) context; //force this to the current activity

            //notify the tracker that an activity resumed
            ActivityTracker.Companion.onResume();

            //process a queued permission request
            if (pendingPermission != null) {
                int requestCode = "android.permission.ACCESS_FINE_LOCATION".equalsIgnoreCase(pendingPermission) ? 1 : 0;

                //resume the pending permission request and clear variable
                requestPermission(currentActivity, pendingPermission, requestCode);
                // Cleared after the request so a deferred permission is asked only once.
                pendingPermission = null;
            }
        }
    }

    /**
     * Check if permission granted to this application
     */
    public static boolean hasPermission(String permission) {
        return (ContextCompat.checkSelfPermission(getAppContext(), permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Add standard device headers to outgoing requests.
     */
    private void addDeviceHeaders() {
        HttpUtils.addHeader(new HttpHeader("sap-app-version", "3.12.4"));
        HttpUtils.addHeader(new HttpHeader("sap-device-language", String.valueOf(Locale.getDefault())));
        HttpUtils.addHeader(new HttpHeader("sap-device-model", Build.MODEL));
        HttpUtils.addHeader(new HttpHeader("sap-device-os", "Android"));
        HttpUtils.addHeader(new HttpHeader("sap-device-os-version", Build.VERSION.RELEASE));
        HttpUtils.addHeader(new HttpHeader("sap-device-type", DeviceUtils.getDeviceType()));
        HttpUtils.addHeader(new HttpHeader("sap-device-timezone-offset", DeviceUtils.getTimezoneOffset()));
        HttpUtils.addHeader(new HttpHeader("sap-user-install-id", MarginUtils.getInstallId()));
        HttpUtils.addHeader(new HttpHeader("sap-device-resolution", DeviceUtils.getResolution()));

        //add the installer
        String installer = getPackageManager().getInstallerPackageName(getPackageName());

        if (installer == null) {
            installer = "undefined";
        }

        HttpUtils.addHeader(new HttpHeader("sap-package-source", installer));

        //add debug headers
        this.addDebugHeaders();
    }

    private void addDebugHeaders() {
        boolean demoForApputility = ApiConfig.isAppUtilityMode();

        //only add when app utility mode is on
        if (demoForApputility) {
            HttpUtils.addHeader(new HttpHeader("sap-app-debug-apputility", demoForApputility ? "1" : "0"));
        }

        //add the branch and commit when a commit hash is set
        if (StringUtils.hasText("06851af49e6a2df821e2da10493adb77d01a9042")) {
            HttpUtils.addHeader(new HttpHeader("sap-app-debug-branch", "HEAD"));
            HttpUtils.addHeader(new HttpHeader("sap-app-debug-commit", "06851af49e6a2df821e2da10493adb77d01a9042"));
        }
    }

    public static Context getAppContext() {
        return instance;
    }

    /**
     * The number of times the app has been launched
     */
    public static int getLaunchCount() {
        // isTestMode returns false, so the stored count is always used.
        return isTestMode() ? 9999 : getDefaultPreferences().getInt("analytics_launch_count", 0);
    }

    /**
     * Reference to default Firebase Analytics instance
     */
    public static FirebaseAnalytics getAnalyticsTracker() {
        return FirebaseAnalytics.getInstance(getAppContext());
    }

    /**
     * Reference to the "sap" firebase app instance
     */
    public static FirebaseApp getFirebaseApp() {
        FirebaseApp result = null;

        // FirebaseApp.getInstance throws when no app with that name has been initialized. The
        // exception is treated as "not created yet".
        try {
            result = FirebaseApp.getInstance("sap");

        } catch (Exception e) {}

        //create the named app when it doesn't exist yet
        if (result == null) {
            FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
            builder.setApplicationId("YOUR_FIREBASE_APP_ID");
            builder.setGcmSenderId("YOUR_GCM_SENDER_ID");

            FirebaseApp.initializeApp(getAppContext(), builder.build(), "sap");
        }

        //try to get instance again
        try {
            result = FirebaseApp.getInstance("sap");

        } catch (Exception e) {}

        return result;
    }

    /**
     * Marks the current activity as in the background.
     */
    public static void onAppPaused() {
        // With no current activity, ensurePermission defers requests until the next
        // resumePendingPermission.
        currentActivity = null;
        backgroundedAt = MarginUtils.currentTime();

        JobManager.Companion.pause();
        ActivityTracker.Companion.onPause();
    }

    /**
     * Restart the app after more than 12 hours in the background, otherwise refresh data.
     */
    private static void refreshSession(Context context) {
        // 1000 × 60 × 60 × 12 = 43,200,000, which is 12 hours in milliseconds. backgroundedAt is
        // cleared before restartApp because restartApp calls onForeground, which would otherwise
        // see the old stamp and call refreshSession again.
        if (backgroundedAt > 0 && (MarginUtils.currentTime() - backgroundedAt) > (1000L * 60L * 60L * 12L)) {
            backgroundedAt = 0;
            restartApp(context);

        } else {
            AsyncDataUploader.getInstance().uploadDeviceStatusMetrics();
            TriggerActionManager.getInstance().refresh();
        }
    }

    /**
     * Record the current activity and refresh if the app was in the background.
     */
    public static void onForeground(Context context) {
        if (context != null && context instanceof Activity) {
            currentActivity = (Activity) context;
        }

        //see if we should refresh
        if (backgroundedAt > 0) {
            // Gaps of 700 or less, such as a quick hand-off between the app's own activities, skip
            // the refresh. Example: paused at 10,000 and foregrounded at 10,500 gives no refresh.
            if ((MarginUtils.currentTime() - backgroundedAt) > 700) {
                refreshSession(context);
            }
        }

        // Always cleared so that a foreground without a pause in between never refreshes.
        backgroundedAt = 0;
    }

    /**
     * Gets a ref to the running activity
     */
    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Convenience method for accessing shared preferences
     */
    public static SharedPreferences getPreferences(Context context) {
        //app-wide preferences shared across all activities
        return context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE);
    }

    /**
     * Convenience method for accessing default shared preferences
     */
    public static SharedPreferences getDefaultPreferences() {
        return getPreferences(getAppContext());
    }

    /**
     * Preferences used to store playlist items.
     */
    public static SharedPreferences getPlaylistPreferences() {
        Context context = getAppContext();
        return context.getSharedPreferences(context.getString(R.string.preferences_playlist_items), Context.MODE_PRIVATE);
    }

    /**
     * Preferences that don't get backed up
     */
    public static SharedPreferences getNoBackupPreferences() {
        Context context = getAppContext();
        return context.getSharedPreferences(context.getString(R.string.preferences_without_auto_backup), Context.MODE_PRIVATE);
    }

    /**
     * Determines if the app is running in test mode.
     */
    public static boolean isTestMode() {
        return false;
    }

    /**
     * Increment the number of times the startup activity has launched.
     */
    public static void incrementLaunchCount() {
        Logger.log("TCA", "Incrementing application launches");

        SharedPreferences preferences = getDefaultPreferences();
        SharedPreferences.Editor editor = preferences.edit();

        int launchCount = preferences.getInt("analytics_launch_count", 0);
        editor.putInt("analytics_launch_count", ++launchCount);

        // commit writes synchronously, so the new count is stored before this returns.
        editor.commit();
    }

    /**
     * Reset any session specific data
     */
    public static void clearAnalyticsSession() {
        //clean up any old analytics details
        SharedPreferences preferences = getDefaultPreferences();
        SharedPreferences.Editor editor = preferences.edit();

        String[] keys = new String[]{
                "analytics_session_start",
                "analytics_session_end",
                "analytics_last_pause",
                "analytics_event_history",
                "analytics_log_post"
        };

        for (String key : keys) {
            if (preferences.contains(key)) {
                editor.remove(key);
            }
        }

        // Synchronous write, so the cleared keys are gone before the new session begins recording.
        editor.commit();
    }

    /**
     * Fetch a session id, generating one if needed.
     */
    public static String getSessionId() {
        if (sessionId == null) {
            resetSessionId();
        }

        return sessionId;
    }

    public static void resetSessionId() {
        // The id is the current millisecond time as a decimal string. Two resets within the same
        // millisecond give the same id.
        sessionId = Long.toString(System.currentTimeMillis());
    }

    /**
     * Restart the app
     */
    public static void restartApp(Context context) {
        // Marks a cold start again. onForeground then updates the current activity and clears the
        // background stamp.
        coldStart = true; //we want a new launch
        onForeground(context); //make sure current activity is updated
        CacheManager.getInstance().clear();
        resetSessionId();

        //send user back to the beginning of the app
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        if (intent != null) {
            // Launch intents from getLaunchIntentForPackage carry FLAG_ACTIVITY_NEW_TASK, so
            // CLEAR_TASK takes effect and replaces the whole task. Without a launch intent nothing
            // happens.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Prepares the media environment for playback.
     */
    public static void prepareMedia() {
        AudioPlayer.releaseAudioPlayer();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before any class from a secondary dex file is loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //this cant be done in constructor as getApplicationContext will return null
        this.addDeviceHeaders(); //add standard device headers

        // Native libraries for React Native can load only after SoLoader is initialized.
        SoLoader.init(this, false);

        JobManager.Companion.start();

        //check for any queued uploads after a delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AsyncDataUploader.transmitQueuedItems();
            }
        }, 30000);
    }
}
