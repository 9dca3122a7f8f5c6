/*
 * Holds one playlist item's media files, read by Gson, with lookups that split them into an audio
 * choice and a video choice. Anything not marked VIDEO counts as audio, so UNKNOWN and M3U8 items
 * can be picked as audio. get returns null past the end instead of throwing. compare matches two
 * sets by URL text in list order.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.api.MediaPreferenceDelegate;

import java.net.URL;
import java.util.ArrayList;

/**
 * The media files of one playlist item: its audio and video versions.
 */
public class MediaSet extends ArrayList<MediaSet.MediaItem>
{
    public enum MediaFormat
    {
        UNKNOWN,
        AUDIO,
        VIDEO,
        M3U8
    }

    /**
     * One media file.
     */
    public static class MediaItem
    {
        @Expose
        public String sapId;
        @Expose
        public URL url;
        @Expose
        public MediaFormat format = MediaFormat.UNKNOWN;
        @Expose
        public ImageSet images;
        /**
         * Length in seconds; 0 when unknown.
         */
        @Expose
        public double duration;
        @Expose
        public boolean downloadable;
        /**
         * Local path of the downloaded album art.
         */
        @Expose
        public String imageDownloadPath;

        public boolean isDownloadable()
        {
            // A flagged item without a URL does not count as downloadable.
            return downloadable && url != null;
        }
    }

    /**
     * Tells the set where it is played; set by the player.
     */
    public transient MediaPreferenceDelegate preferenceDelegate = null;

    /**
     * Returns a new empty item that is not added to the set.
     */
    public MediaItem CreateMediaItem()
    {
        return new MediaItem();
    }

    /**
     * @return the item at the index, or null past the end.
     */
    @Override
    public MediaItem get(int index)
    {
        // Negative indexes still throw, from ArrayList.get.
        return index < size() ? super.get(index) : null;
    }

    /**
     * @return the first item that is not a video.
     */
    public MediaItem getAudioMediaItem()
    {
        for (MediaItem item : this)
        {
            // The first match in list order wins: for [VIDEO, M3U8, AUDIO] this returns the M3U8
            // item.
            if (item.format != MediaFormat.VIDEO)
                return item;
        }

        return null;
    }

    /**
     * @return the first video item.
     */
    public MediaItem getVideoMediaItem()
    {
        for (MediaItem item : this)
        {
            if (item.format == MediaFormat.VIDEO)
                return item;
        }

        return null;
    }

    public URL getAudioUrl()
    {
        MediaItem item = getAudioMediaItem();
        return item != null ? item.url : null;
    }

    public URL getVideoUrl()
    {
        MediaItem item = getVideoMediaItem();
        return item != null ? item.url : null;
    }

    /**
     * @return whether both sets are null, or hold the same URLs in the same order.
     */
    public static boolean compare(MediaSet a, MediaSet b)
    {
        // True only when both are null.
        if (a == null || b == null)
            return a == b;

        if (a.size() != b.size())
            return false;

        for (int i = 0; i < a.size(); i++)
        {
            URL urlA = a.get(i).url;
            URL urlB = b.get(i).url;

            // URLs are compared by their toString text. String.valueOf turns a null urlB into
            // "null", which differs from any URL's text, so a null on only one side is a mismatch.
            if (urlA != null ? !urlA.toString().equals(String.valueOf(urlB)) : urlB != null)
                return false;
        }

        return true;
    }
}
