/*
 * Splash layout binding with nothing to update: it accepts no variable and runs no binding step.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of layout/splash, which binds no variables.
 */
public class SplashBinding extends ViewDataBinding
{
    public SplashBinding(DataBindingComponent bindingComponent, View root)
    {
        super(bindingComponent, root);
    }

    @Override
    public boolean setVariable(int variableId, Object value)
    {
        // Returning false for every id reports that no variable was accepted.
        return false;
    }

    @Override
    protected void executeBindings()
    {
    }
}
