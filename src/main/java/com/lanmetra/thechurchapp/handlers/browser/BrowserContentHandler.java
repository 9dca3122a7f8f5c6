/*
 * Holds a browser post's body and sharing data as Gson fills them, and reports its data as always
 * present, so the handler never fetches a feed.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.util.SharingData;

/**
 * The "browser" content of a post: its title, its HTML body or, without a body, the page at
 * feedUri, and what sharing the post shares.
 */
public class BrowserContentHandler extends ContentHandler {

    @Expose
    public String body;

    @Expose
    public SharingData sharingData;

    /**
     * The content comes with the item, or is a page the web view loads itself, so there is no feed
     * to fetch.
     */
    @Override
    public boolean hasData() {
        return true;
    }

    @Override
    public boolean loadData() {
        // Returns true without starting any request, which the base loadData would otherwise make.
        return true;
    }
}
