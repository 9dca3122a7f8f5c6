/*
 * Navigation handler whose feed "items" are parsed into navigationItems and shown by a
 * SubtabsFragment, which it caches until resetFragment.
 */
package com.lanmetra.thechurchapp.handlers.subtabs;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.util.List;

/**
 * The "subtabs" handler: its feed's "items" become the tabs of a sub-tab bar, one page each.
 */
public class SubtabsHandler extends NavigationHandler {

    /**
     * Gson leaves this null when the feed has no "items".
     */
    @SerializedName("items")
    @Expose
    public List<NavigationItem> navigationItems;

    private HandlerFragment fragment = null;

    public SubtabsHandler() {
        type = HandlerType.SubTabs;
    }

    @Override
    public HandlerFragment getFragment() {
        // Built on the first call; the same fragment is then returned until resetFragment sets the
        // field back to null.
        if (fragment == null) {
            fragment = new SubtabsFragment(this);
        }

        return fragment;
    }

    @Override
    public void resetFragment() {
        fragment = null;
    }
}
