/*
 * Base of the app's handlers: creation from feed JSON, the feed load cycle and its state, the auth
 * retry, Gson parsing and parcelling. loadData starts an HTTP request whose listener sends the
 * body to FeedLoaded or the error to FeedLoadError. FeedLoaded parses with getParser or parseJson
 * and then calls onParseCompleted, while FeedLoadError sorts the error into a DataError and calls
 * loadDataFailed. A 401 or 403 makes loadDataFailed ask the auth session for a login and listen
 * for its local broadcast; a later AUTHORIZED event resets the state and loads the feed again.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.auth.AuthSession;
import com.lanmetra.thechurchapp.auth.AuthSession.AuthEvent;
import com.lanmetra.thechurchapp.dataObjects.Constants;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.HttpUtils;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.json.GsonTypeAdapters;
import com.lanmetra.util.net.HttpRequestOptions;
import com.lanmetra.util.net.ResponseListener;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of every handler: it loads a feed over HTTP, parses it with its ContentParser or as JSON
 * into its @Expose fields, and reports the result through onParseCompleted or loadDataFailed.
 */
public abstract class ActionHandler implements Parcelable
{
    private static final String TAG = "ActionHandler";

    /** Local broadcast sent by the auth sessions when a login starts or ends. */
    public static final String AUTH_PROVIDER_EVENT = "authProviderEvent";
    /** Extra of AUTH_PROVIDER_EVENT holding the AuthEvent. */
    public static final String KEY_AUTH_EVENT = "authEvent";

    /**
     * Load progress: loadData moves NOT_LOADED to DOWNLOADING, or to REFRESHING when data is held;
     * FeedLoaded then sets DOWNLOAD_COMPLETE and FeedLoadError sets DOWNLOAD_FAILED, and clearData
     * returns to NOT_LOADED.
     */
    public enum DataState
    {
        NOT_LOADED,
        DOWNLOADING,
        DOWNLOAD_COMPLETE,
        DOWNLOAD_FAILED,
        REFRESHING
    }

    /**
     * Why the last load failed, as chosen in FeedLoadError; it is NONE after a success, after
     * clearData and after an authorized login.
     */
    public enum DataError
    {
        NONE,
        NETWORK,
        SERVER,
        PARSE,
        AUTH_FAILED
    }

    /**
     * The error status of a feed response, with the response headers.
     */
    public static class FeedStatusException extends IOException
    {
        public final int statusCode;
        public final Map<String, String> headers;

        /**
         * headers may be null, as handleAuthErrorResponse passes them; FeedLoadError checks for
         * that before reading them.
         */
        public FeedStatusException(int statusCode, Map<String, String> headers)
        {
            super("HTTP " + statusCode);
            this.statusCode = statusCode;
            this.headers = headers;
        }
    }

    /**
     * Together with feedUri, this is the identity that equals and hashCode compare, and it is the
     * first value written to a parcel.
     */
    public String handlerName;
    public Uri feedUri;
    public DataState dataState = DataState.NOT_LOADED;
    public DataError dataError = DataError.NONE;
    /**
     * Names the auth session whose headers go with feed requests; a 401 or 403 response may
     * replace it with the provider id from its headers.
     */
    @Expose @SerializedName(Constants.KEY_AUTHPROVIDERID) public String authProviderId;
    /**
     * Set to the URL that each started load fetches.
     */
    public String feedCacheKey;
    /**
     * Set when a login prompt starts, so a second auth failure does not prompt again; only an
     * AUTHORIZED event clears it.
     */
    public boolean hasAttemptedAuthLogin = false;

    /**
     * True from the first successful parse until clearData, including across later refreshes and
     * failed loads.
     */
    private boolean dataLoaded = false;
    /**
     * The registered receiver while waiting for an auth event and null otherwise;
     * registerAuthReceiver checks it so the receiver is never registered twice.
     */
    private BroadcastReceiver authReceiver = null;

    public ActionHandler()
    {
    }

    // =============================================
    // Creation
    // =============================================

    /**
     * Creates the handler a feed item describes: a navigation handler for an item with a
     * "handler" name, a content handler for an item with a "type".
     */
    public static ActionHandler CreateHandler(JsonObject json)
    {
        // An item with "handler" goes to NavigationHandler even if it also has a "type".
        if (json.has("handler"))
        {
            return NavigationHandler.CreateHandler(json);
        }

        String type = StringUtils.getString(json, "type");
        String url = StringUtils.getString(json, "url");

        // A missing url gives a null Uri instead of parsing null.
        return ContentHandler.CreateHandler(type, url != null ? Uri.parse(url) : null);
    }

    /**
     * Creates the handlers of a JSON array of feed items, fills each from its item, and returns
     * the last one (the one to show).
     */
    public static ActionHandler CreateHandler(String json)
    {
        // The JSON must be an array; Gson throws if it is not.
        JsonArray items = JsonParser.parseString(json).getAsJsonArray();
        // The adapter is built once, outside the loop, and reads only @Expose fields.
        TypeAdapter<ActionHandler> adapter = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().registerTypeAdapterFactory(HandlerAdapter.factory).create().getAdapter(ActionHandler.class);
        ActionHandler handler = null;

        for (JsonElement item : items)
        {
            // Each item overwrites handler, so the array [a, b] returns b's handler and an empty
            // array returns null.
            handler = adapter.fromJsonTree(item);
        }

        return handler;
    }

    // =============================================
    // Properties
    // =============================================

    public String getHandlerName()
    {
        return handlerName;
    }

    public void setHandlerName(String handlerName)
    {
        this.handlerName = handlerName;
    }

    public Uri getFeedUri()
    {
        return feedUri;
    }

    public void setFeedUri(Uri feedUri)
    {
        this.feedUri = feedUri;
    }

    /**
     * @return the feed URI as a string, or null when there is none.
     */
    public String getFeedSource()
    {
        return feedUri != null ? feedUri.toString() : null;
    }

    /**
     * @return whether parsed data is held (also while it is being refreshed).
     */
    public boolean hasData()
    {
        return dataLoaded;
    }

    /**
     * @return false after the last load was refused for want of authorization.
     */
    public boolean isAuthorized()
    {
        return dataError != DataError.AUTH_FAILED;
    }

    /**
     * @return whether a failed authorization may lead to a login prompt for this handler.
     */
    public boolean authLoginPromptAllowed()
    {
        return true;
    }

    /**
     * @return the parser of the feed, or null for a JSON feed read by parseJson.
     */
    public ContentParser getParser()
    {
        return null;
    }

    // =============================================
    // Loading
    // =============================================

    /**
     * Loads the feed at feedUri, unless it is loading or loaded already.
     *
     * @return true if a load started.
     */
    public boolean loadData()
    {
        // With no feedUri the source is null and no load starts.
        return loadData(getFeedSource());
    }

    /**
     * Loads the feed at the given URL, unless a load is running or done.
     *
     * @param feedUrl the URL of the feed, which also becomes its cache key.
     * @return true if a load started.
     */
    public boolean loadData(String feedUrl)
    {
        // A completed load blocks reloads until clearData or an auth reset; after DOWNLOAD_FAILED
        // a new load may start.
        if (feedUrl == null || dataState == DataState.DOWNLOADING || dataState == DataState.REFRESHING
                || dataState == DataState.DOWNLOAD_COMPLETE)
        {
            return false;
        }

        feedCacheKey = feedUrl;
        // Checked before the request, so a handler that already holds data refreshes instead of
        // downloading.
        dataState = hasData() ? DataState.REFRESHING : DataState.DOWNLOADING;

        HttpRequestOptions options = new HttpRequestOptions();
        // Without authProviderId no session is looked up and the request carries no extra headers.
        AuthSession session = authProviderId != null ? ApplicationInstance.getCurrentInstance().getAuthManager().getSession(authProviderId) : null;
        options.headers = session != null ? session.getHeaders() : null;

        HttpUtils.request(new ResponseListener()
        {
            @Override
            public void onResponse(byte[] body, int statusCode, Map<String, String> headers, boolean isLoading, boolean isSecurelyLoading)
            {
                // Error statuses become a FeedStatusException, so FeedLoadError can read the code
                // and the headers.
                if (HttpUtils.isErrorStatus(statusCode))
                {
                    FeedLoadError(new FeedStatusException(statusCode, headers));
                }
                else
                {
                    // The body is decoded as UTF-8, and a null body is passed on as null.
                    FeedLoaded(body != null ? new String(body, StandardCharsets.UTF_8) : null, statusCode, headers, false);
                }
            }

            @Override
            public void onError(Exception e)
            {
                FeedLoadError(e);
            }
        }).execute(feedUrl, null, options);

        return true;
    }

    /**
     * Called with the body of a loaded feed: parses it and completes the load, or reports the
     * parse error to FeedLoadError.
     */
    public void FeedLoaded(String rawData, int status, Map<String, String> responseHeaders, boolean fromCache)
    {
        try
        {
            // A subclass parser takes precedence; only without one is the feed read into this
            // object by parseJson.
            ContentParser parser = getParser();

            if (parser != null)
                parser.parse(rawData, this);
            else if (!parseJson(rawData))
                throw new IllegalArgumentException("Feed is not a JSON object of " + getClass().getSimpleName());
        }
        catch (Exception e)
        {
            // Any parse exception ends the load as failed, returning before the success flags
            // below are set.
            FeedLoadError(e);
            return;
        }

        // The flags are set before onParseCompleted, so an override already sees hasData true and
        // DOWNLOAD_COMPLETE.
        dataState = DataState.DOWNLOAD_COMPLETE;
        dataError = DataError.NONE;
        dataLoaded = true;
        onParseCompleted();
    }

    /**
     * Called when the feed could not be loaded or parsed.
     */
    public void FeedLoadError(Exception e)
    {
        // PARSE is the default for exceptions that are neither a status error nor an I/O error,
        // such as the IllegalArgumentException FeedLoaded throws.
        DataError error = DataError.PARSE;

        // Checked before IOException because FeedStatusException is one; in the other order every
        // status error would count as NETWORK.
        if (e instanceof FeedStatusException)
        {
            FeedStatusException statusError = (FeedStatusException) e;
            // Example: 401 or 403 gives AUTH_FAILED, while 404 or 500 gives SERVER.
            boolean authFailed = statusError.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusError.statusCode == HttpURLConnection.HTTP_FORBIDDEN;
            error = authFailed ? DataError.AUTH_FAILED : DataError.SERVER;

            // A provider id in the failure's headers replaces authProviderId, so the login in
            // loadDataFailed uses that session.
            if (authFailed && statusError.headers != null && statusError.headers.get(Constants.AUTH_KEY_PROVIDERID) != null)
            {
                authProviderId = statusError.headers.get(Constants.AUTH_KEY_PROVIDERID);
            }
        }
        else if (e instanceof IOException)
        {
            error = DataError.NETWORK;
        }

        // Set before loadDataFailed, so a state of DOWNLOAD_FAILED does not block a later
        // loadData.
        dataState = DataState.DOWNLOAD_FAILED;
        loadDataFailed(error);
    }

    /**
     * Records the error of a failed load. After a failed authorization the handler waits for the
     * auth sessions' events, once per attempt.
     */
    public void loadDataFailed(DataError dataError)
    {
        this.dataError = dataError;

        // The prompt starts only once per attempt; hasAttemptedAuthLogin stays true until an
        // AUTHORIZED event clears it.
        if (dataError == DataError.AUTH_FAILED && authLoginPromptAllowed() && !hasAttemptedAuthLogin)
        {
            hasAttemptedAuthLogin = true;
            // Registered before the login is requested, so the handler is already listening when
            // the session reports.
            registerAuthReceiver();
            ApplicationInstance.getCurrentInstance().getAuthManager().getSession(authProviderId).requestLogin();
        }
    }

    /**
     * Called when the feed has been parsed.
     */
    protected void onParseCompleted()
    {
    }

    /**
     * Handles an error response that another part of the app (e.g. a web view) got for this
     * handler's content.
     *
     * @param response "status" and "url" of the response.
     */
    public void handleAuthErrorResponse(HashMap<String, String> response)
    {
        // The status must be a whole number string; with null headers authProviderId stays as it
        // is. Example: "403" gives AUTH_FAILED and may prompt a login.
        FeedLoadError(new FeedStatusException(Integer.parseInt(response.get("status")), null));
    }

    /**
     * Forgets the loaded data, so the next loadData fetches the feed again.
     */
    public void clearData()
    {
        dataState = DataState.NOT_LOADED;
        dataError = DataError.NONE;
        dataLoaded = false;
    }

    public void destroy()
    {
        // Stops listening for auth events, so the receiver does not stay registered after the
        // handler is dropped.
        unregisterAuthReceiver();
    }

    // =============================================
    // Auth events
    // =============================================

    /**
     * Called with each auth event while the handler waits for one: a successful login loads the
     * feed again.
     *
     * @return the event.
     */
    protected AuthEvent onReceiveAuthEvent(Intent intent)
    {
        AuthEvent event = (AuthEvent) intent.getSerializableExtra(KEY_AUTH_EVENT);

        if (event == null)
        {
            // Without an AuthEvent extra, an "error" byte array means FAILED and its absence means
            // AUTHORIZED.
            event = intent.getByteArrayExtra("error") != null ? AuthEvent.FAILED : AuthEvent.AUTHORIZED;
        }

        if (event == AuthEvent.AUTHORIZED)
        {
            // Resetting dataState keeps loadData from refusing the request, and resetting
            // dataError makes isAuthorized true again before the reload.
            unregisterAuthReceiver();
            hasAttemptedAuthLogin = false;
            dataState = DataState.NOT_LOADED;
            dataError = DataError.NONE;
            loadData();
        }
        else if (event == AuthEvent.FAILED)
        {
            // A failed login stops listening but leaves hasAttemptedAuthLogin set, so this handler
            // does not prompt again by itself.
            unregisterAuthReceiver();
        }

        // Any other event leaves the receiver registered and the handler still waiting.
        return event;
    }

    private void registerAuthReceiver()
    {
        if (authReceiver != null)
        {
            return;
        }

        authReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                onReceiveAuthEvent(intent);
            }
        };
        // Registering through the application context keeps the registration independent of any
        // activity; only AUTH_PROVIDER_EVENT broadcasts arrive.
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(authReceiver, new IntentFilter(AUTH_PROVIDER_EVENT));
    }

    private void unregisterAuthReceiver()
    {
        if (authReceiver != null)
        {
            LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(authReceiver);
            authReceiver = null;
        }
    }

    // =============================================
    // JSON
    // =============================================

    public GsonBuilder createBaseGsonBuilder()
    {
        // Gson asks factories in registration order, so ActionAdapterFactories.FACTORY takes lists
        // of actions before the other factories see them; every Gson built here handles only
        // @Expose fields.
        return new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .registerTypeAdapterFactory(ActionAdapterFactories.FACTORY)
            .registerTypeAdapterFactory(ImageAdapterFactories.adapterFactory)
            .registerTypeAdapterFactory(HandlerAdapter.factory)
            .registerTypeAdapterFactory(ViewAdapterFactories.adapterFactory)
            .registerTypeAdapterFactory(ListAdapterFactories.adapterFactory)
            .registerTypeAdapterFactory(GsonTypeAdapters.typeAdapterFactory)
            .registerTypeAdapterFactory(UriTypeAdapter.factory);
    }

    /**
     * Fills this handler's @Expose fields from a JSON object; fields the JSON lacks keep their
     * values.
     *
     * @return true on success.
     */
    public boolean parseJson(String json)
    {
        final ActionHandler handler = this;

        try
        {
            // The InstanceCreator returns this, so Gson fills this handler instead of creating a
            // new one, and fields the JSON lacks keep their values.
            Object parsed = createBaseGsonBuilder()
                .registerTypeAdapter(getClass(), new InstanceCreator<ActionHandler>()
                {
                    @Override
                    public ActionHandler createInstance(Type type)
                    {
                        return handler;
                    }
                })
                .create()
                .fromJson(json, getClass());

            // Gson returns null for empty input, which counts as a failure.
            return parsed != null;
        }
        catch (RuntimeException e)
        {
            // JsonSyntaxException and other runtime errors are logged and reported as false, which
            // FeedLoaded turns into a PARSE failure.
            Log.e(TAG, "JSON parse failed: " + e);
            return false;
        }
    }

    /**
     * @return this handler's @Expose fields as JSON.
     */
    public String toJson()
    {
        // The delegate after HandlerAdapter.factory writes this class's fields directly rather
        // than going through HandlerAdapter.
        TypeAdapter adapter = createBaseGsonBuilder().create().getDelegateAdapter(HandlerAdapter.factory, TypeToken.get(getClass()));
        return adapter.toJson(this);
    }

    // =============================================
    // Parcelling
    // =============================================

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes the handler name and the feed URI first, which NavigationHandler.createParceledHandler
     * reads to re-create the handler; subclasses write their own fields after them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(handlerName);
        dest.writeString(getFeedSource());
        // authProviderId comes third, which is where readFromParcel reads it once the name and URI
        // have been read.
        dest.writeString(authProviderId);
    }

    /**
     * Reads what a subclass wrote after the handler name and the feed URI.
     */
    public void readFromParcel(Parcel in)
    {
        // Must be called after the handler name and the feed URI have been read, to match
        // writeToParcel's order.
        authProviderId = in.readString();
    }

    // =============================================
    // Equality
    // =============================================

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (!(obj instanceof ActionHandler))
        {
            return false;
        }

        ActionHandler that = (ActionHandler) obj;

        // Two handlers with the same name and feed URI are equal whatever their class, state or
        // other fields.
        return (handlerName != null ? handlerName.equals(that.handlerName) : that.handlerName == null)
                && (feedUri != null ? feedUri.equals(that.feedUri) : that.feedUri == null);
    }

    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals; for example, hashes of 7 for the name and 3 for the
        // URI give 31 * 7 + 3 = 220.
        return 31 * (handlerName != null ? handlerName.hashCode() : 0) + (feedUri != null ? feedUri.hashCode() : 0);
    }
}
