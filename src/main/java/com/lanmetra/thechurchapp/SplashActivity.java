package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.config.ConfigHolder;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.HttpUtils;
import com.lanmetra.util.Logger;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.net.HttpRequestOptions;
import com.lanmetra.util.network.NetworkUtils;
import com.lanmetra.util.net.ResponseListener;

import java.util.List;
import java.util.Map;

/**
 * Entry activity that prepares the app and routes the launch intent.
 */
public class SplashActivity extends Activity {

    /**
     * Runs first in onCreate, before orientation and launch routing, so analytics state left from
     * a previous session is gone and a new session id is in place before any screen opens.
     */
    private void configureWindow() {
        logDisplayMetrics();

        getWindow().setFormat(PixelFormat.RGBA_8888);

        //get rid of stale analytics data
        TheChurchApp.clearAnalyticsSession();
        TheChurchApp.resetSessionId();
    }

    /**
     * Routes the launch intent's data. If the URI maps straight to handlers, they are queued. If
     * it doesn't and the scheme is https, it is resolved through HEAD requests whose callbacks
     * queue handlers later. If there is no data and this is not a fresh launch, the existing queue
     * is processed after a delay. A fresh launch without data does nothing here.
     */
    private void handleLaunchIntent(boolean freshLaunch) {
        Uri data = this.getIntent().getData();

        if (data != null) {
            List<ActionHandler> handlers = NavigationHandler.getSapHandlersFromUri(data);

            if (handlers != null) {
                NavigationHandler.queueSapHandlers(handlers);

            } else if ("https".equals(data.getScheme())) {
                //resolve a short url by reading its X-Sap-Short-Url header and requesting that url
                HttpRequestOptions options = new HttpRequestOptions();
                // Redirects stay unfollowed so the first response's own headers can be read.
                options.followRedirects = false;
                options.method = "HEAD";

                ConfigHolder.request(new ResponseListener() {
                    @Override
                    public void onResponse(byte[] body, int statusCode, Map<String, String> headers, boolean isLoading, boolean isSecurelyLoading) {
                        // Missing headers, a missing X-Sap-Short-Url header or an unparsable value
                        // all give a null URI, which skips the second request.
                        String longUrl = headers != null ? headers.get("X-Sap-Short-Url") : null;
                        final Uri longUrlUri = StringUtils.parseUri(SplashActivity.class.getSimpleName(), longUrl);

                        if (!HttpUtils.isErrorStatus(statusCode) && longUrlUri != null) {
                            ConfigHolder.request(new ResponseListener() {
                                @Override
                                public void onResponseBody(String body) {
                                    List<ActionHandler> handlers = NavigationHandler.getSapHandlersFromUri(StringUtils.parseUri(SplashActivity.class.getSimpleName(), body));

                                    if (StringUtils.hasItems(handlers)) {
                                        // The long URL, not the short one, is recorded as handled
                                        // here.
                                        NetworkUtils.markUrlHandled(longUrlUri.toString());
                                        NavigationHandler.queueSapHandlers(handlers);
                                    }
                                }
                            }).execute(longUrlUri.toString(), null, new HttpRequestOptions());
                        }
                    }

                    @Override
                    public void onResponseBody(String body) {
                        List<ActionHandler> handlers = NavigationHandler.getSapHandlersFromUri(StringUtils.parseUri(SplashActivity.class.getSimpleName(), body));

                        if (StringUtils.hasItems(handlers)) {
                            NetworkUtils.markUrlHandled(data.toString());
                            NavigationHandler.queueSapHandlers(handlers);
                        }
                    }
                }).execute(data.toString(), null, options);
            }

        } else if (!freshLaunch) {
            //wait for the main activity to get set up before processing queued handlers
            if (TheChurchApp.queuedHandlers.size() > 0) {
                // The 500 ms delay gives MainActivity time to become current. If something else is
                // current when it fires, the queue is left untouched.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (TheChurchApp.getCurrentActivity() != null && TheChurchApp.getCurrentActivity() instanceof MainActivity) {
                            //start going through the queue
                            ((MainActivity) TheChurchApp.getCurrentActivity()).processPendingHandlers();
                        }
                    }
                }, 500);
            }
        }
    }

    private void openAppUtility() {
        if (!this.isFinishing()) {
            Intent intent = new Intent(this, AppUtilityActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //destroys any activity running above (on top of) this one
            this.startActivity(intent);
            // Finishing keeps the splash screen off the back stack.
            this.finish();
        }
    }

    private void launchApp() {
        //abort if activity is closing
        if (this.isFinishing()) {
            return;
        }

        //call this to ensure current activity is non-null
        TheChurchApp.onForeground(this);

        //check whether the home page key is already known
        boolean freshLaunch = !ConfigHolder.getInstance().isEnabled("H6TBW5");

        if (freshLaunch) {
            //need to use home page
            MainActivity.launchActivity("H6TBW5", this, Intent.FLAG_ACTIVITY_CLEAR_TOP); //destroys any activity running above (on top of) this one
        } else {
            //otherwise navigate home
            NavigationHandler.navigate("home", (String) null, TheChurchApp.getAppContext());
        }

        //route any data carried by the launch intent
        handleLaunchIntent(freshLaunch);

        //need to finish this activity to clear it off the stack
        this.finish();
    }

    private void logDisplayMetrics() {
        Logger.log("SplashActivity", this.getPackageName());

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        Logger.log("SplashActivity", dm.widthPixels + "x" + dm.heightPixels);
        Logger.log("SplashActivity", dm.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //splash will do most of the pre-init work needed for the app
        this.configureWindow();

        //keep the screen in portrait if this isn't a tablet
        if (!DeviceUtils.isTablet()) {
            // Tablets keep every orientation.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        //open the app utility screen when that mode is on
        if (ApiConfig.isAppUtilityMode()) {
            // Utility mode skips launchApp entirely, so onForeground and launch-intent routing do
            // not happen.
            openAppUtility();
        } else {
            //launch our app
            launchApp();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the current activity and stamps the background time. onForeground compares
        // against that stamp.
        TheChurchApp.onAppPaused();
    }
}
