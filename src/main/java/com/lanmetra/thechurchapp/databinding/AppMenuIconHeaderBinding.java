/*
 * Binding for the icon header. setVariable stores each of four variables: the two HeaderItem ones
 * are registered in observation slots 0 and 1, and the two colours request a rebind.
 * executeBindings then writes all four into the views found in the constructor. A null item or
 * settings item blanks or hides its views, while a null colour leaves the current colour
 * unchanged.
 */
package com.lanmetra.thechurchapp.databinding;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;

/**
 * Binding of layout/app_menu_icon_header, the icon header HeaderView shows: the first header item's
 * title and subtitle, the settings button while there is a second item, the block colour behind
 * the header and the secondary accent colour on its text. The other icon headers bind the same
 * way.
 */
public class AppMenuIconHeaderBinding extends ViewDataBinding
{
    /** BR id of the Integer text colour (the palette's secondary accent). */
    public static final int VARIABLE_TEXT_COLOR = 14;
    /** BR id of the second HeaderItem, opened by the settings button. */
    public static final int VARIABLE_SETTINGS_ITEM = 15;
    /** BR id of the first HeaderItem. */
    public static final int VARIABLE_ITEM = 19;
    /** BR id of the Integer background colour (the palette's block colour). */
    public static final int VARIABLE_BACKGROUND_COLOR = 23;

    public final TextView headerTitle;
    public final TextView headerSubtitle;
    /** Null in layouts without a settings button. */
    public final ImageButton settingsButton;

    /**
     * Variables are read only in executeBindings; setVariable just stores them.
     */
    private HeaderItem item;
    private HeaderItem settingsItem;
    private Integer backgroundColor;
    private Integer textColor;

    public AppMenuIconHeaderBinding(DataBindingComponent bindingComponent, View root)
    {
        super(bindingComponent, root);

        headerTitle = root.findViewById(R.id.header_title);
        headerSubtitle = root.findViewById(R.id.header_subtitle);
        settingsButton = root.findViewById(R.id.settings_button);
    }

    @Override
    public boolean setVariable(int variableId, Object value)
    {
        switch (variableId)
        {
            case VARIABLE_ITEM:
                item = (HeaderItem) value;
                // Slot 0 holds the observation of the item, and a new value replaces the previous
                // registration.
                updateRegistration(0, value);
                return true;

            case VARIABLE_SETTINGS_ITEM:
                settingsItem = (HeaderItem) value;
                // Slot 1 does the same for the settings item.
                updateRegistration(1, value);
                return true;

            case VARIABLE_BACKGROUND_COLOR:
                backgroundColor = (Integer) value;
                // Colours are plain Integers with nothing to observe, so a rebind is requested
                // directly.
                requestRebind();
                return true;

            case VARIABLE_TEXT_COLOR:
                textColor = (Integer) value;
                requestRebind();
                return true;

            default:
                // An unknown id returns false, telling the caller this layout has no such
                // variable.
                return false;
        }
    }

    @Override
    protected void executeBindings()
    {
        // A null item clears the title and subtitle rather than keeping stale text.
        headerTitle.setText(item != null ? item.title : null);
        headerSubtitle.setText(item != null ? item.subtitle : null);
        // Hidden as GONE, taking no space, when HeaderItem.getHasSubtitle finds the subtitle
        // empty.
        headerSubtitle.setVisibility(item != null && item.getHasSubtitle() ? View.VISIBLE : View.GONE);

        if (settingsButton != null)
        {
            // The button shows only while a second item is set for it to open.
            settingsButton.setVisibility(settingsItem != null ? View.VISIBLE : View.GONE);
        }

        // A null colour leaves the layout's own background.
        if (backgroundColor != null)
        {
            getRoot().setBackgroundColor(backgroundColor);
        }

        if (textColor != null)
        {
            headerTitle.setTextColor(textColor);
            headerSubtitle.setTextColor(textColor);

            if (settingsButton != null)
            {
                // The settings icon is tinted with the same colour as the text.
                ImageViewCompat.setImageTintList(settingsButton, ColorStateList.valueOf(textColor));
            }
        }
    }
}
