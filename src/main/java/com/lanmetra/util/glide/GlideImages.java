/*
 * Shortcuts for building Glide requests from a GlideRequests loader that the caller supplies. The
 * caller finishes each request, e.g. with into. The options from defaultOptions can be applied
 * through the four-argument load, which also attaches the listener.
 */
package com.lanmetra.util.glide;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;

/**
 * Glide loading helpers shared by the screens.
 */
public class GlideImages {
    /**
     * The options images start from: the downloaded image and its transformed versions are both
     * kept on disk, so transformed list and player images come back quickly.
     */
    public static RequestOptions defaultOptions() {
        return new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
    }

    /**
     * Starts a request for an image URL; the caller finishes it, e.g. with into(ImageView).
     */
    public static GlideRequest<Drawable> load(String url, GlideRequests imageLoader) {
        return imageLoader.load(url);
    }

    /**
     * Starts a request for an image with the given options.
     *
     * @param model A URL string, a File or anything else Glide loads.
     * @param listener Told when the image is ready or failed; may be null.
     */
    public static GlideRequest<Drawable> load(Object model, GlideRequests imageLoader, RequestOptions options, RequestListener<Drawable> listener) {
        // Options are applied before the listener is set; a null listener leaves the request
        // without one.
        return imageLoader.load(model).apply(options).listener(listener);
    }

    /**
     * Shows the placeholder image in a view, in place of any image loading into it.
     */
    public static void loadPlaceholder(GlideRequests imageLoader, ImageView imageView) {
        // Loading into the view through the loader replaces any request still pending on it, so a
        // late image can't overwrite the placeholder.
        imageLoader.load(R.drawable.image_placeholder).into(imageView);
    }
}
