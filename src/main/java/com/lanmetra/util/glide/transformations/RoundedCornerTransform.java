/*
 * A Glide bitmap transformation that center-crops the image to the requested size. It then rounds
 * only the corners whose bit is set in a flag mask and leaves the others square. The same radius
 * and mask feed equals, hashCode and the disk cache key, so each combination is cached separately.
 */
package com.lanmetra.util.glide.transformations;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Crops an image to fill its view and rounds the chosen corners.
 */
public class RoundedCornerTransform extends BitmapTransformation {
    /**
     * Each flag is a single bit, so any set of corners is their sum or bitwise OR.
     */
    public static final int CORNER_TOP_LEFT = 1;
    public static final int CORNER_TOP_RIGHT = 2;
    public static final int CORNER_BOTTOM_LEFT = 4;
    public static final int CORNER_BOTTOM_RIGHT = 8;

    private static final String ID = "com.lanmetra.util.glide.transformations.RoundedCornerTransform";

    private final float radius;
    private final int corners;

    /**
     * @param radius The corner radius in pixels.
     * @param corners The corners to round, a sum of the CORNER_ flags: e.g. 3 rounds the top
     *                corners, 5 the left ones, 10 the right ones, 15 all four, 0 none.
     */
    public RoundedCornerTransform(Context context, float radius, int corners) {
        this.radius = radius;
        this.corners = corners;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap cropped = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
        // Glide takes the radii in the order top-left, top-right, bottom-right, bottom-left, so
        // bottom-right comes before bottom-left here.
        return TransformationUtils.roundedCorners(pool, cropped,
                radiusFor(CORNER_TOP_LEFT), radiusFor(CORNER_TOP_RIGHT),
                radiusFor(CORNER_BOTTOM_RIGHT), radiusFor(CORNER_BOTTOM_LEFT));
    }

    private float radiusFor(int corner) {
        // E.g. corners 5 (top-left plus bottom-left): 5 & 1 is nonzero, so top-left gets the
        // radius; 5 & 2 is 0, so top-right stays square.
        return (corners & corner) != 0 ? radius : 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RoundedCornerTransform)) {
            return false;
        }
        RoundedCornerTransform other = (RoundedCornerTransform) o;
        return radius == other.radius && corners == other.corners;
    }

    @Override
    public int hashCode() {
        // floatToIntBits turns the radius into an int so it can be mixed with the mask.
        return ID.hashCode() * 31 * 31 + Float.floatToIntBits(radius) * 31 + corners;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(Charset.forName("UTF-8")));
        // putFloat writes the radius's 4-byte bit pattern and putInt the mask's 4 bytes, filling
        // the 8-byte buffer.
        messageDigest.update(ByteBuffer.allocate(8).putFloat(radius).putInt(corners).array());
    }
}
