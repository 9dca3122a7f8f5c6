/*
 * Keeps a boolean checked flag and adds it to the view's drawable state, so state-list drawables
 * can react to state_checked. setChecked and toggle change the flag and rebuild the state through
 * onCreateDrawableState.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.widget.Checkable;
import android.widget.FrameLayout;

/**
 * FrameLayout with a checked state that its drawables see as android.R.attr.state_checked.
 */
public class CheckableFrameLayout extends FrameLayout implements Checkable {
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean checked = false;

    public CheckableFrameLayout(Context context) {
        super(context);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Only a real change triggers a refresh, so repeated calls with the same value do nothing.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so mergeDrawableStates has room for the single checked state.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
