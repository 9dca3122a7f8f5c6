/*
 * A Glide bitmap transformation that frames artwork inside a transparent margin. It shrinks the
 * requested box by the margin on each side, center-crops and rounds the image into that inner box,
 * and draws the result onto a transparent bitmap of the full requested size. equals, hashCode and
 * updateDiskCacheKey all depend on radius and margin, so Glide's memory and disk caches keep
 * results for different settings apart.
 */
package com.lanmetra.util.glide.transformations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Artwork look: the image cropped to fill its view less a margin on every side, with all four
 * corners rounded; the margin stays transparent.
 */
public class RoundedArtworkTransform extends BitmapTransformation {
    private static final String ID = "com.lanmetra.util.glide.transformations.RoundedArtworkTransform";

    private final int radius;
    private final int margin;

    /**
     * @param radius The corner radius in pixels.
     * @param margin The transparent margin around the artwork in pixels.
     */
    public RoundedArtworkTransform(Context context, int radius, int margin) {
        this.radius = radius;
        this.margin = margin;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Clamped to at least 1 pixel. E.g. outWidth 100 with margin 10 gives 80, while margin 60
        // would give -20 and so becomes 1.
        int width = Math.max(1, outWidth - 2 * margin);
        int height = Math.max(1, outHeight - 2 * margin);
        Bitmap artwork = TransformationUtils.roundedCorners(pool,
                TransformationUtils.centerCrop(pool, toTransform, width, height), radius);
        // With no margin, the rounded crop already has the requested size and is returned without
        // drawing a second bitmap.
        if (margin == 0) {
            return artwork;
        }

        // ARGB_8888 keeps an alpha channel, so the margin and rounded corners can stay
        // transparent. The pool may hand back a used bitmap, which is why it is erased first.
        Bitmap result = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        result.eraseColor(Color.TRANSPARENT);
        // A null source rect draws the whole artwork. E.g. for a 100 by 100 output with margin 10,
        // it fills 10 to 90 on both axes.
        new Canvas(result).drawBitmap(artwork, null, new Rect(margin, margin, margin + width, margin + height),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RoundedArtworkTransform)) {
            return false;
        }
        RoundedArtworkTransform other = (RoundedArtworkTransform) o;
        return radius == other.radius && margin == other.margin;
    }

    @Override
    public int hashCode() {
        // Mixes the class id with both settings, so objects that are equal by equals hash alike.
        return ID.hashCode() * 31 * 31 + radius * 31 + margin;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(Charset.forName("UTF-8")));
        // Writes 8 bytes, radius then margin as big-endian ints, so e.g. radius 8 with margin 4
        // and radius 4 with margin 8 give different keys.
        messageDigest.update(ByteBuffer.allocate(8).putInt(radius).putInt(margin).array());
    }
}
