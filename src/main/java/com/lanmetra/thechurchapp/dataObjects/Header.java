/*
 * Gson-read header model. items is observable, so bound views can follow changes to it. destroy
 * clears it in place rather than replacing it, so observers stay attached.
 */
package com.lanmetra.thechurchapp.dataObjects;

import androidx.databinding.ObservableArrayList;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The header of a screen or menu: its title and, in the ICON style, items shown with icons.
 */
public class Header
{
    public enum HeaderStyle
    {
        @SerializedName("none") NONE,
        @SerializedName("icon") ICON
    }

    @Expose
    public String title;

    @Expose
    public HeaderStyle style = HeaderStyle.NONE;

    @Expose
    public ObservableArrayList<HeaderItem> items = new ObservableArrayList<>();

    /**
     * Kept as the document's string; parsing it is left to the code that uses it.
     */
    @Expose
    @SerializedName("tintColor")
    public String tintColorHex;

    public HeaderStyle getStyle()
    {
        return style;
    }

    public HeaderItem getItem(int index)
    {
        // Throws for an index past the items, unlike MediaSet.get.
        return items.get(index);
    }

    /**
     * Drops the items, telling their observers.
     */
    public void destroy()
    {
        items.clear();
    }
}
