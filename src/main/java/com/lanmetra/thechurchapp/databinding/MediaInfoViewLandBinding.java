/*
 * Landscape binding of the info view; it inherits the rule that the root hides while the player
 * plays video and shows otherwise.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of layout-land/media_info_view.
 */
public class MediaInfoViewLandBinding extends MediaInfoViewBinding
{
    public MediaInfoViewLandBinding(DataBindingComponent bindingComponent, View root)
    {
        super(bindingComponent, root);
    }
}
