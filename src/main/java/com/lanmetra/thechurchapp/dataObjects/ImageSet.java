/*
 * Holds the sizes of one image, filled by Gson or addItem. getOptimalImageSpec picks the spec for
 * a target size, and the URL, string and cache-key getters all go through that single choice, so
 * they always agree on which size is used. Every getter returns null for an empty set.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.net.URL;
import java.util.ArrayList;

/**
 * The sizes of one image, from which the one that best fits a place is picked.
 */
public class ImageSet extends ArrayList<ImageSet.ImageSpec>
{
    /**
     * One size of the image.
     */
    public static class ImageSpec
    {
        @Expose
        public URL url;

        /**
         * Size in pixels; 0 when unknown.
         */
        @Expose
        public int width;
        @Expose
        public int height;

        /**
         * The image's average colour, as a hex string.
         */
        @Expose
        public String color;

        /**
         * Name of the size (e.g. "icon_circle").
         */
        @Expose
        @SerializedName("key")
        public String sizeKey;

        /**
         * Key of the image in the local image cache.
         */
        public String imageCacheKey;
    }

    public void addItem(URL url, int width, String sizeKey)
    {
        // Height stays 0, so this spec fits a request only when the requested height is 0 or less.
        ImageSpec spec = new ImageSpec();
        spec.url = url;
        spec.width = width;
        spec.sizeKey = sizeKey;
        add(spec);
    }

    /**
     * Picks the size named defaultSizeKey if there is one; else the smallest size at least as large
     * as width and height, or the largest when none is (or when neither is given, i.e. &lt;= 0).
     *
     * @return the spec, or null for an empty set.
     */
    public ImageSpec getOptimalImageSpec(int width, int height, String defaultSizeKey)
    {
        ImageSpec largest = null;
        ImageSpec smallestFitting = null;

        for (ImageSpec spec : this)
        {
            // A named size wins at once, even over larger or better-fitting specs later in the
            // list.
            if (defaultSizeKey != null && defaultSizeKey.equals(spec.sizeKey))
                return spec;

            // Largest is judged by width only; on a tie the earlier spec is kept.
            if (largest == null || spec.width > largest.width)
                largest = spec;

            // Smallest fitting is also ranked by width alone. With specs 100×100, 200×200 and
            // 400×400, a request of 150×150 gives 200×200; a request of 500×500 fits none and
            // gives 400×400.
            if (spec.width >= width && spec.height >= height && (smallestFitting == null || spec.width < smallestFitting.width))
                smallestFitting = spec;
        }

        // With no size given (both ≤ 0) the largest is returned even though every spec would fit.
        // With only one dimension given, the normal fitting rule applies.
        return (width <= 0 && height <= 0) || smallestFitting == null ? largest : smallestFitting;
    }

    public URL getOptimalUrl(int width, int height, String defaultSizeKey)
    {
        ImageSpec spec = getOptimalImageSpec(width, height, defaultSizeKey);
        return spec != null ? spec.url : null;
    }

    public String getOptimalUrlString(int width, int height, String defaultSizeKey)
    {
        URL url = getOptimalUrl(width, height, defaultSizeKey);
        return url != null ? url.toString() : null;
    }

    /**
     * @return the local cache key of the best fitting size, or null.
     */
    public String getOptimalKey(int width, int height, String defaultSizeKey)
    {
        ImageSpec spec = getOptimalImageSpec(width, height, defaultSizeKey);
        return spec != null ? spec.imageCacheKey : null;
    }
}
