/*
 * Binds the bottom controls through PlayerBinding, so it accepts only the player variable and its
 * executeBindings updates nothing.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of layout/media_bottom_controls.
 */
public class MediaBottomControlsBinding extends PlayerBinding
{
    public MediaBottomControlsBinding(DataBindingComponent bindingComponent, View root)
    {
        super(bindingComponent, root);
    }
}
