/*
 * Content handler for one carousel page whose only data is its ImageSet, so hasData tracks whether
 * images is set.
 */
package com.lanmetra.thechurchapp.handlers.table;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;

/**
 * The content behind one carousel page: the images of its large picture, given inline in the row's
 * action or loaded from the action's feed.
 */
public class CarouselContentHandler extends ContentHandler {

    /**
     * Null until filled; CarouselTableHandler starts a feed load for a row whose content has no
     * images.
     */
    @Expose
    public ImageSet images = null;

    /**
     * The carousel reads images as soon as this is true, so data means an image set.
     */
    @Override
    public boolean hasData() {
        return images != null;
    }
}
