/*
 * ImageView that can clip its drawing to a rounded rectangle by giving itself an outline and
 * turning on clipping to it.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

/**
 * ImageView that can clip its content to rounded corners.
 */
public class BetterImageView extends ImageView {

    public BetterImageView(Context context) {
        super(context);
    }

    public BetterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Rounds the view's corners.
     *
     * @param radius The corner radius in dp.
     */
    public void setCornerRadius(double radius) {
        // Converts dp to pixels; for example, 8 dp at density 2.0 gives 16 px.
        final float radiusPx = (float) radius * getResources().getDisplayMetrics().density;

        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Width and height are read each time the outline is requested, so the rounding
                // follows later size changes.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radiusPx);
            }
        });
        // Without this the outline shapes only the shadow, not the drawn image.
        setClipToOutline(true);
    }
}
