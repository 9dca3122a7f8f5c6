/*
 * Hides the info view's root while the bound player has videoRequested set and shows it otherwise;
 * it runs again on each change notification the player sends.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of layout/media_info_view: the artwork, title and subtitle give way to the video while
 * the player plays video (the top controls show its title then).
 */
public class MediaInfoViewBinding extends PlayerBinding
{
    public MediaInfoViewBinding(DataBindingComponent bindingComponent, View root)
    {
        super(bindingComponent, root);
    }

    @Override
    protected void executeBindings()
    {
        // A null player counts as no video, so the info view shows before any player is bound.
        getRoot().setVisibility(player != null && player.videoRequested ? View.GONE : View.VISIBLE);
    }
}
