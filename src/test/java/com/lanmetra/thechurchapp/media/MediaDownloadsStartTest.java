/*
 * Robolectric tests cover downloads: a sermon downloaded from the player's menu, listed on the
 * Downloads screen, played from its file and deleted; the download offer for a video item; and the
 * list following the library after a cancelled touch. twoSermons and cell are shared with
 * DownloadedItemPlayTest. cell finds an item's view by its tag. choose taps entries of the latest
 * popup menu by item id.
 */
package com.lanmetra.thechurchapp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.contentserver.ContentServer;
import com.lanmetra.thechurchapp.AppRun;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistUtil;
import com.lanmetra.thechurchapp.handlers.settings.SampleScreens;
import com.lanmetra.thechurchapp.handlers.table.ListScreens;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.widgets.PopupListDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaDownloadsStartTest {
    /**
     * Two downloadable parts of the sample sermon, each its own file on the content stand-in.
     */
    static List<PlaylistItem> twoSermons() throws Exception {
        // The two parts differ only in their "part" query, giving two distinct links and so two
        // separate items and downloads.
        String audio = AppRun.serve().getBaseUrl() + "/apps/H6TBW5/media/good-shepherd.mp3?part=";
        // The legacy XML form: each song has a name, a link, and a downloadable flag.
        return PlaylistUtil.deserializePlaylistFromLegacyXML("<data><songs>"
                + "<song><name>Part one</name><link>" + audio + "1</link><downloadable>true</downloadable></song>"
                + "<song><name>Part two</name><link>" + audio + "2</link><downloadable>true</downloadable></song>"
                + "</songs></data>");
    }

    /** The downloads screen's cell of the item, once it shows. */
    static View cell(Activity downloads, PlaylistItem item) {
        AppRun.waitFor(() -> AppRun.findText(downloads.getWindow().getDecorView(), item.title, false) != null);
        View cell = AppRun.findText(downloads.getWindow().getDecorView(), item.title, false);
        // Compares the tag by identity and climbs until it finds it, so some ancestor must carry
        // this exact item as its tag.
        while (cell.getTag() != item) {
            cell = (View) cell.getParent();
        }
        return cell;
    }

    private static void choose(int itemId) {
        // The latest dialog must be the popup list just opened. Every entry with the matching id
        // is clicked.
        PopupListDialog menu = (PopupListDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItem(i).getItemId() == itemId) {
                menu.onItemClick(null, null, i, 0);
            }
        }
    }

    @Test
    public void sermonDownloadsIntoAFileAndShowsInTheDownloadsScreen() throws Exception {
        AppRun.serve();
        // The file on disk that the server sends for the sermon, used to compare against the
        // download byte for byte.
        File served = new File(ContentServer.SAMPLE_CONTENT, "apps/H6TBW5/media/good-shepherd.mp3");
        // the sample sermon lasts two and a half seconds: repeating it keeps it the player's item
        TheChurchApp.getDefaultPreferences().edit().putString("AudioPlayerPrefRepeat", "REPEAT_ONE").commit();
        Activity main = AppRun.launch(new Intent(Intent.ACTION_MAIN));
        AppRun.waitFor(() -> AppRun.shownText(main, "Welcome") != null);
        BottomNavigationView tabs = main.findViewById(R.id.bottom_tabbar);
        tabs.setSelectedItemId(3);
        // Selecting that tab leads to the player having a current item; the test waits for it.
        AppRun.waitFor(() -> AudioPlayer.getInstance().getCurrentItem() != null);
        PlaylistItem sermon = AudioPlayer.getInstance().getCurrentItem();
        assertEquals("The Good Shepherd", sermon.title);

        // the player's action menu offers the download
        View menuButton = main.findViewById(R.id.media_action_menu_button);
        AppRun.waitFor(() -> menuButton.getVisibility() == View.VISIBLE);
        menuButton.performClick();
        choose(R.id.menuitem_download);
        // The downloaded sermon becomes the first item in the library.
        assertEquals(sermon, PlaylistLibrary.getItems().get(0));
        AppRun.waitFor(sermon::isDownloadComplete);
        // Files.mismatch returns -1 when the two files are identical, so any value below zero
        // means the download matches.
        assertTrue(Files.mismatch(served.toPath(), new File(sermon.downloadedFilePath).toPath()) < 0);
        // The sermon's artwork is downloaded too, to a separate non-empty file.
        assertTrue(new File(sermon.getAudioMediaItemImageDownloadPath()).length() > 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.download_indicator).getVisibility());

        // the home list's "Downloads" row opens the downloads screen, which lists the sermon
        tabs.setSelectedItemId(0);
        ListScreens.tapRow(main, "Downloads");
        Activity downloads = AppRun.start(shadowOf(main).getNextStartedActivity());
        assertTrue(downloads instanceof MediaDownloadsActivity);
        View cell = cell(downloads, sermon);

        // a tap plays it from its file
        cell.performClick();
        // Playback now uses the downloaded file's path as its URL.
        AppRun.waitFor(() -> sermon.downloadedFilePath.equals(AudioPlayer.getInstance().getCurrentUrl()));

        // the row menu's delete removes the files and the row, and the player drops it
        String file = sermon.downloadedFilePath;
        String art = sermon.getAudioMediaItemImageDownloadPath();
        cell.findViewById(R.id.item_action_menu_button).performClick();
        choose(R.id.menuitem_delete);
        assertFalse(new File(file).exists() || new File(art).exists());
        assertTrue(PlaylistLibrary.getItems().isEmpty());
        // Deleting the item also clears the player's current item.
        assertNull(AudioPlayer.getInstance().getCurrentItem());
        AppRun.waitFor(() -> AppRun.findText(downloads.getWindow().getDecorView(), sermon.title, false) == null);
    }

    @Test
    public void aVideoOfTheDownloadableFileOffersItsDownload() throws Exception {
        // Already wrapped in quotes, so it drops straight into the JSON below as a string.
        String mp3 = "\"" + AppRun.serve().getBaseUrl() + "/apps/H6TBW5/media/good-shepherd.mp3\"";
        // Services are bound before the player is given a playlist.
        AppRun.bindServices();
        List<PlaylistItem> items = PlaylistUtil.playlistFromJson("[{\"title\":\"The Good Shepherd\",\"media\":["
                + "{\"url\":" + mp3 + ",\"format\":\"AUDIO\",\"downloadable\":true},"
                + "{\"url\":" + mp3 + ",\"format\":\"VIDEO\",\"downloadable\":true}]}]");
        // played as video, the item's one file is still offered for download
        AudioPlayer.getInstance().setPlaylistAndIndex(items, 0, true);
        // Both media entries point to the same mp3, and the player reports the item as downloaded.
        assertTrue(AudioPlayer.getInstance().isItemDownloaded());
    }

    @Test
    public void theListFollowsTheLibraryAfterAScrollBeganOnARow() throws Exception {
        Activity main = SampleScreens.launch();
        List<PlaylistItem> sermons = twoSermons();
        PlaylistLibrary.downloadItem(sermons.get(0));
        Activity downloads = AppRun.start(SampleScreens.tapHomeRow(main, "Downloads"));
        View cell = cell(downloads, sermons.get(0));

        // the list takes the scroll from the row, which gets a cancel instead of an up
        long now = SystemClock.uptimeMillis();
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        // Downloading the second item after the cancel: the test passes once its cell shows,
        // proving the list still follows the library.
        PlaylistLibrary.downloadItem(sermons.get(1));
        cell(downloads, sermons.get(1));
    }
}
