/*
 * Measures the list once it has a width and pushes the result into its adapter. Pre-draws before
 * the width is non-zero pass through, and the listener stays registered. The first pre-draw with a
 * width unregisters it. If the adapter still exists and is unmeasured, it then installs the
 * options, the padded width and the column layout, and notifies the adapter. It returns true in
 * every case, so drawing proceeds.
 */
package com.lanmetra.thechurchapp.handlers.grid;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;

import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;

import java.lang.ref.WeakReference;

class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    final ListDisplayOptions options;
    final WeakReference viewRef;
    final WeakReference adapterRef;

    PreDrawListener(GridCellAdapter owner, WeakReference viewRef, WeakReference adapterRef, ListDisplayOptions options) {
        this.viewRef = viewRef;
        this.adapterRef = adapterRef;
        this.options = options;
    }

    @Override
    public boolean onPreDraw() {
        AbsListView view = (AbsListView) this.viewRef.get();
        GridCellAdapter adapter = (GridCellAdapter) this.adapterRef.get();

        if (view == null) {
            return true;
        } else if (view.getWidth() <= 0) {
            return true;
        } else {
            if (view.getViewTreeObserver().isAlive()) {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
            }

            if (adapter != null && !adapter.measured) {
                adapter.measured = true;
                ListDisplayOptions oldDisplayOptions = adapter.displayOptions;

                adapter.displayOptions = this.options;

                int oldWidth = adapter.availableWidth;

                adapter.availableWidth = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();

                adapter.computeColumnLayout();
                // On the first measurement the old width is 0, so the flag is set. It is cleared
                // 200ms later by ResetRedrawFlagRunnable, after the rebind has had time to see it.
                adapter.recreateViews = oldWidth != adapter.availableWidth || !this.options.equals(oldDisplayOptions);
                adapter.notifyDataSetChanged();

                Handler handler = new Handler(Looper.getMainLooper());

                handler.postDelayed(new ResetRedrawFlagRunnable(this), 200L);
            }

            return true;
        }
    }
}
