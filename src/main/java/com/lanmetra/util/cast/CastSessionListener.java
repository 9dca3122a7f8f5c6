/*
 * Turns two framework callback streams into calls on one CastPlaybackListener. Session events
 * decide when it attaches to a session's RemoteMediaClient. While attached, each status update
 * becomes either a player state change or a playback error. attach and detach keep at most one
 * client registration at a time. CastManager calls attach for a session already connected when the
 * listener is added, and detach when it is removed.
 */
package com.lanmetra.util.cast;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/**
 * Passes cast session changes and the receiver's playback states on to a CastPlaybackListener.
 * Registered through CastManager.addListener.
 */
public class CastSessionListener extends RemoteMediaClient.Callback implements SessionManagerListener<CastSession> {
    private final CastPlaybackListener listener;
    /**
     * The client this listener is registered with, or null while detached, which makes
     * onStatusUpdated do nothing.
     */
    private RemoteMediaClient remoteMediaClient;

    public CastSessionListener(CastPlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * Follows the playback of a connected session.
     */
    void attach(CastSession session) {
        // Detaching first keeps a restart or resume from leaving the callback registered on an old
        // client, where it would go on receiving that client's updates.
        detach();
        remoteMediaClient = session.getRemoteMediaClient();
        if (remoteMediaClient != null) {
            remoteMediaClient.registerCallback(this);
        }
    }

    /**
     * Stops following the session's playback.
     */
    void detach() {
        if (remoteMediaClient != null) {
            remoteMediaClient.unregisterCallback(this);
            remoteMediaClient = null;
        }
    }

    // MARK: - RemoteMediaClient.Callback

    @Override
    public void onStatusUpdated() {
        // Receiver updates are ignored while the app plays on this device, so they can't disturb
        // local playback.
        if (remoteMediaClient == null || listener.isLocalPlayback()) {
            return;
        }

        int playerState = remoteMediaClient.getPlayerState();
        // An idle state caused by an error is reported as an error rather than as a state change,
        // and only when the current item can be cast; otherwise it is dropped.
        if (playerState == MediaStatus.PLAYER_STATE_IDLE && remoteMediaClient.getIdleReason() == MediaStatus.IDLE_REASON_ERROR) {
            if (listener.canCastCurrentItem()) {
                listener.onPlaybackError();
            }
            return;
        }

        // playWhenReady is true for playing (2) and buffering (4), and false for idle (1), paused
        // (3) and unknown (0).
        listener.onCastPlayerStateChanged(playerState,
                playerState == MediaStatus.PLAYER_STATE_PLAYING || playerState == MediaStatus.PLAYER_STATE_BUFFERING);
    }

    // MARK: - SessionManagerListener

    @Override
    public void onSessionStarted(CastSession session, String sessionId) {
        attach(session);
        listener.onCastSessionChanged(true);
    }

    @Override
    public void onSessionResumed(CastSession session, boolean wasSuspended) {
        attach(session);
        listener.onCastSessionChanged(true);
    }

    @Override
    public void onSessionEnded(CastSession session, int error) {
        detach();
        listener.onCastSessionChanged(false);
    }

    @Override
    public void onSessionSuspended(CastSession session, int reason) {
        // A suspended session is handled like an ended one; onSessionResumed attaches again.
        detach();
        listener.onCastSessionChanged(false);
    }

    @Override
    public void onSessionStarting(CastSession session) {
    }

    @Override
    public void onSessionStartFailed(CastSession session, int error) {
    }

    @Override
    public void onSessionEnding(CastSession session) {
    }

    @Override
    public void onSessionResuming(CastSession session, String sessionId) {
    }

    @Override
    public void onSessionResumeFailed(CastSession session, int error) {
    }
}
