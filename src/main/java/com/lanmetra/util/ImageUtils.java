/*
 * Makes new bitmaps from a source bitmap without changing it. blur shrinks the image, then runs
 * BLUR_PASSES rounds of a horizontal and a vertical box blur over its pixel array. Each round goes
 * through boxBlur twice, with the two arrays swapping roles, and clamp keeps sample indices inside
 * a line. roundCorners instead draws the source through a scaling shader into a new bitmap of the
 * requested size, painting only a rounded rectangle.
 */
package com.lanmetra.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Image processing.
 */
public class ImageUtils {

    /**
     * Effects that make a new bitmap from a given one, which stays unchanged. They are slow enough
     * to be run off the main thread.
     */
    public static class Effects {
        /**
         * The image is shrunk to a quarter before blurring, which also softens it.
         */
        private static final int BLUR_DOWNSCALE = 4;

        /**
         * Blur radius in pixels of the shrunk image.
         */
        private static final int BLUR_RADIUS = 6;

        /**
         * Three box blurs in a row come close to a Gaussian blur.
         */
        private static final int BLUR_PASSES = 3;

        /**
         * A strongly blurred copy of the image, a quarter of its size, for backgrounds that are
         * stretched to fill a view.
         */
        public static Bitmap blur(Bitmap bitmap) {
            // Each side is divided by BLUR_DOWNSCALE and kept at least 1, e.g. 1000 x 600 gives
            // 250 x 150 and a 3 px wide image gives 1.
            int width = Math.max(1, bitmap.getWidth() / BLUR_DOWNSCALE);
            int height = Math.max(1, bitmap.getHeight() / BLUR_DOWNSCALE);
            // copy makes a mutable ARGB_8888 bitmap separate from the input, which setPixels
            // needs.
            Bitmap result = Bitmap.createScaledBitmap(bitmap, width, height, true)
                    .copy(Bitmap.Config.ARGB_8888, true);

            // Two arrays of the same size let each boxBlur call read one and write the other.
            int[] pixels = new int[width * height];
            int[] buffer = new int[width * height];
            result.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int pass = 0; pass < BLUR_PASSES; pass++) {
                // Rows: the line length is width, neighbours are 1 apart and rows start width
                // apart.
                boxBlur(pixels, buffer, width, height, 1, width);
                // Columns: the length is height, neighbours are width apart and columns start 1
                // apart. This call writes back into pixels, so after every round the result is in
                // pixels, which setPixels reads.
                boxBlur(buffer, pixels, height, width, width, 1);
            }
            result.setPixels(pixels, 0, width, 0, 0, width, height);
            return result;
        }

        /**
         * Averages each pixel with its BLUR_RADIUS neighbours on both sides along one direction.
         *
         * @param length The number of pixels along the blur direction.
         * @param lines The number of lines to blur.
         * @param step The index distance of neighbouring pixels on a line.
         * @param lineStep The index distance of neighbouring lines.
         */
        private static void boxBlur(int[] in, int[] out, int length, int lines, int step, int lineStep) {
            // 13 samples with BLUR_RADIUS 6; each output is the window's sum divided by this,
            // rounded down.
            int window = BLUR_RADIUS * 2 + 1;
            for (int line = 0; line < lines; line++) {
                int start = line * lineStep;
                // Running sums of the four channels; alpha is read with >>> so it stays within 0
                // to 255.
                long a = 0, r = 0, g = 0, b = 0;
                // Edge pixels are repeated past the ends of the line.
                for (int i = -BLUR_RADIUS; i <= BLUR_RADIUS; i++) {
                    int pixel = in[start + clamp(i, length) * step];
                    a += pixel >>> 24;
                    r += (pixel >> 16) & 0xFF;
                    g += (pixel >> 8) & 0xFF;
                    b += pixel & 0xFF;
                }
                // Sliding window: after pixel i is written, the sample at i - BLUR_RADIUS leaves
                // and the one at i + BLUR_RADIUS + 1 enters, so each pixel costs the same work
                // whatever the radius. Indices past the ends clamp, e.g. on a line of length 10,
                // the sample entering after i = 5 is index 9.
                for (int i = 0; i < length; i++) {
                    // Each channel average is at most 255, so shifting it back into place rebuilds
                    // one ARGB int.
                    out[start + i * step] = (int) (a / window) << 24 | (int) (r / window) << 16
                            | (int) (g / window) << 8 | (int) (b / window);
                    int leaving = in[start + clamp(i - BLUR_RADIUS, length) * step];
                    int entering = in[start + clamp(i + BLUR_RADIUS + 1, length) * step];
                    a += (entering >>> 24) - (leaving >>> 24);
                    r += ((entering >> 16) & 0xFF) - ((leaving >> 16) & 0xFF);
                    g += ((entering >> 8) & 0xFF) - ((leaving >> 8) & 0xFF);
                    b += (entering & 0xFF) - (leaving & 0xFF);
                }
            }
        }

        /**
         * Limits an index to 0..length-1, e.g. -3 gives 0 and 12 on a line of 10 gives 9.
         */
        private static int clamp(int index, int length) {
            return Math.max(0, Math.min(length - 1, index));
        }

        /**
         * The image scaled to fill the given size, cropped at its centre, with rounded corners;
         * outside them it is transparent. A radius of half the width makes a square image round.
         */
        public static Bitmap roundCorners(Bitmap bitmap, int width, int height, float radius) {
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            // The larger ratio makes the image cover the whole target, so the other side overflows
            // and is cropped, e.g. 200 x 100 into 100 x 100 gives scale 1.
            float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            // Centres the scaled image: for that example x moves by (100 - 200) / 2 = -50 and y by
            // 0, so the middle 100 columns show.
            matrix.postTranslate((width - bitmap.getWidth() * scale) / 2f, (height - bitmap.getHeight() * scale) / 2f);

            // CLAMP repeats edge pixels where rounding leaves a sliver outside the scaled image.
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(matrix);
            // Filtering smooths the scaling, and anti-aliasing smooths the curved corner edges.
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setShader(shader);

            // Only the rounded rectangle is painted; the rest of the new bitmap keeps the
            // transparent pixels it was created with.
            new Canvas(result).drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
            return result;
        }
    }
}
