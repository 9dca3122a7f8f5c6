/*
 * Exposes the factory of ColorPaletteMapAdapter under the same adapterFactory name the other
 * factory holders use.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.TypeAdapterFactory;

/**
 * Gson adapters for the view options of feeds: the colour palette maps of their display options.
 */
public final class ViewAdapterFactories
{
    public static final TypeAdapterFactory adapterFactory = ColorPaletteMapAdapter.factory;

    private ViewAdapterFactories()
    {
    }
}
