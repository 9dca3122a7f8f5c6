package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static List<String> tabTitles(Activity activity) {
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
        assertEquals(null, AppRun.findText(pager, "Potluck Sunday", false));
        ((BottomNavigationView) activity.findViewById(R.id.bottom_tabbar)).setSelectedItemId(1);
        assertEquals(1, pager.getCurrentItem());
        AppRun.waitFor(() -> AppRun.findText(pager, "Potluck Sunday", false) != null);
    }
}
