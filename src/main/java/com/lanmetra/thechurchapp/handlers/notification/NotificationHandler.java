/*
 * A settings handler whose associated app handler is built from the feed's appKey.
 */
package com.lanmetra.thechurchapp.handlers.notification;

import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.settings.SettingsHandler;

/**
 * The "notification" handler (e.g. "notificationSettings"): the push notification settings of the
 * app named by the feed's "appkey". Unlike plain settings it is tied to that app, so turning the
 * master switch on registers the app for push.
 */
public class NotificationHandler extends SettingsHandler {

    public NotificationHandler() {
        super();
    }

    @Override
    public AppHandler getAssociatedAppHandler() {
        // A fresh AppHandler for appKey on every call, so callers do not share one instance.
        return new AppHandler(appKey);
    }
}
