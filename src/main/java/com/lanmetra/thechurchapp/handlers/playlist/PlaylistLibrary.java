/*
 * Keeps an app-wide library of audio playlist items chosen for offline download, saved as
 * Base64-encoded JSON in the default SharedPreferences. The static playlistItems list is the
 * ordered record. itemMap is a lookup by audio URL that notifyLibraryChanged rebuilds from that
 * list, so lookups only see list changes after that call. The single instance is created when the
 * class loads: it restores saved state, registers with AudioPlayer and schedules restartDownloads.
 * It also receives every downloader callback, and those callbacks update item state, save the
 * library and notify listeners. Sharing data for each item is saved under its own key, and a
 * one-time migration of legacy file paths runs in the background while download restarts are held
 * back.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.media.AudioPlayer;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.FileUtils;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.UrlHelper;
import com.lanmetra.util.network.NetworkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class PlaylistLibrary implements NetworkUtils.DownloadListener, AudioPlayer.PlayerListener {
    /**
     * SharedPreferences key that holds the whole library as Base64-encoded JSON, or as legacy XML
     * in older saves.
     */
    private static final String MEDIA_LIBRARY_FILE_NAME = "AudioTrackDownloadManager";
    /**
     * Subdirectory name given to NetworkUtils.getDownloadFilePath for both audio and album-art
     * files.
     */
    private static final String PLAYLIST_ITEM_DOWNLOAD_DIR_NAME = "AudioTrack";
    /**
     * Set to true once the migration has finished, or once no item is found with legacy paths, so
     * the check is skipped afterwards.
     */
    private static final String PLAYLIST_ITEM_MIGRATION_COMPLETED_KEY = "TCA_3_3_7_AUDIOTRACK_MIGRATION_COMPLETED";
    public static final String SHARING_KEY_ITEM = "SharingDataTrack";
    private static final String TAG = "PlaylistLibrary";
    private static ArrayList<PlaylistItem> playlistItems = new ArrayList<>();
    /**
     * Time of the last saveState, used to limit playback-position saves to one every 10 seconds;
     * onSeekComplete resets it to 0.
     */
    private long lastStateSavedTimestamp;
    public static final String SHARING_KEY_MEDIA_PLAYER = "SharingDataAudioPlayer";
    private static HashMap<String, PlaylistItem> itemMap = new HashMap<>();
    private static ArrayList<Listener> listeners = new ArrayList<>();
    /**
     * True while the migration task runs; restartDownloads then postpones itself in 30-second
     * steps until onPostExecute clears it.
     */
    private static boolean restartDownloadsSuppressed = false;
    /**
     * Static fields are initialised in textual order, so the collections above already exist when
     * this constructor runs. The constructor's no-argument Handler needs a Looper on the thread
     * that first loads the class.
     */
    private static PlaylistLibrary instance = new PlaylistLibrary();
    /**
     * Delay in milliseconds (30 s) before the first restart and between postponed retries.
     */
    private static final long RESTART_DOWNLOAD_DELAY = 30000L;

    public static class DownloadMigrationFragment extends DialogFragment {
        public static final String TAG = "DownloadMigration";

        public ProgressDialog getProgressDialog() {
            return (ProgressDialog) getDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(false);
            // The horizontal bar, so the numeric progress from the migration task is
            // visible.
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(TheChurchApp.getAppContext().getResources().getString(R.string.dialog_audio_download_migration_message));
            // The maximum is fixed to the list size when the dialog is built. Progress is
            // published as index + 1, so with 5 items the last step sets 5 of 5.
            progressDialog.setMax(PlaylistLibrary.playlistItems.size());
            return progressDialog;
        }
    }

    public interface Listener {
        void onItemUpdated(PlaylistItem playlistItem);

        void onLibraryChanged();
    }

    /**
     * Restores the library before registering with the player and before restarts are scheduled,
     * so restartDownloads works on the saved items.
     */
    private PlaylistLibrary() {
        restoreState();
        AudioPlayer.addListener(this, true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PlaylistLibrary.restartDownloads();
            }
        }, RESTART_DOWNLOAD_DELAY);
    }

    /**
     * Duplicates are ignored, so each listener is called once per notification.
     */
    public static void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Does nothing once the completion flag is set. Without write permission it returns without
     * setting the flag, so a later call checks again.
     */
    public static void checkAndMigrateMediaDownloads(Activity activity) {
        SharedPreferences defaultPreferences = TheChurchApp.getDefaultPreferences();
        if (defaultPreferences.getBoolean(PLAYLIST_ITEM_MIGRATION_COMPLETED_KEY, false)) {
            return;
        }
        if (TheChurchApp.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            // Stops at the first item that still has legacy file paths.
            Iterator<PlaylistItem> it = playlistItems.iterator();
            boolean hasLegacyFiles = false;
            while (true) {
                if (!it.hasNext()) {
                    break;
                } else if (PlaylistUtil.hasLegacyFilePaths(it.next())) {
                    hasLegacyFiles = true;
                    break;
                }
            }
            // With no legacy paths the flag is set and no task runs. Otherwise a migration starts
            // unless this activity already shows the dialog, which keeps a repeated call from
            // starting a second task. A null activity skips that check.
            if (!hasLegacyFiles) {
                defaultPreferences.edit().putBoolean(PLAYLIST_ITEM_MIGRATION_COMPLETED_KEY, true).apply();
            } else if (activity == null || activity.getFragmentManager().findFragmentByTag("DownloadMigration") == null) {
                // Keep restarted downloads from interfering while files are moved
                restartDownloadsSuppressed = true;
                // A progress dialog is shown only with an activity and more than one item; a
                // single item migrates without a dialog.
                if (activity != null && playlistItems.size() > 1) {
                    DownloadMigrationFragment downloadMigrationFragment = new DownloadMigrationFragment();
                    downloadMigrationFragment.setCancelable(false);
                    downloadMigrationFragment.show(activity.getFragmentManager(), "DownloadMigration");
                }
                // Runs on the thread pool rather than the default serial executor, so it does not
                // wait behind other AsyncTasks.
                new AsyncTask<Void, Integer, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        try {
                            // A copy, so downloads added or deleted meanwhile don't break the loop.
                            Iterator<PlaylistItem> iterator = new ArrayList<>(PlaylistLibrary.playlistItems).iterator();
                            while (iterator.hasNext()) {
                                PlaylistItem playlistItem = iterator.next();
                                PlaylistUtil.migrateLegacyFilePaths(playlistItem);
                                // Progress is the item's position in the live list. If the item
                                // has been removed meanwhile, indexOf gives -1 and the progress
                                // becomes 0.
                                publishProgress(PlaylistLibrary.playlistItems.indexOf(playlistItem) + 1);
                            }
                            File legacyDirectoryWithFriendlyName = PlaylistUtil.getLegacyDirectoryWithFriendlyName();
                            if (legacyDirectoryWithFriendlyName != null) {
                                // The files are deleted first because File.delete only removes an
                                // empty directory.
                                for (File file : legacyDirectoryWithFriendlyName.listFiles()) {
                                    file.delete();
                                }
                                legacyDirectoryWithFriendlyName.delete();
                            }
                            // Reached only when the loop and cleanup end without an exception; an
                            // interrupted migration leaves the flag unset and is retried on the
                            // next check.
                            TheChurchApp.getDefaultPreferences().edit().putBoolean(PlaylistLibrary.PLAYLIST_ITEM_MIGRATION_COMPLETED_KEY, true).apply();
                            return null;
                        } catch (Exception e) {
                            Log.e(PlaylistLibrary.TAG, "Audio download migration interrupted: " + e.getMessage());
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // Restarts are allowed again whether or not the migration succeeded.
                        PlaylistLibrary.restartDownloadsSuppressed = false;
                        // The dialog is looked up through the activity current at completion, so
                        // one reattached to a recreated activity is still found.
                        Activity currentActivity = TheChurchApp.getCurrentActivity();
                        if (currentActivity == null) {
                            return;
                        }
                        DownloadMigrationFragment migrationFragment = (DownloadMigrationFragment) currentActivity.getFragmentManager().findFragmentByTag("DownloadMigration");
                        if (migrationFragment == null || migrationFragment.getProgressDialog() == null || !migrationFragment.getProgressDialog().isShowing()) {
                            return;
                        }
                        migrationFragment.dismiss();
                    }

                    @Override
                    protected void onProgressUpdate(Integer... progress) {
                        Activity currentActivity = TheChurchApp.getCurrentActivity();
                        if (currentActivity == null) {
                            return;
                        }
                        DownloadMigrationFragment migrationFragment = (DownloadMigrationFragment) currentActivity.getFragmentManager().findFragmentByTag("DownloadMigration");
                        if (migrationFragment == null || migrationFragment.getProgressDialog() == null) {
                            return;
                        }
                        migrationFragment.getProgressDialog().setProgress(progress[0]);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * A pending or in-progress item is marked DELETED and re-entered to take the removal path. If
     * the downloader cancels a download of its URL, nothing changes here; onDownloadCancelled later
     * marks it DELETED and calls back here.
     */
    public static void deleteItem(PlaylistItem playlistItem, boolean isBatchDelete) {
        switch (playlistItem.downloadState) {
            case DOWNLOAD_PENDING:
            case DOWNLOAD_IN_PROGRESS:
                // A true result means the downloader will report the cancellation, and
                // onDownloadCancelled then finishes the removal.
                if (NetworkUtils.cancelDownload(UrlHelper.normalize(playlistItem.getAudioUrl(), null))) {
                    return;
                }
                // The recursion goes only one level deep, because DELETED takes the removal branch
                // below.
                playlistItem.downloadState = PlaylistItem.DownloadState.DELETED;
                deleteItem(playlistItem, isBatchDelete);
                return;
            case DOWNLOAD_COMPLETE:
            case DOWNLOAD_FAILED:
            case DELETED:
                String itemKey = getItemKey(playlistItem);
                // Items that are not in the library under their audio URL are ignored.
                if (itemMap.containsKey(itemKey)) {
                    // The item stays in itemMap until notifyLibraryChanged runs. With
                    // isBatchDelete true, neither listeners nor saved state are updated here, so
                    // the caller has to make both calls once at the end.
                    playlistItems.remove(playlistItem);
                    AudioPlayer.getInstance().handleItemDeleted(playlistItem);
                    if (!isBatchDelete) {
                        notifyLibraryChanged();
                        saveState();
                    }
                    removeSavedSharingData(getSharingDataKey(playlistItem));
                    // Files are removed after the item has left the list and the player has been
                    // told.
                    FileUtils.deleteFile(playlistItem.downloadedFilePath);
                    FileUtils.deleteFile(playlistItem.getAudioMediaItemImageDownloadPath());
                    playlistItem.clearOfflineData();
                    return;
                }
                return;
            default:
                return;
        }
    }

    public static void downloadItem(PlaylistItem playlistItem) {
        String itemKey = getItemKey(playlistItem);
        // Returns if an item with the same audio URL is already in the library or if this item is
        // not in the ONLINE_FILE state.
        if (itemMap.containsKey(itemKey) || playlistItem.downloadState != PlaylistItem.DownloadState.ONLINE_FILE) {
            return;
        }
        if (!StringUtils.hasText(playlistItem.appTitle) && !ApplicationInstance.getCurrentInstance().isContainerApp()) {
            playlistItem.appTitle = ApplicationInstance.getCurrentInstance().getConstant("title");
        }
        playlistItem.downloadState = PlaylistItem.DownloadState.DOWNLOAD_PENDING;
        // New downloads go to the front of the list.
        playlistItems.add(0, playlistItem);
        // Rebuilds itemMap right away, so a second call for the same URL returns early.
        notifyLibraryChanged();
        // Album art is queued before the audio; a null normalised URL means there is no art to
        // fetch.
        String albumArtUrl = UrlHelper.normalize(playlistItem.getAlbumArtUrl(), null);
        if (albumArtUrl != null) {
            load(albumArtUrl, playlistItem);
        }
        load(playlistItem.getAudioUrlString(), playlistItem);
        saveState();
    }

    public static void downloadItem(PlaylistItem playlistItem, SharingData sharingData) {
        // The sharing data is saved even if downloadItem returned early; a null key (no audio URL)
        // makes saveSharingData do nothing.
        downloadItem(playlistItem);
        saveSharingData(getSharingDataKey(playlistItem), sharingData);
    }

    /**
     * Returns the library's own instance with the same audio URL, after resetting its active media
     * item, or the argument unchanged when there is none.
     */
    public static PlaylistItem getItem(PlaylistItem playlistItem) {
        String itemKey = getItemKey(playlistItem);
        if (itemMap.containsKey(itemKey)) {
            playlistItem = itemMap.get(itemKey);
            playlistItem.resetActiveMediaItem();
        }
        return playlistItem;
    }

    /**
     * Returns null for an item without an audio URL; HashMap accepts a null key, so all such items
     * share one map entry.
     */
    private static String getItemKey(PlaylistItem playlistItem) {
        if (playlistItem.getAudioUrl() != null) {
            return playlistItem.getAudioUrl().toString();
        }
        return null;
    }

    /**
     * Returns the live list. Changes made through it bypass itemMap, saving and listeners until
     * notifyLibraryChanged and saveState are called.
     */
    public static List<PlaylistItem> getItems() {
        return playlistItems;
    }

    /**
     * Reverses saveSharingData: Base64-decode, then deserialize. Returns null for an empty key or
     * a missing entry.
     */
    public static SharingData getSavedSharingData(String key) {
        String encoded;
        if (StringUtils.hasText(key) && (encoded = TheChurchApp.getDefaultPreferences().getString(key, null)) != null) {
            return SharingData.deserialize(new String(Base64.decode(encoded, Base64.DEFAULT)));
        }
        return null;
    }

    public static String getSharingDataKey(PlaylistItem playlistItem) {
        if (playlistItem == null || playlistItem.getAudioUrl() == null) {
            return null;
        }
        // For an audio URL string X this gives "SharingDataTrack-X", the same prefix as
        // SHARING_KEY_ITEM.
        return String.format("%s-%s", "SharingDataTrack", playlistItem.getAudioUrlString());
    }

    /**
     * True if at least one item is DOWNLOAD_COMPLETE; the loop reads every item, but the result is
     * the same as stopping at the first match.
     */
    public static boolean hasCompletedDownloads() {
        Iterator<PlaylistItem> it = playlistItems.iterator();
        boolean hasCompleted = false;
        while (it.hasNext()) {
            if (it.next().downloadState == PlaylistItem.DownloadState.DOWNLOAD_COMPLETE) {
                hasCompleted = true;
            }
        }
        return hasCompleted;
    }

    public static void load(String url, Object tag) {
        // The tag comes back unchanged in every callback, and those callbacks rely on it being a
        // PlaylistItem. The single instance is the listener for all library downloads.
        NetworkUtils.enqueueDownload(url, tag, instance, NetworkUtils.getDownloadFilePath(PLAYLIST_ITEM_DOWNLOAD_DIR_NAME, url));
    }

    private void notifyItemUpdated(PlaylistItem playlistItem) {
        Iterator<Listener> it = listeners.iterator();
        while (it.hasNext()) {
            Listener next = it.next();
            // Null entries are skipped.
            if (next != null) {
                next.onItemUpdated(playlistItem);
            }
        }
    }

    /**
     * Rebuilds the whole map from the list; if two items share a key, the later one in the list
     * wins.
     */
    public static void notifyLibraryChanged() {
        itemMap.clear();
        Iterator<PlaylistItem> it = playlistItems.iterator();
        while (it.hasNext()) {
            PlaylistItem next = it.next();
            itemMap.put(getItemKey(next), next);
        }
        Iterator<Listener> listenerIterator = listeners.iterator();
        while (listenerIterator.hasNext()) {
            listenerIterator.next().onLibraryChanged();
        }
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public static void removeSavedSharingData(String key) {
        if (StringUtils.hasText(key)) {
            SharedPreferences.Editor edit = TheChurchApp.getDefaultPreferences().edit();
            edit.remove(key);
            // commit writes synchronously, so the entry is gone when this returns.
            edit.commit();
        }
    }

    public static void restartDownloads() {
        // Without a network it returns without scheduling another attempt.
        if (!UrlHelper.isNetworkAvailable()) {
            return;
        }
        if (restartDownloadsSuppressed) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PlaylistLibrary.restartDownloads();
                }
            }, RESTART_DOWNLOAD_DELAY);
            return;
        }
        Log.d(TAG, "Restarting old downloads");
        Iterator<PlaylistItem> it = playlistItems.iterator();
        while (it.hasNext()) {
            PlaylistItem next = it.next();
            // Re-fetch album art that is missing, empty or failed
            if (next.getAudioMediaItemImageDownloadUrl() != null && (((next.downloadState == PlaylistItem.DownloadState.DOWNLOAD_PENDING || next.downloadState == PlaylistItem.DownloadState.DOWNLOAD_COMPLETE) && (!FileUtils.fileExists(next.getAlbumArtSource()) || FileUtils.getFileSize(next.getAlbumArtSource()) == 0)) || next.downloadState == PlaylistItem.DownloadState.DOWNLOAD_FAILED)) {
                load(next.getAudioMediaItemImageDownloadUrl().toString(), next);
            }
            // Restart audio that is no longer queued, came out empty or failed
            if (next.getAudioUrl() != null && (((next.downloadState == PlaylistItem.DownloadState.DOWNLOAD_PENDING || next.downloadState == PlaylistItem.DownloadState.DOWNLOAD_IN_PROGRESS) && !NetworkUtils.isDownloadQueued(next.getAudioUrl().toString())) || ((next.downloadState == PlaylistItem.DownloadState.DOWNLOAD_COMPLETE && FileUtils.getFileSize(next.getAudioSource()) == 0) || next.downloadState == PlaylistItem.DownloadState.DOWNLOAD_FAILED))) {
                // The old file is dropped and the path cleared before queueing.
                // shouldBeginDownload then sees a different path, stores it and saves the state.
                FileUtils.deleteFile(next.downloadedFilePath);
                next.downloadedFilePath = null;
                next.downloadState = PlaylistItem.DownloadState.DOWNLOAD_PENDING;
                load(next.getAudioUrl().toString(), next);
            }
        }
    }

    private static void restoreState() {
        String encodedState = TheChurchApp.getDefaultPreferences().getString(MEDIA_LIBRARY_FILE_NAME, null);
        if (encodedState != null) {
            String savedState = new String(Base64.decode(encodedState, Base64.DEFAULT));
            playlistItems.clear();
            // Older saves in legacy XML are detected and parsed; the next saveState writes them
            // back as JSON.
            playlistItems.addAll(StringUtils.isLegacyXml(savedState) ? PlaylistUtil.deserializePlaylistFromLegacyXML(savedState) : PlaylistUtil.playlistFromJson(savedState));
        }
        Log.d(TAG, String.format(Locale.US, "There were %d playlist items restored from saved state.", playlistItems.size()));
        // Runs even when nothing was saved, so itemMap always matches the list after the
        // constructor.
        notifyLibraryChanged();
    }

    public static void saveSharingData(String key, SharingData sharingData) {
        // Only a non-empty key and shareable data are stored.
        if (!StringUtils.hasText(key) || sharingData == null || !sharingData.isShareable()) {
            return;
        }
        String serialized = SharingData.serialize(sharingData);
        SharedPreferences.Editor edit = TheChurchApp.getDefaultPreferences().edit();
        edit.putString(key, Base64.encodeToString(serialized.getBytes(), Base64.DEFAULT));
        edit.commit();
    }

    public static void saveState() {
        Log.d(TAG, String.format(Locale.US, "saveState: There are %d playlist items being saved to current saved state.", playlistItems.size()));
        // The whole list is serialised on every call, and commit writes synchronously; this is why
        // onPositionChanged limits how often it saves.
        String json = PlaylistUtil.playlistToJson(playlistItems);
        SharedPreferences.Editor edit = TheChurchApp.getDefaultPreferences().edit();
        edit.putString(MEDIA_LIBRARY_FILE_NAME, Base64.encodeToString(json.getBytes(), Base64.DEFAULT));
        edit.commit();
        // instance is still null while the constructor runs during class loading, so no timestamp
        // is recorded then.
        if (instance == null) {
            return;
        }
        instance.lastStateSavedTimestamp = System.currentTimeMillis();
    }

    @Override
    public void onBufferedChanged(int percent) {
    }

    @Override
    public void onDownloadCancelled(String url, String filePath, Object tag) {
        PlaylistItem playlistItem = (PlaylistItem) tag;
        // Only a cancelled audio download removes the item, which completes a deletion that
        // deleteItem deferred; a cancelled album-art download is ignored.
        if (url.equals(playlistItem.getAudioUrlString())) {
            playlistItem.downloadState = PlaylistItem.DownloadState.DELETED;
            deleteItem(playlistItem, false);
        }
    }

    @Override
    public void onDownloadComplete(byte[] data, String url, String imageDownloadPath, Object tag) {
        PlaylistItem playlistItem = (PlaylistItem) tag;
        // The URL decides which download finished: the normalised album-art URL stores the image
        // path on the media item, and the audio URL marks the item complete.
        if (url.equals(UrlHelper.normalize(playlistItem.getAlbumArtUrl(), null))) {
            if (playlistItem.getAudioMediaItem() != null) {
                playlistItem.getAudioMediaItem().imageDownloadPath = imageDownloadPath;
            }
            saveState();
        } else if (url.equals(playlistItem.getAudioUrlString())) {
            playlistItem.downloadState = PlaylistItem.DownloadState.DOWNLOAD_COMPLETE;
            saveState();
            notifyItemUpdated(playlistItem);
        }
    }

    @Override
    public void onDownloadFailed(String url, String filePath, Object tag) {
        PlaylistItem playlistItem = (PlaylistItem) tag;
        // Album-art failures are ignored here; restartDownloads tries the art again when the item
        // itself is pending, complete or failed.
        if (url == null || !url.equals(playlistItem.getAudioUrlString())) {
            return;
        }
        playlistItem.downloadState = PlaylistItem.DownloadState.DOWNLOAD_FAILED;
        playlistItem.downloadTimeRemaining = -1L;
        saveState();
        notifyItemUpdated(playlistItem);
    }

    @Override
    public void onLocalAudioItemDeleted(PlaylistItem playlistItem, AudioPlayer audioPlayer) {
    }

    public void onPlaybackComplete(PlaylistItem playlistItem) {
        // Resets the position so the next playback starts at the beginning.
        playlistItem.lastPlayedPosition = 0;
        saveState();
    }

    @Override
    public void onPlayerStateChanged(PlayerState playerState) {
    }

    @Override
    public void onPositionChanged(PlaylistItem playlistItem, int lastPlayedPosition, int duration) {
        // Only downloaded items save a position, at most once per 10 s since any saveState.
        // Example: last save at 100000 ms, update at 105000 is skipped, update at 110001 saves.
        // Skipped updates leave lastPlayedPosition as it was.
        if (playlistItem.isDownloadComplete() && System.currentTimeMillis() > this.lastStateSavedTimestamp + 10000) {
            playlistItem.lastPlayedPosition = lastPlayedPosition;
            saveState();
        }
    }

    @Override
    public void onProgressChanged(String url, Object tag, long downloadBytesComplete, long downloadTotalBytes, long downloadTimeRemaining) {
        PlaylistItem playlistItem = (PlaylistItem) tag;
        if (url.equals(playlistItem.getAudioUrlString())) {
            playlistItem.downloadBytesComplete = downloadBytesComplete;
            playlistItem.downloadTotalBytes = downloadTotalBytes;
            playlistItem.downloadTimeRemaining = downloadTimeRemaining;
            // The byte counts are written on the calling thread, while the listener call is posted
            // to the main looper, so listeners run on the UI thread.
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message message) {
                    PlaylistLibrary.this.notifyItemUpdated((PlaylistItem) message.obj);
                }
            };
            handler.sendMessage(handler.obtainMessage(0, playlistItem));
        }
    }

    @Override
    public void onScan(AudioPlayer audioPlayer) {
    }

    @Override
    public void onSeekComplete(AudioPlayer audioPlayer) {
        // Clearing the timestamp lets the next position change after a seek save at once.
        this.lastStateSavedTimestamp = 0L;
    }

    @Override
    public boolean shouldBeginDownload(String url, String downloadedFilePath, Object tag) {
        PlaylistItem playlistItem = (PlaylistItem) tag;
        // Records the file path the downloader chose, so restartDownloads can delete it later. The
        // check compares String references, and every call allows the download to begin.
        if (url.equals(playlistItem.getAudioUrlString()) && playlistItem.downloadedFilePath != downloadedFilePath) {
            playlistItem.downloadedFilePath = downloadedFilePath;
            saveState();
        }
        return true;
    }
}
