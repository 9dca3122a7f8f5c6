/*
 * Loads a playlist into the shared AudioPlayer singleton and shows it in a MediaFragment inside
 * MediaActivity. loadData either fetches a remote feed when feedUri is set, or, with no feed,
 * marks the data complete at once and hands the in-memory playlist to the player. After a fetch,
 * FeedLoaded clears the player's pending-stop flag and, when data arrived, runs the same
 * loadPlayer step; FeedLoadError stops playback and shows an error toast. loadPlayer reconciles
 * this handler's playlist with the player's current and saved playlists before passing list, index
 * and video mode on. Parceling writes autoPlay, sharing data and a JSON string, and reads them
 * back in that same order.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.media.AudioPlayer;
import com.lanmetra.thechurchapp.media.MediaActivity;
import com.lanmetra.thechurchapp.media.MediaFragment;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.MarginUtils;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 * A handler for audio or video items
 */
public class PlaylistHandler extends NavigationHandler {

    /**
     * Copied from the player when its saved playlist is adopted; together with a PlayVideo handler
     * type it chooses video mode in loadPlayer.
     */
    public  boolean         requestsVideo;
    /**
     * Created lazily by getFragment and dropped by resetFragment, so the next getFragment call
     * builds a fresh MediaFragment.
     */
    protected HandlerFragment fragment  = null;
    public  boolean         autoPlay    = false;
    @Expose
    public  ArrayList<PlaylistItem> playlist;
    @SerializedName("selectedIndex")
    @Expose
    public  int             playlistPosition   = -1;
    public  SharingData     sharingData = null;
    private static  final   String  TAG = "PlaylistHandler";

    @SuppressWarnings("unused")
    public PlaylistHandler() {
        super();
    }

    public PlaylistHandler(HandlerType type) {
        this.type = type;
    }

    /**
     * Creates a handler for the loaded player
     * @return handler for loaded player
     */
    public static PlaylistHandler createHandlerForLoadedPlaylist() {
        // The protocol follows the player's current mode, so the new handler matches whatever is
        // already loaded.
        String protocol = AudioPlayer.getInstance().videoRequested ? "video" : "audio";
        return (PlaylistHandler) NavigationHandler.CreateHandler(protocol, (Uri) null);
    }

    /**
     * Keeps a non-negative position as is; otherwise parses the second space-separated word of the
     * handler name, so a name "track 3" gives 3, while a name with one word, an empty name or no
     * name gives 0.
     */
    private int getOriginalPlaylistPosition() {
        int position = playlistPosition;
        if (position < 0) {
            String handlerName = getHandlerName();
            if ((handlerName != null) && (!handlerName.equals(""))) {
                String[] split = handlerName.split(" ");
                if ((split != null) && (split.length > 1)) {
                    position = StringUtils.toIntOrZero(split[1].trim());
                }
                else {
                    position = 0;
                }
            }
            else {
                position = 0;
            }
        }

        return position;
    }

    /**
     * Returns early when there is no player, or when this handler has no playlist and the player
     * has none either.
     */
    private void loadPlayer() {
        AudioPlayer player = AudioPlayer.getInstance();
        if (player == null) {
            return;
        }

        ArrayList<PlaylistItem> updatedPlaylist = AudioPlayer.getInstance().loadSavedPlaylist();
        boolean playerAutoPlay;
        if (playlist == null) {
            if (StringUtils.isEmpty(AudioPlayer.getInstance().getPlaylist())) {
                // player is empty; bail
                return;
            }

            // use the saved playlist
            playlist = updatedPlaylist;
            if (StringUtils.hasItems(playlist)) {
                // use the player's current playlist position and requestsVideo
                playlistPosition    = player.getCurrentIndex();
                requestsVideo       = player.wasVideoRequested();
                sharingData         = PlaylistLibrary.getSavedSharingData("SharingDataAudioPlayer");
                playerAutoPlay      = false;
            } else {
                playerAutoPlay      = true;
            }
        } else {
            // The player's current playlist is checked first; only when it does not match is the
            // saved copy compared and used.
            if (StringUtils.hasItems(AudioPlayer.getInstance().getPlaylist()) && PlaylistUtil.comparePlaylist(playlist, AudioPlayer.getInstance().getPlaylist())) {
                // the passed-in playlist matches the player's playlist; force the playlist to be null
                playlist = null;
            } else if (StringUtils.hasItems(updatedPlaylist) && PlaylistUtil.comparePlaylist(playlist, updatedPlaylist)) {
                // use the saved playlist instead
                playlist = updatedPlaylist;
            }

            // Autoplay is on whenever this handler came with its own playlist, whether or not it
            // matched.
            playerAutoPlay = true;
        }

        player.autoPlay     = playerAutoPlay;
        player.sharingData  = sharingData;
        player.setPlaylistAndIndex(playlist, playlistPosition, (this.type == HandlerType.PlayVideo) || requestsVideo);
        player.reshuffle();
    }

    @Override
    public void FeedLoadError(Exception e) {
        super.FeedLoadError(e);

        // on exception, stop playback
        AudioPlayer.getInstance().stopPlayback();

        MarginUtils.showToast(TheChurchApp.getAppContext().getResources().getString(R.string.error_default_title));
    }

    @Override
    public void FeedLoaded(String rawData, int status, Map<String, String> responseHeaders, boolean fromCache) {
        super.FeedLoaded(rawData, status, responseHeaders, fromCache);

        // Undoes the pendingStop flag set in loadData before the fetch, and notifies listeners of
        // the change.
        AudioPlayer.getInstance().pendingStop = false;
        AudioPlayer.getInstance().notifyChange();
        if (hasData()) {
            loadPlayer();
        }
    }

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null) {
            fragment = new MediaFragment(this);
        }

        return fragment;
    }

    @Override
    public Intent getIntent(Context context) {
        Intent intent = super.getIntent(context);
        // These flags bring an existing MediaActivity forward and reuse the top instance instead
        // of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    public ContentParser getParser() {
        return new PlaylistParser();
    }

    @Override
    public Class<?> getTargetActivityClass() {
        return MediaActivity.class;
    }

    @Override
    public boolean loadData() {
        // Does nothing while a download is running or after one finished; returns false only after
        // a failed download.
        if ((dataState != ActionHandler.DataState.DOWNLOADING) && (dataState != ActionHandler.DataState.DOWNLOAD_COMPLETE)) {
            if (dataState == ActionHandler.DataState.DOWNLOAD_FAILED) {
                return false;
            } else {
                autoPlay = true;
                // The position is settled before any load, because both the feed path and the
                // local path end in loadPlayer.
                playlistPosition = getOriginalPlaylistPosition();

                // Playback is paused and pendingStop raised so listeners know a new playlist is on
                // its way; FeedLoaded clears the flag.
                if (feedUri != null) {
                    // pause playback
                    AudioPlayer.pausePlayback();

                    // tell player that we are stopping
                    AudioPlayer.getInstance().pendingStop = true;
                    AudioPlayer.getInstance().notifyChange();

                    loadData(feedUri.toString() );
                } else {
                    // receive local playlist
                    dataState = ActionHandler.DataState.DOWNLOAD_COMPLETE;
                    loadPlayer();

                    HandlerFragment fragment = getFragment();
                    // The content is only refreshed when the fragment already has a view.
                    if ((fragment != null) && (fragment.getView() != null)) {
                        fragment.initializeContent();
                    }
                }
            }
        }

        return true;
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // Reads must mirror writeToParcel: base class state, the autoPlay byte, sharing data, then
        // the JSON string.
        autoPlay = (in.readByte() == 1);
        sharingData = SharingData.deserialize(in.readString());
        String json = in.readString();
        parseJson(json);
    }

    @Override
    public void resetFragment() {
        fragment = null;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeByte((byte) (autoPlay ? 1 : 0));
        out.writeString((sharingData != null) ? SharingData.serialize(sharingData) : null);
        // The rest of the handler state travels as the JSON from toJson and is restored by
        // parseJson in readFromParcel.
        out.writeString(this.toJson());
    }
}
