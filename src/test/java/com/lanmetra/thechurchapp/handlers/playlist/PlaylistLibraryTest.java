/*
 * Exercises PlaylistLibrary's download queue against files served from a temporary folder. It
 * covers a download that fails, its restart once the files exist, the saved state read back by
 * restoreState, and a cancel that removes a queued item. Each test gets a fresh folder and server
 * base URL in serve(), and a listener records every item the library reports as updated.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lanmetra.thechurchapp.AppRun;
import com.lanmetra.util.SharingData;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistLibraryTest {
    /**
     * The served audio bytes; a finished download must match them byte for byte.
     */
    private static final byte[] AUDIO = "ID3 sermon audio".getBytes();

    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    private String base;
    private final List<PlaylistItem> updates = new ArrayList<>();

    @Before
    public void serve() throws Exception {
        AppRun.bindServices();
        // The server serves the temporary folder's root, so the files that putServed writes appear
        // under base.
        base = AppRun.serve(served.getRoot()).getBaseUrl();
        // The listener is registered statically on PlaylistLibrary once per test; updates collects
        // the items passed to onItemUpdated, and library-wide changes are ignored.
        PlaylistLibrary.addListener(new PlaylistLibrary.Listener() {
            @Override
            public void onItemUpdated(PlaylistItem item) {
                updates.add(item);
            }

            @Override
            public void onLibraryChanged() {
            }
        });
    }

    /** A sermon of a playlist feed, as the player holds it. */
    private PlaylistItem sermon(String name) {
        // Builds the item through the legacy XML path, with its audio and art URLs under base and
        // marked as downloadable.
        return PlaylistUtil.deserializePlaylistFromLegacyXML("<data><songs><song><name>" + name + "</name><link>" + base + "/" + name
                + ".mp3</link><albumart>" + base + "/" + name + ".png</albumart><downloadable>true</downloadable></song></songs></data>").get(0);
    }

    private void putServed(String name) throws Exception {
        // Writes name.mp3 holding AUDIO and name.png holding three bytes, which the later check on
        // the album art's length expects.
        Files.write(new File(served.getRoot(), name + ".mp3").toPath(), AUDIO);
        Files.write(new File(served.getRoot(), name + ".png").toPath(), new byte[]{1, 2, 3});
    }

    @Test
    public void failedDownloadIsMarkedFailedRestartsAndOutlivesTheProcess() throws Exception {
        PlaylistItem item = sermon("late");
        // Nothing is served yet, so this download fails; the sharing data passed here is saved
        // together with the item.
        PlaylistLibrary.downloadItem(item, SharingData.deserialize("{\"title\": \"Late\", \"url\": \"https://example.org/late\"}"));
        assertEquals(PlaylistItem.DownloadState.DOWNLOAD_PENDING, item.downloadState);
        AppRun.waitFor(() -> item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_FAILED);
        assertTrue(updates.contains(item));
        assertFalse(new File(item.downloadedFilePath).exists());
        // A failed item stays in the library as its first entry, and it is the same object, not a
        // copy.
        assertSame(item, PlaylistLibrary.getItems().get(0));

        putServed("late");
        // With the files now present, restartDownloads retries the failed item in place.
        PlaylistLibrary.restartDownloads();
        AppRun.waitFor(item::isDownloadComplete);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.downloadedFilePath).toPath()));
        // After the download, the album art source is a local path, and its file holds the three
        // served bytes.
        assertEquals(3, new File(item.getAlbumArtSource()).length());

        // the library reads its saved state when its class loads in a new process
        Method restore = PlaylistLibrary.class.getDeclaredMethod("restoreState");
        // restoreState is private and static, so it is called by reflection with a null receiver.
        restore.setAccessible(true);
        restore.invoke(null);
        PlaylistItem restored = PlaylistLibrary.getItem(sermon("late"));
        // getItem finds the restored entry by matching a freshly built sermon item; the entry must
        // be a new object with the same paths.
        assertNotSame(item, restored);
        assertTrue(restored.isDownloadComplete());
        assertEquals(item.downloadedFilePath, restored.downloadedFilePath);
        assertEquals(item.getAlbumArtSource(), restored.getAlbumArtSource());
        // The sharing data saved at download time is found again through the restored item's key.
        SharingData sharing = PlaylistLibrary.getSavedSharingData(PlaylistLibrary.getSharingDataKey(restored));
        assertEquals("Late", sharing.getShareIntent().getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** Tests of one class share the download queue: each leaves none of its downloads running. */
    @Test
    public void cancelledDownloadLeavesTheLibrary() throws Exception {
        putServed("first");
        putServed("second");
        PlaylistItem first = sermon("first");
        PlaylistItem second = sermon("second");
        PlaylistLibrary.downloadItem(first);
        PlaylistLibrary.downloadItem(second);
        // its audio is still queued behind its album art: the row menu's cancel drops it, and the
        // item leaves the library, to be downloaded again
        PlaylistLibrary.deleteItem(first, false);
        AppRun.waitFor(second::isDownloadComplete);
        // Waiting for the second download lets the queue drain, so no download is left running for
        // the next test; the cancelled item is back to ONLINE_FILE.
        assertEquals(PlaylistItem.DownloadState.ONLINE_FILE, first.downloadState);
        assertFalse(PlaylistLibrary.getItems().contains(first));
    }
}
