/*
 * Holds one provider's login settings, read by Gson from the @Expose fields, plus its runtime
 * state: the active flag and the Authorization headers. A login runs requestLogin, then
 * AuthLoginHandler and AuthActivity, then login and AuthBrowserHandler, then handleLoginParams,
 * authorize and finishLogin. Any step can fail straight into finishLogin(false). active is set
 * when a login starts and cleared only by finishLogin, which keeps a second login from opening
 * while one runs.
 */
package com.lanmetra.thechurchapp.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.Constants;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.util.HttpUtils;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.net.HttpHeader;
import com.lanmetra.util.net.HttpRequestOptions;
import com.lanmetra.util.net.ResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A session with one auth provider: the request headers that authorize the feeds of that
 * provider. The "browser" provider logs in through its login page in the app's browser, which
 * ends at the provider's callback address with the login parameters; FacebookAuthHandler and
 * GoogleAuthHandler extend it and log in through their SDKs. Each login ends in finishLogin,
 * which broadcasts the outcome (ActionHandler.AUTH_PROVIDER_EVENT).
 */
public class AuthSession
{
    /**
     * The events an auth session broadcasts (ActionHandler.AUTH_PROVIDER_EVENT).
     */
    public enum AuthEvent
    {
        /**
         * Never sent by finishLogin. AuthActivity stays open on it.
         */
        LOADING,
        AUTHORIZED,
        FAILED
    }

    @Expose
    @SerializedName(Constants.KEY_AUTHPROVIDERID)
    public String providerId;

    /**
     * The page the browser login starts at.
     */
    @Expose
    @SerializedName("login_url")
    public String loginUrl;

    /**
     * The address the login page goes to when the login is done; its query (or fragment) holds
     * the login parameters.
     */
    @Expose
    @SerializedName("callback_url")
    public String callbackUrl;

    /**
     * Where the login parameters are exchanged for the session's access token (a JSON object
     * with "access_token"); without it, the parameters carry the access token themselves.
     */
    @Expose
    @SerializedName("token_url")
    public String tokenUrl;

    /**
     * authorize replaces this list as a whole rather than editing it, so a list already returned
     * by getHeaders keeps its old contents. A failed login leaves it untouched, so an earlier
     * authorization survives.
     */
    protected List<HttpHeader> headers = null;

    /**
     * True while a login runs, until finishLogin.
     */
    protected boolean active = false;

    public AuthSession()
    {
    }

    public AuthSession(String providerId)
    {
        this.providerId = providerId;
    }

    /**
     * @return the headers that authorize requests of this session, or null when it has none.
     */
    public List<HttpHeader> getHeaders()
    {
        return headers;
    }

    /**
     * @return whether a login is running.
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     * Opens the provider's login (AuthActivity) over the current screen, unless a login runs.
     */
    public void requestLogin()
    {
        // Further requests are dropped while a login runs, so only one login screen opens.
        if (active)
        {
            return;
        }

        // Set before navigating, so a request made during navigation returns early.
        active = true;

        AuthLoginHandler handler = new AuthLoginHandler();
        handler.authProviderId = providerId;

        Activity activity = TheChurchApp.getCurrentActivity();
        // Falls back to the application context when no activity is current.
        handler.navigate(activity != null ? activity : TheChurchApp.getAppContext());
    }

    /**
     * Logs in from the AuthActivity: the browser login shows the login page in the app's
     * browser. A session without a login page fails at once.
     *
     * @param context The AuthActivity.
     */
    public void login(Context context)
    {
        // finishLogin runs synchronously here. AuthActivity has already registered its receiver,
        // so it closes on the FAILED broadcast.
        if (loginUrl == null)
        {
            finishLogin(false);
            return;
        }

        AuthBrowserHandler handler = new AuthBrowserHandler();
        handler.setFeedUri(Uri.parse(loginUrl));
        handler.authProviderId = providerId;
        handler.navigate(context);
    }

    /**
     * Takes the parameters a login ended with (e.g. "access_token=abc" or "code=xyz"): they are
     * exchanged at tokenUrl when the provider has one, else their access_token authorizes the
     * session.
     */
    public void handleLoginParams(String params)
    {
        if (tokenUrl == null)
        {
            // Prefixing "?" lets Uri parse the bare parameter string as a query.
            // "access_token=abc&x=1" gives "abc". Without an access_token the value is null, and
            // authorize fails the login.
            authorize(Uri.parse("?" + params).getQueryParameter("access_token"));
            return;
        }

        // params go after tokenUrl with "&" when it already has a "?", and "?" otherwise:
        // "/token?app=1" plus "code=xyz" becomes "/token?app=1&code=xyz", and "/token" becomes
        // "/token?code=xyz". Request errors and unusable bodies both end in a failed login.
        HttpUtils.request(new ResponseListener()
        {
            @Override
            public void onResponseBody(String body)
            {
                try
                {
                    // A body that is not a JSON object makes parseString or getAsJsonObject throw.
                    // The catch below turns that into a failed login.
                    authorize(StringUtils.getString(JsonParser.parseString(body).getAsJsonObject(), "access_token"));
                }
                catch (RuntimeException e)
                {
                    finishLogin(false);
                }
            }

            @Override
            public void onError(Exception e)
            {
                finishLogin(false);
            }
        }).execute(tokenUrl + (tokenUrl.contains("?") ? "&" : "?") + params, null, new HttpRequestOptions());
    }

    /**
     * Ends the login with the access token that authorizes the session's requests from now on
     * ("Authorization: Bearer &lt;token&gt;"); a null token fails the login.
     */
    public void authorize(String accessToken)
    {
        if (accessToken == null)
        {
            finishLogin(false);
            return;
        }

        // Fully built before assignment, so headers never holds a partly filled list. For token
        // "abc" the single header value is "Bearer abc".
        List<HttpHeader> authHeaders = new ArrayList<>();
        authHeaders.add(new HttpHeader(Constants.KEY_AUTHORIZATION, "Bearer " + accessToken));
        headers = authHeaders;

        finishLogin(true);
    }

    /**
     * Ends the login and broadcasts AUTHORIZED, or FAILED with an "error" extra.
     */
    public void finishLogin(boolean success)
    {
        // Cleared before the broadcast, so AuthActivity's onDestroy, running after the broadcast
        // closes it, sees no running login and does not fail it a second time.
        active = false;

        Intent intent = new Intent(ActionHandler.AUTH_PROVIDER_EVENT);
        intent.putExtra(ActionHandler.KEY_AUTH_EVENT, success ? AuthEvent.AUTHORIZED : AuthEvent.FAILED);

        if (!success)
        {
            intent.putExtra("error", new byte[0]);
        }

        // Sent through the application context's LocalBroadcastManager, so receivers registered
        // from any activity in the process get it.
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent);
    }

    protected GsonBuilder createGsonBuilder()
    {
        // Gson then reads and writes only the @Expose fields, leaving headers and active out.
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
    }
}
