/*
 * Binding of the bottom controls for screens at least 720dp wide; it adds nothing and behaves
 * exactly like MediaBottomControlsBinding, whose type it can stand in for.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of layout-sw720dp/media_bottom_controls.
 */
public class MediaBottomControlsSw720dpBinding extends MediaBottomControlsBinding
{
    public MediaBottomControlsSw720dpBinding(DataBindingComponent bindingComponent, View root)
    {
        super(bindingComponent, root);
    }
}
