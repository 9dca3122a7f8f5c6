/*
 * Stand-in for the React Native package of react-native-gesture-handler, which no registry serves: a plain package.
 * Its modules live in the JavaScript engine, which is not rebuilt here.
 */
package com.swmansion.gesturehandler.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

public class RNGestureHandlerPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // No modules; the real package returns its gesture handler module.
        return Collections.emptyList();
    }
}
