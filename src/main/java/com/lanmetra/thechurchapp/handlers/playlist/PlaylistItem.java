/*
 * Holds one entry of a playlist: its text, media set, last play position and download status, and
 * picks the audio or video media item to use from the shared AudioPlayer's videoRequested flag.
 * That active item is found lazily and cached until resetActiveMediaItem is called, so a mode
 * switch needs that reset; cast metadata is cached in a similar way. Per-item state is stored in
 * the playlist preferences as Gson JSON of the @Expose fields, under a key taken from the active
 * item's sapId or else encoded from the audio and video URLs. The audio source is the downloaded
 * file once the download is complete, and the remote URL otherwise.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.databinding.BaseObservable;

import com.google.android.gms.cast.MediaMetadata;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.media.AudioPlayer;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.TimeFormatter;
import com.lanmetra.util.UrlHelper;
import com.lanmetra.util.cast.CastHelper;

import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class PlaylistItem extends BaseObservable {
    /**
     * isDownloadComplete needs DOWNLOAD_COMPLETE plus a non-empty file path; clearOfflineData sets
     * ONLINE_FILE.
     */
    public enum DownloadState {
        UNKNOWN,
        ONLINE_FILE,
        DOWNLOAD_PENDING,
        DOWNLOAD_IN_PROGRESS, DOWNLOAD_COMPLETE, DOWNLOAD_FAILED, DELETED
    }

    private static final String         TAG = "PlaylistItem";
    @Expose
    public  String                      appTitle;
    @Expose
    public  String                      title;
    @SerializedName("subtitle")
    @Expose
    public  String                      artist;
    @SerializedName("extraSubtitles")   @Expose
    public  List<String>                alternativeRows;
    @Expose
    public  Date                        date;
    @Expose
    public  MediaSet                    media;
    @SerializedName("playPosition")   @Expose
    public  int                         lastPlayedPosition  = -1;
    private MediaMetadata               castMediaMetadata   = null;

    /**
     * Cached after it is first found; stays null while no key can be built, so the lookup runs
     * again on each call.
     */
    private String                      savedStateKey;
    @Expose
    public  String                      downloadedFilePath;     // The path of the media item that is being or has been downloaded
    @Expose
    public  PlayTrackingData            playTrackingData    = null;
    @Expose
    public  DownloadState               downloadState       = DownloadState.UNKNOWN;
    /**
     * -1 is the value set by the constructor and by clearOfflineData.
     */
    public  long                        downloadTimeRemaining;
    public  long                        downloadTotalBytes;
    public  long                        downloadBytesComplete;
    // handle to active media item; this changes when switching modes
    private MediaSet.MediaItem          activeMediaItem;

    public static final String LEGACY_DOWNLOAD_DIR  = "/Android/data/lanmetra/media/";

    public PlaylistItem() {
        savedStateKey           = null;
        downloadTotalBytes      = 0;
        downloadBytesComplete   = 0;
        downloadTimeRemaining   = -1;
        activeMediaItem         = null;
    }

    /**
     * The media type follows the player's mode, and the sapId comes from the active item. While
     * the player stays castable, a cached result is returned even if a different sharingData is
     * passed.
     */
    private MediaMetadata getCastMediaMetadata(SharingData sharingData) {
        // The cached metadata is reused only while the player is castable.
        if((castMediaMetadata == null) || !AudioPlayer.getInstance().isCastable()) {
            castMediaMetadata = CastHelper.buildMediaMetadata(
                // cast media type: movie or music track
                (AudioPlayer.getInstance().videoRequested ? MediaMetadata.MEDIA_TYPE_MOVIE : MediaMetadata.MEDIA_TYPE_MUSIC_TRACK),
                (getActiveMediaItem() != null) ? getActiveMediaItem().sapId : null,
                title,
                getSubtitle(),
                media,
                getActiveAlbumArtImages(),
                new PlayTrackingData(this),
                sharingData);
        }

        return castMediaMetadata;
    }

    /**
     * encapsulates the media set so it is always populated, except when initially populated by Json; so rather call
     * this to return the media set
     *
     * @return current media set
     */

    private MediaSet getMediaSet() {
        if (media == null) {
            media = new MediaSet();
        }

        return media;
    }

    /**
     * The active item's sapId wins; without it the audio and video URL strings are joined and
     * encoded, so audio "a" with no video gives encodeKey("a"). With no sapId and no URLs the key
     * stays null, and getSavedState, saveState and removeSavedState then return early.
     */
    private String getSavedStateKey() {
        if (savedStateKey == null) {
            // Once cached, the key does not change, even if the active item changes later.
            savedStateKey = getActiveMediaItemSapId();
        }

        if (savedStateKey == null) {
            String key = "";
            String urlString = getAudioUrlString();
            if (urlString != null) {
                key = String.format("%s%s", key, urlString);
            }

            urlString = getVideoUrlString();
            if (urlString != null) {
                key = String.format("%s%s", key, urlString);
            }

            if (StringUtils.isNotEmpty(key)) {
                savedStateKey = TimeFormatter.encodeKey(key);
            }
        }

        return savedStateKey;
    }

    public void cast(SharingData sharingData) {
        // Casts the active item, starting from lastPlayedPosition.
        CastHelper.castMedia(getActiveMediaItemUrlString(), getCastMediaMetadata(sharingData), true, lastPlayedPosition);
    }

    /**
     * Only the audio item's downloaded image path is cleared, together with the file path and time
     * remaining; the state returns to ONLINE_FILE.
     */
    public void clearOfflineData() {
        downloadedFilePath          = null;
        MediaSet.MediaItem item     = getAudioMediaItem();
        if (item != null) {
            item.imageDownloadPath  = null;
        }
        downloadTimeRemaining       = -1;
        downloadState               = DownloadState.ONLINE_FILE;
    }

    public void ensureMediaSetHasAtLeastOneItem() {
        // A new media item is appended when there is no media set or its first slot is null, and a
        // media set is created first when needed.
        if ((media == null) || (media.get(0) == null)) {
            if (media == null) {
                media = new MediaSet();
            }

            media.add(media.CreateMediaItem());
        }
    }

    public ImageSet getActiveAlbumArtImages() {
        MediaSet.MediaItem item = getActiveMediaItem();
        return (item != null) ? item.images : null;
    }

    public String getActiveColorHex() {
        ImageSet.ImageSpec spec = getActiveImageSpec();
        return (spec != null) ? spec.color : null;
    }

    public ImageSet.ImageSpec getActiveImageSpec() {
        MediaSet.MediaItem item     = getActiveMediaItem();
        ImageSet           imageSet = (item != null) ? item.images : null;
        return (imageSet != null) ? imageSet.getOptimalImageSpec(-1, 0, null) : null;
    }

    public MediaSet.MediaItem getActiveMediaItem() {
        if (activeMediaItem == null) {
            // Chosen by the player's mode at the time of the first call, then reused until
            // resetActiveMediaItem clears it.
            activeMediaItem = (AudioPlayer.getInstance().videoRequested) ? getMediaSet().getVideoMediaItem(): getMediaSet().getAudioMediaItem();
        }

        return activeMediaItem;
    }

    public MediaSet.MediaFormat getActiveMediaItemFormat() {
        MediaSet.MediaItem item = getActiveMediaItem();
        return (item != null) ? item.format : MediaSet.MediaFormat.UNKNOWN;
    }

    public String getActiveMediaItemSapId() {
        MediaSet.MediaItem item = getActiveMediaItem();
        return (item != null) ? item.sapId : null;
    }

    public String getActiveMediaItemUrlString() {
        MediaSet.MediaItem item = getActiveMediaItem();
        return UrlHelper.toUrlString((item != null) ? item.url : null, null);
    }

    public ImageSet getAlbumArtImages() {
        MediaSet.MediaItem item = getMediaSet().getAudioMediaItem();
        return (item != null) ? item.images : null;
    }

    public String getAlbumArtSource() {
        String source = getAudioMediaItemImageDownloadPath();
        // A downloaded album art image is preferred over the remote album art URL.
        return (source != null) ? source : UrlHelper.toUrlString(getAlbumArtUrl(), null);
    }

    /**
     * returns the album art url without a requested width
     *
     * @return album art url if available
     */

    public URL getAlbumArtUrl() {
        return getAlbumArtUrlForWidth(-1);
    }

    public URL getAlbumArtUrlForWidth(int width) {
        ImageSet set = getAlbumArtImages();
        return (set != null) ? set.getOptimalUrl(width, 0, null) : null;
    }

    public String getAlternativeRow(int rowIndex) {
        String row = null;
        // Returns null when the rows are absent or the index is past the end of the list.
        if ((alternativeRows != null) && (rowIndex < alternativeRows.size())) {
            row = alternativeRows.get(rowIndex);
        }

        return row;
    }

    public MediaSet.MediaItem getAudioMediaItem() {
        return getMediaSet().getAudioMediaItem();
    }

    public String getAudioMediaItemImageDownloadPath() {
        MediaSet.MediaItem mediaItem = getAudioMediaItem();
        return (mediaItem != null) ? mediaItem.imageDownloadPath : null;
    }

    public URL getAudioMediaItemImageDownloadUrl() {
        MediaSet.MediaItem mediaItem = getAudioMediaItem();
        ImageSet           imageSet  = (mediaItem != null) ? mediaItem.images : null;
        // The device's maximum image size is requested for both dimensions of the image to
        // download.
        return (imageSet != null) ? imageSet.getOptimalUrl(DeviceUtils.getMaxImageSize(), DeviceUtils.getMaxImageSize(), null) : null;
    }

    public String getAudioSource() {
        // The local file is used only when isDownloadComplete holds; a pending or failed download
        // falls back to the remote URL.
        return isDownloadComplete() ? downloadedFilePath : getAudioUrlString();
    }

    public URL getAudioUrl() {
        return getMediaSet().getAudioUrl();
    }

    public String getAudioUrlString() {
        return UrlHelper.toUrlString(getAudioUrl(), null);
    }

    public PlaylistItem getSavedState() {
        // Returns null when there is no key. Otherwise it returns a separate item parsed from the
        // stored JSON, or null when nothing is stored under the key.
        if (!StringUtils.isNotEmpty(getSavedStateKey())) {
            return null;
        }

        String savedState = TheChurchApp.getPlaylistPreferences().getString(getSavedStateKey(), null);
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        return gson.fromJson(savedState, PlaylistItem.class);
    }

    /**
     * Artist comes first, then the long-form date, then the first extra row. An item with no
     * artist but a date shows that date.
     */
    public String getSubtitle() {
        String  subtitle = null;
        if (StringUtils.isNotEmpty(artist)) {
            subtitle = artist;
        } else if (date != null) {
            subtitle = DateFormat.getDateInstance(DateFormat.LONG).format(date);
        } else if ((alternativeRows != null) && (alternativeRows.size() > 0)) {
            subtitle = alternativeRows.get(0);
        }

        return subtitle;
    }

    /**
     * Unlike getSubtitle, every field that is present is added, in the order title, artist, date,
     * first extra row.
     */
    public List<String> getTextArray() {
        ArrayList<String>   textArray   = new ArrayList<>();
        if (StringUtils.isNotEmpty(title)) {
            textArray.add(title);
        }

        if (StringUtils.isNotEmpty(artist)) {
            textArray.add(artist);
        }

        if (date != null) {
            textArray.add(DateFormat.getDateInstance(DateFormat.LONG).format(date));
        }

        if ((alternativeRows != null) && (alternativeRows.size() > 0)) {
            textArray.add(alternativeRows.get(0));
        }

        return textArray;
    }

    public MediaSet.MediaItem getVideoMediaItem() {
        return getMediaSet().getVideoMediaItem();
    }

    public URL getVideoUrl() {
        return getMediaSet().getVideoUrl();
    }

    public String getVideoUrlString() {
        return UrlHelper.toUrlString(getVideoUrl(), null);
    }

    public boolean isDownloadComplete() {
        return ((StringUtils.isNotEmpty(downloadedFilePath)) && (downloadState == DownloadState.DOWNLOAD_COMPLETE));
    }

    public boolean isDownloadable() {
        MediaSet.MediaItem item = getMediaSet().getAudioMediaItem();
        return (item != null) && item.isDownloadable();
    }

    public boolean isNew() {
        // An item counts as new when it is fully downloaded and has never been played.
        return (isDownloadComplete() && (lastPlayedPosition < 0));
    }

    public  boolean matches(PlaylistItem item) {
        // Two items match when they are the same object or their media sets compare equal, even if
        // their titles differ.
        return (this == item) || ((item != null) && MediaSet.compare(media, item.media));
    }

    public void removeSavedState() {
        if (!StringUtils.isNotEmpty(getSavedStateKey())) {
            return;
        }

        SharedPreferences.Editor editor = TheChurchApp.getPlaylistPreferences().edit();
        editor.remove(getSavedStateKey());
        // commit writes to storage before it returns, so a getSavedState call right after sees the
        // removal.
        editor.commit();
    }

    public void resetActiveMediaItem() {
        activeMediaItem = null;
    }

    /**
     * Saves this item's exposed fields to preferences
     */
    public void saveState() {
        if (!StringUtils.isNotEmpty(getSavedStateKey())) {
            return;
        }

        SharedPreferences.Editor editor = TheChurchApp.getPlaylistPreferences().edit();
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        // Only the @Expose fields are written, so the cast metadata, the cached key, the active
        // item and the byte counters are not saved.
        String savedState = gson.toJson(this);
        editor.putString(getSavedStateKey(), savedState);
        editor.commit();
    }

    public void showToastUnableToDownload() {
        // A quoted title, or "This audio" when there is no title, is put into the localized
        // message.
        String fileName = StringUtils.isNotEmpty(title) ? String.format("\"%s\"", title) : "This audio";
        String message = String.format(TheChurchApp.getAppContext().getResources().getString(R.string.audioTrackUnableToDownload), fileName);
        Toast.makeText(TheChurchApp.getAppContext(), message, Toast.LENGTH_LONG).show();
    }
}
