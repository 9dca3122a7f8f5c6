/*
 * Gives callers bitmaps they hold outright, copied into one fixed pixel format and editable.
 */
package com.lanmetra.util;

import android.graphics.Bitmap;

/**
 * Bitmap helpers.
 */
public class BitmapUtils {
    /**
     * Makes the caller's own copy of a bitmap, e.g. of one an image loader hands out and may reuse
     * or recycle later.
     *
     * @return A mutable ARGB_8888 copy.
     */
    public static Bitmap copy(Bitmap bitmap) {
        // Bitmap.copy returns null if the copy cannot be made.
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }
}
