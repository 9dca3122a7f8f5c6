/*
 * Builds a single selectable text view in code that lists the package name, install id, session id
 * and launch count, read once when the screen is created.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.MarginUtils;

/**
 * The debug screen, opened by a long press in the side menu: shows the app's install and session
 * details.
 */
public class DebugActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // 16 dp in pixels, e.g. 48 px at a density of 3.0.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);

        TextView details = new TextView(this);
        details.setPadding(padding, padding, padding, padding);
        // Selectable, so the ids can be copied from the screen.
        details.setTextIsSelectable(true);
        details.setText(getString(R.string.debug_title)
                + "\npackage: " + getPackageName()
                + "\ninstall id: " + MarginUtils.getInstallId()
                + "\nsession id: " + TheChurchApp.getSessionId()
                + "\nlaunch count: " + TheChurchApp.getLaunchCount());

        setContentView(details);
    }
}
