/*
 * Stores a text setting's value as a Gson JSON primitive in Setting's value field, and reads it
 * back as a string.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/**
 * A text setting ("type": "string"), edited in a text-input row.
 */
public class StringSetting extends Setting
{
    public StringSetting()
    {
    }

    /**
     * The explicit value, else the default; null when neither is a JSON primitive.
     */
    public String getStringValue()
    {
        JsonElement v = getValue();
        return v != null && v.isJsonPrimitive() ? v.getAsString() : null;
    }

    public void setStringValue(String value)
    {
        // value must not be null, because Gson's JsonPrimitive rejects null.
        this.value = new JsonPrimitive(value);
    }
}
