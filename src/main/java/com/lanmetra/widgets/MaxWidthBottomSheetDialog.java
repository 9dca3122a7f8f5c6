/*
 * A bottom sheet dialog whose window width is capped and which opens fully expanded. It is its own
 * show listener, and it reports its open state to the shared AudioPlayer: true on attach and again
 * on show, false on detach. onCreate sets the window to full height and to the smaller of a
 * dimension resource and the screen width.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.media.AudioPlayer;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.DeviceUtils;

public class MaxWidthBottomSheetDialog
    extends BottomSheetDialog
    implements DialogInterface.OnShowListener {

    public MaxWidthBottomSheetDialog(@NonNull Context context) {
        super(context);
        this.setOnShowListener(this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        AudioPlayer.getInstance().setBottomSheetOpen(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        if (window != null) {
            float maxWidth = TheChurchApp.getAppContext().getResources().getDimension(R.dimen.bottom_sheet_max_width);

            // Example: a max width of 600 with a screen width of 1080 gives 600, and with a screen
            // width of 400 gives 400; the float is truncated by the cast.
            window.setLayout((int) Math.min(maxWidth, DeviceUtils.getScreenWidth()), ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AudioPlayer.getInstance().setBottomSheetOpen(false);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        AudioPlayer.getInstance().setBottomSheetOpen(true);

        // design_bottom_sheet is the container BottomSheetDialog wraps its content in; forcing
        // STATE_EXPANDED skips the collapsed peek state the sheet would otherwise open in.
        View bottomSheet = this.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior bsb = BottomSheetBehavior.from(bottomSheet);
        bsb.setState(BottomSheetBehavior.STATE_EXPANDED);
    }
}
