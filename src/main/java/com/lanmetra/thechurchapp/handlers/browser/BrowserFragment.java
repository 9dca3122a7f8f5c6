/*
 * Loads its handler's feed source in a LifecycleWebView with JavaScript on, and asks the
 * BrowserHandler about every address the page moves to; when the handler declines an address, the
 * web view loads it itself.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.widgets.LifecycleWebView;

/**
 * The app's browser: the page at its BrowserHandler's feedUri in a LifecycleWebView. The pages it
 * moves to stay in the browser unless the handler takes them.
 */
public class BrowserFragment extends HandlerFragment {

    public BrowserFragment(BrowserHandler handler) {
        super(handler);
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.browser;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The view is looked up only after super.onCreateView has inflated the browser layout.
        LifecycleWebView webView = (LifecycleWebView) findViewById(R.id.browser_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the web view follow the link itself; a null handler also
                // gives false.
                return handler != null && ((BrowserHandler) handler).shouldOverrideUrlLoading(getActivity(), url);
            }
        });
        // getFeedSource is the feedUri string, so the page shown is the one the handler was given.
        webView.loadUrl(handler.getFeedSource());

        return view;
    }
}
