/*
 * Stand-in for React Native (com.facebook.react), which no registry serves. The JavaScript engine
 * is not rebuilt: the host creates the packages' native modules and holds them, so a run or test
 * calls them as the script would. Written from the app's callers.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The context native modules run in. Calls to JavaScript modules are queued in the order they are
 * made, as the bridge would send them to the script.
 */
public class ReactContext extends ContextWrapper {
    private Activity mCurrentActivity;
    private final List<Object[]> mJSCalls = Collections.synchronizedList(new ArrayList<>());

    public ReactContext(Context base) {
        super(base);
    }

    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> jsInterface) {
        if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            return (T) (DeviceEventManagerModule.RCTDeviceEventEmitter) (eventName, data) -> mJSCalls.add(new Object[]{eventName, data});
        }
        // Any other JavaScript module throws here; the library hands out a proxy for any
        // registered JavaScript module interface.
        throw new IllegalArgumentException("No JavaScript module " + jsInterface.getName());
    }

    /**
     * The calls made to JavaScript so far, each as its event name and data.
     */
    public List<Object[]> getJSCalls() {
        return mJSCalls;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }
}
