/*
 * Gives one shared place to reach the app configuration. The instance methods hand off to
 * ApplicationInstance's saved and current instances, and the static request helper hands off to
 * HttpUtils. ConfigHolder itself keeps no state beyond its single instance.
 */
package com.lanmetra.util.config;

import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.HttpUtils;
import com.lanmetra.util.net.HttpRequest;
import com.lanmetra.util.net.ResponseListener;

/**
 * Accessor of the app configuration: the current app's instance, and which apps are known.
 */
public class ConfigHolder
{
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final ConfigHolder instance = new ConfigHolder();

    public static ConfigHolder getInstance()
    {
        return instance;
    }

    /**
     * Creates a request whose callbacks go to the listener; start it with execute.
     */
    public static HttpRequest request(ResponseListener listener)
    {
        return HttpUtils.request(listener);
    }

    /**
     * @return whether the app's configuration has been loaded, in this or an earlier run.
     */
    public boolean isEnabled(String appKey)
    {
        return ApplicationInstance.hasSavedInstance(appKey);
    }

    /**
     * @return the configuration of the current app.
     */
    public ApplicationInstance getConfig()
    {
        return ApplicationInstance.getCurrentInstance();
    }
}
