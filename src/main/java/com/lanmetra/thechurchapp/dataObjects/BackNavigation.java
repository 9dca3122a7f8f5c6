/*
 * Holds the back-navigation list and returns the handler of its last item, or null when the list
 * is null or empty or its last item is null.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.util.List;

public class BackNavigation {
    @Expose public List<NavigationItem> items;

    public NavigationHandler getLastNavigationHandler() {
        NavigationHandler lastHandler = null;

        if (items != null && items.size() > 0) {
            final NavigationItem lastNavigationItem = items.get(items.size() - 1);
            if (lastNavigationItem != null) {
                lastHandler = lastNavigationItem.getNavigationHandler();
            }
        }

        return lastHandler;
    }
}
