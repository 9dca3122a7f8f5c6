/*
 * Adds no fields or binding logic: construction, variables and bindings all come from
 * AppMenuIconHeaderBinding, so a change there also changes this layout's binding.
 */
package com.lanmetra.thechurchapp.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of layout/settings_icon_header, which binds like app_menu_icon_header.
 */
public class SettingsIconHeaderBinding extends AppMenuIconHeaderBinding
{
    public SettingsIconHeaderBinding(DataBindingComponent bindingComponent, View root)
    {
        super(bindingComponent, root);
    }
}
