/*
 * A Robolectric shadow that turns SoLoader.init into an empty method, so start-up code that calls
 * it goes on without loading any native library.
 */
package com.lanmetra.thechurchapp;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part of SoLoader: a device unpacks the app's native libraries; Robolectric runs no
 * native code of the app (the JavaScript engine is a stand-in), so there is nothing to load.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {
    @Implementation
    protected static void init(Context context, boolean nativeExopackage) {
    }
}
