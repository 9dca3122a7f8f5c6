/*
 * A Robolectric test taps each of five home rows in turn and checks that each one starts
 * FragmentHostActivity showing an expected text. Rows are found by position in the home ListView's
 * adapter, so a title does not need to be on screen. Each pair in screens holds a row title and a
 * text its screen must show.
 */
package com.lanmetra.thechurchapp.handlers.table;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.lanmetra.thechurchapp.AppRun;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.handlers.settings.SampleScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListScreensStartTest {
    @Test
    public void homeRowsOpenTheirListScreensWithTheirRows() throws Exception {
        Activity main = SampleScreens.launch();
        // The home list is found by climbing three parents from the "Welcome" text, so this
        // depends on how deeply the row's layout nests that text.
        ListView home = (ListView) AppRun.shownText(main, "Welcome").getParent().getParent().getParent();
        String[][] screens = {{"Ministries", "Youth"}, {"Featured", "Small groups"}, {"Groups", "Children"},
                {"Connect", "Give online"}, {"About the app", "1 Church Street"}};

        for (String[] screen : screens) {
            int position = 0;
            // The scan has no upper bound, so every title in screens must be a TableRow in the
            // home adapter.
            while (!(home.getItemAtPosition(position) instanceof TableRow)
                    || !screen[0].equals(((TableRow) home.getItemAtPosition(position)).getName())) {
                position++;
            }
            Thread.sleep(1000); // taps within a second count as one
            // A null view with the adapter position taps the row even when it is scrolled off
            // screen.
            home.performItemClick(null, position, 0);
            // Each tap must start FragmentHostActivity; the intent is then started as its own
            // activity and awaited for its expected text.
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(FragmentHostActivity.class.getName(), next.getComponent().getClassName());
            Activity opened = AppRun.start(next);
            AppRun.waitFor(() -> AppRun.shownText(opened, screen[1]) != null);
        }
    }
}
