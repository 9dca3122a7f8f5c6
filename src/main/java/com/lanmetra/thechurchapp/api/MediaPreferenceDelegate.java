package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.dataObjects.MediaSet;

/**
 * Tells a media set where it is played.
 */
public interface MediaPreferenceDelegate
{
    /**
     * @return true when the set plays on this device, false when it is cast.
     */
    boolean isLocalPlayback(MediaSet mediaSet);
}
