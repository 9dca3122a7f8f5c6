/*
 * Drives playback of a playlist through one ExoPlayer instance or, while a Google Cast session is
 * connected, through CastManager, and reports each change to keyed listeners and to data binding.
 * getInstance builds the single controller lazily: it creates the player, media session, HTTP data
 * source, cast listener and service binding. Callers supply items through setPlaylistAndIndex,
 * play or setCurrentIndex, which lead to prepareCurrentItem and loadCurrentItem: the URL is
 * resolved, a media source is built and the player is prepared. Player and cast callbacks then
 * move the state field from Preparing to Prepared and Started, and every other method reads that
 * field to decide what it may do. While playing, a once-a-second runnable publishes position and
 * buffering, saves state to SharedPreferences and records play tracking. The end of an item goes
 * through handlePlaybackEnded, which uses the repeat mode and shuffle order to pick the next item
 * or stops and clears the now-playing state.
 */
package com.lanmetra.thechurchapp.media;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Base64;
import android.util.Log;
import android.view.accessibility.CaptioningManager;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.databinding.BaseObservable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.MediaStatus;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.MediaPreferenceDelegate;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistUtil;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.AudioFocusHelper;
import com.lanmetra.util.HttpUtils;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.MarginUtils;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.UrlHelper;
import com.lanmetra.util.cast.CastManager;
import com.lanmetra.util.cast.CastPlaybackListener;
import com.lanmetra.util.cast.CastSessionListener;
import com.lanmetra.util.BitmapUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Controller for audio and video playback.
 */
public class AudioPlayer extends BaseObservable implements AudioFocusHelper.FocusListener,
        AudioFocusHelper.PlaybackControlListener, Player.Listener, CastPlaybackListener {

    /**
     * The single controller. getInstance creates and initializes it, and releaseAudioPlayer sets
     * it back to null, so the next getInstance call builds a new player from scratch.
     */
    private static AudioPlayer instance;
    /**
     * Listeners registered with persistent=true, under the same keys as listeners. The map is
     * static so it outlives releaseAudioPlayer, and initPlayer copies it into the next instance's
     * listener map.
     */
    private static HashMap<String, PlayerListener> persistentListeners = new HashMap<>();

    /**
     * True while a cast session is connected. Most playback methods below branch on it to address
     * either the local ExoPlayer or CastManager.
     */
    private boolean castActive = false;
    private CastSessionListener castListener = null;
    private boolean playbackEnabled = false;
    private boolean isBuffering;

    /**
     * Event types sent as the "eventType" extra of the local "playbackEvent" broadcast;
     * onTracksChanged sends CAPTIONS.
     */
    public enum PlaybackEvent {
        NONE,
        CAPTIONS
    }

    /**
     * Callbacks dispatched through notifyListeners. A listener is keyed by its class name plus
     * hashCode, so adding the same object twice has no effect.
     */
    public interface PlayerListener {
        void onPlayerStateChanged(PlayerState state);
        void onSeekComplete(AudioPlayer audioPlayer);
        void onBufferedChanged(int percent);
        void onPositionChanged(PlaylistItem playlistItem, int position, int duration);
        void onLocalAudioItemDeleted(final PlaylistItem playlistItem, final AudioPlayer audioPlayer);
        void onScan(AudioPlayer audioPlayer);
        /**
         * The item played to its end.
         */
        default void onPlaybackComplete(PlaylistItem playlistItem) {
        }
    }

    /**
     * cycleRepeatMode steps through these values as NONE, ALL, ONE and back to NONE. skipToNext
     * uses them to decide whether to advance, wrap to the start or replay the current item.
     */
    public enum RepeatMode {
        REPEAT_NONE,
        REPEAT_ONE,
        REPEAT_ALL
    }

    private SimpleExoPlayer player;
    private MediaSessionConnector mediaSessionConnector;

    private DataSource.Factory dataSourceFactory;

    /**
     * Central playback state. setState changes it and notifies listeners; stopInternal, pause,
     * completeSeek and onCastSessionChanged also assign it directly, which changes it without any
     * notification.
     */
    private PlayerState state = PlayerState.Idle;
    /**
     * The controller's own list. setPlaylist copies the caller's items into it rather than keeping
     * the caller's list.
     */
    private ArrayList<PlaylistItem> playlist = new ArrayList<>();
    public boolean restoreOnResume = false;
    private boolean mediaActivityVisible = false;
    private HashMap<String, PlayerListener> listeners;
    /**
     * Index into playlist of the item being played. setPlaylist sets it to -1 for a null or empty
     * list, and getCurrentItem then returns null.
     */
    private int currentIndex = 0;
    private int bufferedPercent = 0;
    /**
     * Current item length in milliseconds, as last read by updateDuration. -1 means unknown (the
     * initial value and after stopPlayback); 0 marks a local live stream.
     */
    private int duration = -1;
    /**
     * Count of player errors since the last startPlayback or setPlaylist; hasTooManyErrors becomes
     * true at the fourth.
     */
    private int errorCount = 0;

    /**
     * A permutation of playlist indices that shuffleIndex walks while shuffle is on. setPlaylist
     * builds it as 0..n-1 and reshuffle reorders it.
     */
    private ArrayList<Integer> shuffleOrder;
    private int shuffleIndex;
    private String currentUrl = null;

    /**
     * State held when a run of seeks began. seekTo records it only on the first seek, so repeated
     * seeks during a scan keep the original value. completeSeek uses it to restart, pause or
     * restore.
     */
    private PlayerState stateBeforeSeek = PlayerState.Idle;
    private Handler handler = new Handler();
    private Runnable progressUpdater;

    /**
     * Resume point in milliseconds, copied from the item's lastPlayedPosition when the item loads.
     * completeSeek sets it back to -1.
     */
    private int seekPosition = -1;
    /**
     * Set when pause arrives during preparation; handlePrepared then stops playback instead of
     * marking the item Prepared, and clears the flag.
     */
    private boolean prepareCanceled = false;
    private boolean serviceBound = false;
    public Bitmap albumArt = null;

    private boolean isPlayingFlag = false;
    private boolean allowSeek = false;
    private boolean showControls = false;
    private boolean showArtwork = false;
    private float playbackSpeed = 1.0f;
    private boolean isSavingState = false;
    private long lastSaveTime = 0;
    /**
     * Epoch milliseconds at which the current scan began; 0 means no scan is running (see
     * hasScanStarted).
     */
    private long scanStartTime = 0;
    private long lastTrackingTime = 0;
    /**
     * Last position passed to seekTo. getPosition returns it while Seeking or scanning instead of
     * the player's position.
     */
    private int seekTarget = 0;
    private boolean shuffleEnabled = false;
    private RepeatMode repeatMode = RepeatMode.REPEAT_NONE;
    /**
     * While set, isSessionActive reports true in any state.
     */
    public boolean pendingStop = false;
    private boolean scrubbing = false;
    private boolean pictureInPicture = false;
    private boolean bottomSheetOpen = false;
    private boolean scanRewind = false;

    public SharingData sharingData = null;
    public boolean videoRequested = false;
    /**
     * When true, handlePrepared starts playback as soon as preparation finishes. startPlayback and
     * handlePlaybackEnded set it; pause clears it.
     */
    public boolean autoPlay = false;

    private RemoteControlClient remoteControlClient;
    private ComponentName mediaButtonReceiver;

    private MediaPlaybackService service;
    /**
     * Connection to MediaPlaybackService. service stays null until onServiceConnected runs, and
     * startLocalPlayback checks it before starting the foreground service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            MediaPlaybackService.LocalBinder binder = (MediaPlaybackService.LocalBinder)service;
            AudioPlayer.this.service = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            service = null;
            serviceBound = false;
        }
    };

    private AudioFocusHelper audioFocus = new AudioFocusHelper();

    /**
     * One scan step every 250 ms while a scan started by startScan lasts.
     */
    private final Runnable scanStep = new Runnable() {
        @Override
        public void run() {
            // scan can call endScan, which clears scanStartTime, so this check stops the repeat
            // once the scan reaches position 0 or the buffered end.
            scan(scanRewind);
            if (hasScanStarted()) {
                handler.postDelayed(this, 250);
            }
        }
    };

    /**
     * Only registers for focus and remote-control callbacks and prepares helpers here; the
     * ExoPlayer itself is created by initPlayer, which getInstance calls after assigning instance.
     */
    private AudioPlayer() {
        audioFocus.addListener((AudioFocusHelper.FocusListener) this);
        audioFocus.addListener((AudioFocusHelper.PlaybackControlListener) this);
        listeners = new HashMap<>();
        progressUpdater = createProgressUpdater();
        mediaButtonReceiver = new ComponentName(TheChurchApp.getAppContext(), MediaIntentReceiver.class);
    }

    /**
     * Builds media session metadata by reading the singleton on each call. updateMediaSession
     * invalidates the session metadata after duration or artwork changes, so the session asks for
     * it again.
     */
    private static class MetadataProvider implements MediaSessionConnector.MediaMetadataProvider
    {
        @Override
        public MediaMetadataCompat getMetadata(Player player) {
            // No metadata is published while the player has nothing loaded.
            if (player.getCurrentTimeline().isEmpty()) {
                return null;
            }
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, AudioPlayer.getInstance().getDuration());

            Bitmap bitmap = AudioPlayer.getInstance().albumArt;
            if (bitmap != null) {
                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);
                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, bitmap);
            }

            // Title and subtitle are added only when present, so a null title leaves the key out
            // instead of storing null.
            PlaylistItem item = AudioPlayer.getInstance().getCurrentItem();
            if (item != null) {
                String title = item.title;
                if (title != null) {
                    builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
                    builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title);
                }

                String subtitle = item.getSubtitle();
                if (subtitle != null) {
                    builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle);
                }
            }

            return builder.build();
        }
    }

    /**
     * Checks instance first, because calling getInstance on a null instance would build a whole
     * player just to remove a listener.
     */
    public static void clearCastListener() {
        if (instance == null) {
            return;
        }

        // remove the cast listener
        if (AudioPlayer.getInstance().castListener != null) {
            CastManager.removeListener(AudioPlayer.getInstance().castListener);
            AudioPlayer.getInstance().castListener = null;
        }
    }

    /**
     * Stops the local player and returns to Idle, telling listeners about the state change.
     */
    private void resetPlayback() {
        stopInternal(true);
    }

    /**
     * Sets currentUrl for loadCurrentItem: the active media URL while casting; for local
     * audio-only playback of a finished download, the downloaded audio source; and, when that path
     * opens as an app asset, its asset URI.
     */
    private void resolveCurrentUrl() {
        this.currentUrl = this.getCurrentItem().getActiveMediaItemUrlString();

        if (this.castActive) {
            return;
        }
        else {
            if (!this.videoRequested && this.getCurrentItem().isDownloadComplete()) {
                this.currentUrl = this.getCurrentItem().getAudioSource();
            }
            // The descriptor only shows that the asset exists. It is closed right away, and the
            // player opens the URI form instead.
            AssetFileDescriptor descriptor = UrlHelper.openAssetFile(TheChurchApp.getAppContext(), this.currentUrl);
            if (descriptor != null) {
                this.currentUrl = UrlHelper.toAssetUri(this.currentUrl).toString();
                try {
                    descriptor.close();
                }
                catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * commit writes synchronously. loadPreferences reads these two keys back when the next player
     * is initialized.
     */
    private void persistRepeatAndShuffle() {
        SharedPreferences.Editor editor = TheChurchApp.getDefaultPreferences().edit();
        editor.putString("AudioPlayerPrefRepeat", this.repeatMode.toString());
        editor.putBoolean("AudioPlayerPrefShuffle", this.shuffleEnabled);
        editor.commit();
    }

    private void persistPlaybackSpeed() {
        SharedPreferences.Editor editor = TheChurchApp.getDefaultPreferences().edit();
        editor.putFloat("media_playback_speed", this.playbackSpeed);
        editor.commit();
    }

    /**
     * Moves to Started only when the item's URL can be cast; otherwise it stays in Preparing until
     * onCastPlayerStateChanged reports the receiver playing or buffering.
     */
    private void startCastPlayback() {
        getCurrentItem().cast(sharingData);
        setState(isCastable() ? PlayerState.Started : PlayerState.Preparing);
        progressUpdater.run();
    }

    private void startLocalPlayback() {
        // Create a local service if one doesn't exist, then start media playback after a short delay
        if (service == null) {
            // With no bound service, any half-bound connection is dropped and a new asynchronous
            // bind begins, then startPlayback is retried 100 ms later. startPlayback checks the
            // state again, so the retry does nothing if the player has moved to a state it cannot
            // start from. The weak reference keeps the delayed task from holding the controller.
            releaseService();
            bindService();
            WeakReference<AudioPlayer> weakThis = new WeakReference<>(this);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (weakThis.get() != null) {
                        weakThis.get().startPlayback();
                    }
                }
            }, 100);
            return;
        }
        // Start audio playback
        Log.d("MediaPlayback", "mediaPlayer.start (from state = " + state + ")");
        // setPlayWhenReady(true) starts the prepared local player; the state is set before the
        // foreground service starts so listeners see Started first.
        this.player.setPlayWhenReady(true);
        setState(PlayerState.Started);

        // Start the playback service in the foreground
        Intent serviceIntent = new Intent(TheChurchApp.getAppContext(), MediaPlaybackService.class);
        // The bound service's own context starts the foreground service, which is why this step
        // comes after the null check above.
        ContextCompat.startForegroundService(this.service, serviceIntent);

        updateTransportState(PlayerState.Started);
        setNotificationIcon(R.drawable.button_notification_pause);

        // seekPosition is -1 once completeSeek has run, so this seeks only while a resume point is
        // still pending.
        if (seekPosition > 0) {
            seekTo(seekPosition);
        }

        // Starts the once-a-second progress loop; it keeps going for as long as isPlayerActive
        // holds.
        progressUpdater.run();
    }

    /**
     * Stops and unbinds the playback service and removes the legacy remote-control client
     * (updateRemoteControl(null)).
     */
    private void releaseService() {
        if (service != null) {
            service.stopPlayback();
            service.stopSelf();
        }
        if (serviceBound) {
            TheChurchApp.getAppContext().unbindService(instance.serviceConnection);
            serviceBound = false;
        }

        updateRemoteControl(null);
    }

    /**
     * Recomputes isPlayingFlag: false in the Error, PlaybackCompleted and Stopped states;
     * otherwise whether the local player or the cast receiver reports buffering. notifyChange
     * fires only when the value actually changes.
     */
    private void updateBufferingFlag() {
        boolean isPlayingFlag = this.isPlayingFlag;
        if (state == PlayerState.Error ||
                state == PlayerState.PlaybackCompleted ||
                state == PlayerState.Stopped) {
            this.isPlayingFlag = false;
        }
        else {
            this.isPlayingFlag = isLocalPlayback() ? getPlayer().getPlaybackState() == Player.STATE_BUFFERING :
                    CastManager.getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING;
        }

        if (isPlayingFlag != this.isPlayingFlag) {
            notifyChange();
        }
    }

    /**
     * While casting, the duration is refreshed only for a castable item, so otherwise the last
     * value stays. Locally, a fixed-length item reports the player's duration and a dynamic (live)
     * window reports 0. Example: 183500 ms read from the player differs from the old -1, so the
     * media session and bindings refresh.
     */
    private void updateDuration() {
        int duration = this.duration;
        if (castActive) {
            if (isCastable()) {
                this.duration = CastManager.getDuration();
            }
        }
        else if (!player.isCurrentWindowDynamic()) {
            this.duration = (int)player.getDuration();
        }
        else {
            this.duration = 0;
        }

        if (duration != this.duration) {
            updateMediaSession();
            notifyChange();
        }
    }

    /**
     * Wraps a single listener call so notifyListeners can apply it to every registered listener.
     */
    abstract private class ListenerNotifier
    {
        abstract public void notifyListener(PlayerListener listener);
    }

    /**
     * listeners is null after releaseAudioPlayer, which turns any later notification into a no-op.
     */
    private void notifyListeners(ListenerNotifier listenerNotifier) {
        if (this.listeners != null) {
            for (Map.Entry<String, PlayerListener> entry : this.listeners.entrySet()) {
                PlayerListener listener = entry.getValue();
                listenerNotifier.notifyListener(listener);
            }
        }
    }

    public static void addListener(PlayerListener listener) {
        addListener(listener, false);
    }

    public static void addListener(PlayerListener listener, boolean persistent) {
        if (listener == null) {
            return;
        }

        // The key is the class name plus identity hash, so re-adding the same object keeps one
        // entry. A persistent listener goes into both maps.
        String listenerId = listener.getClass().toString() + Integer.toString(listener.hashCode());
        if (!AudioPlayer.getInstance().listeners.containsKey(listenerId)) {
            AudioPlayer.getInstance().listeners.put(listenerId, listener);
        }

        if (persistent) {
            if (!persistentListeners.containsKey(listenerId)) {
                persistentListeners.put(listenerId, listener);
            }
        }
    }

    /**
     * Removes the listener from both maps. The instance check avoids building a player just to
     * unregister.
     */
    public static void removeListener(PlayerListener listener) {
        if (listener == null) {
            return;
        }

        String listenerId = listener.getClass().toString() + Integer.toString(listener.hashCode());
        if (instance != null) {
            if (AudioPlayer.getInstance().listeners.containsKey(listenerId)) {
                AudioPlayer.getInstance().listeners.remove(listenerId);
            }
        }

        if (persistentListeners.containsKey(listenerId)) {
            persistentListeners.remove(listenerId);
        }
    }

    /**
     * The runnable holds the controller only weakly, so a pending post does not keep a released
     * player alive.
     */
    private Runnable createProgressUpdater() {
        final WeakReference<AudioPlayer> weakThis = new WeakReference<>(this);
        return new Runnable() {
            @Override
            public void run() {
                AudioPlayer localWeakThis = weakThis.get();
                if (localWeakThis == null) {
                    return;
                }

                // The loop reposts only while isPlayerActive, so pause, stop, seek or preparation
                // ends it. startLocalPlayback, startCastPlayback, resumeCast and the cast callback
                // start it again.
                if (isPlayerActive()) {
                    PlaylistItem item = localWeakThis.getCurrentItem();
                    if (item!= null) {
                        updateDuration();
                        updateItemPosition(item);
                        if (localWeakThis.player.getBufferedPercentage() != localWeakThis.bufferedPercent) {
                            localWeakThis.setBufferedPercent(localWeakThis.player.getBufferedPercentage());
                        }
                        // State is saved at most once every 10 s. Example: lastSaveTime 1000 ms
                        // means the next save happens on the first tick after 11000 ms.
                        // isSavingState skips the save while one is already running.
                        if (!localWeakThis.isSavingState && System.currentTimeMillis() > localWeakThis.lastSaveTime + 10000) {
                            Log.d("MediaPlayback", "Saving media playback state at position: " + item.lastPlayedPosition);
                            localWeakThis.saveState();
                        }
                        // Local play progress is recorded every 5 minutes (300000 ms).
                        // lastTrackingTime starts at 0 for each item, so the first tick of a new
                        // item records at once.
                        if (!localWeakThis.castActive && System.currentTimeMillis() > localWeakThis.lastTrackingTime + 1000 * 60 * 5) {
                            localWeakThis.trackPlayProgress(item);
                        }
                    }
                    localWeakThis.handler.postDelayed(this, 1000);
                }
            }
        };
    }

    /**
     * Publishes position and duration to listeners and keeps them on the item. Each media entry
     * stores the duration in seconds: 183500 ms becomes 183.5.
     */
    private void updateItemPosition(PlaylistItem item) {
        if (item == null || item.getActiveMediaItem() == null) {
            return;
        }
        final int position = getPosition();
        final int duration = getDuration();
        for (MediaSet.MediaItem mediaItem : item.media) {
            mediaItem.duration = duration / 1000.0f;
        }
        item.lastPlayedPosition = position;
        notifyListeners(new ListenerNotifier() {
            @Override public void notifyListener(PlayerListener listener) {
                listener.onPositionChanged(item,position, duration);
            }
        });
    }

    private void initPlayer() {
        String language = null;
        if (Locale.getDefault() != null) {
            language = Locale.getDefault().getLanguage();
        }
        // check for any caption settings
        CaptioningManager captioningManager =
                (CaptioningManager) TheChurchApp.getAppContext().getSystemService(Context.CAPTIONING_SERVICE);
        // A caption locale set in the system captioning settings overrides the device locale as
        // the preferred subtitle language.
        if (captioningManager != null && captioningManager.getLocale() != null) {
            language = captioningManager.getLocale().getLanguage();
        }

        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(TheChurchApp.getAppContext(), trackSelectionFactory);
        if (language != null) {
            DefaultTrackSelector.Parameters.Builder parametersBuilder = trackSelector.buildUponParameters();
            parametersBuilder.setPreferredTextLanguage(language);
            trackSelector.setParameters(parametersBuilder.build());
        }

        player = new SimpleExoPlayer.Builder(TheChurchApp.getAppContext()).setTrackSelector(trackSelector).build();
        player.addListener(this);

        // MediaSessionConnector keeps the framework media session in step with the player and
        // takes its metadata from MetadataProvider. Below Lollipop the connector stays null, and
        // the code below checks for that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaSession mediaSession = new MediaSession(TheChurchApp.getAppContext(), "media_player");
            MediaSessionCompat sessionCompat = MediaSessionCompat.fromMediaSession(TheChurchApp.getAppContext(), mediaSession);
            mediaSessionConnector = new MediaSessionConnector(sessionCompat);
            mediaSessionConnector.setMediaMetadataProvider(new MetadataProvider());
            mediaSessionConnector.setPlayer(player);
        }

        String userAgent = Util.getUserAgent(TheChurchApp.getAppContext(), "APP_KEY");
        // HTTP requests get 8 s connect and read timeouts, follow http/https redirects, and send
        // Cache-Control: no-cache.
        HttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory().setUserAgent(userAgent)
                .setConnectTimeoutMs(8000).setReadTimeoutMs(8000).setAllowCrossProtocolRedirects(true);
        httpFactory.setDefaultRequestProperties(Collections.singletonMap("Cache-Control", "no-cache"));

        dataSourceFactory = new DefaultDataSourceFactory(TheChurchApp.getAppContext(), null, httpFactory);

        // The cast state is read before initCastIfAvailable so local and cast branches agree from
        // the first call.
        castActive = CastManager.isConnected();

        initCastIfAvailable();
        bindService();
        // Persistent listeners from before a release are restored into the new instance.
        listeners.putAll(persistentListeners);
        loadPreferences();
        // reshuffle needs more than one item, so with the empty playlist of a new player it does
        // nothing and never touches shuffleOrder, which is still null.
        reshuffle();
    }

    /**
     * Used by the cast callbacks to ignore reports for an item this player cannot cast. It passes
     * true as canCast's second argument, which isCastable does not.
     */
    private boolean isCurrentItemCastPlayable() {
        PlaylistItem item = getCurrentItem();
        return item != null && CastManager.canCast(item.getActiveMediaItemUrlString(), true);
    }

    private void loadPreferences() {
        SharedPreferences preferences = TheChurchApp.getDefaultPreferences();
        // valueOf throws IllegalArgumentException for a name outside RepeatMode; the stored value
        // is written by persistRepeatAndShuffle with toString.
        repeatMode = RepeatMode.valueOf(preferences.getString("AudioPlayerPrefRepeat", RepeatMode.REPEAT_NONE.toString()));
        shuffleEnabled = preferences.getBoolean("AudioPlayerPrefShuffle", false);
    }

    private void loadSpeed() {
        setPlaybackSpeed(TheChurchApp.getDefaultPreferences().getFloat("media_playback_speed", 1.0f));
    }

    /**
     * Writes the now-playing playlist, index, video flag, error count and sharing data to
     * preferences under keys prefixed with the app key. loadSavedPlaylist, wasVideoRequested and
     * getSavedTrackIndex read them back.
     */
    private void saveState() {
        isSavingState = true;
        lastSaveTime = System.currentTimeMillis();
        // The playlist and item state are kept only while a session is active; otherwise the
        // item's saved state is removed, null is serialized in place of the playlist, and index -1
        // is stored.
        boolean savePlaylist = isSessionActive() && playlist.size() > 0;
        if (playlist.size() > 0 || hasTooManyErrors()) {
            PlaylistItem item = getCurrentItem();
            if (item != null) {
                if (savePlaylist) {
                    item.saveState();
                }
                else {
                    item.removeSavedState();
                }
            }
            String appKey = ApplicationInstance.getCurrentInstance().getAppKey();
            String serializedPlaylist = Base64.encodeToString(
                    PlaylistUtil.playlistToJson(savePlaylist ? playlist : null).getBytes(), Base64.DEFAULT);
            SharedPreferences.Editor editor = TheChurchApp.getDefaultPreferences().edit();
            editor.putInt(String.format("%s_now_playing_audio_track_index", appKey), savePlaylist ? currentIndex : -1);
            editor.putBoolean(String.format("%s_media_playback_saved_state_requests_video", appKey), videoRequested);
            editor.putString(String.format("%s_now_playing_playlist", appKey), serializedPlaylist);
            editor.putInt("AudioPlayerErrorCount", errorCount);
            editor.commit();
            PlaylistLibrary.saveSharingData("SharingDataAudioPlayer", sharingData);
        }
        isSavingState = false;
    }

    /**
     * Registers one cast session listener per instance and, if a session is already connected with
     * a castable item, takes up its playback through resumeCast.
     */
    public static void initCastIfAvailable() {
        if (instance == null || !CastManager.isAvailable()) {
            return;
        }

        if (getInstance().castListener == null) {
            getInstance().castListener = new CastSessionListener(AudioPlayer.getInstance());
            CastManager.addListener(AudioPlayer.getInstance().castListener);
        }

        getInstance().castActive = CastManager.isConnected();
        if (getInstance().castActive && getInstance().isCastable()) {
            getInstance().resumeCast();
        }
    }

    /**
     * Resets buffering and scan state and returns to Idle. With firePlayerStateChanged false the
     * state is assigned silently, which loadCurrentItem uses to reset before it announces
     * Preparing.
     */
    private void stopInternal(boolean firePlayerStateChanged) {
        this.bufferedPercent = 0;
        this.scanStartTime = 0;
        hideNotification();
        // Seeking is mapped to Prepared so it falls into the list below.
        if (this.state == PlayerState.Seeking) {
            this.state = PlayerState.Prepared;
        }

        // States outside this list, such as End or PlaybackLocationChanged, leave the player and
        // state as they are.
        if (this.state == PlayerState.Idle ||
                this.state == PlayerState.Prepared ||
                this.state == PlayerState.Preparing ||
                this.state == PlayerState.Started ||
                this.state == PlayerState.Paused ||
                this.state == PlayerState.Stopped ||
                this.state == PlayerState.PlaybackCompleted ||
                this.state == PlayerState.Error) {
            if (!castActive) {
                player.stop();
                player.setPlayWhenReady(false);
                // The media session is deactivated here and activated again by loadCurrentItem
                // once a new source is prepared.
                if (mediaSessionConnector != null && mediaSessionConnector.mediaSession != null) {
                    mediaSessionConnector.mediaSession.setActive(false);
                }
            }
            PlayerState newState = PlayerState.Idle;
            if (firePlayerStateChanged) {
                setState(newState);
            }
            else {
                this.state = newState;
            }
            updateBufferingFlag();
        }
    }

    /**
     * Binding is asynchronous: service stays null until onServiceConnected runs.
     */
    private void bindService() {
        if (service == null) {
            Context context = TheChurchApp.getAppContext();
            context.bindService(new Intent(context, MediaPlaybackService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Chooses the source type from the URL's last path segment. Example: a path ending in ".m3u8"
     * gives HLS, and a path with no recognizable extension whose media format is M3U8 is also
     * treated as HLS.
     */
    private MediaSource buildMediaSource() {
        Uri uri = Uri.parse(currentUrl);
        int type;
        String lastPathSegment = uri.getLastPathSegment();
        // Content types: C.CONTENT_TYPE_DASH, _SS (SmoothStreaming), _HLS, _OTHER
        if (StringUtils.isNotEmpty(lastPathSegment)) {
            type = Util.inferContentType(lastPathSegment);
        }
        else {
            type = C.CONTENT_TYPE_OTHER;
        }
        if (type == C.CONTENT_TYPE_OTHER && getCurrentItem().getActiveMediaItemFormat() == MediaSet.MediaFormat.M3U8) {
            type = C.CONTENT_TYPE_HLS;
        }

        // A finished audio download is played from its local file URL instead of the remote one.
        if (!videoRequested && getCurrentItem().isDownloadComplete()) {
            uri = Uri.parse(HttpUtils.toLocalFileUrl(currentUrl));
        }

        switch (type) {
            // DASH and SmoothStreaming come from the exoplayer-dash and -smoothstreaming modules,
            // which DefaultMediaSourceFactory finds at run time.
            case C.CONTENT_TYPE_DASH:
            case C.CONTENT_TYPE_SS:
                return new DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
            case C.CONTENT_TYPE_HLS:
                return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
            case C.CONTENT_TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
            default: {
                // Types other than the four handled above throw here.
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    /**
     * The scan step grows with time held: step = elapsed × 1.5 + 1000 ms, capped at 10000.
     * Example: at the start it is 1000 ms, after 2 s it is 4000 ms, and from 6 s on it stays at
     * 10000 ms.
     */
    private int computeScanAmount() {
        if (!hasScanStarted()) {
            scanStartTime = new Date().getTime();
        }

        double elapsed = (double)(new Date().getTime() - scanStartTime);
        int scanAmount = (int)((elapsed * 1.5) + 1000);
        scanAmount = Math.min(scanAmount, 10000);
        return scanAmount;
    }

    /**
     * Resets the player silently, then loads the current item. For cast it starts playback
     * straight away; locally it restores saved position and speed, builds the source and prepares
     * the player.
     */
    private void loadCurrentItem() {
        stopInternal(false);
        PlaylistItem item = getCurrentItem();
        if (item == null) {
            return;
        }

        // An item with no playable URL is marked Error; the state check below then returns before
        // any load.
        if (getCurrentItem().getActiveMediaItemUrlString() == null) {
            setState(PlayerState.Error);
            updateBufferingFlag();
        }

        // Continues only from Idle or Stopped, which stopInternal leaves unless the state was
        // outside its list.
        if (state != PlayerState.Idle && state != PlayerState.Stopped) {
            return;
        }

        // Preload any tracking data that we might have saved
        PlaylistItem existingItem = item.getSavedState();
        if (existingItem != null) {
            item.playTrackingData = existingItem.playTrackingData;
            item.lastPlayedPosition = existingItem.lastPlayedPosition;
            item.getActiveMediaItem().duration = existingItem.getActiveMediaItem().duration;
        }

        // The flags are reset before Preparing is announced, so listeners never see the previous
        // item's seek or buffering values with the new state.
        seekPosition = item.lastPlayedPosition;
        isPlayingFlag = false;
        lastTrackingTime = 0;
        allowSeek = false;
        setState(PlayerState.Preparing);
        updateActivityFlags();
        resolveCurrentUrl();
        if (castActive) {
            startPlayback();
            return;
        }
        else {
            MediaSet.MediaItem mediaItem = item.getActiveMediaItem();
            double duration = mediaItem != null ? mediaItem.duration : 0;
            // Tracking data is dropped when the known duration rounds down to 0 or less, or
            // exceeds Integer.MAX_VALUE. Example: a duration of 0.4 s floors to 0 and clears it.
            if (item != null && item.playTrackingData != null && (Math.floor(duration) <= 0 || duration > Integer.MAX_VALUE)) {
                item.playTrackingData = null;
            }

            // Applies the persisted speed; setPlaybackSpeed does nothing when it equals the
            // current field.
            loadSpeed();

            // The resume seek is issued before prepare, which moves the state to Seeking with
            // stateBeforeSeek Preparing, so isPreparing stays true until the player is ready.
            boolean restored = seekPosition > 0;
            if (restored) {
                seekTo(seekPosition);
            }
            MediaSource mediaSource = buildMediaSource();
            // The second argument is resetPosition: false when restoring, so the seek above is
            // kept instead of starting at 0.
            player.prepare(mediaSource, !restored, true);
            if (mediaSessionConnector != null && mediaSessionConnector.mediaSession != null) {
                mediaSessionConnector.mediaSession.setActive(true);
            }
        }
    }

    /**
     * Takes over an already-running cast session: mirrors its playing or paused state, reads
     * duration and position, and starts the progress loop.
     */
    private void resumeCast() {
        setState(CastManager.isPlaying() ? PlayerState.Started : PlayerState.Paused);
        updateDuration();
        updateItemPosition(AudioPlayer.getInstance().getCurrentItem());
        progressUpdater.run();
    }

    private void setNotificationIcon(int icon) {
        if (service != null) {
            service.setPlayPauseIcon(icon);
        }
    }

    /**
     * Loads the item's artwork asynchronously, stores it in albumArt, and refreshes the
     * notification and media session. A null item clears the art, but only while the service is
     * bound.
     */
    private void updateServiceArtwork(PlaylistItem item) {
        if (item != null) {
            String imageSrc = item.getAlbumArtSource();
            if (StringUtils.isNotEmpty(imageSrc)) {
                final ArrayList<Bitmap> artwork = new ArrayList<>();
                ImageLoader.loadBitmaps(artwork, imageSrc, true, new ImageLoader.Listener() {
                    @Override
                    public void onImageLoadFailed(ImageView image) {}
                    @Override
                    public void onImageLoaded(ImageView image, boolean fromCache) {
                        if (artwork.size() > 0) {
                            Bitmap bitmap = artwork.get(0);
                            albumArt = BitmapUtils.copy(bitmap);
                            if (service != null) {
                                service.refreshNotification();
                            }

                            updateMediaSession();
                        }
                    }
                });
            }
        }
        else {
            if (service != null) {
                albumArt = null;
                service.refreshNotification();
                updateMediaSession();
            }
        }
    }

    /**
     * Sends the item's artwork to the legacy remote-control client once it loads; the client may
     * have been removed by then, hence the null check.
     */
    private void updateRemoteArtwork(PlaylistItem item) {
        if (item != null) {
            String imageSrc = item.getAlbumArtSource();
            if (StringUtils.isNotEmpty(imageSrc)) {
                final ArrayList<Bitmap> artwork = new ArrayList<>();
                ImageLoader.loadBitmaps(artwork, imageSrc, true, new ImageLoader.Listener() {
                    @Override
                    public void onImageLoadFailed(ImageView image) {}
                    @Override
                    public void onImageLoaded(ImageView image, boolean fromCache) {
                        if (artwork.size() > 0) {
                            Bitmap bitmap = artwork.get(0);
                            if (remoteControlClient != null) {
                                remoteControlClient.editMetadata(false)
                                        .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, BitmapUtils.copy(bitmap))
                                        .apply();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Keeps the legacy RemoteControlClient in step: unregistered while casting or with no item,
     * otherwise registered for media-button broadcasts and filled with transport flags, title,
     * subtitle and artwork.
     */
    private void updateRemoteControl(PlaylistItem item) {
        if (castActive || item == null) {
            if (remoteControlClient != null) {
                updateTransportState(PlayerState.Stopped);
                AudioManager audioManager = (AudioManager)TheChurchApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);
                audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
                audioManager.unregisterRemoteControlClient(remoteControlClient);
                remoteControlClient = null;
            }
        }
        else {
            AudioManager audioManager = (AudioManager)TheChurchApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);
            audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
            if (remoteControlClient == null) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                intent.setComponent(mediaButtonReceiver);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(TheChurchApp.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                remoteControlClient = new RemoteControlClient(pendingIntent);
                audioManager.registerRemoteControlClient(remoteControlClient);
            }
            // The client exists at this point, so updateTransportState only sets PLAYING and does
            // not call back here.
            updateTransportState(PlayerState.Started);
            remoteControlClient.setTransportControlFlags(
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                    RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                    RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                    RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                    RemoteControlClient.FLAG_KEY_MEDIA_STOP);
            remoteControlClient.editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, item.title)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, item.getSubtitle())
                    .apply();
            updateRemoteArtwork(item);
        }
    }

    /**
     * Maps player states to the legacy client's playback states, ignoring the others. With no
     * client, a Started report creates one through updateRemoteControl.
     */
    private void updateTransportState(PlayerState playerState) {
        if (!castActive) {
            if (remoteControlClient != null) {
                switch (playerState) {
                    case Started:
                        remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                        break;
                    case Paused:
                        remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                        break;
                    case Stopped:
                        remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                        break;
                }
            }
            else if (playerState == PlayerState.Started) {
                updateRemoteControl(getCurrentItem());
            }
        }
    }

    /**
     * Stores the percentage and tells listeners. Listeners receive getBufferedPercent, which is
     * 100 while casting.
     */
    private void setBufferedPercent(int percent) {
        bufferedPercent = percent;
        final AudioPlayer audioPlayer = this;
        notifyListeners(new ListenerNotifier() {
            @Override public void notifyListener(PlayerListener listener) {
                listener.onBufferedChanged(audioPlayer.getBufferedPercent());
            }
        });
    }

    /**
     * Creates tracking data on first use and records the item's last played position; trackEvent
     * depends on that data existing.
     */
    private void trackPlayProgress(PlaylistItem item) {
        if (item.playTrackingData == null) {
            item.playTrackingData = new PlayTrackingData(item);
        }
        item.playTrackingData.trackPlayPosition(item.lastPlayedPosition);
        lastTrackingTime = System.currentTimeMillis();
    }

    //region Public methods

    public static AudioPlayer getInstance() {
        // instance is assigned before initPlayer runs because initPlayer calls
        // initCastIfAvailable, which returns early while instance is null and otherwise calls
        // getInstance. This order lets it reach the new player without building a second one.
        if (instance == null) {
            instance = new AudioPlayer();
            instance.initPlayer();
        }
        return instance;
    }

    /**
     * Pauses playback if the player exists.
     */
    public static void pausePlayback() {
        // The external variant of pause, so listeners are told of the Paused state.
        if (instance != null) {
            instance.pause(true);
        }
    }

    /**
     * Releases the player if it is not in use; otherwise saves its state.
     */
    public static void releaseAudioPlayer() {
        if (instance == null) {
            return;
        }

        // Releases only when there is no active session and audio focus loss has neither paused
        // nor ducked playback. With an active session, only the state is saved; otherwise nothing
        // happens.
        if (!getInstance().isSessionActive() && !getInstance().audioFocus.pausedByFocusLoss && !getInstance().audioFocus.duckedByFocusLoss) {
            instance.saveState();

            clearCastListener();

            instance.releaseService();

            Log.d("MediaPlayback", "Releasing Audio Player as the app is closing and it's not in use");
            Log.d("MediaPlayback", "mediaPlayer.release");
            // stopPlayback runs before release because it calls player.stop, and the listener is
            // removed so release triggers no further callbacks into this object.
            instance.stopPlayback();
            instance.player.removeListener(instance);
            instance.player.release();

            if (instance.mediaSessionConnector != null) {
                instance.mediaSessionConnector.setPlayer(null);
                instance.mediaSessionConnector.mediaSession.release();
            }
            instance.mediaSessionConnector = null;

            // The End state plus a null instance means the next getInstance call builds a fresh
            // controller.
            instance.state = PlayerState.End;
            instance.listeners = null;
            instance.dataSourceFactory = null;
            instance.albumArt = null;
            // setPlaylist(null) sets currentIndex to -1, so the index is reset to 0 afterwards.
            instance.setPlaylist(null);
            instance.currentIndex = 0;
            instance.remoteControlClient = null;
            instance = null;
        }
        else if (getInstance().isSessionActive()) {
            instance.saveState();
        }
    }

    /**
     * Returns null when there is no current app instance or nothing was saved.
     */
    public ArrayList<PlaylistItem> loadSavedPlaylist() {
        ArrayList<PlaylistItem> savedPlaylist = null;
        ApplicationInstance app = ApplicationInstance.getCurrentInstance();
        if (app == null) {
            return null;
        }
        String serializedPlaylist = TheChurchApp.getDefaultPreferences().getString(String.format("%s_now_playing_playlist", app.getAppKey()), null);
        if (serializedPlaylist != null) {
            String decoded = new String(Base64.decode(serializedPlaylist, Base64.DEFAULT));
            // The stored text may be legacy XML or JSON; each is read by its own parser.
            if (StringUtils.isLegacyXml(decoded)) {
                savedPlaylist = PlaylistUtil.deserializePlaylistFromLegacyXML(decoded);
            }
            else {
                savedPlaylist = PlaylistUtil.playlistFromJson(decoded);
            }
        }
        return savedPlaylist;
    }

    public boolean hasSavedPlaylist() {
        List<PlaylistItem> savedPlaylist = loadSavedPlaylist();
        return savedPlaylist != null && savedPlaylist.size() > 0;
    }

    public boolean wasVideoRequested() {
        ApplicationInstance app = ApplicationInstance.getCurrentInstance();
        if (app == null) {
            return false;
        }
        return TheChurchApp.getDefaultPreferences().getBoolean(String.format("%s_media_playback_saved_state_requests_video", app.getAppKey()), false);
    }

    public SharingData getSharingData() {
        return this.sharingData;
    }

    public float getPlaybackSpeed() {
        return this.playbackSpeed;
    }

    public PlayerState getState() {
        return state;
    }

    /**
     * In order mode, a next item exists while currentIndex + 1 is inside the playlist; with
     * shuffle on, shuffleIndex is checked instead. Example: 3 items and currentIndex 2 gives
     * false.
     */
    public boolean hasNext() {
        return (shuffleEnabled && playlist.size() > shuffleIndex + 1) || (!shuffleEnabled && playlist.size() > currentIndex + 1);
    }

    public boolean hasPrevious() {
        return (shuffleEnabled && shuffleIndex > 0) || (!shuffleEnabled && currentIndex > 0);
    }

    public void updateMediaSession() {
        if (mediaSessionConnector != null) {
            mediaSessionConnector.invalidateMediaSessionMetadata();
        }
    }

    /**
     * True for any state that holds a loaded or loading item (Error included), or while
     * pendingStop is set. saveState and releaseAudioPlayer use it to decide whether to keep the
     * playlist.
     */
    public boolean isSessionActive() {
        return state == PlayerState.Error ||
                state == PlayerState.Seeking ||
                state == PlayerState.Prepared ||
                state == PlayerState.Preparing ||
                state == PlayerState.Paused ||
                state == PlayerState.Started ||
                state == PlayerState.Stopped ||
                pendingStop;
    }

    public boolean isPlaying() {
        return isPlayingFlag;
    }

    /**
     * An item counts as downloaded when its active media is downloadable and its audio URL equals
     * that media's URL.
     */
    public boolean isItemDownloaded() {
        PlaylistItem item = getInstance().getCurrentItem();
        MediaSet.MediaItem mediaItem = item != null ? item.getActiveMediaItem() : null;
        return mediaItem != null && mediaItem.isDownloadable() && item != null && item.getAudioUrl() != null &&
               item.getAudioUrl().toString().equals(mediaItem.url.toString());
    }

    /**
     * Seeking, Preparing and Started make playOrResume do nothing and mark the screen as busy for
     * updateActivityFlags.
     */
    public boolean isBusy() {
        return state == PlayerState.Seeking || state == PlayerState.Preparing || state == PlayerState.Started;
    }

    public boolean isCastable() {
        PlaylistItem item = getCurrentItem();
        return item != null && CastManager.canCast(item.getActiveMediaItemUrlString());
    }

    public boolean isPlaybackEnabled() {
        return playbackEnabled;
    }

    /**
     * Stopped, Seeking, Preparing and Error give false. In the listed states, cast requires
     * Started and a castable item, while local playback reports the player's play-when-ready flag.
     * The progress loop runs on this answer.
     */
    public boolean isPlayerActive() {
        if (state == PlayerState.Stopped) {
            return false;
        }
        else if (state == PlayerState.Idle || state == PlayerState.Prepared || state == PlayerState.Started || state == PlayerState.Paused || state == PlayerState.PlaybackCompleted) {
            if (castActive) {
                return state == PlayerState.Started && isCastable();
            }
            else {
                return player.getPlayWhenReady();
            }
        }
        return false;
    }

    public boolean isReadyToStart() {
        return state == PlayerState.Prepared ||
                state == PlayerState.Started ||
                state == PlayerState.Paused ||
                state == PlayerState.PlaybackCompleted;
    }

    /**
     * A seek issued while still preparing (the resume seek in loadCurrentItem) still counts as
     * preparing, so a READY report still runs handlePrepared.
     */
    public boolean isPreparing() {
        return state == PlayerState.Preparing || (state == PlayerState.Seeking && stateBeforeSeek == PlayerState.Preparing);
    }

    public void navigateToPlaylist(Context context) {
        PlaylistHandler.createHandlerForLoadedPlaylist().navigate(context);
    }

    public boolean hasScanStarted() {
        return scanStartTime != 0;
    }

    public boolean isSharingActive() {
        SharingData sharingData = getInstance().getSharingData();
        return sharingData != null && sharingData.isShareable();
    }

    /**
     * A match counts only while a session is active or a saved playlist exists, so a stale current
     * item is not reported after everything is cleared.
     */
    public boolean isCurrentItem(PlaylistItem playlistItem) {
        boolean isCurrentItem = isSessionActive() || hasSavedPlaylist();
        return isCurrentItem && playlistItem != null && playlistItem.matches(getCurrentItem());
    }

    public boolean isShuffleEnabled() {
        return shuffleEnabled;
    }

    public boolean hasTooManyErrors() {
        return errorCount > 3;
    }

    /**
     * A seek issued during preparation or from Prepared or Idle with a pending resume point is a
     * restore. Its target is kept as the item's position; otherwise the player's position is used.
     * A restore or a seek that interrupted playback then resumes playback, or pauses when autoPlay
     * is off. Other seeks return to stateBeforeSeek unless that was Idle. While a scan runs, only
     * listeners are told.
     */
    public void completeSeek() {
        if (!hasScanStarted()) {
            boolean restored = seekPosition > 0 && (stateBeforeSeek == PlayerState.Preparing || stateBeforeSeek == PlayerState.Prepared || stateBeforeSeek == PlayerState.Idle);
            PlaylistItem item = getCurrentItem();
            if (item != null) {
                item.lastPlayedPosition = restored ? seekPosition : getPosition();
            }
            seekPosition = -1;
            if (state == PlayerState.Seeking && !isPreparing()) {
                if (stateBeforeSeek != state && (stateBeforeSeek == PlayerState.Started || restored)) {
                    Log.d("MediaPlayback", "Seek complete! Restarting.");
                    state = PlayerState.Paused;
                    if (restored && !autoPlay) {
                        if (isPlayerActive()) {
                            pausePlayback();
                        }
                    }
                    else {
                        startPlayback();
                    }
                }
                else if (stateBeforeSeek != PlayerState.Idle) {
                    state = stateBeforeSeek;
                }
            }
        }
        updateActivityFlags();
        final AudioPlayer audioPlayer = this;
        notifyListeners(new ListenerNotifier() {
            @Override public void notifyListener(PlayerListener listener) {
                listener.onSeekComplete(audioPlayer);
            }
        });
    }

    /**
     * REPEAT_ONE replays the current item without moving the indices. Otherwise the indices
     * advance when a next item exists, or wrap to 0 under REPEAT_ALL. With shuffle on,
     * currentIndex is then read from shuffleOrder.
     */
    public void skipToNext() {
        boolean itemChanged = false;
        if (repeatMode == RepeatMode.REPEAT_ONE) {
            stopPlayback();
            itemChanged = true;
        }
        else if (hasNext()) {
            stopPlayback();
            shuffleIndex++;
            currentIndex++;
            itemChanged = true;
        }
        else if (repeatMode == RepeatMode.REPEAT_ALL) {
            stopPlayback();
            shuffleIndex = 0;
            currentIndex = 0;
            itemChanged = true;
        }

        if (itemChanged) {
            if (shuffleEnabled) {
                currentIndex = shuffleOrder.get(shuffleIndex);
            }
            // The new item starts from the beginning instead of a saved position.
            getCurrentItem().lastPlayedPosition = 0;
            prepareCurrentItem();
        }
    }

    /**
     * With shuffle on, the step goes back in shuffleOrder. Example: order [2,0,3,1] with
     * shuffleIndex 2 moves to shuffleIndex 1 and currentIndex 0. Otherwise currentIndex drops by
     * 1.
     */
    public void skipToPrevious() {
        if (hasPrevious()) {
            stopPlayback();
            int newItemIndex = 0;
            if (shuffleEnabled) {
                newItemIndex = shuffleIndex - 1;
                shuffleIndex = newItemIndex;
                newItemIndex = shuffleOrder.get(newItemIndex);
            }
            else {
                newItemIndex = currentIndex - 1;
            }
            this.currentIndex = newItemIndex;
            getCurrentItem().lastPlayedPosition = 0;
            prepareCurrentItem();
        }
    }

    /**
     * Does nothing while busy; starts an item that is ready, otherwise prepares the current item.
     */
    public void playOrResume() {
        if (!isBusy()) {
            if (isReadyToStart()) {
                startPlayback();
            }
            else {
                prepareCurrentItem();
            }
        }
    }

    //endregion

    //region Override Methods

    // Listener callbacks
    @Override public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }

    @Override public void onCastPlayerStateChanged(int playbackState, boolean playWhenReady) {
        // Reports for an item this player cannot cast are ignored.
        if (!isCurrentItemCastPlayable()) {
            return;
        }
        switch (playbackState) {
            case MediaStatus.PLAYER_STATE_IDLE:
                // IDLE is also reported for stops and errors; only the FINISHED reason ends the
                // item.
                if (CastManager.getMediaStatus().getIdleReason() == MediaStatus.IDLE_REASON_FINISHED) {
                    handlePlaybackEnded();
                }
                break;
            case MediaStatus.PLAYER_STATE_PLAYING:
            case MediaStatus.PLAYER_STATE_BUFFERING:
                // The first playing or buffering report after casting begins completes
                // preparation. Without autoPlay, playback is paused right away.
                if (state == PlayerState.Preparing) {
                    handlePrepared();
                    if (!autoPlay) {
                        pausePlayback();
                    }
                }
                else if (state == PlayerState.Seeking) {
                    completeSeek();
                }
                else if (state != PlayerState.Started) {
                    setState(PlayerState.Started);
                    progressUpdater.run();
                }
                updateBufferingFlag();
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                if (state == PlayerState.Seeking) {
                    completeSeek();
                }
                else if (state != PlayerState.Paused) {
                    setState(PlayerState.Paused);
                }
                updateBufferingFlag();
                break;
        }
    }

    /**
     * The local player's error is logged with a reason taken from its source, renderer or
     * unexpected cause, by type. Up to three errors reset and reload the item; from the fourth on,
     * a toast is shown instead. Example: with errorCount 3, the next error makes it 4 and stops
     * the retries.
     */
    @Override public void onPlayerError(PlaybackException playbackError) {
        ExoPlaybackException error = (ExoPlaybackException) playbackError;
        String errorReason = "";
        switch (error.type) {
            case ExoPlaybackException.TYPE_SOURCE:
                errorReason = error.getSourceException().getMessage();
                break;
            case ExoPlaybackException.TYPE_RENDERER:
                errorReason = error.getRendererException().getMessage();
                break;
            case ExoPlaybackException.TYPE_UNEXPECTED:
                errorReason = error.getUnexpectedException().getMessage();
                break;
        }
        Log.e("MediaPlayback", "A media player error has occurred.\n\tError: " +
                Integer.toString(error.type) + "\n\tReason: " + errorReason);
        errorCount++;
        setState(PlayerState.Error);
        updateBufferingFlag();
        if (hasTooManyErrors()) {
            MarginUtils.showToast(TheChurchApp.getAppContext().getResources().getString(R.string.error_default_title));
        }
        else {
            resetPlayback();
            prepareCurrentItem();
        }
    }

    @Override public void onTimelineChanged(Timeline timeline, int reason) {

    }

    /**
     * Receivers of the local "playbackEvent" broadcast learn that the track list, and with it the
     * caption tracks, may have changed.
     */
    @Override public void onTracksChanged(Tracks tracks) {
        Intent intent = new Intent("playbackEvent");
        intent.putExtra("eventType", PlaybackEvent.CAPTIONS);
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent);
    }

    @Override public void onIsLoadingChanged(boolean isLoading) {

    }

    /**
     * Told of playback state changes only: 2.19.1 delivers the play-when-ready variant after the
     * callback that caused it, so an ended item's pause would end the next item too.
     */
    @Override public void onPlaybackStateChanged(int playbackState) {
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                updateBufferingFlag();
                break;
            case Player.STATE_READY:
                if (isPreparing()) {
                    handlePrepared();
                }
                updateBufferingFlag();
                break;
            case Player.STATE_ENDED:
                // Skips an ENDED report once the item is already complete, so the end is not
                // handled twice.
                if (state != PlayerState.PlaybackCompleted) {
                    handlePlaybackEnded();
                }
                break;
        }
    }

    @Override public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    /**
     * On the local player, a completed seek arrives as a position discontinuity.
     */
    @Override public void onPositionDiscontinuity(int reason) {
        if (getState() == PlayerState.Seeking) {
            completeSeek();
        }
    }

    @Override public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override public void onRepeatModeChanged(int repeatMode) {
    }

    /**
     * Maps requested states from the focus helper to play, pause or stop; other states are
     * ignored.
     */
    @Override public void onPlayerStateRequested(PlayerState playerState) {
        switch (playerState) {
            case Started:
                getInstance().playOrResume();
                break;
            case Paused:
                pausePlayback();
                break;
            case Stopped:
                stopPlayback();
                break;
        }
    }

    @Override public void onPlayRequested() {
        startPlayback();
    }

    @Override public boolean canCastCurrentItem() {
        return isCurrentItemCastPlayable();
    }

    @Override public void onPlaybackError() {
        setState(PlayerState.Error);
        updateBufferingFlag();
        resetPlayback();
    }

    @Override public boolean isLocalPlayback() {
        return !castActive;
    }

    /**
     * Connecting to a cast session with a castable item takes over the remote playback as is.
     * Otherwise a ready item on the old side is stopped, noting in autoPlay whether it was
     * playing, and the active media is reset. The item is prepared again unless cast has just
     * started with nothing to resume.
     */
    @Override public void onCastSessionChanged(boolean castActive)
    {
        if (castActive && this.isCastable()) {
            this.castActive = castActive;
            this.resumeCast();
            return;
        }
        if (this.isReadyToStart() && this.castActive != castActive) {
            this.autoPlay = this.isPlayerActive();
            // PlaybackLocationChanged is one of the states stopPlayback accepts, so the stop goes
            // through.
            this.state = PlayerState.PlaybackLocationChanged;
            this.stopPlayback();
        }
        this.castActive = castActive;
        if (this.getCurrentItem() != null) {
            this.getCurrentItem().resetActiveMediaItem();
        }
        if (castActive && !this.autoPlay) {
            return;
        }
        this.prepareCurrentItem();
    }

    @Override public boolean isPlaybackBusy() {
        return this.isBusy();
    }

    //endregion

    /**
     * Plays the specified list at the specified index
     * @param playlist A list of playlist items.
     * @param index The index to start playback.
     */
    public void setPlaylistAndIndex(List<PlaylistItem> playlist, int index, boolean requestVideo) {
        // With neither a new nor a current playlist there is nothing to play. An empty new
        // playlist means reuse the current one along with its video flag.
        if (!StringUtils.hasItems(playlist) && !StringUtils.hasItems(this.playlist)) {
            return;
        }

        if (getCurrentItem() != null) {
            saveState();
        }

        if (!StringUtils.hasItems(playlist)) {
            playlist = this.playlist;
            requestVideo = videoRequested;
        }

        // Each item drops its previously chosen media and gets a delegate that asks this
        // controller whether playback is local. The delegate holds the controller weakly. Items
        // with an UNKNOWN download state are treated as online files.
        for (PlaylistItem item : playlist) {
            item.resetActiveMediaItem();
            if (item.media != null) {
                final WeakReference<AudioPlayer> weakThis = new WeakReference<>(this);
                item.media.preferenceDelegate = new MediaPreferenceDelegate() {
                    @Override public boolean isLocalPlayback(MediaSet mediaSet) {
                        return weakThis.get() != null && weakThis.get().isLocalPlayback();
                    }
                };
            }
            if (item.downloadState == PlaylistItem.DownloadState.UNKNOWN) {
                item.downloadState = PlaylistItem.DownloadState.ONLINE_FILE;
            }
        }

        // Clamps the index into range. Example: with 4 items, 7 becomes 3 and -2 becomes 0.
        index = Math.min(Math.max(index, 0), playlist.size() - 1);
        boolean restartIfPlaying = false;
        // The same playlist, video flag and index only resume or start the item; any other change
        // stops it and prepares the new index.
        if (PlaylistUtil.comparePlaylist(this.playlist, playlist)) {
            restartIfPlaying = videoRequested == requestVideo && currentIndex == index;
        }
        else {
            setPlaylist(playlist);
        }

        videoRequested = requestVideo;
        if (restartIfPlaying) {
            playOrResume();
        }
        else {
            stopPlayback();
            currentIndex = index;
            if (shuffleEnabled) {
                // Finds where the chosen index sits in the shuffle order so shuffled next and
                // previous continue from it.
                shuffleIndex = shuffleOrder.indexOf(index);
            }
            prepareCurrentItem();
        }
    }

    public void setCurrentIndex(int index) {
        // The same index, or one past the end, leaves playback unchanged.
        if (playlist == null || index == currentIndex || index >= getPlaylistSize()) {
            return;
        }
        stopPlayback();
        currentIndex = index;
        if (shuffleEnabled) {
            shuffleIndex = shuffleOrder.indexOf(index);
        }
        prepareCurrentItem();
    }

    public List<PlaylistItem> getPlaylist() {
        return playlist;
    }

    public void setShowControls(boolean showControls) {
        this.showControls = showControls;
        notifyChange();
    }

    public void setBuffering(boolean isBuffering) {
        this.isBuffering = isBuffering;
        notifyChange();
    }

    public boolean isBufferingFlag() { return isBuffering; }

    /**
     * Replaces the contents, resets the error count and index, and rebuilds shuffleOrder as
     * 0..n-1. It does not reshuffle.
     */
    public void setPlaylist(List<PlaylistItem> playlist) {
        // Passing this controller's own list returns at once; otherwise clear would empty it
        // before addAll copies from it.
        if (playlist == this.playlist) {
            return;
        }
        this.playlist.clear();
        if (playlist == null || playlist.isEmpty()) {
            currentIndex = -1;
            shuffleIndex = -1;
            return;
        }
        this.playlist.addAll(playlist);
        errorCount = 0;
        currentIndex = 0;
        shuffleIndex = 0;
        shuffleOrder = new ArrayList<>(this.playlist.size());
        for (int i = 0; i < this.playlist.size(); i++) {
            shuffleOrder.add(i);
        }
    }

    /**
     * Plays a single item as a one-item playlist, replacing whatever was loaded.
     */
    private void playItem(PlaylistItem item) {
        resetPlayback();
        ArrayList<PlaylistItem> playlist = new ArrayList<>();
        playlist.add(item);
        setPlaylist(playlist);
        prepareCurrentItem();
    }

    private void prepareCurrentItem() {
        PlaylistItem item = getCurrentItem();
        if (item == null) {
            return;
        }

        // Items stored under this external path need the storage permission. Without it, the
        // permission is requested and nothing is loaded, so the caller must ask again once it is
        // granted.
        if (item.downloadedFilePath != null && item.downloadedFilePath.contains("/Android/data/mediaapp/media/")) {
            if (!TheChurchApp.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                TheChurchApp.requestPermissionIfNeeded(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return;
            }
        }

        // While casting a castable item without autoPlay, nothing is reloaded, which keeps the
        // receiver's current playback.
        boolean forceUpdate = !this.castActive || !this.isCastable() || this.autoPlay;
        if (forceUpdate) {
            this.updateRemoteControl(item);
            this.updateServiceArtwork(item);
            this.loadCurrentItem();
        }
    }

    /**
     * Persists the new speed and applies it with pitch 1.0. Passing the current speed does
     * nothing.
     */
    public void setPlaybackSpeed(float playbackSpeed) {
        if (this.playbackSpeed != playbackSpeed) {
            this.playbackSpeed = playbackSpeed;
            this.persistPlaybackSpeed();
            getPlayer().setPlaybackParameters(new PlaybackParameters(playbackSpeed, 1.0f));
            notifyChange();
        }
    }

    /**
     * Stops and clears local audio playback when the deleted file is the one being played.
     * Listeners are told of the deletion in every case.
     */
    public void handleItemDeleted(final PlaylistItem item) {
        final PlaylistItem currentItem = getCurrentItem();
        if (item.matches(currentItem)) {
            if (currentUrl != null && currentUrl.equals(item.downloadedFilePath) && !castActive && !videoRequested) {
                stopPlayback();
                // A playlist entry that is a different object from the library's current item
                // keeps the playlist and only loses its offline data. Otherwise the playlist is
                // emptied.
                boolean wasSynchedPlaylist = playlist.get(currentIndex) != currentItem;
                if (!wasSynchedPlaylist) {
                    resetPlayback();
                }
                saveState();
                if (wasSynchedPlaylist) {
                    playlist.get(currentIndex).clearOfflineData();
                }
                else {
                    setPlaylist(null);
                }
                MarginUtils.clearNowPlaying();
            }
        }

        final AudioPlayer self = this;
        notifyListeners(new ListenerNotifier() {
            @Override public void notifyListener(PlayerListener listener) {
                listener.onLocalAudioItemDeleted(item, self);
            }
        });
    }

    /**
     * Records a playback event for the current item.
     *
     * @param event The event to track
     */
    public void trackEvent(String event) {
        // Events are not recorded while casting, nor before trackPlayProgress has created tracking
        // data for the item.
        if (castActive) {
            return;
        }
        PlaylistItem item = getCurrentItem();
        long position = getPosition();
        if (item != null && item.playTrackingData != null) {
            item.playTrackingData.trackEvent(event, position);
        }
    }

    /**
     * Updates the player state and notifies listeners of the change.
     */
    public void setState(PlayerState state) {
        // Setting the same state again neither logs nor notifies, so listeners hear only real
        // changes.
        if (this.state == state) {
            return;
        }

        Log.d("MediaPlayback", "Notifying listeners of state change: " + this.state + "-->" + state);

        this.state = state;
        final PlayerState newState = state;
        notifyListeners(new ListenerNotifier() {
            @Override public void notifyListener(PlayerListener listener) {
                listener.onPlayerStateChanged(newState);
            }
        });

        // notifyChange refreshes every data-bound property of this observable.
        notifyChange();
    }

    /**
     * Clearing scanStartTime before completeSeek lets completeSeek run its full restart logic
     * instead of the scan-only path.
     */
    public void endScan() {
        Log.d("MediaPlayback", "endScan");
        scanStartTime = 0;
        completeSeek();
    }

    public void startPlayback() {
        // Playback can start from Prepared, Paused or PlaybackCompleted, or from Preparing while
        // casting. Any other state is logged and ignored.
        if (state != PlayerState.Prepared && state != PlayerState.Paused &&
                state != PlayerState.PlaybackCompleted &&
                (state != PlayerState.Preparing || !castActive)) {
            Log.d("MediaPlayback", "Could not start from state = " + state);
            return;
        }

        errorCount = 0;
        // Request audio focus
        audioFocus.requestFocus();
        // Marks the user's intent to play, so a later handlePrepared or end-of-item continues
        // automatically.
        autoPlay = true;

        if (castActive) {
            startCastPlayback();
        }
        else {
            startLocalPlayback();
        }
        updateActivityFlags();
    }

    /**
     * Calling this method will update the player's current position to the specified point in milliseconds.
     */
    public void seekTo(int position) {
        // Negative targets are ignored. Seeks are honored only in states that have a loaded item,
        // and while already Seeking the new target simply replaces the old one.
        if (position < 0) {
            return;
        }

        if (state == PlayerState.Prepared || state == PlayerState.Preparing ||
                state == PlayerState.Started || state == PlayerState.Paused ||
                state == PlayerState.PlaybackCompleted || state == PlayerState.Seeking) {
            if (state != PlayerState.Seeking) {
                stateBeforeSeek = state;
                setState(PlayerState.Seeking);
            }
            updateActivityFlags();
            seekTarget = position;
            if (castActive) {
                CastManager.seekTo(position);
            }
            else {
                Log.d("MediaPlayback", "mediaPlayer.seekTo: " + Integer.toString(position));
                player.seekTo(position);
            }
        }
    }

    /**
     * Steps through NONE → ALL → ONE → NONE and persists the result.
     */
    public void cycleRepeatMode() {
        repeatMode = repeatMode == RepeatMode.REPEAT_NONE ? RepeatMode.REPEAT_ALL :
                (repeatMode == RepeatMode.REPEAT_ALL ? RepeatMode.REPEAT_ONE : RepeatMode.REPEAT_NONE);
        persistRepeatAndShuffle();
    }

    public void setShuffleEnabled(boolean shuffleEnabled) {
        if (this.shuffleEnabled != shuffleEnabled) {
            this.shuffleEnabled = shuffleEnabled;
            reshuffle();
            persistRepeatAndShuffle();
        }
    }

    /**
     * Keeps the current item first and shuffles the rest. Example: order [0,1,2,3] with
     * currentIndex 2 becomes, say, [2,3,0,1], with shuffleIndex 0.
     */
    public void reshuffle() {
        if (playlist.size() > 1 && currentIndex >= 0 && shuffleEnabled) {
            // Integer.valueOf makes this remove by value; remove(int) would remove the element at
            // that position.
            shuffleOrder.remove(Integer.valueOf(currentIndex));
            Collections.shuffle(shuffleOrder);
            shuffleOrder.add(0, currentIndex);
            shuffleIndex = 0;
        }
    }

    public void setShowArtwork(boolean showArtwork) {
        this.showArtwork = showArtwork;
        notifyChange();
    }

    public void setAllowSeek(boolean allowSeek) {
        this.allowSeek = allowSeek;
        notifyChange();
    }

    public void updateActivityFlags() {
        boolean savedMediaVisibility = mediaActivityVisible;
        // The screen stays on only for local video playback that is busy while MediaActivity is in
        // front; the activity is updated only when this changes.
        mediaActivityVisible = TheChurchApp.getCurrentActivity() instanceof MediaActivity && !castActive && videoRequested && isBusy();
        if (mediaActivityVisible != savedMediaVisibility && TheChurchApp.getCurrentActivity() instanceof MediaActivity) {
            ((MediaActivity)TheChurchApp.getCurrentActivity()).setKeepScreenOn(this.mediaActivityVisible);
        }
    }

    //region Public methods

    public void setPlaybackEnabled(boolean playbackEnabled) {
        boolean playbackEnableHasChanged = this.playbackEnabled != playbackEnabled;
        this.playbackEnabled = playbackEnabled;
        if (playbackEnableHasChanged) {
            notifyPropertyChanged(2);
        }
    }

    /**
     * Completely stops media playback.
     */
    public void stopPlayback() {
        // Stopping is allowed from a loaded or completed state, from Stopped, or from Preparing
        // while casting; in other states it does nothing. Audio focus is released and buffered
        // percent, duration and scan state are reset.
        if (state != PlayerState.Started && state != PlayerState.PlaybackCompleted &&
                state != PlayerState.PlaybackLocationChanged && state != PlayerState.Paused &&
                state != PlayerState.Prepared && state != PlayerState.Stopped &&
                (state != PlayerState.Preparing || !castActive)) {
            return;
        }

        audioFocus.abandonFocus();

        if (!castActive) {
            player.stop();
        }

        setState(PlayerState.Stopped);
        updateBufferingFlag();
        bufferedPercent = 0;
        duration = -1;
        scanStartTime = 0;
        updateTransportState(PlayerState.Stopped);
        setNotificationIcon(R.drawable.button_notification_play);
    }

    /**
     * Pauses a started or paused item (or a prepared cast item) and clears autoPlay. With
     * isExternalPause, listeners hear the change and stateBeforeSeek becomes Paused; otherwise the
     * state changes silently. During preparation it only marks the prepare as canceled.
     */
    private void pause(boolean isExternalPause) {
        if (state == PlayerState.Started || state == PlayerState.Paused ||
                (state == PlayerState.Prepared && castActive)) {
            autoPlay = false;
            if (castActive) {
                CastManager.pause();
            }
            else {
                player.setPlayWhenReady(false);
            }

            if (isExternalPause) {
                setState(PlayerState.Paused);
                stateBeforeSeek = state;
            }
            else {
                state = PlayerState.Paused;
            }
            updateActivityFlags();
        }
        else if (isPreparing()) {
            prepareCanceled = true;
            autoPlay = false;
            if (castActive) {
                // The cast path has no local READY callback to finish preparation, so
                // handlePrepared runs now and, seeing prepareCanceled, stops.
                handlePrepared();
            }
        }
        else {
            return;
        }

        updateTransportState(PlayerState.Paused);
        setNotificationIcon(R.drawable.button_notification_play);
    }

    public void play(final PlaylistItem item, SharingData sharingData) {
        this.sharingData = sharingData;
        playItem(item);
        // the now-playing state names the new playlist, so the player screen resumes it
        saveState();
    }

    /**
     * Records final tracking, clears or keeps the resume point, and tells listeners the item
     * finished. It then advances according to repeat and shuffle, or stops, clears the now-playing
     * state and closes MediaActivity.
     */
    private void handlePlaybackEnded() {
        autoPlay = true;
        PlaylistItem item = getCurrentItem();
        if (item != null) {
            if (!castActive && item.playTrackingData != null) {
                item.playTrackingData.trackPlayPosition(item.lastPlayedPosition);
                item.playTrackingData = null;
            }
            // The media duration is stored in seconds, so it is converted to ms. Past 98% the
            // resume point goes back to 0. Example: 1180000 of 1200000 ms is 0.983, so it resets;
            // 1100000 is 0.917, so it is kept. An unknown duration also resets it.
            int duration = item.getActiveMediaItem() != null ? (int)(item.getActiveMediaItem().duration * 1000) : 0;
            if (duration != 0) {
                double ratio = (double)item.lastPlayedPosition / (double)duration;
                if (ratio > .98) {
                    item.lastPlayedPosition = 0;
                }
            }
            else {
                item.lastPlayedPosition = 0;
            }
            notifyListeners(new ListenerNotifier() {
                @Override public void notifyListener(PlayerListener listener) {
                    listener.onPlaybackComplete(item);
                }
            });
        }
        setState(PlayerState.PlaybackCompleted);
        updateBufferingFlag();

        if (!castActive) {
            // Stop local playback
            player.setPlayWhenReady(false);
        }

        updateServiceArtwork(null);
        // Any repeat mode continues even at the last item; REPEAT_NONE with no next item ends the
        // session.
        if (hasNext() || repeatMode != RepeatMode.REPEAT_NONE) {
            skipToNext();
        }
        else {
            updateRemoteControl(null);
            saveState();
            resetPlayback();
            MarginUtils.clearNowPlaying();
            hideNotification();
            if (TheChurchApp.getCurrentActivity() instanceof MediaActivity) {
                TheChurchApp.getCurrentActivity().finish();
            }
        }
    }

    /**
     * Marks the item Prepared and starts it when autoPlay is set, unless pause canceled the
     * preparation, in which case playback stops.
     */
    private void handlePrepared() {
        Log.d("MediaPlayback", "onPrepared.  Media is ready for playback!");

        updateDuration();

        if (prepareCanceled) {
            Log.d("MediaPlayback", "Prepare has been canceled");
            stopPlayback();
            prepareCanceled = false;
            return;
        }

        setState(PlayerState.Prepared);
        if (autoPlay) {
            startPlayback();
        }
        updateActivityFlags();
    }

    /**
     * Plays the previous track, or seeks back 15 seconds when the playlist has a single item.
     */
    public void rewind() {
        if (getCurrentItem() == null) {
            return;
        }
        // Goes to the previous item for playlists with more than one entry, otherwise seeks back
        // 15 s. Example: at 10000 ms the target -5000 is negative, so seekTo ignores it.
        if (playlist.size() > 1) {
            skipToPrevious();
        }
        else {
            seekTo(getPosition() - 15000);
        }
    }

    /**
     * Toggles the play state between playing and paused.
     */
    public void togglePlayPause() {
        // Taps during preparation are ignored. When nothing plays, the tap starts or prepares the
        // item; when something plays, it pauses. A negative duration means none is known, so the
        // item is stopped instead of paused.
        if (isPreparing()) {
            return;
        }
        else if (!isPlayerActive()) {
            trackEvent("play");
            if (isReadyToStart()) {
                startPlayback();
            }
            else {
                prepareCurrentItem();
            }
        }
        else {
            trackEvent("pause");
            if (getDuration() < 0) {
                stopPlayback();
            }
            else {
                pausePlayback();
            }
        }
    }

    /**
     * Reapplies the current playlist, switching between audio and video.
     */
    public void reapplyPlaylist() {
        // Passing the controller's own list makes setPlaylist return early. Because the video flag
        // changes, the item is always stopped and prepared again in the other mode.
        setPlaylistAndIndex(playlist, currentIndex, !videoRequested);
    }

    /**
     * Scans forward or backward, moving further the longer the scan lasts.
     */
    public void scan(boolean rewind) {
        // Scanning needs a buffered range. Example: duration 600000 ms at 50% buffered gives
        // 300000. A forward scan is capped at that point and a rewind at 0. Reaching either end
        // calls endScan instead of seeking.
        if (getBufferedPosition() <= 0) {
            return;
        }
        int amount = computeScanAmount();
        int position = getPosition();
        int buffered = getBufferedPosition();

        Log.i("MediaPlayback", "amount=" + amount + ", position=" + position + ", reverse=" + rewind);

        int seekTo;
        if (rewind) {
            seekTo = Math.max(position - amount, 0);
        }
        else {
            seekTo = Math.min(position + amount, buffered);
        }
        if (seekTo <= 0 || seekTo >= buffered) {
            endScan();
        }
        else {
            seekTo(seekTo);
        }

        final AudioPlayer self = this;
        notifyListeners(new ListenerNotifier() {
            @Override public void notifyListener(PlayerListener listener) {
                listener.onScan(self);
            }
        });
    }

    /**
     * Hides the audio player notification.
     */
    public void hideNotification() {
        if (service != null) {
            service.setNotificationVisible(false);
        }
    }

    /**
     * Goes to the next item for playlists with more than one entry, otherwise seeks forward 15 s.
     */
    public void fastForward() {
        if (getCurrentItem() == null) {
            return;
        }
        if (playlist.size() > 1) {
            skipToNext();
        }
        else {
            seekTo(getPosition() + 15000);
        }
    }

    /**
     * Ends the session completely: stops, resets to Idle, empties the playlist, hides the
     * notification and closes MediaActivity.
     */
    public void release() {
        pendingStop = false;
        stopPlayback();
        resetPlayback();
        setPlaylist(null);
        hideNotification();
        if (TheChurchApp.getCurrentActivity() instanceof MediaActivity) {
            TheChurchApp.getCurrentActivity().finish();
        }
    }

    public String getActiveColorHex() {
        PlaylistItem item = getCurrentItem();
        if (item == null) {
            return null;
        }
        return item.getActiveColorHex();
    }

    public String getAlbumArtSource() {
        PlaylistItem item = getCurrentItem();
        if (item == null) {
            return null;
        }
        return item.getAlbumArtSource();
    }

    /**
     * Scans while a skip button is held: repeats scan() until endScan() ends the scan.
     */
    public void startScan(boolean rewind) {
        scanRewind = rewind;
        // Removing a pending step first keeps two repeat chains from running when startScan is
        // called again.
        handler.removeCallbacks(scanStep);
        scanStep.run();
    }

    public void setScrubbing(boolean scrubbing) {
        this.scrubbing = scrubbing;
    }

    public boolean isScrubbing() {
        return scrubbing;
    }

    public void setCaptionsEnabled(boolean captionsEnabled) {
        // Captions are switched by disabling or enabling the text track type, which keeps the
        // preferred-language setting from initPlayer.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !captionsEnabled).build());
    }

    public boolean isCaptionsEnabled() {
        return !player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT);
    }

    /**
     * A local live stream has no fixed duration.
     */
    public boolean isLiveStream() {
        return !castActive && player.isCurrentWindowDynamic();
    }

    /**
     * Video plays locally; on cast, CastBridge tells whether the receiver plays it.
     */
    public boolean canPlayVideo() {
        return !castActive;
    }

    public boolean hasVideo() {
        PlaylistItem item = getCurrentItem();
        return item != null && item.getVideoMediaItem() != null;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public void setPictureInPicture(boolean pictureInPicture) {
        this.pictureInPicture = pictureInPicture;
        notifyChange();
    }

    public boolean isPictureInPicture() {
        return pictureInPicture;
    }

    public void setBottomSheetOpen(boolean bottomSheetOpen) {
        this.bottomSheetOpen = bottomSheetOpen;
    }

    public PlaylistItem getCurrentItem() {
        // Returns null for -1 or an index past the end; otherwise the library's copy of the
        // playlist entry, which may be a different object from the entry itself.
        if (currentIndex < 0 || currentIndex >= playlist.size()) {
            return null;
        }
        return PlaylistLibrary.getItem(playlist.get(currentIndex));
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public int getPlaylistSize() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    public int getPosition() {
        // While seeking or scanning, the requested target is returned. States in the list read the
        // live position from the player or the cast receiver; others such as Preparing or Error
        // give 0.
        if (state != PlayerState.Seeking && !hasScanStarted()) {
            if (state == PlayerState.Idle || state == PlayerState.Prepared ||
                    state == PlayerState.Started || state == PlayerState.Paused ||
                    state == PlayerState.Stopped || state == PlayerState.PlaybackCompleted) {
                return castActive ? CastManager.getPosition() : (int)player.getCurrentPosition();
            }
            return 0;
        }
        return seekTarget;
    }

    public int getBufferedPosition() {
        // Buffered position = duration × percent / 100. Example: 240000 ms at 25% gives 60000. A
        // duration of -1 gives a value of 0 or less, which makes scan return.
        return (int)(getDuration() * ((double)getBufferedPercent() / 100));
    }

    public int getBufferedPercent() {
        // Cast sessions report no buffering, so they count as fully buffered.
        return castActive ? 100 : bufferedPercent;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isAllowSeek() {
        return allowSeek;
    }

    public boolean isShowControls() {
        return showControls;
    }

    public boolean isShowArtwork() {
        return showArtwork;
    }

    public boolean isMediaActivityVisible() {
        return mediaActivityVisible;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    /**
     * Defaults to 0 when nothing was saved; saveState writes -1 when it saved no playlist.
     */
    public int getSavedTrackIndex() {
        ApplicationInstance app = ApplicationInstance.getCurrentInstance();
        if (app == null) {
            return 0;
        }
        return TheChurchApp.getDefaultPreferences().getInt(String.format("%s_now_playing_audio_track_index", app.getAppKey()), 0);
    }

    /**
     * Null before Lollipop or after releaseAudioPlayer, when there is no connector.
     */
    public MediaSessionCompat.Token getSessionToken() {
        MediaSessionCompat sessionCompat = null;
        if (mediaSessionConnector != null) {
            sessionCompat = mediaSessionConnector.mediaSession;
        }
        return sessionCompat != null ? sessionCompat.getSessionToken() : null;
    }

    @Override
    public String toString() {
        // Debug summary with counts, index, duration, position, buffered percent and state; it
        // uses Locale.US so the digits do not depend on the device locale.
        return String.format(Locale.US, "%s" +
                "\n\tPlaylist Count: %d" +
                "\n\tCurrent Item Index: %d" +
                "\n\tCurrent Item Duration: %d" +
                "\n\tCurrent Item Position: %d" +
                "\n\tBuffered Percent: %d" +
                "\n\tState: %s",
                "MediaPlayback",
                playlist.size(),
                currentIndex,
                duration,
                getPosition(),
                bufferedPercent,
                state.toString());
    }

    //endregion
}
