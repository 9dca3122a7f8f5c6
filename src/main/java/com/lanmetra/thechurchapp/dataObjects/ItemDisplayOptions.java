/*
 * Gson-read cell options whose defaults apply when the document omits a field: text below, no
 * shadow, 300 dp, square pictures. equals compares all four fields, so ListDisplayOptions.equals
 * can compare item options by value.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * How the cells of a list show each item.
 */
public class ItemDisplayOptions
{
    public enum TextPosition
    {
        @SerializedName("overlay") Overlay,
        @SerializedName("below") Below
    }

    @Expose
    public TextPosition textPosition = TextPosition.Below;

    @Expose
    public boolean indicatorShadowEnabled = false;

    /**
     * The widest a cell may be, in dp.
     */
    @Expose
    public int maxWidth = 300;

    /**
     * Width over height of a cell's picture.
     */
    @Expose
    public float indicatorAspectRatio = 1;

    @Override
    public boolean equals(Object obj)
    {
        // Also false for null, since instanceof is false for it.
        if (!(obj instanceof ItemDisplayOptions))
            return false;

        ItemDisplayOptions that = (ItemDisplayOptions) obj;

        // The float ratio is compared with ==, so values must match exactly.
        return textPosition == that.textPosition
                && indicatorShadowEnabled == that.indicatorShadowEnabled
                && maxWidth == that.maxWidth
                && indicatorAspectRatio == that.indicatorAspectRatio;
    }
}
