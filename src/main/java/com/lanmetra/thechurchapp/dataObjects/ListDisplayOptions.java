/*
 * Extends DisplayOptions with list layout values read by Gson, each defaulting when the document
 * omits it. equals first requires the superclass to match, then compares these three fields, and
 * counts two null itemOptions as equal.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;

/**
 * Display options of a list screen: beside the style and palettes, how wide its content is and
 * how its cells show their items.
 */
public class ListDisplayOptions extends DisplayOptions
{
    /**
     * The part of the screen width the cells take.
     */
    @Expose
    public float contentWidthRatio = 1;

    /**
     * Starts non-null. equals still handles a null value on either side.
     */
    @Expose
    public ItemDisplayOptions itemOptions = new ItemDisplayOptions();

    /**
     * When set, the picture aspect ratio follows the orientation (wide in landscape, square in
     * portrait) instead of itemOptions.
     */
    @Expose
    public boolean isXMLFallbackEnabledForIndicatorAspectRatio = false;

    @Override
    public boolean equals(Object obj)
    {
        if (!super.equals(obj) || !(obj instanceof ListDisplayOptions))
            return false;

        ListDisplayOptions that = (ListDisplayOptions) obj;

        // contentWidthRatio is compared exactly, with ==.
        return contentWidthRatio == that.contentWidthRatio
                && isXMLFallbackEnabledForIndicatorAspectRatio == that.isXMLFallbackEnabledForIndicatorAspectRatio
                && (itemOptions != null ? itemOptions.equals(that.itemOptions) : that.itemOptions == null);
    }
}
