package com.lanmetra.thechurchapp.auth;

import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * The "authLogin" handler: an auth provider's login.
 */
public class AuthLoginHandler extends NavigationHandler {

    public AuthLoginHandler() {
        type = HandlerType.AuthLogin;
    }
}
