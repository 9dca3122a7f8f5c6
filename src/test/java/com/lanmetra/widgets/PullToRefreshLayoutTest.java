/*
 * Checks that PullToRefreshLayout does not intercept a drag that moves as far sideways as down,
 * even past the touch slop, so its child still receives it.
 */
package com.lanmetra.widgets;

import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PullToRefreshLayoutTest {
    @Test
    public void sidewaysDragIsLeftToTheChildren() {
        PullToRefreshLayout layout = new PullToRefreshLayout(RuntimeEnvironment.getApplication());
        layout.addView(new View(layout.getContext()));
        int slop = ViewConfiguration.get(layout.getContext()).getScaledTouchSlop();

        // The down event sets the start point the move is measured from.
        layout.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));

        // The move covers twice the slop on both axes, so its distance alone would pass the slop,
        // yet the layout must still decline it.
        assertFalse(layout.onInterceptTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10 + slop * 2, 10 + slop * 2, 0)));
    }
}
