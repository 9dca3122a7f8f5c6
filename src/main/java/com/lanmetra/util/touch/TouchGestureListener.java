/*
 * Classifies each touch on a view as a tap, press or long press, using two delayed Runnables on a
 * main-thread Handler. ACTION_DOWN records the start point and schedules pressRunnable after
 * pressDelay and longPressRunnable after longPressDelay; each sets its flag and calls its
 * callback. An up, a cancel or a move past the touch slop all go through endTouch. endTouch
 * removes both Runnables, ends any press and decides whether the touch was a tap. touchedView also
 * marks that a touch is still live.
 */
package com.lanmetra.util.touch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Tells taps, presses and long presses on a view apart. Set it with View.setOnTouchListener and
 * override the callbacks wanted; it takes all of the view's touches.
 * <p>
 * A touch held for pressDelay ms is pressed (onPressDown, then onPressUp when it ends); held for
 * longPressDelay ms it is a long press (onLongPress). A touch that ends before the long press,
 * without moving away, is a tap (onTap).
 */
public class TouchGestureListener implements View.OnTouchListener {
    /** Time in ms a touch must be held to count as a long press. */
    protected int longPressDelay;

    /** Time in ms a touch must be held to count as pressed. */
    protected int pressDelay;

    /**
     * In pixels scaled to the screen density, the same units as the event coordinates it is
     * compared with.
     */
    private final int touchSlop;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View touchedView;
    private float downX;
    private float downY;
    private boolean pressed;
    private boolean longPressed;

    private final Runnable pressRunnable = new Runnable() {
        @Override
        public void run() {
            pressed = true;
            onPressDown(touchedView);
        }
    };

    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
            onLongPress(touchedView);
        }
    };

    public TouchGestureListener(Context context) {
        // Defaults come from the system. Subclasses may change the protected delays, and new
        // values apply from the next ACTION_DOWN, where they are read.
        this.longPressDelay = ViewConfiguration.getLongPressTimeout();
        this.pressDelay = ViewConfiguration.getTapTimeout();
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchedView = view;
                downX = event.getX();
                downY = event.getY();
                pressed = false;
                longPressed = false;
                handler.postDelayed(pressRunnable, pressDelay);
                // Both timers run from the same down. With pressDelay 100 and longPressDelay 500,
                // a touch held 600 ms gets onPressDown at 100 ms and onLongPress at 500 ms.
                handler.postDelayed(longPressRunnable, longPressDelay);
                break;

            case MotionEvent.ACTION_MOVE:
                // Moving away turns the touch into a scroll: no tap and no long press.
                if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                    // Afterwards touchedView is null, so the later ACTION_UP of the same gesture
                    // only repeats the cleanup and gives no tap.
                    endTouch(view, false);
                }
                break;

            case MotionEvent.ACTION_UP:
                endTouch(view, true);
                break;

            case MotionEvent.ACTION_CANCEL:
                endTouch(view, false);
                break;
        }
        // Consuming every event means the view's own onTouchEvent never runs, so its click
        // listeners don't fire.
        return true;
    }

    private void endTouch(View view, boolean tapAllowed) {
        // Computed before touchedView is cleared. A touch already ended by a move, or one that
        // reached the long press, cannot tap.
        boolean canTap = tapAllowed && touchedView != null && !longPressed;
        handler.removeCallbacks(pressRunnable);
        handler.removeCallbacks(longPressRunnable);
        touchedView = null;
        if (pressed) {
            pressed = false;
            // onPressUp comes before onTap. For example, a release at 300 ms with pressDelay 100
            // gives onPressDown, then onPressUp, then onTap.
            onPressUp(view);
        }
        if (canTap) {
            onTap(view);
        }
    }

    /**
     * A touch ended quickly without moving away.
     */
    public void onTap(View view) {
    }

    /**
     * A touch was held for longPressDelay ms.
     */
    public void onLongPress(View view) {
    }

    /**
     * A touch was held for pressDelay ms.
     */
    public void onPressDown(View view) {
    }

    /**
     * A touch that was pressed ended.
     */
    public void onPressUp(View view) {
    }
}
