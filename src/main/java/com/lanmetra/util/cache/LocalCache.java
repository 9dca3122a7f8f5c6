/*
 * Looks up an image by key, first in a size-limited in-memory LRU cache of downloaded bitmaps,
 * then as a drawable resource of the same name drawn onto a new bitmap. putBitmap fills the cache,
 * and getCachedBitmap reads it and scales the result to the requested width. Bundled drawables are
 * never added to the cache, so each lookup draws them again.
 */
package com.lanmetra.util.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import androidx.core.content.ContextCompat;

import com.lanmetra.thechurchapp.TheChurchApp;

/**
 * Images by key: those kept in memory after a download (keyed by their URL), then the images
 * bundled with the app, a drawable resource named by the key (e.g. "icon_account_user").
 */
public class LocalCache {
    /**
     * Downloaded images, up to an eighth of the app's memory, counted in kilobytes.
     */
    private static final LruCache<String, Bitmap> memoryCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                // Sizes are in kilobytes to match the cap; e.g. a 512×512 ARGB_8888 bitmap counts
                // 1024 KB, and a 256 MB heap allows 32768 KB.
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };

    /**
     * Gets the image stored under a key, scaled to the given width with its aspect ratio kept.
     *
     * @param key The URL of a cached download or the name of a bundled drawable.
     * @param size The width in pixels; 0 or less keeps the image's own width.
     * @return The image, or null when there is none under the key.
     */
    public static Bitmap getCachedBitmap(String key, int size) {
        if (key == null) {
            return null;
        }

        Bitmap cached = memoryCache.get(key);
        if (cached != null) {
            // The cached bitmap itself is returned when no scaling is needed; otherwise a new
            // scaled copy is made and the cache keeps the original.
            if (size <= 0 || cached.getWidth() == size) {
                return cached;
            }
            // The height keeps the aspect ratio and is at least 1 px; e.g. a 400×300 image asked
            // for at 200 gives 200×150.
            int height = Math.max(1, Math.round((float) cached.getHeight() * size / cached.getWidth()));
            return Bitmap.createScaledBitmap(cached, size, height, true);
        }

        Context context = TheChurchApp.getAppContext();
        // getIdentifier returns 0 when no drawable has this name, as for a URL key that is not in
        // memory.
        int resId = context.getResources().getIdentifier(key, "drawable", context.getPackageName());
        if (resId == 0) {
            return null;
        }

        Drawable drawable = ContextCompat.getDrawable(context, resId);
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        // For example, a 48×24 drawable asked for at size 96 is drawn at 96×48; with size 0 it is
        // drawn at 48×24.
        int width = size > 0 ? size : Math.max(1, intrinsicWidth);
        // Drawables without an own size (plain colours, shapes) are drawn square.
        int height = intrinsicWidth > 0 && intrinsicHeight > 0
                ? Math.max(1, Math.round((float) intrinsicHeight * width / intrinsicWidth))
                : width;

        // A new bitmap is made on every call and is not put in the cache.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Keeps a downloaded image in memory under its key.
     */
    public static void putBitmap(String key, Bitmap bitmap) {
        memoryCache.put(key, bitmap);
    }
}
