/*
 * A Robolectric test downloads two sermon parts, opens the Downloads screen, and taps each part's
 * cell in turn. For each tap it checks that the player is playing that item from its downloaded
 * file and that the player screen shows its title, then closes the player screen. isPlaying ties
 * the player's current URL to the item's downloaded file path and requires the Started state.
 */
package com.lanmetra.thechurchapp.media;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.lanmetra.thechurchapp.AppRun;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.handlers.settings.SampleScreens;
import com.lanmetra.util.PlayerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadedItemPlayTest {
    @Test
    public void eachTappedDownloadPlaysFromItsFileOnThePlayerScreen() throws Exception {
        // the sample sermon lasts two and a half seconds: repeating it keeps it the player's item
        TheChurchApp.getDefaultPreferences().edit().putString("AudioPlayerPrefRepeat", "REPEAT_ONE").commit();
        Activity main = SampleScreens.launch();
        List<PlaylistItem> sermons = MediaDownloadsStartTest.twoSermons();
        for (PlaylistItem sermon : sermons) {
            // Both downloads start before any wait, and the next line waits until every item
            // reports its download complete.
            PlaylistLibrary.downloadItem(sermon);
        }
        AppRun.waitFor(() -> sermons.stream().allMatch(PlaylistItem::isDownloadComplete));
        Activity downloads = AppRun.start(SampleScreens.tapHomeRow(main, "Downloads"));

        // after the first, each tap finds the now-playing state of the one before it
        for (PlaylistItem sermon : sermons) {
            Thread.sleep(1000); // taps within a second count as one
            // cell waits for the item's title and climbs to the view tagged with the item itself.
            MediaDownloadsStartTest.cell(downloads, sermon).performClick();
            AppRun.waitFor(() -> isPlaying(sermon));

            // the player screen, delivered after the tap, shows the item and keeps playing it
            Activity player = AppRun.start(shadowOf(downloads).getNextStartedActivity());
            assertTrue(isPlaying(sermon));
            AppRun.waitFor(() -> AppRun.shownText(player, sermon.title) != null);

            // Back closes the player screen
            player.finish();
            // The player activity is torn down fully, so the next tap starts from the downloads
            // screen again.
            AppRun.controllerOf(player).pause().stop().destroy();
        }
    }

    private static boolean isPlaying(PlaylistItem item) {
        // downloadedFilePath is set once a download completes. Matching it against the current URL
        // shows the file, not the streamed address, is what is playing.
        return item.downloadedFilePath.equals(AudioPlayer.getInstance().getCurrentUrl()) && AudioPlayer.getInstance().getState() == PlayerState.Started;
    }
}
