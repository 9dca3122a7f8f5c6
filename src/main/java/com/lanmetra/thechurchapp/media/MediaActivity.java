/*
 * Hosts the now-playing screen for the AudioPlayer singleton, with the action bar off and the
 * layout drawn behind the status and navigation bars. onCreate registers a property callback on
 * the player, so each player change re-runs updateSystemBarColors, and onDestroy removes that
 * callback again. onResume refreshes the player's activity flags. Leaving the app while video is
 * requested enters picture-in-picture on Android P and later, and each picture-in-picture change
 * is reported back to the player.
 */
package com.lanmetra.thechurchapp.media;

import android.app.PictureInPictureParams;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.databinding.Observable;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.MarginUtils;
import com.lanmetra.util.PlayerState;

public class MediaActivity extends FullscreenFragmentActivity {

    /**
     * Both hooks return false, which opts this screen out of the base activity's immersive-sticky
     * mode and status bar handling; the layout flags and bar colors are set here instead.
     */
    @Override protected boolean isImmersiveStickyEnabled() { return false; }

    @Override protected boolean shouldManageStatusBar() { return false; }

    @Override
    public void finish() {
        super.finish();

        // Called after super.finish() so it sets the close animation: no enter animation for the
        // screen underneath (0) and showcase_content_exit for this one.
        overridePendingTransition(0, R.anim.showcase_content_exit);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarEnabled(false);

        // These are layout-only flags: content extends under the status and navigation bars while
        // the bars stay visible, which is why their colors are set below.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, this flag is needed for setStatusBarColor and
            // setNavigationBarColor to take effect.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        // re-apply the keep-screen-on state if updating the activity flags left it unchanged
        boolean screenAlreadyOn = AudioPlayer.getInstance().isMediaActivityVisible();
        AudioPlayer.getInstance().updateActivityFlags();

        // The value is read before and after updateActivityFlags. For example, if it was true
        // before and is still true after, setKeepScreenOn(true) is applied here directly.
        if (screenAlreadyOn == AudioPlayer.getInstance().isMediaActivityVisible())
            setKeepScreenOn(screenAlreadyOn);

        AudioPlayer.getInstance().addOnPropertyChangedCallback(propertyCallback);
        // Runs once at start, because the callback only fires on later changes; the initial Idle
        // state makes this first pass apply colors.
        updateSystemBarColors();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        AudioPlayer.getInstance().removeOnPropertyChangedCallback(propertyCallback);
    }

    /**
     * Last player state seen by updateSystemBarColors; starting as Idle makes the first update
     * always apply.
     */
    private PlayerState state = PlayerState.Idle;
    /**
     * The anonymous class holds a reference to this activity, so it must be removed in onDestroy
     * or the player singleton keeps the activity reachable.
     */
    private Observable.OnPropertyChangedCallback propertyCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            updateSystemBarColors();
        }
    };

    private void updateSystemBarColors() {
        PlayerState previousState = state;
        state = AudioPlayer.getInstance().getState();

        // Colors change only on the first pass or while preparing. For example, Idle to Playing
        // applies, but Playing to Paused is skipped, so the bars keep the colors chosen earlier.
        if (previousState == PlayerState.Idle || state == PlayerState.Preparing) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The opaque now_playing_status_bar color is used only when video is requested and
                // the player reports it has video; otherwise both bars are transparent.
                boolean usePlaceholder = AudioPlayer.getInstance().videoRequested && AudioPlayer.getInstance().hasVideo();

                int color = ContextCompat.getColor(TheChurchApp.getAppContext(), (usePlaceholder) ?
                        R.color.now_playing_status_bar : R.color.transparent);

                getWindow().setNavigationBarColor(color);
                getWindow().setStatusBarColor(color);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshed each time the screen returns to the foreground.
        AudioPlayer.getInstance().updateActivityFlags();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Only requested video enters picture-in-picture; otherwise leaving the app does not
            // enter it.
            if (AudioPlayer.getInstance().videoRequested)
                enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);

        AudioPlayer.getInstance().setPictureInPicture(isInPictureInPictureMode);

        // MarginUtils.reset runs only when leaving picture-in-picture, not on entry.
        if (!isInPictureInPictureMode)
            MarginUtils.reset();
    }

    /**
     * Returning false keeps the options menu from being shown at all.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // absorb the menu
        return false;
    }
}
