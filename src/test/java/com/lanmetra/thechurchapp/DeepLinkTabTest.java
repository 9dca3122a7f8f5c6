/*
 * Launches through SplashActivity with a deep link whose handler is "reader". It waits until the
 * main pager has moved to page 2, then checks that the bottom bar's selected item id is also 2.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A link to one of the app's tabs on a fresh launch (its own class, so no earlier test has kept
 * the app loaded).
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTabTest {
    @Test
    public void deepLinkToATabSelectsThatTab() throws Exception {
        Activity activity = AppRun.launch(DeepLinkTest.link("reader", AppRun.serve().getBaseUrl() + "/apps/H6TBW5/feeds/reader.json"));
        // The pager may not exist yet when launch returns, so the wait checks that it exists
        // before reading its current page.
        AppRun.waitFor(() -> activity.findViewById(R.id.viewPager) != null && ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem() == 2);
        assertEquals(2, ((BottomNavigationView) activity.findViewById(R.id.bottom_tabbar)).getSelectedItemId());
    }
}
