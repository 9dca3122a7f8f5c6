/*
 * Stand-in for the React Native package of @react-native-community/cameraroll, which no registry serves: a plain package.
 * Its modules live in the JavaScript engine, which is not rebuilt here.
 */
package com.reactnativecommunity.cameraroll;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

public class CameraRollPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // No modules; the real package returns its camera roll module.
        return Collections.emptyList();
    }
}
