/*
 * Wraps the Cast framework's shared CastContext behind static calls that the other cast classes
 * use. getCastContext creates the context on first use and caches it in a static field. Everything
 * else walks from it to the current CastSession and, while that session is connected, to its
 * RemoteMediaClient. Each getter and command repeats that walk on every call, so it always acts on
 * whichever session is current. When any link is missing, it answers false, 0 or null, or does
 * nothing.
 */
package com.lanmetra.util.cast;

import android.content.Context;
import android.webkit.URLUtil;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.media.AudioPlayer;

/**
 * Chromecast state and remote playback, through the Cast framework. Without Google Play services
 * (or when the framework can't start) casting is off: isAvailable() and isConnected() answer
 * false, the getters 0 or null, and the commands do nothing.
 */
public class CastManager {
    /**
     * Set once the framework starts and reused afterwards. It stays null while Play services are
     * unavailable, so the next getCastContext call tries again.
     */
    private static CastContext castContext;

    /**
     * @return True when casting can be offered: Google Play services are on the device and the
     * Cast framework started.
     */
    public static boolean isAvailable() {
        return getCastContext() != null;
    }

    /**
     * Starts the Cast framework if it is not running yet, and hooks the player, if there is one,
     * up to it.
     */
    public static void update() {
        // isAvailable starts the framework as a side effect, so calling update is what brings
        // casting up before the player is hooked to it.
        if (isAvailable()) {
            AudioPlayer.initCastIfAvailable();
        }
    }

    public static void addListener(CastSessionListener listener) {
        CastContext context = getCastContext();
        if (context == null) {
            return;
        }
        // Registers for CastSession events only; from here on the listener hears session starts,
        // resumes, suspensions and ends.
        context.getSessionManager().addSessionManagerListener(listener, CastSession.class);
        // A session that was already connected before registering is attached straight away,
        // instead of waiting for a session event that may not come.
        CastSession session = getCastSession();
        if (session != null && session.isConnected()) {
            listener.attach(session);
        }
    }

    public static void removeListener(CastSessionListener listener) {
        CastContext context = getCastContext();
        if (context == null) {
            return;
        }
        context.getSessionManager().removeSessionManagerListener(listener, CastSession.class);
        // detach also unregisters the media callback, so after removal no receiver status reaches
        // the listener.
        listener.detach();
    }

    /**
     * @return True while a cast session with a receiver is connected.
     */
    public static boolean isConnected() {
        CastSession session = getCastSession();
        return session != null && session.isConnected();
    }

    /**
     * Whether media can be played on the receiver.
     *
     * @return True when the receiver of the connected session has the media at url loaded.
     */
    public static boolean canCast(String url) {
        return canCast(url, false);
    }

    /**
     * Whether media can be played on the receiver.
     *
     * @param notLoaded True to also accept media the receiver has not loaded but can fetch itself:
     *                  a web (http or https) URL.
     * @return False without a connected session.
     */
    public static boolean canCast(String url, boolean notLoaded) {
        RemoteMediaClient client = getRemoteMediaClient();
        if (client == null || url == null) {
            return false;
        }
        // castMedia loads media with its URL as the content id, so a URL that was cast earlier
        // matches the media now loaded.
        MediaInfo mediaInfo = client.getMediaInfo();
        if (mediaInfo != null && url.equals(mediaInfo.getContentId())) {
            return true;
        }
        // With notLoaded true, an http or https URL that is not loaded still counts. A file path
        // or content URI never does.
        return notLoaded && URLUtil.isNetworkUrl(url);
    }

    /**
     * @return The receiver's player state: MediaStatus.PLAYER_STATE_IDLE (1), _PLAYING (2),
     * _PAUSED (3), _BUFFERING (4), or _UNKNOWN (0) without a session.
     */
    public static int getPlayerState() {
        RemoteMediaClient client = getRemoteMediaClient();
        return client != null ? client.getPlayerState() : MediaStatus.PLAYER_STATE_UNKNOWN;
    }

    /**
     * @return The receiver's media status, or null without a session or media.
     */
    public static MediaStatus getMediaStatus() {
        RemoteMediaClient client = getRemoteMediaClient();
        return client != null ? client.getMediaStatus() : null;
    }

    public static boolean isPlaying() {
        RemoteMediaClient client = getRemoteMediaClient();
        return client != null && client.isPlaying();
    }

    /**
     * @return The duration of the media on the receiver in ms, or 0.
     */
    public static int getDuration() {
        RemoteMediaClient client = getRemoteMediaClient();
        // The receiver's duration is a long in ms; it is narrowed to int, like getPosition.
        return client != null ? (int) client.getStreamDuration() : 0;
    }

    /**
     * @return The play position on the receiver in ms, or 0.
     */
    public static int getPosition() {
        RemoteMediaClient client = getRemoteMediaClient();
        // The position is estimated from the last status plus the time elapsed, so it advances
        // between status updates.
        return client != null ? (int) client.getApproximateStreamPosition() : 0;
    }

    /**
     * Moves the receiver's play position.
     *
     * @param position The position in ms.
     */
    public static void seekTo(int position) {
        RemoteMediaClient client = getRemoteMediaClient();
        if (client != null) {
            // The seek is sent without waiting; the new position appears through later status
            // updates.
            client.seek(position);
        }
    }

    public static void pause() {
        RemoteMediaClient client = getRemoteMediaClient();
        if (client != null) {
            client.pause();
        }
    }

    /**
     * @return The current cast session, or null when casting is off or no session was started.
     */
    static CastSession getCastSession() {
        CastContext context = getCastContext();
        // The current session may still be connecting, so callers that need a live receiver also
        // check isConnected.
        return context != null ? context.getSessionManager().getCurrentCastSession() : null;
    }

    /**
     * @return The media controls of the connected session, or null.
     */
    static RemoteMediaClient getRemoteMediaClient() {
        CastSession session = getCastSession();
        return session != null && session.isConnected() ? session.getRemoteMediaClient() : null;
    }

    private static CastContext getCastContext() {
        // Retries only while nothing is cached; once created, the context is reused for the life
        // of the process.
        if (castContext == null) {
            Context context = TheChurchApp.getAppContext();
            try {
                // getSharedInstance is only tried when Play services report SUCCESS. Any other
                // result, e.g. missing or outdated services, leaves casting off until a later
                // call.
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                    castContext = CastContext.getSharedInstance(context);
                }
            }
            catch (RuntimeException e) {
                // Thrown when Play services or the Cast module can't be used here; casting stays
                // off.
                castContext = null;
            }
        }
        return castContext;
    }
}
