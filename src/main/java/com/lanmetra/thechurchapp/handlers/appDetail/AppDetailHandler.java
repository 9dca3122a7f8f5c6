/*
 * Describes an app's detail page: Gson fills the app object, title and iconPreRendered from the
 * feed, and getFragment builds a single AppDetailFragment for this handler, keeping it until
 * resetFragment drops it.
 */
package com.lanmetra.thechurchapp.handlers.appDetail;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.dataObjects.Field;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The "appDetail" handler: the detail page of one app, with a Start button that launches it.
 */
public class AppDetailHandler extends NavigationHandler {

    /**
     * The app described by the feed's "app" object.
     */
    public static class AppDetail {
        @Expose
        public String title;
        @Expose
        public String imageUrl;
        /**
         * The key of the app that Start launches.
         */
        @Expose
        public String launchUrl;
        @Expose
        public String description;
        /**
         * Up to two lines shown under the title; empty when the feed gives none.
         */
        @Expose
        public List<String> alternativeText = new ArrayList<String>();
        @Expose
        public List<Field> otherFields;
    }

    @Expose
    public AppDetail app;

    /**
     * The screen title.
     */
    @Expose
    public String title;

    /**
     * True when the artwork already has its shadow and shine, so they are not drawn over it.
     */
    @Expose
    public boolean iconPreRendered = false;

    /**
     * Cached so that repeated getFragment calls return the same fragment; it is null before the
     * first call and after resetFragment.
     */
    private HandlerFragment fragment = null;

    public AppDetailHandler() {
        // Setting the type in the no-argument constructor also covers instances that Gson creates.
        type = HandlerType.AppDetail;
    }

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null) {
            // Built lazily with this handler, so the fragment reads the fields that parsing filled
            // in.
            fragment = new AppDetailFragment(this);
        }

        return fragment;
    }

    @Override
    public void resetFragment() {
        // Dropping the cache makes the next getFragment call build a new fragment.
        fragment = null;
    }
}
