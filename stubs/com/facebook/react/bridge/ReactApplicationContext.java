/*
 * Stand-in for React Native (com.facebook.react), which no registry serves. The JavaScript engine
 * is not rebuilt: the host creates the packages' native modules and holds them, so a run or test
 * calls them as the script would. Written from the app's callers.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;

public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }

    /**
     * Kept public for the instance manager, which follows the host activity.
     */
    public void setCurrentActivity(Activity activity) {
        super.setCurrentActivity(activity);
    }
}
