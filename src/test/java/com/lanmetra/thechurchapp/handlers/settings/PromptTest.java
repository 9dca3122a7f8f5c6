/*
 * Robolectric tests tap the sample app's "Prompt" home row, check the showcase dialog it shows,
 * and follow the dialog's primary button to the settings screen it starts. Both tests use
 * tapPrompt. It taps the row through SampleScreens and then waits twice: first for a fragment
 * under ShowcaseDialogFragment.TAG, then for that fragment's view to be on screen. Callers
 * therefore always receive a dialog whose view can be searched. The second test dismisses the
 * dialog and checks that tapping again builds a new fragment rather than reusing the old one.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.lanmetra.thechurchapp.AppRun;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.widgets.showcase.ShowcaseDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PromptTest {
    /** Taps the home row "Prompt" and waits for the dialog it shows. */
    private static ShowcaseDialogFragment tapPrompt(FragmentActivity main) throws Exception {
        SampleScreens.tapHomeRow(main, "Prompt");
        // findFragmentByTag returns null until the dialog has been added, so the lookup waits
        // first. Without this wait, the cast would yield null and the next line would throw on
        // prompt.getView().
        AppRun.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(ShowcaseDialogFragment.TAG) != null);
        ShowcaseDialogFragment prompt = (ShowcaseDialogFragment) main.getSupportFragmentManager().findFragmentByTag(ShowcaseDialogFragment.TAG);
        // Having the fragment is not enough: its view may still be null or not yet shown, and the
        // callers search that view for text.
        AppRun.waitFor(() -> prompt.getView() != null && prompt.getView().isShown());
        return prompt;
    }

    @Test
    public void promptFeedShowsItsDialogWhoseButtonOpensItsHandler() throws Exception {
        FragmentActivity main = (FragmentActivity) SampleScreens.launch();
        ShowcaseDialogFragment prompt = tapPrompt(main);
        View dialog = prompt.getView();
        assertNotNull(AppRun.findText(dialog, "Stay in the loop", false));
        assertNotNull(AppRun.findText(dialog, "Turn on notifications to hear about new sermons and upcoming events.", false));
        Button primary = dialog.findViewById(R.id.button_primary);
        assertEquals("Choose notifications", primary.getText().toString());
        assertEquals("Not now", ((Button) dialog.findViewById(R.id.button_secondary)).getText().toString());

        // the primary button closes the dialog after its exit animation and opens its item's
        // handler; the host draws no frames, so the test draws the dialog as frames would
        primary.performClick();
        View window = prompt.getDialog().getWindow().getDecorView();
        // The bitmap only gives draw a target; nothing reads its pixels afterwards.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        AppRun.waitFor(() -> {
            // while the dialog is up, a frame: the drawing time a window's frame sets, then the draw
            Object attachInfo = ReflectionHelpers.getField(window, "mAttachInfo");
            if (attachInfo != null) {
                // A fresh drawing time on every pass lets the exit animation advance with the
                // clock. Drawing at the same time again and again would leave it where it was.
                ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
                window.draw(canvas);
            }
            return shadowOf(main).peekNextStartedActivity() != null;
        });
        // open asserts that the intent names SettingsActivity. Waiting for "Sermon alerts" then
        // shows that the handler's screen has loaded its content.
        ActivityController<SettingsActivity> channels = SettingsTest.open(shadowOf(main).getNextStartedActivity());
        AppRun.waitFor(() -> AppRun.shownText(channels.get(), "Sermon alerts") != null);
    }

    @Test
    public void promptShowsAgainWhenItsRowIsTappedAgain() throws Exception {
        FragmentActivity main = (FragmentActivity) SampleScreens.launch();
        ShowcaseDialogFragment first = tapPrompt(main);
        first.dismiss();
        // Waiting for the tag to disappear stops tapPrompt's first wait from matching the old
        // fragment while it is still being removed.
        AppRun.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(ShowcaseDialogFragment.TAG) == null);
        // A different instance proves the second tap created a new dialog fragment.
        assertNotSame(first, tapPrompt(main));
    }
}
