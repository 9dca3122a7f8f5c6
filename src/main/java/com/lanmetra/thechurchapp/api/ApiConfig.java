/*
 * Resolves API URLs from settings and runs the two-step load of an app. Settings are read on every
 * call, so a system property set at runtime takes effect at once. loadApp makes the app current
 * and may report a kept app ready at once. It then fetches instance.json and, only if that
 * applies, structure.xml. Finally it calls the listener with ready, updated or failed.
 */
package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.config.ConfigHolder;
import com.lanmetra.util.net.HttpRequestOptions;
import com.lanmetra.util.net.ResponseListener;

/**
 * The content API and the loading of apps from it.
 * <p>
 * The API's base URL is the setting "api_base_url": a system property of that name, else the
 * string resource. An app's documents are at &lt;base&gt;/apps/&lt;appKey&gt;/instance.json (its
 * constants, display options and colours, states) and &lt;base&gt;/apps/&lt;appKey&gt;/structure.xml
 * (its tabs, as StructureParser reads them).
 * </p>
 */
public class ApiConfig
{
    public static final String SETTING_BASE_URL = "api_base_url";
    public static final String SETTING_ENVIRONMENT = "api_environment";
    public static final String SETTING_APP_UTILITY_MODE = "api_app_utility_mode";

    private static ApiConfig instance = null;

    /**
     * Creates the single instance lazily; synchronized so two threads cannot both create it.
     */
    public static synchronized ApiConfig getInstance()
    {
        if (instance == null)
            instance = new ApiConfig();

        return instance;
    }

    /**
     * @return the system property of the setting's name, else its string resource.
     */
    private static String getSetting(String name, int resId)
    {
        String value = System.getProperty(name);
        return value != null ? value : TheChurchApp.getAppContext().getString(resId);
    }

    /**
     * @return the base URL of the API, without a trailing slash.
     */
    public static String getBaseUrl()
    {
        String url = getSetting(SETTING_BASE_URL, R.string.api_base_url);
        // Only one trailing slash is cut, so a value ending in "//" keeps one. Cutting it stops
        // getAppUrl from producing a double slash before "apps".
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * @return the URL of a document of an app.
     */
    public static String getAppUrl(String appKey, String document)
    {
        // With base B and key K, (K, "instance.json") gives B/apps/K/instance.json; the key and
        // name are inserted as they are, without encoding.
        return String.format("%s/apps/%s/%s", getBaseUrl(), appKey, document);
    }

    /**
     * @return the name of the API's environment, handed to the chat screen.
     */
    public static String getEnvironment()
    {
        return getSetting(SETTING_ENVIRONMENT, R.string.api_environment);
    }

    /**
     * @return whether the app runs as the app utility (the demo of any app) instead of its own app.
     */
    public static boolean isAppUtilityMode()
    {
        // Any value other than "true", in any letter case, counts as false.
        return Boolean.parseBoolean(getSetting(SETTING_APP_UTILITY_MODE, R.string.api_app_utility_mode));
    }

    /**
     * @return whether an app can only be loaded by its key; this app has a default app, which a
     * launch without a key loads.
     */
    public static boolean requiresAppKey()
    {
        return false;
    }

    /**
     * @return the feedback page of the root app.
     */
    public static String getFeedbackUrl()
    {
        // Always the root app's page, even while a sub-app is current; the URLs below use the
        // current app.
        return getAppUrl(ApplicationInstance.getRootInstance().getAppKey(), "feedback.html");
    }

    /**
     * @return where the settings of the current app are sent.
     */
    public String getSettingsUpdateUrl()
    {
        return getAppUrl(ApplicationInstance.getCurrentInstance().getAppKey(), "settings");
    }

    /**
     * @return where the device status of the current app is sent.
     */
    public String getDeviceStatusUrl()
    {
        return getAppUrl(ApplicationInstance.getCurrentInstance().getAppKey(), "device");
    }

    /**
     * @return where the play tracking of the current app is sent.
     */
    public String getPlayTrackingUrl()
    {
        return getAppUrl(ApplicationInstance.getCurrentInstance().getAppKey(), "playTracking");
    }

    /**
     * Makes the app current and loads its instance document, then its structure document. An app
     * whose documents were kept from an earlier run is reported ready at once, and updated when
     * the server's documents have been read.
     */
    public void loadApp(final String appKey, final AppLoadListener listener)
    {
        final ApplicationInstance appInstance = ApplicationInstance.getInstance(appKey);
        // Tabs already present mean the app was loaded before. This one flag decides the
        // callbacks: either ready now and updated later, or only ready after both documents.
        final boolean readyBefore = appInstance.getStructure().hasContent();

        // Made current before any request, so the URL getters and code running during the load
        // already see this app.
        ApplicationInstance.setCurrentInstance(appInstance);

        if (readyBefore)
        {
            // The kept tabs get new screens: the ones they had belong to an earlier activity.
            for (NavigationItem item : appInstance.getStructure().navigationItems)
            {
                if (item.getNavigationHandler() != null)
                    item.getNavigationHandler().resetFragment();
            }

            // Reported before the requests start, so a kept app shows even when offline; a later
            // failure still reaches onInstanceLoadFailed.
            listener.onInstanceReady(appInstance);
        }

        ConfigHolder.request(new ResponseListener()
        {
            @Override
            public void onResponseBody(String body)
            {
                try
                {
                    // A document that fails to apply reports a Setup failure and returns, so the
                    // structure is never requested.
                    appInstance.applyInstanceDocument(body);
                }
                catch (RuntimeException e)
                {
                    listener.onInstanceLoadFailed(appInstance, AppLoadContext.Setup, e);
                    return;
                }

                // The structure is fetched only after the instance document has applied, so the
                // two always load in this order.
                loadStructure(appInstance, listener, readyBefore);
            }

            @Override
            public void onError(Exception e)
            {
                listener.onInstanceLoadFailed(appInstance, AppLoadContext.Setup, e);
            }
        }).execute(getAppUrl(appKey, "instance.json"), null, new HttpRequestOptions());
    }

    private void loadStructure(final ApplicationInstance appInstance, final AppLoadListener listener, final boolean readyBefore)
    {
        // Sets the structure's feed URI before the request, which is sent to the address
        // getFeedSource returns.
        appInstance.getStructure().setFeedUri(getAppUrl(appInstance.appKey, "structure.xml"));

        ConfigHolder.request(new ResponseListener()
        {
            @Override
            public void onResponseBody(String body)
            {
                try
                {
                    appInstance.applyStructureDocument(body);
                }
                catch (Exception e)
                {
                    listener.onInstanceLoadFailed(appInstance, AppLoadContext.Structure, e);
                    return;
                }

                // Set only after a structure applies without error, never on a failure path.
                appInstance.appMenuCurrent = true;

                // A kept app got onInstanceReady early and gets onInstanceUpdated here; a first
                // load gets its single onInstanceReady here.
                if (readyBefore)
                    listener.onInstanceUpdated(appInstance);
                else
                    listener.onInstanceReady(appInstance);
            }

            @Override
            public void onError(Exception e)
            {
                listener.onInstanceLoadFailed(appInstance, AppLoadContext.Structure, e);
            }
        }).execute(appInstance.getStructure().getFeedSource(), null, new HttpRequestOptions());
    }
}
