/*
 * Stand-in for React Native (com.facebook.react), which no registry serves. The JavaScript engine
 * is not rebuilt: the host creates the packages' native modules and holds them, so a run or test
 * calls them as the script would. Written from the app's callers.
 */
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    /**
     * The JavaScript module that receives device events.
     */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
