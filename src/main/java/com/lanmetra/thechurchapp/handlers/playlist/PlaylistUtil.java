/*
 * Static helpers around PlaylistItem lists. Each call builds a Gson that sees only @Expose fields
 * and knows the app's image and general type adapters, so JSON written by playlistToJson reads
 * back through playlistFromJson. Legacy XML goes through PlaylistParser into a PlaylistHandler,
 * whose playlist is returned. Migration takes two steps. hasLegacyFilePaths tells whether an item
 * still points into the legacy folder. migrateLegacyFilePaths copies each such file to the path
 * NetworkUtils derives in the download folder, deletes the original and rewrites the item's path.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.common.ImageAdapterFactories;
import com.lanmetra.util.UrlHelper;
import com.lanmetra.util.json.GsonTypeAdapters;
import com.lanmetra.util.network.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores playlists (the player's now-playing list, the downloads library) as JSON, reads the XML
 * that older versions stored, and moves downloads out of the legacy download folder.
 */
public class PlaylistUtil {
    /**
     * The folder the downloads are kept in (PlaylistLibrary's download folder).
     */
    private static final String DOWNLOAD_DIR_NAME = "AudioTrack";

    /**
     * A new Gson per call; reading and writing share this configuration, so fields skipped on
     * write are also ignored on read.
     */
    private static Gson createGson() {
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapterFactory(ImageAdapterFactories.adapterFactory)
                .registerTypeAdapterFactory(GsonTypeAdapters.typeAdapterFactory)
                .create();
    }

    /**
     * @return the items' @Expose fields as a JSON array; a null list gives an empty array.
     */
    public static String playlistToJson(List<PlaylistItem> playlist) {
        return createGson().toJson(playlist != null ? playlist : new ArrayList<PlaylistItem>());
    }

    public static ArrayList<PlaylistItem> playlistFromJson(String json) {
        // The TypeToken carries the element type, so the items come back as PlaylistItem objects
        // rather than generic maps.
        return createGson().fromJson(json, new TypeToken<ArrayList<PlaylistItem>>() {}.getType());
    }

    /**
     * Older versions stored a playlist in the playlist feed's XML.
     */
    public static ArrayList<PlaylistItem> deserializePlaylistFromLegacyXML(String xml) {
        PlaylistHandler handler = new PlaylistHandler();
        new PlaylistParser().parse(xml, handler);
        return handler.playlist;
    }

    /**
     * @return whether both lists are null, or hold matching items in the same order.
     */
    public static boolean comparePlaylist(List<PlaylistItem> first, List<PlaylistItem> second) {
        // Two nulls count as equal; a null against a list does not.
        if (first == null || second == null) {
            return first == second;
        }
        if (first.size() != second.size()) {
            return false;
        }
        for (int i = 0; i < first.size(); i++) {
            // Items are compared in order with PlaylistItem.matches, so the same items in a
            // different order do not match.
            if (!first.get(i).matches(second.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the audio file or the audio item's album art still lies under the legacy folder;
     * an item with no audio media item is judged by its audio file alone.
     */
    public static boolean hasLegacyFilePaths(PlaylistItem item) {
        MediaSet.MediaItem audio = item.getAudioMediaItem();
        return isLegacyPath(item.downloadedFilePath) || (audio != null && isLegacyPath(audio.imageDownloadPath));
    }

    /**
     * Moves the item's downloaded audio and album art from the legacy folder into the download
     * folder and points the item at the new files.
     */
    public static void migrateLegacyFilePaths(PlaylistItem item) throws IOException {
        if (isLegacyPath(item.downloadedFilePath)) {
            // The target is named from the audio URL, so the moved file lands where a fresh
            // download of that URL would be stored.
            item.downloadedFilePath = moveFile(item.downloadedFilePath, item.getAudioUrlString());
        }
        MediaSet.MediaItem audio = item.getAudioMediaItem();
        if (audio != null && isLegacyPath(audio.imageDownloadPath)) {
            // The album art URL is normalized first, so the target name is derived the same way as
            // for a download of that image.
            audio.imageDownloadPath = moveFile(audio.imageDownloadPath, UrlHelper.normalize(item.getAlbumArtUrl(), null));
        }
    }

    /**
     * @return the legacy download folder on external storage, or null when there is none.
     */
    public static File getLegacyDirectoryWithFriendlyName() {
        File directory = new File(Environment.getExternalStorageDirectory(), PlaylistItem.LEGACY_DOWNLOAD_DIR);
        return directory.isDirectory() ? directory : null;
    }

    private static boolean isLegacyPath(String path) {
        // A substring test: any path that contains the legacy folder name counts, wherever it
        // appears in the path.
        return path != null && path.contains(PlaylistItem.LEGACY_DOWNLOAD_DIR);
    }

    private static String moveFile(String path, String url) throws IOException {
        File source = new File(path);
        // With no URL, the old path itself is used to derive the target name.
        File target = new File(NetworkUtils.getDownloadFilePath(DOWNLOAD_DIR_NAME, url != null ? url : path));
        // Creates the download folder if it is missing, so opening the output stream does not fail
        // on a missing parent.
        target.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            // Copies in 8192-byte chunks until read reports no more bytes; try-with-resources
            // closes both streams even when a read or write throws.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
        // Reached only after the copy completed; an IOException above skips this step and leaves
        // the source in place.
        source.delete();
        return target.getPath();
    }
}
