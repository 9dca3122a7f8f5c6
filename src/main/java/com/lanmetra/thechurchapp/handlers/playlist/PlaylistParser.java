/*
 * Turns a playlist XML feed into PlaylistItems stored on a PlaylistHandler, using android.sax
 * element listeners. The root data element must contain songs, and each song must have a name. The
 * optional fields are artist, link, albumart (plain or in a second namespace), duration and
 * downloadable. Each field listener writes into the item at index through getCurrentItem, which
 * appends an empty item on first access. The song end listener marks the item ONLINE_FILE and
 * moves index on, so the next song's first field creates a new item. Any parse failure is rethrown
 * unchecked.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;

public class PlaylistParser implements ContentParser {
    private static final String ALBUM_ART = "albumart";
    private static final String ARTIST = "artist";
    private static final String DATA = "data";
    /**
     * Namespace for a second albumart element, handled the same way as the plain one.
     */
    static final String DOUBLE_NAMESPACE = "http://dashboard.thechurchapp.org/platform/feeds/schemas/double/";
    private static final String DOWNLOADABLE = "downloadable";
    private static final String DURATION = "duration";
    private static final String HEADER = "header";
    private static final String LINK = "link";
    private static final String NAME = "name";
    private static final String SONG = "song";
    private static final String SONGS = "songs";
    private static final String TAG = "PlaylistParser";
    private static final String TITLE = "title";
    private PlaylistHandler playlistHandler = null;
    /**
     * Position of the song being parsed; reset to 0 by each parse.
     */
    private int index = 0;

    public PlaylistItem getCurrentItem() {
        if (this.playlistHandler == null || this.playlistHandler.playlist == null) {
            return null;
        }
        // Appends at most one item. This works because index grows by one per song: with index 0
        // and an empty list, size 0 < 1 adds the first item.
        if (this.playlistHandler.playlist.size() < this.index + 1) {
            this.playlistHandler.playlist.add(new PlaylistItem());
        }
        return this.playlistHandler.playlist.get(this.index);
    }

    public String getIdentity() {
        return TAG;
    }

    @Override
    public void parse(String xml, ActionHandler actionHandler) {
        // A null handler parses nothing; any other handler must be a PlaylistHandler, or the cast
        // throws.
        if (actionHandler == null) {
            return;
        }
        this.playlistHandler = (PlaylistHandler) actionHandler;
        // Each parse replaces the previous playlist.
        this.playlistHandler.playlist = new ArrayList<>();
        this.index = 0;
        RootElement rootElement = new RootElement("data");
        Element headerElement = rootElement.getChild("header");
        // requireChild makes the android.sax parser throw a SAXException when the songs element,
        // or a song's name, is absent.
        Element songElement = rootElement.requireChild(SONGS).getChild(SONG);
        headerElement.getChild("title").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String text) {
                // A new Header is made only when a header title appears; without one, the handler
                // keeps its earlier header.
                PlaylistParser.this.playlistHandler.header = new Header();
                PlaylistParser.this.playlistHandler.header.title = text;
            }
        });
        songElement.requireChild(NAME).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String text) {
                PlaylistParser.this.getCurrentItem().title = StringUtils.sanitize(PlaylistParser.TAG, text);
            }
        });
        songElement.getChild(ARTIST).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String text) {
                PlaylistParser.this.getCurrentItem().artist = StringUtils.sanitize(PlaylistParser.TAG, text);
            }
        });
        songElement.getChild(LINK).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String text) {
                // Creates the first media entry if needed, because every media field below writes
                // to index 0.
                PlaylistParser.this.getCurrentItem().ensureMediaSetHasAtLeastOneItem();
                PlaylistParser.this.getCurrentItem().media.get(0).url = StringUtils.cleanUrl(PlaylistParser.TAG, text);
                PlaylistParser.this.getCurrentItem().media.get(0).format = MediaSet.MediaFormat.AUDIO;
            }
        });
        songElement.getChild(ALBUM_ART).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String text) {
                PlaylistParser.this.getCurrentItem().ensureMediaSetHasAtLeastOneItem();
                // A new ImageSet replaces any earlier one, so when both albumart forms appear, the
                // later one in the document wins.
                PlaylistParser.this.getCurrentItem().media.get(0).images = new ImageSet();
                PlaylistParser.this.getCurrentItem().media.get(0).images.addItem(StringUtils.cleanUrl(PlaylistParser.TAG, text), 0, null);
            }
        });
        songElement.getChild(DOUBLE_NAMESPACE, ALBUM_ART).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String text) {
                PlaylistParser.this.getCurrentItem().ensureMediaSetHasAtLeastOneItem();
                PlaylistParser.this.getCurrentItem().media.get(0).images = new ImageSet();
                PlaylistParser.this.getCurrentItem().media.get(0).images.addItem(StringUtils.cleanUrl(PlaylistParser.TAG, text), 0, null);
            }
        });
        songElement.getChild(DURATION).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String text) {
                PlaylistParser.this.getCurrentItem().ensureMediaSetHasAtLeastOneItem();
                PlaylistParser.this.getCurrentItem().media.get(0).duration = StringUtils.parseDuration(PlaylistParser.TAG, text);
            }
        });
        songElement.getChild(DOWNLOADABLE).setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String text) {
                // Empty text leaves the downloadable flag unchanged; any other text that is not
                // "true" (ignoring case) sets it false.
                if (StringUtils.hasText(text)) {
                    PlaylistParser.this.getCurrentItem().ensureMediaSetHasAtLeastOneItem();
                    PlaylistParser.this.getCurrentItem().media.get(0).downloadable = Boolean.parseBoolean(text);
                }
            }
        });
        songElement.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // Also creates an item for a song with no recognised fields before index moves on.
                PlaylistParser.this.getCurrentItem().downloadState = PlaylistItem.DownloadState.ONLINE_FILE;
                Log.i(PlaylistParser.TAG, "Finished parsing item: " + PlaylistParser.this.getCurrentItem().title);
                PlaylistParser.this.index++;
            }
        });
        try {
            Xml.parse(xml, rootElement.getContentHandler());
            Log.i(TAG, "Parsed");
        } catch (Exception e) {
            // Wraps any parse error unchecked, so callers of parse get a RuntimeException carrying
            // the cause.
            throw new RuntimeException(e);
        }
    }
}
