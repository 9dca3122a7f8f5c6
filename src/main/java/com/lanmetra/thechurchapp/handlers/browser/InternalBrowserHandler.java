/*
 * Keeps BrowserHandler's InternalBrowser type, so the page at feedUri shows inside the app.
 */
package com.lanmetra.thechurchapp.handlers.browser;

/**
 * The "internalBrowser" handler: the web page at feedUri, shown in the app.
 */
public class InternalBrowserHandler extends BrowserHandler {

    public InternalBrowserHandler() {
        super();
    }
}
