package com.lanmetra.thechurchapp.auth;

import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;

/**
 * The "authBrowser" handler: the login page of an auth provider at feedUri, shown in the app's
 * browser.
 */
public class AuthBrowserHandler extends BrowserHandler {

    public AuthBrowserHandler() {
        type = HandlerType.AuthBrowser;
    }
}
