/*
 * A process-wide singleton that lazily creates and caches one FavoritesHandler per TableDataType,
 * each pointed at the root app's favourites document. Both methods are synchronized, so concurrent
 * first calls get the same instance and the same handler.
 */
package com.lanmetra.thechurchapp.handlers.favorites;

import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.util.ApplicationInstance;

import java.util.EnumMap;
import java.util.Map;

/**
 * Keeps one handler per kind of shared table data, so every screen that shows it (e.g. the
 * favourites in the side menu) reads the same rows.
 */
public class TableDataManager {

    private static final String FAVORITES_DOCUMENT = "feeds/favorites.json";

    private static TableDataManager instance = null;

    private final Map<TableDataType, FavoritesHandler> handlers = new EnumMap<TableDataType, FavoritesHandler>(TableDataType.class);

    private TableDataManager() {
    }

    public static synchronized TableDataManager getInstance() {
        if (instance == null) {
            instance = new TableDataManager();
        }

        return instance;
    }

    /**
     * The handler for the given kind of data, created on first use, when it starts loading the
     * root app's favourites document.
     */
    public synchronized FavoritesHandler getHandler(TableDataType type) {
        FavoritesHandler handler = handlers.get(type);

        // The handler goes into the map before loadData starts, so a later call, even one made
        // during loadData, finds this handler rather than creating a second one.
        if (handler == null) {
            handler = new FavoritesHandler();
            // The feed always belongs to the root instance's app, whichever app is current.
            handler.setFeedUri(ApiConfig.getAppUrl(ApplicationInstance.getRootInstance().getAppKey(), FAVORITES_DOCUMENT));
            handlers.put(type, handler);
            handler.loadData();
        }

        return handler;
    }
}
