/*
 * A TextView that can load its font from an asset path given in XML, and can fade its text out at
 * the right edge or the bottom when the text overflows. Each font path is loaded once into a
 * static cache shared by all instances, then applied during construction or on the first text
 * change that inserts characters, after which the pending path is cleared. The fade is a gradient
 * shader on the text paint, recomputed in onLayout when the bounds change.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ColorUtils;

import java.util.Hashtable;
import java.util.Locale;

public class TypefaceTextView extends TextView {
    /**
     * Keyed by asset path and shared by all instances, so each font file is read from assets once
     * per process; Hashtable synchronises access to it.
     */
    private static Hashtable<String, Typeface> typefaceCache = new Hashtable<>(3);
    /**
     * Path still waiting to be applied; null once the font is set or when none was given.
     */
    private String fontAssetPath = null;
    private FadingEdge fadingEdge;

    public TypefaceTextView(Context context) {
        super(context);
        this.fadingEdge = FadingEdge.NONE;
        this.readAttributes(context, null, 0);
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.fadingEdge = FadingEdge.NONE;
        this.readAttributes(context, attrs, 0);
    }

    public TypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.fadingEdge = FadingEdge.NONE;
        this.readAttributes(context, attrs, defStyle);
    }

    private void applyPendingFont() {
        if (this.fontAssetPath != null) {
            Typeface typeface = typefaceCache.get(this.fontAssetPath);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(this.getContext().getAssets(), this.fontAssetPath);
                typefaceCache.put(this.fontAssetPath, typeface);
            }

            this.setTypeface(typeface);
            // Cleared so later text changes do not set the typeface again over one set by code
            // afterwards.
            this.fontAssetPath = null;
        }
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // In the layout editor no attributes are read, so the preview shows the default font and
        // no fade.
        if (!this.isInEditMode()) {
            if (attrs != null) {
                TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TypefaceTextView, defStyleAttr, 0);
                this.fontAssetPath = typedArray.getString(R.styleable.TypefaceTextView_fontAssetPath);
                // Any onTextChanged call made by the super constructor ran before the path was
                // read, so the font for XML text is applied here instead.
                if (this.getText() != null) {
                    this.applyPendingFont();
                }

                String fadingEdgeValue = typedArray.getString(R.styleable.TypefaceTextView_textFadingEdge);
                if (fadingEdgeValue != null) {
                    try {
                        // Case and surrounding spaces are ignored, e.g. " horizontal " becomes
                        // HORIZONTAL; an unknown value is swallowed and leaves NONE.
                        this.fadingEdge = FadingEdge.valueOf(fadingEdgeValue.trim().toUpperCase(Locale.US));
                    } catch (Exception ignored) {
                    }
                }

                typedArray.recycle();
            }

        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Recomputed only when the bounds changed; new text within the same bounds keeps the
        // previous shader.
        if (this.fadingEdge != FadingEdge.NONE && changed) {
            LinearGradient linearGradient = null;
            int textColor = this.getCurrentTextColor();
            int measuredWidth = this.getMeasuredWidth();
            int measuredHeight = this.getMeasuredHeight();
            // The horizontal fade applies only when the first line is wider than the view and
            // covers the last measuredHeight pixels: e.g. width 300 and height 40 start the fade
            // at 260/300, about 0.867.
            if (this.fadingEdge == FadingEdge.HORIZONTAL && this.getLayout().getLineWidth(0) > measuredWidth) {
                int[] colors = new int[]{textColor, textColor, ColorUtils.withAlpha(textColor, 0.0F)};
                float[] positions = new float[]{0.0F, (float)(measuredWidth - measuredHeight) / measuredWidth, 1.0F};
                linearGradient = new LinearGradient(0.0F, 0.0F, measuredWidth, 0.0F, colors, positions, Shader.TileMode.CLAMP);
            }

            // The vertical fade applies when fewer whole lines fit than the text has: e.g. 100 px
            // after padding with a line height of 30 fits 3 lines by integer division, so 4 or
            // more lines fade over the bottom 12%.
            if (this.fadingEdge == FadingEdge.VERTICAL && (measuredHeight - this.getPaddingTop() - this.getPaddingBottom()) / this.getLineHeight() < this.getLineCount()) {
                int[] colors = new int[]{textColor, textColor, ColorUtils.withAlpha(textColor, 0.0F)};
                float[] positions = new float[]{0.0F, 0.88F, 1.0F};
                linearGradient = new LinearGradient(0.0F, 0.0F, 0.0F, measuredHeight, colors, positions, Shader.TileMode.CLAMP);
            }

            // A null shader clears an earlier fade once the text no longer overflows.
            this.getPaint().setShader(linearGradient);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int count) {
        // Only insertions apply the pending font; a pure deletion has a count of 0.
        if (count > 0) {
            this.applyPendingFont();
        }

    }

    public void setFadingEdge(FadingEdge fadingEdge) {
        // Takes effect at the next onLayout with changed bounds; no layout is requested here.
        this.fadingEdge = fadingEdge;
    }

    public enum FadingEdge {
        NONE,
        HORIZONTAL,
        VERTICAL
    }
}
