/*
 * Checks how grid and rows layouts split cells across list rows. cellRow waits for a name to show
 * and returns the row that holds its cell, the view directly under the ListView. One test runs at
 * a width of 800dp and counts four 200-wide picture cells with no borders. The other serves a
 * rows-style feed of three items capped at 160 wide and gets two bordered cells per row. The last
 * row keeps an empty cell in place that shows nothing.
 */
package com.lanmetra.thechurchapp.handlers.grid;

import static com.lanmetra.thechurchapp.handlers.table.ListScreens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanmetra.thechurchapp.AppRun;
import com.lanmetra.thechurchapp.handlers.table.ListScreens;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GridScreenTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The list row holding the cell that shows the given name. */
    private static ViewGroup cellRow(Activity activity, String name) {
        // Feeds load asynchronously, so the name may not be on screen at once.
        AppRun.waitFor(() -> AppRun.shownText(activity, name) != null);
        View view = AppRun.shownText(activity, name);
        // Stops when the grandparent is the ListView: the view is then a cell and its parent the
        // row returned.
        while (!(view.getParent().getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        return (ViewGroup) view.getParent();
    }

    /**
     * At Robolectric's default medium density one dp is one pixel, so the widths below are in dp
     * as well.
     */
    @Test
    @Config(qualifiers = "w800dp-h600dp")
    public void gridColumnsFollowTheScreenWidth() throws Exception {
        Activity grid = open("{\"handler\": \"grid\", \"url\": \"" + ListScreens.sample("grid.json") + "\"}");
        ViewGroup row = cellRow(grid, "Children");

        // 800dp in cells of at most 200dp, each picture 200 / 1.78 high
        assertEquals(4, row.getChildCount());
        for (int i = 0; i < 4; i++) {
            View cell = row.getChildAt(i);
            assertEquals(200, cell.getWidth());
            assertEquals(112, cell.findViewById(R.id.row_indicator).getHeight());
            assertNull(cell.findViewById(R.id.item_separator_border));
        }
    }

    @Test
    public void rowsStyleGivesBorderedRowCells() throws Exception {
        // Three items capped at 160 wide make one full row and one half-filled row.
        Files.write(new File(folder.getRoot(), "rows.json").toPath(), ("{\"displayOptions\": {\"style\": \"rows\", \"itemOptions\": {\"maxWidth\": 160}},"
                + " \"items\": [{\"title\": \"One\"}, {\"title\": \"Two\"}, {\"title\": \"Three\"}]}").getBytes(StandardCharsets.UTF_8));
        String feed = AppRun.serve(folder.getRoot()).getBaseUrl() + "/rows.json";
        Activity rows = open("{\"handler\": \"list\", \"style\": \"rows\", \"url\": \"" + feed + "\"}");

        ViewGroup first = cellRow(rows, "One");
        // Robolectric's default screen is 320dp wide, and 320 / 160 gives two cells per row.
        assertEquals(2, first.getChildCount());
        for (int i = 0; i < 2; i++) {
            View cell = first.getChildAt(i);
            assertEquals(160, cell.getWidth());
            assertEquals(88, cell.getHeight());
            assertNotNull(cell.findViewById(R.id.item_separator_border));
        }
        // the last row's empty cell keeps its place but shows nothing
        ViewGroup last = cellRow(rows, "Three");
        // The second cell of the last row has no item behind it.
        View empty = last.getChildAt(1);
        assertEquals(160, empty.getWidth());
        assertFalse(empty.findViewById(R.id.row_container).isShown());
    }
}
