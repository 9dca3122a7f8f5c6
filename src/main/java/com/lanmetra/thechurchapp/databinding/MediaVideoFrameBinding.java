/*
 * Shows the first top-level view of the video frame only while the bound player has videoRequested
 * set, the exact opposite of MediaInfoViewBinding; a null player hides it.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of layout/media_video_frame, a merge layout whose first view is the video's content
 * frame: it shows only while the player plays video.
 */
public class MediaVideoFrameBinding extends PlayerBinding
{
    public MediaVideoFrameBinding(DataBindingComponent bindingComponent, View[] roots)
    {
        super(bindingComponent, roots[0]);
    }

    @Override
    protected void executeBindings()
    {
        getRoot().setVisibility(player != null && player.videoRequested ? View.VISIBLE : View.GONE);
    }
}
