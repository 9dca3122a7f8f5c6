/*
 * Decides whether the connected cast receiver can play a media type. It asks CastManager for the
 * current session and checks the device's declared output capabilities. Without a connected
 * session with a device, the answer is always false.
 */
package com.lanmetra.util.cast;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastSession;

/**
 * What the connected cast receiver can do.
 */
public class CastBridge {
    /**
     * @param mediaType A MediaMetadata media type, e.g. 1 (MEDIA_TYPE_MOVIE) or 3
     *                  (MEDIA_TYPE_MUSIC_TRACK).
     * @return True when the receiver of the connected session can play media of the type: movies
     * and TV shows need a screen, the rest a speaker. False without a session.
     */
    public static boolean isMediaTypeSupported(int mediaType) {
        CastSession session = CastManager.getCastSession();
        CastDevice device = session != null && session.isConnected() ? session.getCastDevice() : null;
        if (device == null) {
            return false;
        }
        // Only the movie and TV show types need video output. Every other type, music tracks
        // included, is judged on audio output alone.
        if (mediaType == MediaMetadata.MEDIA_TYPE_MOVIE || mediaType == MediaMetadata.MEDIA_TYPE_TV_SHOW) {
            return device.hasCapability(CastDevice.CAPABILITY_VIDEO_OUT);
        }
        return device.hasCapability(CastDevice.CAPABILITY_AUDIO_OUT);
    }
}
