/*
 * Swaps the current app while this screen lives: it saves the previous app before its own setup,
 * and puts it back on a finishing pause.
 */
package com.lanmetra.thechurchapp;

import android.os.Bundle;

import com.lanmetra.util.ApplicationInstance;

/**
 * Root activity of a sub-app: while the sub-app loads, it shows the loading view of the sub-app's
 * "loading" state instead of the splash. Once closed, the app it was opened from is current again.
 */
public class SubAppMainActivity extends MainActivity
{
    private ApplicationInstance openedFrom;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Read before super.onCreate, so this is the app that was current before this screen did
        // anything.
        openedFrom = ApplicationInstance.getCurrentInstance();

        super.onCreate(savedInstanceState);

        setupLoadingView();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // set before the screen below resumes
        if (isFinishing())
            ApplicationInstance.setCurrentInstance(openedFrom);
    }
}
