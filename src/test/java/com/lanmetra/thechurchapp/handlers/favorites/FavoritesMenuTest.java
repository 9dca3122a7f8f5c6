/*
 * Opens the sample home list with the sample app loaded and pulls open the side drawer without
 * animation. A synthesized touch on the explore bar shows the favourites list. The test then
 * climbs from the "Sample Church" text to its list row and clicks it. After the drawer closes,
 * MainActivity must be started with that app's key.
 */
package com.lanmetra.thechurchapp.handlers.favorites;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.lanmetra.thechurchapp.AppRun;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.handlers.table.ListScreens;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoritesMenuTest {
    @Test
    public void sideMenuListsTheFavouriteAppsAndOpensOne() throws Exception {
        String feed = ListScreens.sample("home.json");
        // Loads the app before the screen opens, so the drawer has an app to list.
        AppRun.loadApp("H6TBW5");
        Activity screen = ListScreens.open("{\"handler\": \"list\", \"url\": \"" + feed + "\"}");
        DrawerLayout drawer = screen.findViewById(R.id.main_drawer_layout);
        drawer.openDrawer(Gravity.START, false);

        // a tap on the explore bar shows the favourites over the menu
        View bar = screen.findViewById(R.id.app_menu_explore_bar);
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point in the bar: a real touch sequence rather
        // than performClick, so touch listeners see it.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        ListView favorites = screen.findViewById(R.id.favorites_list);
        AppRun.waitFor(() -> AppRun.findText(favorites, "Sample Church", true) != null);

        // the favourites bar above shows the app's name too: tap the row in the list
        View row = AppRun.findText(favorites, "Sample Church", true);
        // Climbs from the text view to the list's direct child, the view getPositionForView needs.
        while (row.getParent() != favorites) {
            row = (View) row.getParent();
        }
        int position = favorites.getPositionForView(row);
        favorites.performItemClick(row, position, favorites.getItemIdAtPosition(position));
        // the row opens once the drawer has closed; Robolectric runs no closing animation
        drawer.closeDrawer(Gravity.START, false);
        // The launch comes through the looper after the drawer closes, so the test waits for it.
        AppRun.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent launched = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launched.getComponent().getClassName());
        assertEquals("H6TBW5", launched.getStringExtra("appKey"));
    }
}
