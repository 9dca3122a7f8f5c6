/*
 * Navigation target that opens AuthActivity for authProviderId. AuthActivity reads this handler
 * back from its launch intent to find the session to log in.
 */
package com.lanmetra.thechurchapp.auth;

import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * The "authLogin" handler: the login of the auth provider authProviderId, run by an AuthActivity.
 */
public class AuthLoginHandler extends NavigationHandler {

    public AuthLoginHandler() {
        type = HandlerType.AuthLogin;
        handlerName = "authLogin";
    }

    /**
     * There is nothing to load: the login is the screen.
     */
    @Override
    public boolean hasData() {
        // Both data methods report success without work, because no data is fetched for a login.
        return true;
    }

    @Override
    public boolean loadData() {
        return true;
    }

    @Override
    public Class<?> getTargetActivityClass() {
        return AuthActivity.class;
    }
}
