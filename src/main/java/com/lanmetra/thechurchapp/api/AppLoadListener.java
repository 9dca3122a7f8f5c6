package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.util.ApplicationInstance;

/**
 * Hears how the load of an app (ApiConfig.loadApp) goes.
 */
public interface AppLoadListener
{
    /**
     * The app's documents are there (from the server, or kept from an earlier run).
     */
    void onInstanceReady(ApplicationInstance appInstance);

    /**
     * A document of the app could not be loaded.
     *
     * @param loadType which document: Setup (the instance) or Structure.
     */
    void onInstanceLoadFailed(ApplicationInstance appInstance, AppLoadContext loadType, Exception error);

    /**
     * The documents of an app that was ready have been refreshed from the server.
     */
    void onInstanceUpdated(ApplicationInstance appInstance);
}
