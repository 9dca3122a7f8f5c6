/*
 * Run on the main looper after the delay, it clears the adapter's recreateViews flag, or does
 * nothing if the weakly held adapter is gone.
 */
package com.lanmetra.thechurchapp.handlers.grid;

class ResetRedrawFlagRunnable implements Runnable {
    final PreDrawListener listener;

    ResetRedrawFlagRunnable(PreDrawListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.adapterRef.get() != null) {
            ((GridCellAdapter) listener.adapterRef.get()).recreateViews = false;
        }
    }
}
