/*
 * Stand-in for react-native-code-push, which no registry serves: a plain package. It never
 * downloads updates, so the bundle shipped with the app is used.
 */
package com.microsoft.codepush.react;

import android.content.Context;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

public class CodePush implements ReactPackage {
    private static final String DEFAULT_JS_BUNDLE = "assets://index.android.bundle";

    /**
     * All three arguments are ignored here.
     */
    public CodePush(String deploymentKey, Context context, boolean isDebugMode) {
    }

    public static String getJSBundleFile() {
        return DEFAULT_JS_BUNDLE;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // No modules, unlike the real package's CodePush module.
        return Collections.emptyList();
    }
}
