/*
 * Returns false from both touch hooks, so the pager neither takes touches from its pages nor drags
 * itself; pages change only programmatically.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose pages change only through setCurrentItem, never by a swipe.
 */
public class ViewPagerWithSwipeDisabled extends ViewPager {

    public ViewPagerWithSwipeDisabled(Context context) {
        super(context);
    }

    public ViewPagerWithSwipeDisabled(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Touches go to the pages' own views.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Because the event is not consumed here, touches that fall through to the pager never
        // start a drag.
        return false;
    }
}
