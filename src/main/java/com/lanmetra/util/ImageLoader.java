/*
 * Loads images through Glide for code that only has a view, a list or a key. Images go into
 * ImageViews, sized to the view or at full size, into caller lists with an extra trip through
 * LocalCache, or come straight from LocalCache by key with a tint. The cache flag means two
 * things: for views it only switches Glide's memory and disk caches, while for lists it also reads
 * from and writes to LocalCache. Listener and Callback report the results back, and Glide delivers
 * them on the main thread.
 */
package com.lanmetra.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.webkit.URLUtil;
import android.widget.ImageView;

import androidx.core.widget.ImageViewCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.util.glide.GlideRequests;

import java.util.ArrayList;

/**
 * Static image loading for places that don't hold a Glide request manager: images into views,
 * bitmaps into lists, bundled images by key. Downloads go through Glide; call from the main
 * thread.
 */
public class ImageLoader {

    /**
     * Told when an image loaded into a list of bitmaps is there, or could not be loaded.
     */
    public interface Listener {
        /**
         * @param imageView Always null: the image went into the caller's list.
         * @param fromCache True when it came from the local cache without a download.
         */
        void onImageLoaded(ImageView imageView, boolean fromCache);

        void onImageLoadFailed(ImageView imageView);
    }

    /**
     * Told when loading an image into a view starts and ends.
     */
    public interface Callback {
        void onLoadStart(ImageView imageView);

        /**
         * @param successful False when the image could not be loaded.
         */
        void onLoadComplete(ImageView imageView, boolean successful);
    }

    /**
     * Loads an image and adds it to a list, then tells the listener.
     *
     * @param bitmaps Receives the image.
     * @param url The image's URL.
     * @param cache True to take the image from the local cache when it is there, and to keep a
     *              download there under its URL.
     */
    public static void loadBitmaps(final ArrayList<Bitmap> bitmaps, final String url, final boolean cache, final Listener listener) {
        if (cache) {
            // A LocalCache hit answers at once, before loadBitmaps returns, and Glide is not asked
            // at all.
            Bitmap cached = LocalCache.getCachedBitmap(url, 0);
            if (cached != null) {
                bitmaps.add(cached);
                listener.onImageLoaded(null, true);
                return;
            }
        }

        // The application context ties the load to no screen's lifecycle, so closing a screen does
        // not cancel it.
        RequestBuilder<Bitmap> request = Glide.with(TheChurchApp.getAppContext()).asBitmap().load(url);
        if (!cache) {
            // With both caches off, Glide downloads the image again each time.
            request = request.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE);
        }
        request.into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                if (cache) {
                    // Stored before it is added to the list, so a later loadBitmaps with caching
                    // hits LocalCache.
                    LocalCache.putBitmap(url, resource);
                }
                bitmaps.add(resource);
                // fromCache is false here even if Glide served the image from its own caches; only
                // LocalCache hits count as cached.
                listener.onImageLoaded(null, false);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                listener.onImageLoadFailed(null);
            }

            // Left empty because the bitmap has already gone into the caller's list.
            @Override
            public void onLoadCleared(Drawable placeholder) {
            }
        });
    }

    /**
     * Loads an image into a view.
     *
     * @param cache False to bypass Glide's memory and disk caches.
     * @param scale True to scale the image down to the view's size, false to load it at its own
     *              size.
     */
    public static void loadImage(ImageView imageView, String url, boolean cache, boolean scale) {
        // Glide.with(imageView) ties the load to the view's screen, and a new load into the same
        // view replaces the one before it.
        RequestBuilder<Drawable> request = Glide.with(imageView).load(url);
        if (!cache) {
            request = request.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE);
        }
        if (!scale) {
            // SIZE_ORIGINAL decodes the image at its source size, which takes more memory for
            // large images.
            request = request.override(Target.SIZE_ORIGINAL);
        }
        request.into(imageView);
    }

    /**
     * Loads an image into a view, scaled to the view's size, telling the callback when loading
     * starts and when it ends.
     *
     * @param cache False to bypass Glide's memory and disk caches.
     */
    public static void loadImage(final ImageView imageView, String url, boolean cache, final Callback callback) {
        RequestBuilder<Drawable> request = Glide.with(imageView).load(url);
        if (!cache) {
            request = request.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE);
        }
        // Called before the request starts, so it always comes before onLoadComplete.
        callback.onLoadStart(imageView);
        request.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                callback.onLoadComplete(imageView, false);
                // Returning false lets Glide go on and show any error drawable; in onResourceReady
                // it lets Glide put the image into the view.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                callback.onLoadComplete(imageView, true);
                return false;
            }
        }).into(imageView);
    }

    /**
     * Shows a bundled or cached image (see LocalCache) in a view, tinted.
     *
     * @param imageLoader Cancels any download still pending for the view, which may be recycled.
     * @param size The image width in pixels.
     * @param tint The colour the image is tinted with.
     * @param imageKey The image's key.
     */
    public static void loadImage(GlideRequests imageLoader, ImageView imageView, int size, int tint, String imageKey) {
        // Clearing first stops an earlier, slower download for this recycled view from overwriting
        // the image set next.
        imageLoader.clear(imageView);
        imageView.setImageBitmap(LocalCache.getCachedBitmap(imageKey, size));
        // With ImageView's default SRC_IN tint mode, only the image's alpha shape is kept, filled
        // with the tint colour.
        ImageViewCompat.setImageTintList(imageView, ColorUtils.toColorStateList(tint));
    }

    /**
     * Downloads an image into Glide's caches so that a later load shows it at once.
     */
    public static void preload(String url) {
        // Without a view, preload keeps the image at its original size in Glide's caches. The
        // application context keeps it going after screens close.
        Glide.with(TheChurchApp.getAppContext()).load(url).preload();
    }

    /**
     * @return True when the text is a URL an image can be loaded from (web, file, content or
     * asset).
     */
    public static boolean isValid(String url) {
        // Only the form of the text is checked; nothing is fetched.
        return URLUtil.isValidUrl(url);
    }
}
