/*
 * Adds nothing to AppMenuIconHeaderBinding: the same views, variables and bindings serve this
 * second layout.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of layout/app_menu_icon_header_with_settings, which binds like app_menu_icon_header.
 */
public class AppMenuIconHeaderWithSettingsBinding extends AppMenuIconHeaderBinding
{
    public AppMenuIconHeaderWithSettingsBinding(DataBindingComponent bindingComponent, View root)
    {
        super(bindingComponent, root);
    }
}
