/*
 * Reads the device token that the push service stored under KEY_DEVICE_TOKEN. It records, per app,
 * which token was last registered by copying it to a key built from the app's key. hasPushToken
 * compares that copy with the current token, so a new token makes it false until registerForPush
 * runs again.
 */
package com.lanmetra.util;

import android.content.SharedPreferences;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;

/**
 * The device's push token and the apps it is registered for. The push service stores the token
 * under "PushDeviceToken" when it hands one out; this build has no push service, so there is none
 * until one is stored.
 */
public class PushTokens {
    private static final String KEY_DEVICE_TOKEN = "PushDeviceToken";

    /**
     * @return The device's push token, or null when there is none.
     */
    public static String getPushToken() {
        return TheChurchApp.getDefaultPreferences().getString(KEY_DEVICE_TOKEN, null);
    }

    /**
     * @return True when the app has the device's current push token registered.
     */
    public static boolean hasPushToken(AppHandler appHandler) {
        String token = getPushToken();
        // With no current token this is false, even if an old copy is stored.
        return token != null && token.equals(TheChurchApp.getDefaultPreferences().getString(getPreferenceKey(appHandler), null));
    }

    /**
     * Registers the device's push token for the app; without a token there is nothing to register.
     */
    public static void registerForPush(AppHandler appHandler) {
        String token = getPushToken();
        if (token != null) {
            SharedPreferences.Editor editor = TheChurchApp.getDefaultPreferences().edit();
            editor.putString(getPreferenceKey(appHandler), token);
            // commit writes synchronously, so hasPushToken sees the new value right after.
            editor.commit();
        }
    }

    private static String getPreferenceKey(AppHandler appHandler) {
        // e.g. an app key k gives the key "PushDeviceToken_k".
        return String.format("%s_%s", KEY_DEVICE_TOKEN, appHandler.appKey);
    }
}
