package com.lanmetra.thechurchapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of layout/media_info_view.
 */
public class MediaInfoViewBinding extends PlayerBinding
{
    public MediaInfoViewBinding(DataBindingComponent bindingComponent, View root)
    {
        super(bindingComponent, root);
    }
}
