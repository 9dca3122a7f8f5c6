/*
 * Setting whose JSON value is a boolean primitive, with a typed getter and setter and a copy that
 * builds new JsonPrimitive objects, so setting the copy's value leaves the original's fields
 * untouched.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.lanmetra.thechurchapp.handlers.common.ActionAdapterFactories;

public class BooleanSetting extends Setting
{
    public BooleanSetting()
    {
    }

    public BooleanSetting(boolean defaultValue)
    {
        this.defaultValue = new JsonPrimitive(defaultValue);
    }

    public BooleanSetting copy()
    {
        BooleanSetting copy = new BooleanSetting();
        copy.featureType = this.featureType;
        copy.sapId = this.sapId;
        copy.appKey = this.appKey;

        if (this.defaultValue != null)
        {
            copy.defaultValue = new JsonPrimitive(this.defaultValue.getAsBoolean());
        }

        if (this.value != null)
        {
            copy.value = new JsonPrimitive(this.value.getAsBoolean());
        }

        return copy;
    }

    @Override
    public GsonBuilder createBaseGsonBuilder()
    {
        return super.createBaseGsonBuilder()
            .registerTypeAdapterFactory(ActionAdapterFactories.FACTORY);
    }

    public boolean getBooleanValue()
    {
        JsonElement v = getValue();
        // Falls back to defaultValue when value is null, and reads false when both are null or the
        // element is not a primitive, such as a JSON object.
        return v != null && v.isJsonPrimitive() && v.getAsBoolean();
    }

    public void setBooleanValue(boolean value)
    {
        this.value = new JsonPrimitive(value);
    }
}
