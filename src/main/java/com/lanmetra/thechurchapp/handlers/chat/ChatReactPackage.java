/*
 * Registers the chat native module with React Native and adds no custom view managers.
 */
package com.lanmetra.thechurchapp.handlers.chat;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ChatReactPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        ArrayList<NativeModule> modules = new ArrayList<>();
        // A new ChatNativeModule is built for each call and bound to the given React context.
        modules.add(new ChatNativeModule(reactContext));
        return modules;
    }

    public List<ViewManager<?,?>> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
