/*
 * Service that posts the playback notification and keeps it in step with AudioPlayer.
 * onStartCommand registers it as a player listener and builds the notification from the current
 * item. A Prepared state rebuilds the notification, and an Error state hides it and stops the
 * service. From Lollipop on the notification uses MediaStyle with three actions; before that it
 * uses custom RemoteViews layouts. Every button sends an ACTION_MEDIA_BUTTON broadcast to
 * MediaIntentReceiver. setNotificationVisible keeps the service in the foreground only while the
 * player is active, and the notification is hidden while casting.
 */
package com.lanmetra.thechurchapp.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.Logger;
import com.lanmetra.util.MarginUtils;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.cast.CastUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MediaPlaybackService extends Service implements AudioPlayer.PlayerListener {
    /**
     * Lets a client in the same process get this service instance after binding.
     */
    public class LocalBinder extends Binder {
        MediaPlaybackService getService() {
            return MediaPlaybackService.this;
        }
    }

    private final IBinder binder = new MediaPlaybackService.LocalBinder();
    /**
     * Started in onCreate and cancelled by stopTimer.
     */
    private Timer timer = new Timer();
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set by updateNotification(true) and reset when the notification is hidden. While it is
     * false, setNotificationVisible(true) posts nothing.
     */
    private boolean notificationShown = false;
    /**
     * Pauses on ACTION_AUDIO_BECOMING_NOISY (e.g. headphones unplugged), which a manifest receiver
     * no longer gets from Android O on. A subclass of its own, so that the media-button intents
     * addressed to MediaIntentReceiver reach only the manifest receiver.
     */
    private final MediaIntentReceiver noisyReceiver = new MediaIntentReceiver() {};

    /**
     * Filled from the item's text array by updateNotification and read when the notification
     * content is built.
     */
    private String title;
    private String subtitle;
    private String description;

    /**
     * Drawable for the middle button. It is set to pause for each new item and changed through
     * setPlayPauseIcon.
     */
    private int playButtonIconId;

    private PendingIntent createPendingIntent(Intent intent, int keyCode, int requestCode) {
        // The key event travels as an extra, and intents that differ only in extras count as the
        // same PendingIntent. Each button therefore needs its own requestCode, or
        // FLAG_UPDATE_CURRENT would overwrite one button's key with another's.
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        return PendingIntent.getBroadcast(TheChurchApp.getAppContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }


    private void populateRemoteViews(RemoteViews view) {
        if (view != null) {
            view.setTextViewText(R.id.track_title, title);
            view.setTextViewText(R.id.track_subtitle, subtitle);

            // Falls back to the app icon when the player has no album art.
            Bitmap bitmap = AudioPlayer.getInstance().albumArt;
            if (bitmap != null) {
                view.setImageViewBitmap(R.id.track_album_art, bitmap);
            } else {
                view.setImageViewResource(R.id.track_album_art, R.mipmap.icon);
            }
        }
    }

    private void setActionClick(RemoteViews view, Intent intent, int iconId, int keyCode, int requestCode) {
        view.setOnClickPendingIntent(iconId, createPendingIntent(intent, keyCode, requestCode));
    }

    private RemoteViews createRemoteViews(int layoutId) {
        RemoteViews views = new RemoteViews(MarginUtils.getPackageName(), layoutId);
        ComponentName componentName = new ComponentName(TheChurchApp.getAppContext(), MediaIntentReceiver.class);
        final Intent actionsIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        actionsIntent.setComponent(componentName);

        // Request codes 1 to 4 are the same ones updateNotificationContent uses for the same keys,
        // so each key maps to a single PendingIntent.
        setActionClick(views, actionsIntent, R.id.notification_prev, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 1);
        setActionClick(views, actionsIntent, R.id.notification_play, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 2);
        setActionClick(views, actionsIntent, R.id.notification_next, KeyEvent.KEYCODE_MEDIA_NEXT, 3);
        setActionClick(views, actionsIntent, R.id.notification_close, KeyEvent.KEYCODE_MEDIA_STOP, 4);
        return views;
    }

    private void updateNotification(boolean notify) {
        PlaylistItem item = AudioPlayer.getInstance().getCurrentItem();
        // With no current item the timer stops and the notification is left as it is.
        if (item == null) {
            stopTimer();
            return;
        }

        if (notify) {
            List<String> textArray = item.getTextArray();

            notificationShown = true;

            // Each field is guarded by the array's size. For example, an array of two strings
            // gives a title, a subtitle and a null description.
            title = null != textArray && textArray.size() > 0 ? textArray.get(0) : null;
            subtitle = null != textArray && textArray.size() > 1 ? textArray.get(1) : null;
            description = null != textArray && textArray.size() > 2 ? textArray.get(2) : null;

            // A new item starts with the pause icon.
            playButtonIconId = R.drawable.button_notification_pause;

            createNotificationBuilder();
            updateNotificationContent();
        }

        // notify false hides the notification and resets notificationShown.
        setNotificationVisible(notify);
    }

    private void createNotificationBuilder() {
        if (notificationBuilder == null) {
            MarginUtils.ensureInitialized();
            NotificationManager nm = (NotificationManager) TheChurchApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // On Android O and later the channel is created once, at low importance.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && nm.getNotificationChannel("sapMediaPlayer") == null) {
                nm.createNotificationChannel(new NotificationChannel("sapMediaPlayer", "Media Player", NotificationManager.IMPORTANCE_LOW));
            }

            // Tapping the notification opens the screen for the loaded playlist.
            Intent intent = PlaylistHandler.createHandlerForLoadedPlaylist().getIntent(this);
            notificationBuilder = new NotificationCompat.Builder(TheChurchApp.getAppContext(), "sapMediaPlayer");
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notificationBuilder.setContentIntent(PendingIntent
                    .getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE));
            notificationBuilder.setSmallIcon(R.drawable.icon_notification);
            notificationBuilder.setShowWhen(false);
            notificationBuilder.setOngoing(true);
            if (supportsMediaStyle()) {
                androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
                style.setMediaSession(AudioPlayer.getInstance().getSessionToken());
                // Indexes 0, 1 and 2 point to the previous, play and next actions, which
                // updateNotificationContent adds in that order. That order must be kept.
                style.setShowActionsInCompactView(0, 1, 2);
                notificationBuilder.setStyle(style);
            }
        }
    }

    private boolean supportsMediaStyle() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    private void startTimer() {
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // nothing going on
            }
        }, 0, 5000);
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    private void updateNotificationContent() {
        if (supportsMediaStyle()) {
            // Start from a fresh builder so previously added actions are dropped
            notificationBuilder = null;
            createNotificationBuilder();
        }

        if (notificationBuilder == null) {
            return;
        }

        notificationBuilder.setTicker(title);

        // With more than one playlist entry the outer buttons show previous/next icons. A single
        // item gets 15-second rewind/fast-forward icons.
        boolean hasQueue = AudioPlayer.getInstance().getPlaylist().size() > 1;

        int previousIcon = hasQueue ? R.drawable.button_notification_previous : R.drawable.button_notification_rewind_15;
        int nextIcon = hasQueue ? R.drawable.button_notification_next : R.drawable.button_notification_fastforward_15;

        if (supportsMediaStyle()) {
            // The notification can be swiped away only while the player is inactive.
            notificationBuilder.setOngoing(AudioPlayer.getInstance().isPlayerActive());
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(subtitle);
            notificationBuilder.setSubText(description);
            notificationBuilder.setLargeIcon(AudioPlayer.getInstance().albumArt);

            ComponentName componentName = new ComponentName(TheChurchApp.getAppContext(), MediaIntentReceiver.class);
            final Intent actionsIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            actionsIntent.setComponent(componentName);

            // Dismissing the notification sends the same stop key, with the same request code, as
            // the close button.
            notificationBuilder.setDeleteIntent(createPendingIntent(actionsIntent, KeyEvent.KEYCODE_MEDIA_STOP, 4));
            notificationBuilder.addAction(previousIcon, null, createPendingIntent(actionsIntent, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 1));
            notificationBuilder.addAction(playButtonIconId, null, createPendingIntent(actionsIntent, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 2));
            notificationBuilder.addAction(nextIcon, null, createPendingIntent(actionsIntent, KeyEvent.KEYCODE_MEDIA_NEXT, 3));

            if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                int backgroundColor = 0;
                String artworkUrl = AudioPlayer.getInstance().getAlbumArtSource();
                if (artworkUrl != null) {
                    backgroundColor = ColorUtils.getDominantColor(artworkUrl);
                }

                // Below Android O, the notification is tinted with the artwork's dominant colour
                // only when that colour is nonzero and contrasts enough with white.
                if (backgroundColor != 0 && ColorUtils.hasSufficientContrast(backgroundColor, Color.WHITE)) {
                    notificationBuilder.setColor(backgroundColor);
                    notificationBuilder.setColorized(true);
                }
            }
        } else {
            // Without MediaStyle, the compact and expanded custom layouts get the same icons, text
            // and art.
            RemoteViews views = createRemoteViews(R.layout.notification_audio);
            views.setImageViewResource(R.id.notification_play, playButtonIconId);
            views.setImageViewResource(R.id.notification_prev, previousIcon);
            views.setImageViewResource(R.id.notification_next, nextIcon);

            populateRemoteViews(views);

            notificationBuilder.setContent(views);

            views = createRemoteViews(R.layout.notification_audio_big);
            views.setImageViewResource(R.id.notification_play, playButtonIconId);
            views.setImageViewResource(R.id.notification_prev, previousIcon);
            views.setImageViewResource(R.id.notification_next, nextIcon);

            populateRemoteViews(views);

            notificationBuilder.setCustomBigContentView(views);
        }
    }

    public void stopPlayback() {
        Logger.log("MediaPlaybackService", "onStop");
        // Hides the notification and leaves the foreground, then stops the timer.
        setNotificationVisible(false);
        stopTimer();
    }

    public void setPlayPauseIcon(int resourceId) {
        playButtonIconId = resourceId;
        refreshNotification();
    }

    public void setNotificationVisible(boolean visible) {
        if (visible) {
            // Nothing is posted until the builder, the manager and the shown flag are all in
            // place.
            if (notificationBuilder == null || notificationManager == null) {
                return;
            }

            if (!notificationShown) {
                return;
            }

            Notification notification = notificationBuilder.build();

            // The same id is used for notify and startForeground, so both refer to one
            // notification.
            notificationManager.notify(R.string.audio_service_started, notification);

            if (AudioPlayer.getInstance().isPlayerActive()) {
                startForeground(R.string.audio_service_started, notification);
            } else {
                // stopForeground(false) drops foreground status but keeps the notification on
                // screen, so an inactive item stays visible.
                stopForeground(false);
            }
        } else {
            stopForeground(false);
            if (notificationManager != null) {
                notificationManager.cancel(R.string.audio_service_started);
            }
            notificationShown = false;
        }
    }

    public void refreshNotification() {
        updateNotificationContent();
        // While casting, the notification is hidden.
        setNotificationVisible(!CastUtils.isCasting());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onBufferedChanged(int percentBuffered) {
    }

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        startTimer();
    }

    @Override
    public void onDestroy() {
        Logger.log("MediaPlaybackService", "onDestroy");
        // Playback is paused before the listener and the noisy receiver are removed.
        AudioPlayer.pausePlayback();
        AudioPlayer.removeListener(this);
        unregisterReceiver(noisyReceiver);
        setNotificationVisible(false);
        stopTimer();
    }

    @Override
    public void onLocalAudioItemDeleted(PlaylistItem playlistItem, AudioPlayer playerController) {
    }

    @Override
    public void onPlayerStateChanged(PlayerState playerState) {
        if (playerState == PlayerState.Prepared) {
            // Each Prepared state rebuilds the notification for the current item, unless casting.
            updateNotification(!CastUtils.isCasting());
        } else if (playerState == PlayerState.Error) {
            // On an error the notification is hidden and the service ends.
            stopPlayback();
            stopSelf();
        }
    }

    public void onPositionChanged(PlaylistItem item, int position, int duration) {
    }

    @Override
    public void onScan(AudioPlayer playerController) {
    }

    @Override
    public void onSeekComplete(AudioPlayer playerController) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log("MediaPlaybackService", "onStart");
        // A null intent makes the service stop itself instead of showing a notification.
        if (intent == null) {
            stopSelf();
        } else {
            AudioPlayer.addListener(this);
            updateNotification(true);
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
}
