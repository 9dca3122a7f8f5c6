/*
 * Caches one BrowserFragment per handler, reports its data as always present so that no feed is
 * fetched, and lets subclasses take addresses through shouldOverrideUrlLoading. getIntent returns
 * the parent's intent for every type except ExternalBrowser, which instead gets a view intent for
 * feedUri.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * The "browser" handler: shows the web page at feedUri in the app. Once forceExternal has turned it
 * into an ExternalBrowser, it opens the page in the system browser instead.
 */
public class BrowserHandler extends NavigationHandler {

    /**
     * The fragment is shared across getFragment calls until resetFragment clears it.
     */
    private HandlerFragment fragment = null;

    public BrowserHandler() {
        type = HandlerType.InternalBrowser;
    }

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null) {
            fragment = new BrowserFragment(this);
        }
        return fragment;
    }

    @Override
    public void resetFragment() {
        fragment = null;
    }

    /**
     * Called with each address the page moves to.
     *
     * @return true when the handler took the address, so the browser does not load it.
     */
    public boolean shouldOverrideUrlLoading(Activity activity, String url) {
        // The base handler takes no address, so the browser follows every link.
        return false;
    }

    /**
     * The page is loaded by the browser itself, so there is no feed to fetch.
     */
    @Override
    public boolean hasData() {
        return true;
    }

    @Override
    public boolean loadData() {
        // Returns true without requesting feedUri, since the web view loads the page itself.
        return true;
    }

    @Override
    public Intent getIntent(Context context) {
        // Only the ExternalBrowser type leaves the app; InternalBrowser falls through to the
        // parent intent.
        if (type != HandlerType.ExternalBrowser) {
            return super.getIntent(context);
        }

        // ACTION_VIEW with the page URI lets the system pick the browser that opens it.
        Intent intent = new Intent(Intent.ACTION_VIEW, feedUri);

        // Outside an Activity (e.g. from a push notification) the browser needs a new task.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return intent;
    }
}
