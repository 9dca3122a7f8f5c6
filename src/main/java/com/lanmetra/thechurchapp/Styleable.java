package com.lanmetra.thechurchapp;

import com.lanmetra.thechurchapp.redeemerpresbyterian.R;

/**
 * The custom attributes the widgets read.
 */
public final class Styleable
{
    /**
     * TypefaceTextView's attributes: index 0 the font asset path, index 1 the fading edge.
     */
    public static final int[] TypefaceTextView = R.styleable.TypefaceTextView;
}
