/*
 * Stand-in for React Native (com.facebook.react), which no registry serves. The JavaScript engine
 * is not rebuilt: the host creates the packages' native modules and holds them, so a run or test
 * calls them as the script would. Written from the app's callers.
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Creates the context and the native modules of every package, and follows the host activity.
 */
public class ReactInstanceManager {
    private final ReactApplicationContext mContext;
    private final List<NativeModule> mNativeModules = new ArrayList<>();
    private final String mJSMainModuleName;
    private final String mJSBundleFile;
    private DefaultHardwareBackBtnHandler mDefaultBackButtonImpl;

    ReactInstanceManager(Context context, List<ReactPackage> packages, String jsMainModuleName, String jsBundleFile) {
        mContext = new ReactApplicationContext(context);
        mJSMainModuleName = jsMainModuleName;
        mJSBundleFile = jsBundleFile;
        for (ReactPackage reactPackage : packages) {
            mNativeModules.addAll(reactPackage.createNativeModules(mContext));
        }
    }

    /**
     * The context exists from construction here; the library gives null until it has built the
     * context in the background.
     */
    public ReactApplicationContext getCurrentReactContext() {
        return mContext;
    }

    public List<NativeModule> getNativeModules() {
        return Collections.unmodifiableList(mNativeModules);
    }

    public String getJSMainModuleName() {
        return mJSMainModuleName;
    }

    public String getJSBundleFile() {
        return mJSBundleFile;
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
        mDefaultBackButtonImpl = defaultBackButtonImpl;
        mContext.setCurrentActivity(activity);
    }

    /**
     * Does nothing here; the library moves the instance to its paused state and tells the
     * lifecycle listeners.
     */
    public void onHostPause(Activity activity) {
    }

    public void onHostDestroy(Activity activity) {
        if (mContext.getCurrentActivity() == activity) {
            mContext.setCurrentActivity(null);
            mDefaultBackButtonImpl = null;
        }
    }

    /**
     * With no script to take the press, the default back handling runs.
     */
    public void onBackPressed() {
        if (mDefaultBackButtonImpl != null) {
            mDefaultBackButtonImpl.invokeDefaultOnBackPressed();
        }
    }
}
