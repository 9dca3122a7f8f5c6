/*
 * Binds the album merge layout with no variables: the root is the layout's first top-level view,
 * setVariable refuses every id, and executeBindings has nothing to update.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of layout/media_album_view, a merge layout that binds no variables.
 */
public class MediaAlbumViewBinding extends ViewDataBinding
{
    public MediaAlbumViewBinding(DataBindingComponent bindingComponent, View[] roots)
    {
        // Only roots[0] becomes the root, so the merge's other top-level views are not held here.
        super(bindingComponent, roots[0]);
    }

    @Override
    public boolean setVariable(int variableId, Object value)
    {
        return false;
    }

    @Override
    protected void executeBindings()
    {
    }
}
