/*
 * Builds the handlers for content embedded in another screen from a type string, and reports each
 * finished parse to one registered listener. CreateHandler picks the subclass, then stamps it with
 * the type as its handler name and with the feed it will load from. After each parse,
 * onParseCompleted resets the load state before it calls the listener, so the listener may start
 * another load.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;
import com.lanmetra.thechurchapp.handlers.table.CarouselContentHandler;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

/**
 * A handler of content shown inside another screen (a prompt, a carousel page), told apart by its
 * "type". A listener hears when its content has loaded.
 */
public abstract class ContentHandler extends ActionHandler
{
    public interface ContentLoadedListener
    {
        void onContentLoaded(ContentHandler handler);
    }

    @Expose
    public String title;

    private ContentLoadedListener contentLoadedListener = null;

    /**
     * Creates the content handler of a type ("showcase", "carousel", "browser"), or null for another type.
     */
    public static ContentHandler CreateHandler(String type, Uri feedUri)
    {
        ContentHandler handler = null;

        if ("showcase".equals(type))
            handler = new ShowcaseContentHandler();
        else if ("carousel".equals(type))
            handler = new CarouselContentHandler();
        else if ("browser".equals(type))
            handler = new BrowserContentHandler();

        // An unknown type gives null and nothing is set on it, so callers must check the result.
        if (handler != null)
        {
            handler.setHandlerName(type);
            handler.feedUri = feedUri;
        }

        return handler;
    }

    /**
     * Holds a single listener: a later call replaces the earlier one, and null turns the notices
     * off.
     */
    public void setOnContentLoadedListener(ContentLoadedListener listener)
    {
        contentLoadedListener = listener;
    }

    @Override
    protected void onParseCompleted()
    {
        super.onParseCompleted();

        // Content shown inside another screen loads again each time it is shown (a prompt tapped
        // again); a completed load would refuse the next one.
        dataState = DataState.NOT_LOADED;

        // Runs after the state reset, so a listener that loads again in response is not refused.
        if (contentLoadedListener != null)
            contentLoadedListener.onContentLoaded(this);
    }
}
