/*
 * Watches the navigations of the browser login page and ends the session's login when the page
 * reaches the session's callbackUrl, reading the login parameters from that address. loginHandled
 * records that the callback was seen. When the page closes, destroy then fails only a still-active
 * login that never reached the callback.
 */
package com.lanmetra.thechurchapp.auth;

import android.app.Activity;
import android.net.Uri;

import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.util.ApplicationInstance;

/**
 * The "authBrowser" handler: the login page of the auth provider authProviderId at feedUri,
 * shown in the app's browser. The page's move to the provider's callback address ends the login
 * with the parameters it carries; closing the page before that fails the login.
 */
public class AuthBrowserHandler extends BrowserHandler {

    /**
     * Stays true once set; only this handler's destroy reads it.
     */
    private boolean loginHandled = false;

    public AuthBrowserHandler() {
        type = HandlerType.AuthBrowser;
        handlerName = "authBrowser";
    }

    private AuthSession getSession() {
        return ApplicationInstance.getCurrentInstance().getAuthManager().getSession(authProviderId);
    }

    @Override
    public boolean shouldOverrideUrlLoading(Activity activity, String url) {
        AuthSession session = getSession();

        // With no callbackUrl, no address ends the login. Every non-matching URL loads normally
        // (false).
        if (session.callbackUrl == null || !url.startsWith(session.callbackUrl)) {
            return false;
        }

        // Set before the activity finishes, so the destroy that follows does not also fail this
        // login.
        loginHandled = true;

        Uri uri = Uri.parse(url);
        // The query is preferred. For "...?code=xyz#x" the parameters are "code=xyz"; for
        // "...#access_token=abc" (no query) they are the fragment "access_token=abc".
        session.handleLoginParams(uri.getEncodedQuery() != null ? uri.getEncodedQuery() : uri.getEncodedFragment());
        activity.finish();

        return true;
    }

    @Override
    public void destroy() {
        super.destroy();

        if (!loginHandled && getSession().isActive()) {
            getSession().finishLogin(false);
        }
    }
}
