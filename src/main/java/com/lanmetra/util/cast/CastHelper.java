/*
 * Prepares and sends media to the receiver in two steps. buildMediaMetadata makes the title,
 * subtitle and artwork the receiver shows. castMedia wraps that metadata, the URL and a content
 * type guessed from the URL's extension into a buffered load request on the connected session's
 * RemoteMediaClient. castMedia gets that client from CastManager, so with casting off or no
 * connected receiver it returns without sending anything.
 */
package com.lanmetra.util.cast;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.util.SharingData;

import java.net.URL;

/**
 * Sends media to the cast receiver.
 */
public class CastHelper {
    /**
     * Width and height in pixels of the artwork picked for the receiver.
     */
    private static final int ARTWORK_SIZE = 720;

    /**
     * Builds what the receiver shows about an item. Google's default media receiver shows the
     * title, subtitle and artwork; the item's id, media, play tracking and sharing data are not
     * sent to it.
     *
     * @param mediaType A MediaMetadata media type: 1 (MEDIA_TYPE_MOVIE) or 3
     *                  (MEDIA_TYPE_MUSIC_TRACK).
     */
    public static MediaMetadata buildMediaMetadata(int mediaType, String sapId, String title, String subtitle, MediaSet media,
            ImageSet images, PlayTrackingData playTrackingData, SharingData sharingData) {
        MediaMetadata metadata = new MediaMetadata(mediaType);
        if (title != null) {
            metadata.putString(MediaMetadata.KEY_TITLE, title);
        }
        if (subtitle != null) {
            metadata.putString(MediaMetadata.KEY_SUBTITLE, subtitle);
        }
        // Asks the image set for the URL best suited to a 720 by 720 picture. A missing image set,
        // or no URL from it, leaves the metadata without artwork.
        URL artworkUrl = images != null ? images.getOptimalUrl(ARTWORK_SIZE, ARTWORK_SIZE, null) : null;
        if (artworkUrl != null) {
            metadata.addImage(new WebImage(Uri.parse(artworkUrl.toString())));
        }
        return metadata;
    }

    /**
     * Loads media on the connected receiver; without a session nothing happens.
     *
     * @param url The media's web address; its file extension gives the content type, which
     *            is left for the receiver to find when the extension is unknown.
     * @param autoplay True to start playing once loaded.
     * @param positionMs Where to start, in ms; negative starts at the beginning.
     */
    public static void castMedia(String url, MediaMetadata metadata, boolean autoplay, int positionMs) {
        RemoteMediaClient client = CastManager.getRemoteMediaClient();
        // A null URL is dropped here as well, so both cases send nothing to the receiver.
        if (client == null || url == null) {
            return;
        }

        MediaInfo.Builder mediaInfo = new MediaInfo.Builder(url)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(metadata);
        // The content type is optional: when the extension yields none, the request goes out
        // without it.
        String contentType = getContentType(url);
        if (contentType != null) {
            mediaInfo.setContentType(contentType);
        }
        // Negative positions are clamped to 0, so -1 starts at the beginning and 90000 starts 90
        // seconds in.
        client.load(new MediaLoadRequestData.Builder()
                .setMediaInfo(mediaInfo.build())
                .setAutoplay(autoplay)
                .setCurrentTime(Math.max(0, positionMs))
                .build());
    }

    /**
     * @return The MIME type for the URL's file extension (HLS playlists, .m3u8, are
     * "application/x-mpegURL"), or null when it is unknown.
     */
    private static String getContentType(String url) {
        // Lowercasing lets extensions such as "M3U8" or "MP3" match the same entries as their
        // lowercase forms. A URL with no recognizable extension finds no MIME type, so null comes
        // back.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase();
        // HLS playlists are settled before the MimeTypeMap lookup, so they always get this type
        // whatever the map knows.
        if (extension.equals("m3u8")) {
            return "application/x-mpegURL";
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
