/*
 * A dialog with a transparent, animation-free theme whose content is laid out behind the status
 * and navigation bars. Both bars are made transparent on Lollipop and later. Unless the
 * constructor flag says otherwise, a bottom-anchored toolbar is also attached to the dialog's
 * window.
 */
package com.lanmetra.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ToolbarHelper;

public final class FullScreenDialog extends Dialog {

    /**
     * Read only in onCreate, so it must be fixed at construction to take effect.
     */
    private boolean hideBottomBar;

    public FullScreenDialog(Context context, boolean hideBottomBar) {
        super(context, R.style.TransparentTheme_NoWindowAnimation);
        this.hideBottomBar = hideBottomBar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View decorView;

        super.onCreate(savedInstanceState);

        Window window = getWindow();
        if (window != null)
            decorView = window.getDecorView();
        else
            decorView = null;

        // LAYOUT_HIDE_NAVIGATION and LAYOUT_FULLSCREEN lay content out under both bars without
        // hiding them, and LAYOUT_STABLE keeps the insets from changing when the bars show or
        // hide.
        if (decorView != null)
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (window != null) {
                // The bar colour setters below are only drawn by the window when this flag is set,
                // and they exist only from API 21, hence the version check.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                // The colour is resolved through the application context, not the dialog's own
                // context.
                int barColor = ContextCompat.getColor(TheChurchApp.getAppContext(), R.color.transparent);
                window.setNavigationBarColor(barColor);
                window.setStatusBarColor(barColor);
            }
        }

        // The bar takes the "bottomBar" palette, anchored to the bottom and attached to this dialog's
        // window.
        if (!hideBottomBar) {
            ToolbarHelper.Builder builder = new ToolbarHelper.Builder(getContext());
            builder.setPaletteKey("bottomBar");
            builder.setGravity(Gravity.BOTTOM);
            builder.setWindow(getWindow());
            builder.apply();
        }
    }
}
