/*
 * Supplies the Cast framework's settings when it starts. Receivers are matched to Google's default
 * media receiver app, so plain media URLs play without a custom receiver app. Returning null for
 * additional providers adds no session types beyond cast sessions.
 */
package com.lanmetra.util.cast;

import android.content.Context;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

/**
 * The Cast framework's settings; the manifest names this class in the meta-data
 * com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME. Media is played by Google's
 * default media receiver.
 */
public class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        return new CastOptions.Builder()
                .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }
}
