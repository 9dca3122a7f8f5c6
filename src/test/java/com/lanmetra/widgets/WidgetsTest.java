/*
 * Exercises several widgets against the loaded sample app: a settings header with and without an
 * icon, a header released while its icon tasks are still running, a recycled app-menu row, and a
 * slideshow removed from its window. Most cases build views directly in a plain AppCompatActivity.
 * The asynchronous cases wait on the AsyncTask pool and the main looper before checking.
 */
package com.lanmetra.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmetra.thechurchapp.AppRun;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.util.glide.GlideApp;
import com.lanmetra.widgets.appMenu.AppMenuTableAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /** A screen of the loaded sample app. */
    private static Activity screen() throws Exception {
        // The app's data must be served and loaded before any view reads it.
        AppRun.serve();
        AppRun.loadApp("H6TBW5");
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /** Builds a settings icon header as the settings screen does; with an icon, one item shows it. */
    private static HeaderView header(Activity activity, String icon) throws Exception {
        Header header = new Header();
        // With a null icon the header has no items, which the first test uses to get the default
        // icon.
        if (icon != null) {
            HeaderItem item = new HeaderItem();
            item.images = new ImageSet();
            item.images.addItem(new URL(icon), 240, null);
            header.items.add(item);
        }
        return new HeaderView.HeaderViewBuilder(activity).setHeader(header).setLayoutRes(R.layout.settings_icon_header).build();
    }

    @Test
    public void headerWithoutItemsShowsTheDefaultIcon() throws Exception {
        HeaderView header = header(screen(), null);
        assertNotNull(header);
        // With no image, the scrim takes the background colour.
        assertEquals(header.getBackgroundColor(), header.getScrimColor());
    }

    @Test
    public void releasedHeaderIgnoresIconWorkStillUnderway() throws Exception {
        String icon = "http://localhost/icon.png";
        // Putting the bitmap in the cache first lets the header find its icon without a download.
        LocalCache.putBitmap(icon, Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888));
        // the cached icon starts the blur and round-corner tasks at once
        HeaderView header = header(screen(), icon);
        header.release();
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits until the AsyncTask pool has finished every task it was given, then idles the main
        // looper so their results reach the released header; the case has no assert and passes if
        // nothing throws.
        AppRun.waitFor(() -> tasks.getCompletedTaskCount() == tasks.getTaskCount());
        shadowOf(Looper.getMainLooper()).idle();
        // a remote load of the icon that ends after the release
        header.onImageLoaded(null, false);
    }

    @Test
    public void menuRowAfterTheLoaderRowShowsItsLogo() throws Exception {
        Activity activity = screen();
        ApplicationInstance.getCurrentInstance().appMenuCurrent = false;
        TableRow loader = new TableRow();
        // The first row carries the "logo_loader" asset key.
        loader.setAssetKey("logo_loader");
        AppMenuTableAdapter<TableRow> adapter = new AppMenuTableAdapter<>(activity, GlideApp.with(activity), R.layout.app_menu_item, Arrays.asList(loader, new TableRow()));
        ViewGroup list = new ListView(activity);
        // The view built for the loader row is passed back as the convert view for row 1, the way
        // a ListView recycles rows.
        View row = adapter.getView(1, adapter.getView(0, null, list), list);
        // The recycled row must hide the loader's spinner and show its indicator again.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.loading_spinner).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.row_indicator).getVisibility());
    }

    @Test
    public void slideShowStopsWhenRemoved() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SlideShowImageView slides = new SlideShowImageView(activity, null);
        activity.setContentView(slides);
        // Two bitmaps give the slideshow something to switch between.
        slides.getBitmapCollection().add(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        slides.getBitmapCollection().add(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        ((ViewGroup) slides.getParent()).removeView(slides);
        // Runs the main looper's clock forward eleven seconds with the view detached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // The switcher still shows its first child, so no switch happened after the removal.
        assertEquals(0, ((ImageSwitcher) slides.getChildAt(0)).getDisplayedChild());
    }
}
