/*
 * Holds an app's tab list and turns a link to that app into a MainActivity intent that carries its
 * key. navigationItems is filled by the parser from getParser. ApiConfig uses hasContent to tell
 * whether an app was loaded before. A null appKey falls back to the root app's key.
 */
package com.lanmetra.thechurchapp;

import android.content.Context;
import android.content.Intent;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ApplicationInstance;

import java.util.List;

/**
 * The "home" handler: an app's tabs, read from its structure document by StructureParser. It opens
 * the app's main screen.
 */
public class ApplicationStructure extends NavigationHandler
{
    public List<NavigationItem> navigationItems;

    /**
     * Key of the app whose structure this is; null for a "home" link, which opens the root app.
     */
    public String appKey;

    public ApplicationStructure()
    {
        // The type is fixed at construction, so every instance is a Structure handler.
        type = HandlerType.Structure;
    }

    public boolean hasContent()
    {
        // Both a null list and an empty one count as no content, so an app with zero tabs is
        // treated as not loaded.
        return navigationItems != null && !navigationItems.isEmpty();
    }

    @Override
    public ContentParser getParser()
    {
        return new StructureParser();
    }

    @Override
    public Class<?> getTargetActivityClass()
    {
        return MainActivity.class;
    }

    @Override
    public Intent getIntent(Context context)
    {
        Intent intent = super.getIntent(context);
        intent.putExtra("appKey", appKey != null ? appKey : ApplicationInstance.getRootInstance().getAppKey());
        return intent;
    }
}
