/*
 * Landscape binding of the bottom controls; it adds nothing, so it takes the player exactly like
 * MediaBottomControlsBinding and can stand wherever that type is expected.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of layout-land/media_bottom_controls.
 */
public class MediaBottomControlsLandBinding extends MediaBottomControlsBinding
{
    public MediaBottomControlsLandBinding(DataBindingComponent bindingComponent, View root)
    {
        super(bindingComponent, root);
    }
}
