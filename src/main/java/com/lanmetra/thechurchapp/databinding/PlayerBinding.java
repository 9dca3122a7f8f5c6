/*
 * Holds the audio player variable for the media bindings: setVariable stores it in the protected
 * player field and registers it at observable slot 0, so its change notifications rerun
 * executeBindings, which subclasses override to read the player.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.media.AudioPlayer;

/**
 * Base of the media layouts' bindings, whose one variable (BR id 1) is the audio player. Each of
 * the player's change notifications (BR id 2 among them) runs executeBindings again.
 */
public abstract class PlayerBinding extends ViewDataBinding
{
    /** BR id of the player variable. */
    public static final int VARIABLE_PLAYER = 1;

    /**
     * Null until setVariable is called with VARIABLE_PLAYER; subclasses treat null as no video.
     */
    protected AudioPlayer player;

    protected PlayerBinding(DataBindingComponent bindingComponent, View root)
    {
        super(bindingComponent, root);
    }

    @Override
    public boolean setVariable(int variableId, Object value)
    {
        // Any other id returns false, which tells the data binding framework that this layout has
        // no such variable.
        if (variableId != VARIABLE_PLAYER)
        {
            return false;
        }
        player = (AudioPlayer) value;
        // the views follow the player's change notifications
        updateRegistration(0, value);
        return true;
    }

    @Override
    protected void executeBindings()
    {
    }
}
