/*
 * Two signals: the feed failed to load, or it loaded and was parsed.
 */
package com.lanmetra.thechurchapp.api;

/**
 * Receives the load results of a FragmentCompatNavigationHandler in place of a HandlerFragment.
 */
public interface FragmentCompatCallback
{
    void onDataLoadFailed();

    void onParseDone();
}
