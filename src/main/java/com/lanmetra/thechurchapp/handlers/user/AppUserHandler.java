/*
 * Settings handler for the app user's profile with no members of its own, so everything it does
 * comes from SettingsHandler.
 */
package com.lanmetra.thechurchapp.handlers.user;

import com.lanmetra.thechurchapp.handlers.settings.SettingsHandler;

/**
 * The "appUser" handler: the app user's profile, a settings feed whose rows hold the user's
 * fields. Changes upload like other settings, and APP_USER rows refresh the app user afterwards.
 */
public class AppUserHandler extends SettingsHandler {

    public AppUserHandler() {
        super();
    }
}
