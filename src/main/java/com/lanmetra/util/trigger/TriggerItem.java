/*
 * Pairs a TriggerKey with the ActionHandler to show. On request, it finds the view registered for
 * that key through TriggerActionManager and records the view's on-screen rectangle.
 * setActionForOnPreparedTargetView measures at once when the view already has a size, or otherwise
 * waits for the next global layout. It calls the listener only after that, so targetViewRect is
 * set whenever onPrepared runs.
 */
package com.lanmetra.util.trigger;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.fragment.app.FragmentActivity;

import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.util.TriggerActionManager;

/**
 * A showcase that points at one place on screen: the handler with its content, and the screen
 * rectangle of the view registered for its key.
 */
public class TriggerItem {
    /**
     * Where the target view sits on screen; null until it has been measured.
     */
    public Rect targetViewRect = null;
    private final TriggerKey key;
    private final ActionHandler handler;

    public TriggerItem(TriggerKey key, ActionHandler handler) {
        this.key = key;
        this.handler = handler;
    }

    public TriggerKey getKey() {
        return key;
    }

    /**
     * @return The handler holding the showcase content.
     */
    public ActionHandler getHandler() {
        return handler;
    }

    /**
     * Measures the target view in the activity into targetViewRect once it is laid out, then calls
     * the listener. Nothing happens when no view is registered for the key or the activity lacks
     * it.
     */
    public void setActionForOnPreparedTargetView(FragmentActivity activity, final OnPreparedTargetViewListener listener) {
        // A null id means nothing is registered for the key, and the listener is then never
        // called.
        Integer viewId = TriggerActionManager.getInstance().getTargetViewId(key);
        final View view = viewId != null ? activity.findViewById(viewId) : null;
        if (view == null) {
            return;
        }

        // A zero width or height means the view has not been laid out yet. The listener then runs
        // later, from the layout pass, instead of before this method returns.
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            measure(view);
            listener.onPrepared();
            return;
        }

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the measuring and the callback happen once, not on every later
                // layout.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                measure(view);
                listener.onPrepared();
            }
        });
    }

    private void measure(View view) {
        Rect rect = new Rect();
        // Fills the rectangle with the visible part of the view in the coordinates of the window's
        // root.
        view.getGlobalVisibleRect(rect);
        targetViewRect = rect;
    }

    public interface OnPreparedTargetViewListener {
        void onPrepared();
    }
}
