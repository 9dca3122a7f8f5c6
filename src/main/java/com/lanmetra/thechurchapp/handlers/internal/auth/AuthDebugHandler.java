/*
 * Carries a map of provider ids to tokens read from a deep link. When navigated to, it hands each
 * token to the current app instance's session for that provider id. Nothing is shown, because
 * navigate only authorizes.
 */
package com.lanmetra.thechurchapp.handlers.internal.auth;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ApplicationInstance;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the custom auth tokens a deep link may carry ("customTokens": auth provider id to token),
 * used to debug feeds that need a login. Showing it authorizes each provider's session with its
 * token.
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

    @Override
    public void navigate(Context context, int errorMessageId, int intentFlags) {
        // HashMap gives no iteration order, so with several providers the sessions are authorized
        // in no set order.
        for (Map.Entry<String, String> entry : customTokens.entrySet()) {
            ApplicationInstance.getCurrentInstance().getAuthManager().getSession(entry.getKey()).authorize(entry.getValue());
        }
    }
}
