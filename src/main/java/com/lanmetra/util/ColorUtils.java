/*
 * Converts palette hex strings to colour ints and back, and compares, blends and measures colours
 * for theming. The comparisons drop alpha and use androidx ColorUtils: Lab distance to judge
 * likeness and relative luminance to judge contrast. getDominantColor reads a small cached sample
 * of an image and picks its most crowded colour bucket. Missing or unreadable input maps to 0,
 * which callers read as no colour.
 */
package com.lanmetra.util;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.lanmetra.util.cache.LocalCache;

/**
 * Colour helpers. Palettes hold colours as hex strings ("#RRGGBB" or "#AARRGGBB"); views take
 * them as ints.
 */
public class ColorUtils {
    /**
     * The lowest contrast ratio that counts as sufficient: the WCAG 2 minimum for large text and
     * for icons and other interface parts.
     */
    private static final double MIN_CONTRAST_RATIO = 3.0;

    /**
     * Colours closer than this in CIE Lab space (the CIE76 colour difference) look alike at a
     * glance.
     */
    private static final double MAX_SIMILAR_DISTANCE = 10.0;

    /**
     * Width in pixels of the sample an image is reduced to before its dominant colour is counted.
     */
    private static final int DOMINANT_SAMPLE_WIDTH = 32;

    /**
     * Parses a hex colour: "#RRGGBB", "#AARRGGBB" or the short "#RGB", with or without the '#'.
     *
     * @return The colour, or 0 (transparent, read as "no colour") for null, empty or unparseable
     * text.
     */
    public static int parseColor(String hex) {
        if (hex == null) {
            return 0;
        }

        String digits = hex.trim();
        if (digits.startsWith("#")) {
            digits = digits.substring(1);
        }

        // The short form doubles each digit, so "F0A" becomes "FF00AA".
        if (digits.length() == 3) {
            digits = new StringBuilder()
                    .append(digits.charAt(0)).append(digits.charAt(0))
                    .append(digits.charAt(1)).append(digits.charAt(1))
                    .append(digits.charAt(2)).append(digits.charAt(2))
                    .toString();
        }

        try {
            if (digits.length() == 6) {
                // Six digits are forced opaque: "336699" gives 0xFF336699.
                return 0xFF000000 | Integer.parseInt(digits, 16);
            }
            if (digits.length() == 8) {
                // Eight digits can exceed Integer.MAX_VALUE, so they are parsed as a long and cut
                // to 32 bits: "80FF0000" gives 0x80FF0000, half-transparent red.
                return (int) Long.parseLong(digits, 16);
            }
        }
        catch (NumberFormatException e) {
            return 0;
        }

        // Any other digit count, such as 4 or 5, ends here and counts as no colour.
        return 0;
    }

    /**
     * Formats a colour as upper-case hex: "#RRGGBB" when it is opaque, else "#AARRGGBB".
     */
    public static String toHex(int color) {
        if (Color.alpha(color) == 0xFF) {
            // Masking drops the alpha byte so the six-digit form has no leading FF.
            return String.format("#%06X", color & 0xFFFFFF);
        }
        // %08X prints the int's raw bits, so 0x80FF0000 gives "#80FF0000" and not a minus sign.
        return String.format("#%08X", color);
    }

    /**
     * The colour with its alpha replaced.
     *
     * @param alpha The new opacity, 0 (transparent) to 1 (opaque).
     */
    public static int withAlpha(int color, float alpha) {
        // An alpha of 0.5 rounds to 128 (0x80), and the shift puts it in the top byte.
        return (color & 0x00FFFFFF) | (Math.round(alpha * 255) << 24);
    }

    /**
     * @return True when both ints are exactly the same colour, alpha included.
     */
    public static boolean isSameColor(int color1, int color2) {
        return color1 == color2;
    }

    /**
     * @return True when the two colours look alike: their CIE76 distance in Lab space is under 10.
     * Alpha is ignored.
     */
    public static boolean isSimilar(int color1, int color2) {
        double[] lab1 = new double[3];
        double[] lab2 = new double[3];
        // OR-ing in 0xFF000000 makes both colours opaque, so only the colour channels affect the
        // distance.
        androidx.core.graphics.ColorUtils.colorToLAB(color1 | 0xFF000000, lab1);
        androidx.core.graphics.ColorUtils.colorToLAB(color2 | 0xFF000000, lab2);
        return androidx.core.graphics.ColorUtils.distanceEuclidean(lab1, lab2) < MAX_SIMILAR_DISTANCE;
    }

    /**
     * Whether one colour stays readable on the other, e.g. white text or icons on a coloured
     * background.
     *
     * @return True when the WCAG contrast ratio of the two colours is at least 3:1. Alpha is
     * ignored.
     */
    public static boolean hasSufficientContrast(int color1, int color2) {
        double luminance1 = androidx.core.graphics.ColorUtils.calculateLuminance(color1 | 0xFF000000);
        double luminance2 = androidx.core.graphics.ColorUtils.calculateLuminance(color2 | 0xFF000000);
        // The lighter luminance plus 0.05 is divided by the darker luminance plus 0.05. White on
        // black gives 1.05 / 0.05 = 21. White on pure red (luminance about 0.2126) gives about
        // 4.0, which passes.
        double ratio = (Math.max(luminance1, luminance2) + 0.05) / (Math.min(luminance1, luminance2) + 0.05);
        return ratio >= MIN_CONTRAST_RATIO;
    }

    /**
     * The colour moved towards white, keeping its alpha.
     *
     * @param amount 0 keeps the colour, 1 gives white.
     */
    public static int lighten(int color, float amount) {
        int lighter = androidx.core.graphics.ColorUtils.blendARGB(color, Color.WHITE, amount);
        // blendARGB also moves alpha towards white's 255, so the original alpha byte is put back.
        return (lighter & 0x00FFFFFF) | (color & 0xFF000000);
    }

    /**
     * A colour state list with the one colour for every state.
     */
    public static ColorStateList toColorStateList(int color) {
        return ColorStateList.valueOf(color);
    }

    /**
     * The most common colour of an image that is already in the local cache (images loaded
     * through ImageLoader with caching on are kept there by their URL). Nothing is downloaded.
     *
     * @return The opaque dominant colour, or 0 when the image is not cached.
     */
    public static int getDominantColor(String url) {
        Bitmap sample = LocalCache.getCachedBitmap(url, DOMINANT_SAMPLE_WIDTH);
        if (sample == null) {
            return 0;
        }

        int width = sample.getWidth();
        int height = sample.getHeight();
        int[] pixels = new int[width * height];
        sample.getPixels(pixels, 0, width, 0, 0, width, height);

        // Count the pixels per colour bucket of 4 bits a channel, summing their channels so the
        // winning bucket gives its average colour. Mostly transparent pixels don't count.
        int[] counts = new int[4096];
        long[][] sums = new long[4096][3];
        for (int pixel : pixels) {
            if (Color.alpha(pixel) < 128) {
                continue;
            }
            int red = Color.red(pixel);
            int green = Color.green(pixel);
            int blue = Color.blue(pixel);
            // Keeps the top four bits of each channel: (200, 100, 50) falls in bucket (12 << 8) |
            // (6 << 4) | 3 = 3171.
            int bucket = ((red >> 4) << 8) | ((green >> 4) << 4) | (blue >> 4);
            counts[bucket]++;
            sums[bucket][0] += red;
            sums[bucket][1] += green;
            sums[bucket][2] += blue;
        }

        int best = -1;
        for (int i = 0; i < counts.length; i++) {
            // A strict greater-than keeps the lower index on ties, so of two equal counts the
            // bucket found first wins.
            if (counts[i] > 0 && (best < 0 || counts[i] > counts[best])) {
                best = i;
            }
        }
        // Every pixel was mostly transparent, or the sample had no pixels.
        if (best < 0) {
            return 0;
        }

        int count = counts[best];
        // Returns the average of the pixels in the winning bucket rather than the bucket's corner
        // value, always opaque.
        return Color.rgb((int) (sums[best][0] / count), (int) (sums[best][1] / count), (int) (sums[best][2] / count));
    }
}
