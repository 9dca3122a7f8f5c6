/*
 * A swipe-to-refresh container that stops claiming a gesture once it moves sideways past the
 * system touch slop, so horizontally scrolling children keep it. It records the x position on each
 * down event and measures later moves against it.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class PullToRefreshLayout extends SwipeRefreshLayout {

    /**
     * Scaled touch slop in pixels: how far a touch may travel before it counts as a drag.
     */
    private final int mTouchSlop;
    private float mDownX;

    public PullToRefreshLayout(Context context) {
        super(context);
        this.mTouchSlop = ViewConfiguration.get(this.getContext()).getScaledTouchSlop();
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mTouchSlop = ViewConfiguration.get(this.getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.mDownX = MotionEvent.obtain(event).getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // let horizontal drags go to the children instead of starting a refresh
                float dx = event.getX() - this.mDownX;
                // Example: with a slop of 16 and a down at x=100, a move to x=120 (dx 20) is not
                // intercepted, while a move to x=110 goes to the parent's handling.
                if (Math.abs(dx) > this.mTouchSlop) {
                    return false;
                }
        }

        return super.onInterceptTouchEvent(event);
    }
}
