/*
 * A TypefaceTextView that turns on a horizontal fading edge in both constructors, so the effect
 * holds whether the view is built in code or inflated from a layout.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Title text that fades out at its right edge when it is too long for its width.
 */
public class FadingTextView extends TypefaceTextView {

    public FadingTextView(Context context) {
        super(context);
        setFadingEdge(FadingEdge.HORIZONTAL);
    }

    public FadingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFadingEdge(FadingEdge.HORIZONTAL);
    }
}
