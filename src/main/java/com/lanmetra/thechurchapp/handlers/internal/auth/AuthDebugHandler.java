package com.lanmetra.thechurchapp.handlers.internal.auth;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.util.HashMap;

/**
 * Reads the custom auth tokens a deep link may carry ("customTokens": auth provider id to token),
 * used to debug feeds that need a login.
 */
public class AuthDebugHandler extends NavigationHandler {

    @Expose
    private HashMap<String, String> customTokens;

    public AuthDebugHandler() {
        super();
    }

    /**
     * @return the tokens by auth provider id, or null when the link carries none.
     */
    public HashMap<String, String> getCustomTokens() {
        return customTokens;
    }
}
