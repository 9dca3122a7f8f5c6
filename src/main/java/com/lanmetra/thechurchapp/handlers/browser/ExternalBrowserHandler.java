/*
 * Runs the BrowserHandler constructor and then replaces the type with ExternalBrowser, which makes
 * getIntent open feedUri in the system browser.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import com.lanmetra.thechurchapp.handlers.common.HandlerType;

/**
 * The "externalBrowser" handler: opens the web page at feedUri in the system browser.
 */
public class ExternalBrowserHandler extends BrowserHandler {

    public ExternalBrowserHandler() {
        type = HandlerType.ExternalBrowser;
    }
}
