/*
 * Forwards another drawer's open state to AppMenu.setMenuLocked, so the app menu is locked while
 * that drawer is open and unlocked when it closes.
 */
package com.lanmetra.widgets.appMenu;

import android.app.Activity;

/**
 * Lets screens with a drawer of their own keep the app menu out of the way.
 */
public class AppMenuHelper
{
    /**
     * Tells the app menu that another drawer of the activity opened or closed. While that drawer
     * is open, the app menu is locked closed.
     *
     * @param activity The activity holding both drawers.
     * @param open <code>true</code> if the other drawer is open.
     */
    public static void setDrawerOpen(Activity activity, boolean open)
    {
        AppMenu.setMenuLocked(activity, open);
    }
}
