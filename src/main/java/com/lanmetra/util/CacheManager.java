/*
 * Keeps one shared instance that clears Glide's image caches and fills in image sizes left open by
 * a layout, using the screen width as the default for either side.
 */
package com.lanmetra.util;

import android.graphics.Point;

import com.bumptech.glide.Glide;
import com.lanmetra.thechurchapp.TheChurchApp;

/**
 * The app's image caches.
 */
public class CacheManager {
    private static CacheManager instance;

    /**
     * Synchronized so that threads calling at the same moment still share one instance.
     */
    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }

        return instance;
    }

    /**
     * Empties the image caches: memory at once, disk on a background thread. Call on the main
     * thread.
     */
    public void clear() {
        final Glide glide = Glide.get(TheChurchApp.getAppContext());
        glide.clearMemory();

        // Glide needs clearDiskCache off the main thread, so it runs on its own thread, while
        // clearMemory must run on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                glide.clearDiskCache();
            }
        }).start();
    }

    /**
     * Replaces a size the layout leaves open (match_parent, wrap_content or 0) with the size images
     * are cached at, the screen width. For example (-1, 120) on a 1080 px screen gives (1080, 120).
     */
    public void fillSize(Point size) {
        int defaultSize = DeviceUtils.getScreenWidth();

        // Both sides fall back to the width, not the height, so (0, 0) becomes a square of the
        // screen width.
        if (size.x <= 0) {
            size.x = defaultSize;
        }

        if (size.y <= 0) {
            size.y = defaultSize;
        }
    }
}
