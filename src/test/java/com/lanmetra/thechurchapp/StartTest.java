/*
 * Covers three paths through the main screen on the sample content. The first is a plain launch
 * with its five tabs and a tab whose feed loads when it is selected. The second is a relaunch
 * through TheChurchApp.restartApp, with the old activity torn down in the system's order. The
 * third is the side menu header, whose settings button starts a settings screen.
 * SampleScreens.launch supplies the running app for the last two.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.Menu;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.thechurchapp.handlers.settings.SampleScreens;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static List<String> tabTitles(Activity activity) {
        // String.valueOf turns each CharSequence title into a String, so the list compares equal
        // to List.of.
        Menu menu = ((BottomNavigationView) activity.findViewById(R.id.bottom_tabbar)).getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        return titles;
    }

    @Test
    public void launchShowsTheServedTabsAndTheirScreens() throws Exception {
        AppRun.serve();
        Activity activity = AppRun.launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(activity instanceof MainActivity);
        AppRun.waitFor(() -> AppRun.shownText(activity, "Welcome") != null);
        assertEquals(List.of("Home", "News", "Reader", "Sermons", "Notes"), tabTitles(activity));

        // a tab's feed loads when the tab is chosen; the pager scrolls to it by an animation the
        // host does not draw, so its current page tells which one is shown
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // Before selection the feed's text is nowhere in the pager, on screen or off, so the later
        // wait shows that selecting the tab caused the load.
        assertEquals(null, AppRun.findText(pager, "Potluck Sunday", false));
        ((BottomNavigationView) activity.findViewById(R.id.bottom_tabbar)).setSelectedItemId(1);
        // The current item changes at once on selection, before any feed arrives.
        assertEquals(1, pager.getCurrentItem());
        // onScreen is false here because the page may still sit off screen.
        AppRun.waitFor(() -> AppRun.findText(pager, "Potluck Sunday", false) != null);
    }

    @Test
    public void relaunchAfterALongTimeAwayShowsTheTabsRowsAgain() throws Exception {
        Activity old = SampleScreens.launch();

        // the app starts over from its launcher, clearing its task: the system pauses the old
        // screen, starts the launcher's, then stops and destroys the old one
        TheChurchApp.restartApp(old);
        // restartApp starts the launcher intent from the old activity, so that activity's shadow
        // holds the intent.
        Intent relaunch = shadowOf(old).getNextStartedActivity();
        old.finish();
        // controllerOf knows only activities started through AppRun.start, controller or launch;
        // for any other activity it returns null.
        AppRun.controllerOf(old).pause();
        Activity splash = AppRun.start(relaunch);
        AppRun.controllerOf(old).stop().destroy();
        // The splash's start intent is followed by hand to the main screen, without launch, so the
        // old activity's teardown can be placed between the two starts.
        Activity relaunched = AppRun.start(shadowOf(splash).getNextStartedActivity());
        assertTrue(relaunched instanceof MainActivity);
        AppRun.waitFor(() -> AppRun.shownText(relaunched, "Welcome") != null);
    }

    @Test
    public void sideMenuShowsTheAppsIconHeaderWhoseSettingsButtonOpensItsItem() throws Exception {
        Activity activity = SampleScreens.launch();
        ((DrawerLayout) activity.findViewById(R.id.main_drawer_layout)).openDrawer(Gravity.START, false);
        // The header may appear only after the drawer opens, so the wait checks both that it
        // exists and that it is shown.
        AppRun.waitFor(() -> activity.findViewById(R.id.header_title) != null && activity.findViewById(R.id.header_title).isShown());
        assertEquals("Sample Church", ((TextView) activity.findViewById(R.id.header_title)).getText().toString());

        activity.findViewById(R.id.settings_button).performClick();
        // The settings button starts its screen from the main activity, so that activity's shadow
        // holds the intent.
        Activity settings = AppRun.start(shadowOf(activity).getNextStartedActivity());
        // The settings screen counts as ready once its "Notifications" text is on screen.
        AppRun.waitFor(() -> AppRun.shownText(settings, "Notifications") != null);
    }
}
