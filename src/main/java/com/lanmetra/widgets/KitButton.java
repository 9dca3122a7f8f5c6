/*
 * Builds a compound button by inflating a layout into this frame and keeping references to its
 * inner frame and text view, which the setters then style. All three constructors run the same
 * inflation, so the child views exist before any setter is called. The background colour is
 * applied as a tint over the inner frame's existing background drawable, so that drawable is kept
 * and only its colour changes.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.lanmetra.thechurchapp.redeemerpresbyterian.R;

public final class KitButton extends FrameLayout {

    private View buttonLayout;
    private FrameLayout buttonFrame;
    private TextView buttonText;

    public KitButton(Context context) {
        super(context);
        initViews();
    }

    public KitButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public KitButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // inflate the layout
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Passing this as the root attaches the inflated content to this frame, and inflate then
        // returns the root, so buttonLayout refers to this view and the lookups below search its
        // new children.
        this.buttonLayout = inflater.inflate(R.layout.kit_button, this);

        this.buttonFrame = this.buttonLayout.findViewById(R.id.kit_button_frame);

        this.buttonText = this.buttonLayout.findViewById(R.id.kit_button_text);

    }

    /**
     * Overridden so the colour lands on the inner frame instead of on this view's own background.
     */
    @Override
    public void setBackgroundColor(int color) {
        // set background color
        FrameLayout frameLayout = this.buttonFrame;

        Drawable buttonDrawable = DrawableCompat.wrap(frameLayout.getBackground());
        // mutate gives the drawable its own state, so the tint does not spread to other drawables
        // loaded from the same resource.
        buttonDrawable = buttonDrawable.mutate();
        DrawableCompat.setTint(buttonDrawable,color);
        frameLayout.setBackground(buttonDrawable);
    }

    public final void setImage(int resourceId) {
        // set button image (compound drawable)
        // The icon goes in the start-left slot, and the other three slots are cleared; a
        // resourceId of 0 removes the icon.
        this.buttonText.setCompoundDrawablesWithIntrinsicBounds(resourceId, 0, 0, 0);
    }

    public final void setText(String text) {
        // set button text
        this.buttonText.setText(text);
    }

    public final void setTextColor(int color) {
        this.buttonText.setTextColor(color);
    }
}
