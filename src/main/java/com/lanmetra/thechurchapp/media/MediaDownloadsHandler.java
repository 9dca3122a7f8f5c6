/*
 * Navigation handler for the downloads screen. It needs no data loading, reuses one
 * MediaDownloadsFragment until resetFragment clears it, and builds an intent that brings an
 * existing MediaDownloadsActivity to the front instead of stacking another.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.content.Intent;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Creates an intent to view MediaDownloadsActivity
 *
 */

public class MediaDownloadsHandler extends NavigationHandler {
    protected HandlerFragment fragment = null;

    public MediaDownloadsHandler() {
        super();

        type = HandlerType.MediaDownloads;
    }

    @Override
    public boolean loadData() {
        // Returns true at once because there is nothing to fetch.
        return true;
    }

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null) {
            // Built once and cached, so later calls return the same fragment until resetFragment
            // runs.
            fragment = new MediaDownloadsFragment(this);
        }

        return fragment;
    }

    public void resetFragment() {
        fragment = null;
    }

    @Override
    public Class<?> getTargetActivityClass() {
        return MediaDownloadsActivity.class;
    }

    @Override
    public Intent getIntent(Context context) {
        Intent intent = super.getIntent(context);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

}
