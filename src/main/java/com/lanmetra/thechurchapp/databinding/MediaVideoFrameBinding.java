package com.lanmetra.thechurchapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of layout/media_video_frame, a merge layout.
 */
public class MediaVideoFrameBinding extends PlayerBinding
{
    public MediaVideoFrameBinding(DataBindingComponent bindingComponent, View[] roots)
    {
        super(bindingComponent, roots[0]);
    }
}
