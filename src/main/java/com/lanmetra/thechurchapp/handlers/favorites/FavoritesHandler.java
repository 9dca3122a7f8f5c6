/*
 * Holds the favourites table and announces every completed parse across the app through a local
 * broadcast, so any view showing favourites can refresh. getHomeHandler scans the parsed rows for
 * the app marked as home.
 */
package com.lanmetra.thechurchapp.handlers.favorites;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;

/**
 * The user's favourite apps, one row each with an AppHandler. Each time its rows are parsed, it
 * tells the side menu through the local broadcast "favoritesEvent" with eventType REFRESHED.
 */
public class FavoritesHandler extends TableHandler {

    /**
     * Receivers register for this action and read the FavoritesEventType from the extra named by
     * FAVORITES_EVENT_TYPE; the enum travels as a Serializable extra.
     */
    public static final String FAVORITES_EVENT = "favoritesEvent";
    public static final String FAVORITES_EVENT_TYPE = "eventType";

    public enum FavoritesEventType {
        REFRESHED
    }

    public FavoritesHandler() {
        super();
    }

    /**
     * The favourite marked as the home app, or null when there is none.
     */
    public AppHandler getHomeHandler() {
        if (tableRows != null) {
            // The first row in table order whose handler is a home AppHandler wins, and rows with
            // other handlers are skipped; while tableRows is null the result is null.
            for (TableRow row : tableRows) {
                if (row.getHandler() instanceof AppHandler && ((AppHandler)row.getHandler()).isHome) {
                    return (AppHandler)row.getHandler();
                }
            }
        }

        return null;
    }

    @Override
    protected void onParseCompleted() {
        // The broadcast is sent after the parent's work, so receivers see the new rows.
        super.onParseCompleted();

        Intent intent = new Intent(FAVORITES_EVENT);
        intent.putExtra(FAVORITES_EVENT_TYPE, FavoritesEventType.REFRESHED);
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent);
    }
}
