package com.lanmetra.thechurchapp;

import android.os.Bundle;

/**
 * Root activity of a sub-app: while the sub-app loads, it shows the loading view of the sub-app's
 * "loading" state instead of the splash.
 */
public class SubAppMainActivity extends MainActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setupLoadingView();
    }
}
