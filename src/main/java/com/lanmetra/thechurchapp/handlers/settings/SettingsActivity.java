/*
 * Hosts the settings screen and turns off the action bar's own title each time a toolbar is
 * installed.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import androidx.appcompat.widget.Toolbar;

import com.lanmetra.thechurchapp.FragmentHostActivity;

/**
 * Hosts the settings screen; in it SettingsFragment replaces the main toolbar with a collapsing
 * toolbar that holds the header.
 */
public class SettingsActivity extends FragmentHostActivity
{
    /**
     * The collapsing toolbar shows its title in its actionbar_title view, as the main toolbar does,
     * so the toolbar's own title (the activity label) stays off.
     */
    @Override
    public void setSupportActionBar(Toolbar toolbar)
    {
        super.setSupportActionBar(toolbar);

        // getSupportActionBar may return null, so the title flag is set only when an action bar
        // exists.
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }
}
