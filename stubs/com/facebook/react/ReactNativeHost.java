/*
 * Stand-in for React Native (com.facebook.react), which no registry serves. The JavaScript engine
 * is not rebuilt: the host creates the packages' native modules and holds them, so a run or test
 * calls them as the script would. Written from the app's callers.
 */
package com.facebook.react;

import android.app.Application;

import java.util.List;

/**
 * Holds the app's one ReactInstanceManager, made on first use from the app's packages.
 */
public abstract class ReactNativeHost {
    private final Application mApplication;
    private ReactInstanceManager mReactInstanceManager;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    public synchronized ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceManager == null) {
            mReactInstanceManager = new ReactInstanceManager(mApplication, getPackages(), getJSMainModuleName(), getJSBundleFile());
        }
        return mReactInstanceManager;
    }

    protected String getJSBundleFile() {
        return null;
    }

    protected String getJSMainModuleName() {
        return "index.android";
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();
}
