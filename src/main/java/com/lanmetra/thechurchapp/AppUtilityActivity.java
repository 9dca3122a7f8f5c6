/*
 * Builds a one-field form in code, with no layout resource. The entered key is trimmed and
 * upper-cased, then handed to MainActivity.launchActivity together with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanmetra.thechurchapp.redeemerpresbyterian.R;

/**
 * Start screen of the app utility mode: opens the app whose key is entered.
 */
public class AppUtilityActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // 16 dp in pixels: at a density of 2.0 the padding is 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        final EditText appKeyText = new EditText(this);
        appKeyText.setHint(R.string.app_utility_app_key);
        appKeyText.setSingleLine(true);
        layout.addView(appKeyText);

        Button openButton = new Button(this);
        openButton.setText(R.string.app_utility_open);
        openButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Trimming makes a key of only spaces count as empty, so it opens nothing.
                String appKey = appKeyText.getText().toString().trim();

                if (appKey.length() > 0)
                {
                    // Keys are upper-cased, so "abc" and "ABC" open the same app.
                    MainActivity.launchActivity(appKey.toUpperCase(), AppUtilityActivity.this, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
            }
        });
        layout.addView(openButton);

        setContentView(layout);
    }
}
