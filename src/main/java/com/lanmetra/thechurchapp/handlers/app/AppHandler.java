/*
 * Describes an app to open by its key: Gson fills appKey, headers and isHome from the feed,
 * navigate hands the key to MainActivity, and push support is looked up on the ApplicationInstance
 * for the same key.
 */
package com.lanmetra.thechurchapp.handlers.app;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ApplicationInstance;

import java.util.HashMap;

/**
 * The "app" handler: opens the app with its key.
 */
public class AppHandler extends NavigationHandler
{
    @Expose
    @SerializedName("appkey")
    public String appKey;

    /**
     * Headers to send with every request, as a deep link gives them.
     */
    @Expose
    public HashMap<String, String> headers;

    /**
     * Marks the home app among the favourite apps.
     */
    @Expose
    public boolean isHome;

    public AppHandler()
    {
        // The type is set here so that both Gson-created handlers and handlers built from a key
        // report App.
        type = HandlerType.App;
    }

    public AppHandler(String appKey)
    {
        this();
        this.appKey = appKey;
    }

    public boolean supportsPushNotifications()
    {
        // appKey must be set before this call, because the ApplicationInstance is looked up by it.
        return ApplicationInstance.getInstance(appKey).isPushEnabled();
    }

    @Override
    public void navigate(Context context, int errorMessageId, int intentFlags)
    {
        // The intent flags are passed through to the launch unchanged.
        MainActivity.launchActivity(appKey, context, intentFlags);
    }
}
