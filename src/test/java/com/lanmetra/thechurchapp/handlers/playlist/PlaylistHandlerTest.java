/*
 * Checks that PlaylistParser turns playlist XML into a PlaylistHandler's header and items, and
 * that PlaylistHandler hands its items to the shared AudioPlayer. The parsing tests feed strings
 * straight to the parser. The playback tests bind the app's services and use the test server, then
 * read the player's state, its pendingStop flag and the toast shown on failure.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanmetra.thechurchapp.AppRun;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.media.AudioPlayer;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.PlayerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaylistHandlerTest {
    private static PlaylistHandler parse(String songs) {
        PlaylistHandler handler = new PlaylistHandler();
        // Wraps the given song elements in a data document with a fixed header title, so each test
        // writes only its songs.
        new PlaylistParser().parse("<data><header><title>Sunday Sermons</title></header><songs>" + songs + "</songs></data>", handler);
        return handler;
    }

    @Test
    public void playlistXmlParsesIntoItems() {
        // The second song puts its album art in PlaylistParser.DOUBLE_NAMESPACE under a d: prefix,
        // and the parser must still read it as album art.
        PlaylistHandler handler = parse("<song><name>The Good Shepherd</name><artist>Pastor Smith</artist>"
                + "<link>http://example.org/a.mp3</link><albumart>http://example.org/a.png</albumart>"
                + "<duration>1:02:05</duration><downloadable>true</downloadable></song>"
                + "<song xmlns:d='" + PlaylistParser.DOUBLE_NAMESPACE + "'><name>Evening Prayer</name>"
                + "<link>http://example.org/b.mp3</link><d:albumart>http://example.org/b.png</d:albumart></song>");
        assertEquals("Sunday Sermons", handler.header.title);
        assertEquals(2, handler.playlist.size());

        PlaylistItem first = handler.playlist.get(0);
        assertEquals("The Good Shepherd", first.title);
        assertEquals("Pastor Smith", first.getSubtitle());
        assertEquals("http://example.org/a.mp3", first.getAudioUrlString());
        assertEquals("http://example.org/a.png", first.getAlbumArtSource());
        // The duration is hours, minutes and seconds: 1:02:05 gives 1 × 3600 + 2 × 60 + 5 = 3725.
        assertEquals(3725f, first.getAudioMediaItem().duration, 0f);
        assertTrue(first.isDownloadable());
        // A parsed item starts as an online file, not as a downloaded one.
        assertEquals(PlaylistItem.DownloadState.ONLINE_FILE, first.downloadState);

        PlaylistItem second = handler.playlist.get(1);
        assertEquals("Evening Prayer", second.title);
        // A song with no artist has a null subtitle, and a song with no downloadable element is
        // not downloadable.
        assertNull(second.getSubtitle());
        assertEquals("http://example.org/b.png", second.getAlbumArtSource());
        assertFalse(second.isDownloadable());
    }

    /**
     * A name is required: a song without one makes the whole parse throw rather than skipping that
     * song.
     */
    @Test(expected = RuntimeException.class)
    public void songWithoutANameFailsThePlaylist() {
        parse("<song><link>http://example.org/a.mp3</link></song>");
    }

    @Test
    public void aParserReadsASecondPlaylistFromItsFirstSong() {
        PlaylistParser parser = new PlaylistParser();
        PlaylistHandler handler = new PlaylistHandler();
        // With the parser and handler reused, the second parse replaces the list instead of adding
        // to it, so only its one song remains.
        parser.parse("<data><songs><song><name>The Good Shepherd</name></song></songs></data>", handler);
        parser.parse("<data><songs><song><name>Evening Prayer</name></song></songs></data>", handler);
        assertEquals(1, handler.playlist.size());
        assertEquals("Evening Prayer", handler.playlist.get(0).title);
    }

    @Test
    public void aFeedThatIsNoPlaylistEndsThePlayersPendingStop() throws Exception {
        AppRun.bindServices();
        // The audio handler is pointed at the JSON home feed, which does not parse as a playlist.
        PlaylistHandler handler = (PlaylistHandler) NavigationHandler.CreateHandler("audio", AppRun.serve().getBaseUrl() + "/apps/H6TBW5/feeds/home.json");
        handler.loadData();
        // loadData marks a stop as pending at once, and the failed download must clear it again.
        assertTrue(AudioPlayer.getInstance().pendingStop);
        AppRun.waitFor(() -> handler.dataState == ActionHandler.DataState.DOWNLOAD_FAILED);
        assertFalse(AudioPlayer.getInstance().pendingStop);
    }

    @Test
    public void itemsWithNoPlayableMediaReportTheirErrors() throws Exception {
        String gone = AppRun.serve().getBaseUrl() + "/apps/H6TBW5/media/gone.mp3";
        AppRun.bindServices();
        // The first song has no link at all, and the second points at a file the test server does
        // not have.
        PlaylistHandler handler = parse("<song><name>No link</name></song><song><name>Gone</name><link>" + gone + "</link></song>");

        // a playlist handed in (no feed) goes straight to the player
        handler.loadData();
        AudioPlayer player = AudioPlayer.getInstance();
        // The first item has no link to play, so the player is already in Error right after
        // loadData.
        assertEquals(PlayerState.Error, player.getState());

        // a missing file fails to load: the player tries it again, then tells the user
        player.skipToNext();
        AppRun.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(TheChurchApp.getAppContext().getString(R.string.error_default_title), ShadowToast.getTextOfLatestToast());
        assertEquals(PlayerState.Error, player.getState());
        // Once the retry fails too, the player counts too many errors and stays in Error.
        assertTrue(player.hasTooManyErrors());
    }
}
