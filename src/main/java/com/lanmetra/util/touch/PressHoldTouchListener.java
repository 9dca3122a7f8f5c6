/*
 * Turns a view's touch stream into either a tap or a timed press and hold. ACTION_DOWN marks the
 * view pressed and schedules holdRunnable after the long-press timeout on a main-thread Handler.
 * That Runnable starts the hold, then reposts itself, so it ticks until ACTION_UP or ACTION_CANCEL
 * removes it. touchedView and holding carry the state between the touch events and the Runnable,
 * and both are reset at each down.
 */
package com.lanmetra.util.touch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Tells a tap from a press and hold on a view, e.g. a skip button that scans while held. Set it
 * with View.setOnTouchListener; it takes all of the view's touches and shows the view pressed
 * while it is touched.
 * <p>
 * A touch that ends before the long-press time is a tap (onTap). One held longer starts a hold
 * (onHoldStart), is told again every HOLD_REPEAT_INTERVAL ms while held (onHold) and ends with
 * onRelease.
 */
public abstract class PressHoldTouchListener implements View.OnTouchListener {
    /** Time in ms between onHold calls while a hold lasts. */
    private static final int HOLD_REPEAT_INTERVAL = 250;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only between a down and its up or cancel. The Runnable reports to this view.
     */
    private View touchedView;
    private boolean holding;

    private final Runnable holdRunnable = new Runnable() {
        @Override
        public void run() {
            if (!holding) {
                holding = true;
                onHoldStart(touchedView);
            }
            else {
                onHold(touchedView);
            }
            // Reposting is what makes the repeats. For example, with a 500 ms long-press time,
            // holding for 1 s gives onHoldStart near 500 ms and onHold near 750 and 1000 ms.
            handler.postDelayed(this, HOLD_REPEAT_INTERVAL);
        }
    };

    public PressHoldTouchListener(Context context) {
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchedView = view;
                holding = false;
                view.setPressed(true);
                handler.postDelayed(holdRunnable, ViewConfiguration.getLongPressTimeout());
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // An up or cancel with no tracked down is ignored, so the callbacks fire at most
                // once per touch.
                if (touchedView == null) {
                    break;
                }
                // Removes both a pending hold start and any scheduled repeat.
                handler.removeCallbacks(holdRunnable);
                touchedView = null;
                view.setPressed(false);
                if (holding) {
                    holding = false;
                    onRelease(view);
                }
                else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    onTap(view);
                }
                break;
        }
        // Consuming every event keeps the view's own onTouchEvent from running, so its click and
        // long-click listeners don't fire.
        return true;
    }

    /**
     * A hold began: the touch lasted the long-press time.
     */
    public abstract void onHoldStart(View view);

    /**
     * The hold goes on; called every HOLD_REPEAT_INTERVAL ms after onHoldStart.
     */
    public abstract void onHold(View view);

    /**
     * A hold ended.
     */
    public abstract void onRelease(View view);

    /**
     * A touch ended before the long-press time.
     */
    public abstract void onTap(View view);
}
