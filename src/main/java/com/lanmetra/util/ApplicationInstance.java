/*
 * Keeps one ApplicationInstance per app key in a static map, and a separate stack of opened apps;
 * most static calls hold the class lock. getInstance creates an app on first request and replays
 * its saved instance and structure documents. applyInstanceDocument and applyStructureDocument
 * parse new documents into the same object and save the raw text under keys built from the app
 * key. The stack is saved as a comma-separated key list, rebuilt lazily, snapshotted by saveStack
 * and rolled back by restoreSavedAppStack. Theming reads the current app and search reads the root
 * app.
 */
package com.lanmetra.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.auth.AuthHandlerTypeAdapter;
import com.lanmetra.thechurchapp.auth.AuthManager;
import com.lanmetra.thechurchapp.auth.AuthSession;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.ConnectionBarData;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.common.ActionAdapterFactories;
import com.lanmetra.thechurchapp.handlers.common.HandlerAdapter;
import com.lanmetra.thechurchapp.handlers.common.ImageAdapterFactories;
import com.lanmetra.thechurchapp.handlers.common.NavigationItemStates;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

import org.xml.sax.SAXException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One app: its key, constants, display options and colour palettes, load states and tab
 * structure, as loaded from the content API (ApiConfig.loadApp). The last documents loaded are
 * kept in the preferences, so an app known from an earlier run is ready before it is refreshed.
 * <p>
 * The apps opened are kept on a stack (also kept in the preferences): the first is the root app,
 * the last the current one; an app opened from another is a sub-app.
 * </p>
 */
public class ApplicationInstance
{
    private static final String TAG = "ApplicationInstance";

    /**
     * %s takes the app key, giving each app its own saved instance and structure documents; the
     * keyless app formats as "null".
     */
    private static final String KEY_INSTANCE_DOCUMENT = "app_instance_%s";
    private static final String KEY_STRUCTURE_DOCUMENT = "app_structure_%s";
    private static final String KEY_APP_STACK = "app_stack";

    /**
     * Holds one object per key, null included, so every caller for a key shares the same instance.
     */
    private static final HashMap<String, ApplicationInstance> instances = new HashMap<>();
    /**
     * Null until the first getAppStack, which fills it from the preferences.
     */
    private static List<ApplicationInstance> appStack = null;
    private static List<ApplicationInstance> savedAppStack = null;

    public final String appKey;
    public final DisplayOptions displayOptions = new DisplayOptions();
    public final ConnectionBarData connectionBarData = new ConnectionBarData();
    @Expose
    public NavigationItemStates states;
    /** The side menu's header, as the instance document gives it; see getMenuHeader. */
    @Expose
    private JsonObject menuHeader;
    public ShowcaseContentHandler activeShowcaseHandler = null;
    /**
     * True once the documents have been loaded from the server in this run.
     */
    public boolean appMenuCurrent = false;

    /**
     * Replaced as a whole when a document has "constants"; otherwise the earlier map is kept.
     */
    @Expose
    private HashMap<String, String> constants = new HashMap<>();
    @Expose
    @SerializedName("guest_token")
    private String guestToken;
    @Expose
    private boolean favoritesEnabled;
    @Expose
    private boolean searchEnabled;
    @Expose
    private boolean containerApp;
    @Expose
    private boolean pushEnabled;
    @Expose
    @SerializedName("authProviders")
    private List<AuthSession> authProviders;

    private final ApplicationStructure structure = new ApplicationStructure();
    private final AuthManager authManager = new AuthManager();

    private ApplicationInstance(String appKey)
    {
        this.appKey = appKey;

        // Each app's structure is named "home" and carries this app's key.
        structure.setHandlerName("home");
        structure.appKey = appKey;
        displayOptions.ensureColorPalettes();
    }

    /**
     * Reads the documents kept from an earlier run.
     */
    private void restoreDocuments()
    {
        SharedPreferences preferences = TheChurchApp.getDefaultPreferences();
        String instanceDocument = preferences.getString(String.format(KEY_INSTANCE_DOCUMENT, appKey), null);
        String structureDocument = preferences.getString(String.format(KEY_STRUCTURE_DOCUMENT, appKey), null);

        // Both documents share one try, so a failing instance document also skips the structure
        // document.
        try
        {
            if (instanceDocument != null)
                applyInstanceDocument(instanceDocument);

            if (structureDocument != null)
                applyStructureDocument(structureDocument);
        }
        catch (Exception e)
        {
            // A failure is only logged, and the app keeps whatever the documents set before the
            // error.
            Log.e(TAG, "Saved documents of " + appKey + " unreadable: " + e);
        }
    }

    // =============================================
    // Instances and the app stack
    // =============================================

    /**
     * @return the app with the given key, created (from its saved documents, if any) on first use.
     */
    public static synchronized ApplicationInstance getInstance(String appKey)
    {
        ApplicationInstance instance = instances.get(appKey);

        if (instance == null)
        {
            // Put in the map before its documents are read, so another getInstance for this key
            // during the restore finds this object.
            instance = new ApplicationInstance(appKey);
            instances.put(appKey, instance);
            instance.restoreDocuments();
        }

        return instance;
    }

    /**
     * @return whether documents of the app were loaded in this or an earlier run.
     */
    public static boolean hasSavedInstance(String appKey)
    {
        // Looks only at the instance document's key, not at the structure document's.
        return TheChurchApp.getDefaultPreferences().contains(String.format(KEY_INSTANCE_DOCUMENT, appKey));
    }

    private static synchronized List<ApplicationInstance> getAppStack()
    {
        // Built once from the saved comma list: "a,b" gives apps a then b, and empty pieces, as in
        // "" or "a,,b", are skipped.
        if (appStack == null)
        {
            appStack = new ArrayList<>();

            String keys = TheChurchApp.getDefaultPreferences().getString(KEY_APP_STACK, "");
            for (String key : keys.split(","))
            {
                if (!key.isEmpty())
                    appStack.add(getInstance(key));
            }
        }

        return appStack;
    }

    /**
     * Private, and called only from the synchronized methods here, which hold the class lock
     * around it.
     */
    private static void storeAppStack()
    {
        StringBuilder keys = new StringBuilder();
        for (ApplicationInstance instance : getAppStack())
        {
            // The keyless app is left out, so it never comes back after a restart.
            if (instance.appKey != null)
                keys.append(keys.length() > 0 ? "," : "").append(instance.appKey);
        }

        TheChurchApp.getDefaultPreferences().edit().putString(KEY_APP_STACK, keys.toString()).apply();
    }

    /**
     * Makes the app the current one: it goes on top of the stack, or the apps above it are
     * dropped when it is on the stack already.
     */
    public static synchronized void setCurrentInstance(ApplicationInstance instance)
    {
        List<ApplicationInstance> stack = getAppStack();
        // ApplicationInstance does not override equals, so indexOf matches by identity;
        // getInstance gives one object per key.
        int index = stack.indexOf(instance);

        // For example, with the stack [root, a, b], setting a drops b and leaves [root, a], while
        // setting c instead gives [root, a, b, c].
        if (index >= 0)
            stack.subList(index + 1, stack.size()).clear();
        else
            stack.add(instance);

        // Every change is saved, so getAppStack rebuilds the same apps in the next run.
        storeAppStack();
    }

    /**
     * @return the app on top of the stack; before any app is opened, an empty app with no key.
     */
    public static synchronized ApplicationInstance getCurrentInstance()
    {
        List<ApplicationInstance> stack = getAppStack();
        // This does not push the keyless app, so it stays the answer until setCurrentInstance adds
        // one.
        return stack.isEmpty() ? getInstance(null) : stack.get(stack.size() - 1);
    }

    /**
     * @return the first app opened; before any app is opened, an empty app with no key.
     */
    public static synchronized ApplicationInstance getRootInstance()
    {
        List<ApplicationInstance> stack = getAppStack();
        // setCurrentInstance only appends or trims above an existing entry, so once set, index 0
        // changes only when restoreSavedAppStack swaps the list.
        return stack.isEmpty() ? getInstance(null) : stack.get(0);
    }

    /**
     * @return the app whose display options colour the screens.
     */
    public static ApplicationInstance getInstanceForTheming()
    {
        // Uses the current app, so a sub-app colours screens with its own display options.
        return getCurrentInstance();
    }

    /**
     * @return the app whose search the side menu offers.
     */
    public static ApplicationInstance getSearchProviderInstance()
    {
        // Uses the root app, so search stays the root's even inside a sub-app.
        return getRootInstance();
    }

    public static ColorPalette getThemePalette()
    {
        return getInstanceForTheming().displayOptions.getPalette(DisplayOptions.KEY_THEME);
    }

    /**
     * @return the "sideMenu" palette, or the theme when there is none.
     */
    public static ColorPalette getSideMenuThemePalette()
    {
        return getInstanceForTheming().displayOptions.getPalette("sideMenu");
    }

    /**
     * Keeps the current stack, to go back to it if the launch of another app is cancelled.
     */
    public static synchronized void saveStack()
    {
        // A copy, so pushes and trims on the live stack leave the snapshot unchanged.
        savedAppStack = new ArrayList<>(getAppStack());
    }

    /**
     * Goes back to the stack kept by saveStack: the app launched since is left, and its screen
     * (the current activity) closed.
     */
    public static synchronized void restoreSavedAppStack()
    {
        if (savedAppStack == null)
            return;

        // The snapshot becomes the live list itself and is then cleared, so a second call returns
        // at once.
        appStack = savedAppStack;
        savedAppStack = null;
        storeAppStack();

        Activity activity = TheChurchApp.getCurrentActivity();
        if (activity != null)
            activity.finish();
    }

    public static synchronized void removeSavedAppStack()
    {
        savedAppStack = null;
    }

    // =============================================
    // Documents
    // =============================================

    /**
     * Reads the app's instance document (constants, display options and colours, states) and
     * keeps it for later runs.
     *
     * @throws RuntimeException when the document is not a JSON object.
     */
    public void applyInstanceDocument(String json)
    {
        // Invalid JSON, or JSON that is not an object, throws here before any field is touched.
        JsonObject document = JsonParser.parseString(json).getAsJsonObject();

        // The result is discarded. createGson's InstanceCreator hands Gson this object, so the
        // exposed fields are written straight into it, and fields the document lacks keep their
        // current values.
        createGson().fromJson(document, ApplicationInstance.class);

        // Runs after parsing so the manager gets the providers just read; they stay null if no
        // document has given any.
        authManager.setProviders(authProviders);

        // displayOptions has no @Expose, so Gson skipped it, and it is parsed here from the raw
        // object instead.
        if (document.has("displayOptions"))
            displayOptions.parseJson(document.get("displayOptions").toString());

        displayOptions.ensureColorPalettes();

        // Saved only after parsing succeeded, so an unreadable document never replaces the stored
        // one.
        TheChurchApp.getDefaultPreferences().edit().putString(String.format(KEY_INSTANCE_DOCUMENT, appKey), json).apply();
    }

    /**
     * @return a new side menu header, read as a feed's "header" is (a menu's header view destroys
     * its header with it); null for the plain header.
     */
    public Header getMenuHeader()
    {
        // Parsed with the same adapters as the instance document.
        return menuHeader != null ? createGson().fromJson(menuHeader, Header.class) : null;
    }

    private Gson createGson()
    {
        final ApplicationInstance instance = this;

        // Only @Expose fields are read, so appKey, structure, authManager and the other plain
        // fields are never overwritten by a document.
        return new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .registerTypeAdapterFactory(ActionAdapterFactories.FACTORY)
            .registerTypeAdapterFactory(ImageAdapterFactories.adapterFactory)
            .registerTypeAdapterFactory(HandlerAdapter.factory)
            .registerTypeAdapterFactory(AuthHandlerTypeAdapter.FACTORY)
            .registerTypeAdapter(ApplicationInstance.class, new InstanceCreator<ApplicationInstance>()
            {
                @Override
                public ApplicationInstance createInstance(Type type)
                {
                    return instance;
                }
            })
            .create();
    }

    /**
     * Reads the app's structure document into its tabs and keeps it for later runs.
     */
    public void applyStructureDocument(String xml) throws SAXException
    {
        // If parsing throws, the save below is skipped, so only XML that the parser accepted is
        // stored.
        structure.getParser().parse(xml, structure);

        TheChurchApp.getDefaultPreferences().edit().putString(String.format(KEY_STRUCTURE_DOCUMENT, appKey), xml).apply();
    }

    // =============================================
    // Properties
    // =============================================

    public String getAppKey()
    {
        return appKey;
    }

    public Map<String, String> getConstants()
    {
        return constants;
    }

    public String getConstant(String key)
    {
        return constants.get(key);
    }

    public String getTitle()
    {
        return getConstant("title");
    }

    public String getGuestToken()
    {
        return guestToken;
    }

    /**
     * @return the brand colour.
     */
    public int getTintColor()
    {
        return displayOptions.getPalette(DisplayOptions.KEY_BRAND).getPrimaryColor();
    }

    public ApplicationStructure getStructure()
    {
        return structure;
    }

    public boolean getIsSubApp()
    {
        // For example, with root r, r gives false and any other app gives true; before any app is
        // opened the root is keyless, so every app gives false.
        ApplicationInstance root = getRootInstance();
        return root.appKey != null && root != this;
    }

    public boolean isFavoritesEnabled()
    {
        return favoritesEnabled;
    }

    public boolean isSearchEnabled()
    {
        return searchEnabled;
    }

    /**
     * @return whether the app is a container of other apps, whose items carry their own app titles.
     */
    public boolean isContainerApp()
    {
        return containerApp;
    }

    public boolean isPushEnabled()
    {
        return pushEnabled;
    }

    public AuthManager getAuthManager()
    {
        return authManager;
    }

    public TriggerActionManager getTriggerManager()
    {
        // All apps share the one TriggerActionManager.
        return TriggerActionManager.getInstance();
    }

    /**
     * Opens the app's main screen.
     */
    public void navigate(Context context)
    {
        // appKey picks the app whose main screen launchActivity opens, with Android's clear-top
        // flag.
        MainActivity.launchActivity(appKey, context, Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
