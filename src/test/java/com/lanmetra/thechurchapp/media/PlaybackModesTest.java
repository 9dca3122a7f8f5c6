/*
 * Builds a three-item playlist directly from parser XML, starting at its last item, then drives
 * skipToNext and skipToPrevious through each repeat mode and through a shuffled order. It relies
 * on cycleRepeatMode stepping from none to all, to one and back to none.
 */
package com.lanmetra.thechurchapp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanmetra.thechurchapp.AppRun;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * How the repeat and shuffle modes choose the item a skip goes to.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackModesTest {
    @Test
    public void repeatAndShuffleSteerSkipping() throws Exception {
        // All three songs point at the same served file, so only the names A, B and C tell them
        // apart.
        String link = "<link>" + AppRun.serve().getBaseUrl() + "/apps/H6TBW5/media/good-shepherd.mp3</link>";
        AppRun.bindServices();
        PlaylistHandler handler = new PlaylistHandler();
        new PlaylistParser().parse("<data><songs><song><name>A</name>" + link + "</song><song><name>B</name>" + link
                + "</song><song><name>C</name>" + link + "</song></songs></data>", handler);
        // Starts playback on C, the last item, so the first skip tests the end of the list.
        handler.playlistPosition = 2;
        handler.loadData();
        AudioPlayer player = AudioPlayer.getInstance();
        assertEquals(2, player.getCurrentIndex());

        player.skipToNext();
        // With repeat off, a skip from the last item stays where it is.
        assertEquals(2, player.getCurrentIndex());
        player.cycleRepeatMode();
        player.skipToNext();
        // Repeat all wraps from the last item to the first.
        assertEquals(0, player.getCurrentIndex());
        player.cycleRepeatMode();
        player.skipToNext();
        // Repeat one keeps the current item on a skip.
        assertEquals(0, player.getCurrentIndex());
        player.cycleRepeatMode();
        assertEquals(AudioPlayer.RepeatMode.REPEAT_NONE, player.getRepeatMode());

        // shuffled, the current item comes first and each other one once, then back the same way
        player.setShuffleEnabled(true);
        List<Integer> order = new ArrayList<>(List.of(player.getCurrentIndex()));
        // hasNext turns false once every item has been visited, so the loop ends when the shuffled
        // order runs out.
        while (player.hasNext()) {
            player.skipToNext();
            order.add(player.getCurrentIndex());
        }
        assertEquals(0, (int) order.get(0));
        assertEquals(Set.of(0, 1, 2), Set.copyOf(order));
        assertEquals(3, order.size());
        player.skipToPrevious();
        // Going back retraces the shuffled order, first to its second entry and then to the start,
        // where there is no previous item.
        assertEquals(order.get(1), Integer.valueOf(player.getCurrentIndex()));
        player.skipToPrevious();
        assertEquals(0, player.getCurrentIndex());
        assertFalse(player.hasPrevious());
    }
}
