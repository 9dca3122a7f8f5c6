/*
 * A horizontal strip of four checkable formatting buttons, bold, italic, numbered list and
 * bulleted list, built in code. Each button's selector background is tinted so its checked state
 * shows the app tint colour and its unchecked state black. Clicks are reported by view id to an
 * optional delegate, and the owner sets checked state back through setItemChecked using the same
 * ids. The tint colour is read once, on the first button, and kept in a field.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.graphics.drawable.DrawableCompat;

import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;

public class RichTextToolbar extends LinearLayout implements View.OnClickListener {

    /**
     * -1 means not yet resolved; applyIconStyle fills it in while styling the first button.
     */
    private int tintColor = -1;
    private OnToolbarButtonListener delegate = null;

    public RichTextToolbar(Context context) {
        super(context);
        this.initButtons();
    }

    public RichTextToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initButtons();
    }

    private void initButtons() {

        CheckableFrameLayout frameItem;

        int buttonSize = (int)this.getResources().getDimension(R.dimen.toolbar_item_size);
        int itemMargin = (int)this.getResources().getDimension(R.dimen.toolbar_item_margin);

        // Each button gets a square cell of toolbar_item_size, centred, with equal left and right
        // margins.
        LayoutParams layoutParams = new LayoutParams(buttonSize,buttonSize);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.rightMargin = itemMargin;
        layoutParams.leftMargin = itemMargin;

        frameItem = new CheckableFrameLayout(this.getContext());
        frameItem.setBackgroundResource(0);
        // The view id is what the delegate receives and what setItemChecked looks up.
        frameItem.setId(R.id.button_bold);
        frameItem.setOnClickListener(this);
        // The selector drawable becomes the button's background and is tinted by check state, so
        // no child icon view is added.
        this.applyIconStyle(frameItem,R.drawable.button_bold_selector);
        this.addView(frameItem,layoutParams);

        frameItem = new CheckableFrameLayout(this.getContext());
        frameItem.setLayoutParams(layoutParams);
        frameItem.setBackgroundResource(0);
        frameItem.setId(R.id.button_italic);
        frameItem.setOnClickListener(this);
        this.applyIconStyle(frameItem,R.drawable.button_italic_selector);
        this.addView(frameItem,layoutParams);

        frameItem = new CheckableFrameLayout(this.getContext());
        frameItem.setLayoutParams(layoutParams);
        frameItem.setBackgroundResource(0);
        frameItem.setId(R.id.button_numberedlist);
        frameItem.setOnClickListener(this);
        this.applyIconStyle(frameItem,R.drawable.button_numberedlist_selector);
        this.addView(frameItem,layoutParams);

        frameItem = new CheckableFrameLayout(this.getContext());
        frameItem.setLayoutParams(layoutParams);
        frameItem.setBackgroundResource(0);
        frameItem.setId(R.id.button_bulletedlist);
        frameItem.setOnClickListener(this);
        this.applyIconStyle(frameItem,R.drawable.button_bulletedlist_selector);
        this.addView(frameItem,layoutParams);
    }

    private void setViewChecked(View view, boolean checked) {
        // An id that matches no view gives null here and is ignored, as is any view that is not a
        // CheckableFrameLayout.
        if (!(view instanceof CheckableFrameLayout)) {
            return;
        }

        CheckableFrameLayout checkableFrameLayout = (CheckableFrameLayout)view;
        checkableFrameLayout.setChecked(checked);
    }

    private void applyIconStyle(CheckableFrameLayout frameLayout, int resourceId) {
        frameLayout.setBackgroundResource(resourceId);
        // Resolved on the first call only; later buttons reuse the stored colour, so a change to
        // the app tint after construction is not picked up by this toolbar.
        if (this.tintColor == -1) {
            this.tintColor = ApplicationInstance.getRootInstance().getTintColor();
            // fall back to black when the tint is unset or does not stand out against white
            if (this.tintColor == 0 || !ColorUtils.hasSufficientContrast(this.tintColor, Color.WHITE)) {
                this.tintColor = Color.BLACK;
            }
        }

        // Checked buttons use the tint and unchecked ones are black; the first matching state set
        // wins, so keep this order.
        ColorStateList colorStateList = new ColorStateList(new int[][]{{android.R.attr.state_checked}, {-android.R.attr.state_checked}}, new int[]{this.tintColor, Color.BLACK});
        // The selector just set as background is wrapped so a state-based tint list can be applied
        // to it.
        Drawable buttonDrawable = DrawableCompat.wrap(frameLayout.getBackground());
        DrawableCompat.setTintList(buttonDrawable, colorStateList);
        frameLayout.setBackground(buttonDrawable);
    }

    public void setItemChecked(int itemId, boolean checked) {
        View view = this.findViewById(itemId);
        this.setViewChecked(view, checked);
    }

    @Override
    public void onClick(View view) {
        // Only reports the id; this method does not change the button's checked state.
        if (this.delegate != null) {
            this.delegate.onButtonClicked(view.getId());
        }
    }

    public void setDelegate(OnToolbarButtonListener delegate) {
        this.delegate = delegate;
    }

    /**
     * Receives the id of the clicked button; initButtons registers this toolbar as click listener
     * for the four formatting buttons only.
     */
    public interface OnToolbarButtonListener {
        void onButtonClicked(int buttonId);
    }
}
