/*
 * Adds to NavigationItem the two lookups an icon header binds: whether there is a subtitle, and
 * the best icon URL for a size.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.StringUtils;

import java.net.URL;

/**
 * An item of a header: a navigation item shown with its icon and subtitle.
 */
public class HeaderItem extends NavigationItem
{
    public boolean getHasSubtitle()
    {
        return StringUtils.isNotEmpty(subtitle);
    }

    /**
     * @return the URL of the image that best fits a square of the given size, or null.
     */
    public URL getImageUrl(int sizePx)
    {
        // A square request with no preferred size key. For sizePx 96 it picks the smallest image
        // at least 96×96, or else the largest.
        return images != null ? images.getOptimalUrl(sizePx, sizePx, null) : null;
    }
}
