/*
 * A setting read from and written to JSON with Gson, limited to @Expose fields, whose value
 * overrides a default. Only MASTER settings get a SharedPreferences key, so only they can be saved
 * or restored; applySavedValue first moves an entry from the default preferences into the
 * no-backup preferences, then reads it back. createGsonBuilder makes Gson deserialize into this
 * very object rather than a new one, which fromJson and applySavedValue rely on.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.content.SharedPreferences;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;

import java.lang.reflect.Type;

public class Setting
{
    public enum FeatureType
    {
        @SerializedName("none")
        NONE,

        @SerializedName("appUser")
        APP_USER,

        @SerializedName("geofencing")
        GEOFENCING,

        @SerializedName("location")
        LOCATION,

        @SerializedName("master")
        MASTER,

        @SerializedName("notifications_channel")
        NOTIFICATIONS_CHANNEL,

        @SerializedName("unknown")
        UNKNOWN,
    }

    @Expose
    @SerializedName("feature")
    public FeatureType featureType;

    @Expose
    @SerializedName("sapid")
    public String sapId;

    @Expose
    @SerializedName("appkey")
    public String appKey;

    @Expose
    public JsonElement value;

    /**
     * Read when deserializing but never written by toJson, so saved JSON holds no default.
     */
    @Expose(serialize = false)
    protected JsonElement defaultValue;

    private String getSettingKey()
    {
        String key = null;
        if (featureType == FeatureType.MASTER)
        {
            // Example: MASTER with appKey "abc" gives "setting_MASTER_abc", and without an appKey
            // "setting_MASTER"; the enum name is used, not the serialized "master". Other feature
            // types give null.
            key = String.format("setting_%s", featureType.name());

            if (this.appKey != null)
            {
                key = String.format("%s_%s", key, this.appKey);
            }
        }

        return key;
    }

    /**
     * Updates this setting with the value found in SharedPreferences.
     */
    public void applySavedValue()
    {
        SharedPreferences preferences = TheChurchApp.getNoBackupPreferences();
        SharedPreferences defaultPreferences = TheChurchApp.getDefaultPreferences();

        // migrate old setting if we find one
        if (getSettingKey() != null && defaultPreferences.contains(getSettingKey()))
        {
            String savedJson = defaultPreferences.getString(getSettingKey(), null);

            preferences.edit().putString(getSettingKey(), savedJson).commit();
            defaultPreferences.edit().remove(getSettingKey()).commit();
        }

        if (getSettingKey() != null && preferences.contains(getSettingKey()))
        {
            String savedJson = preferences.getString(getSettingKey(), null);

            // Because of the InstanceCreator, savedSetting is this object itself with the JSON's
            // fields written into it; fields absent from the JSON keep their current values.
            Setting savedSetting = createGsonBuilder()
                .create()
                .fromJson(savedJson, getClass());

            this.value = savedSetting.value;
        }
    }

    public boolean canSaveValue()
    {
        return getSettingKey() != null;
    }

    public GsonBuilder createBaseGsonBuilder()
    {
        return new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .serializeNulls();
    }

    public GsonBuilder createGsonBuilder()
    {
        final Setting setting = this;
        return createBaseGsonBuilder()
            .registerTypeAdapter(getClass(), new InstanceCreator<Setting>()
            {
                @Override
                public Setting createInstance(Type t)
                {
                    return setting;
                }
            });
    }

    public Setting fromJson(String json)
    {
        return createGsonBuilder()
            .create()
            .fromJson(json, getClass());
    }

    protected JsonElement getValue()
    {
        return this.value == null ? this.defaultValue : this.value;
    }

    public void saveValue()
    {
        if (getSettingKey() == null)
        {
            return;
        }

        SharedPreferences preferences = TheChurchApp.getNoBackupPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(getSettingKey(), toJson());
        editor.commit();
    }

    public String toJson()
    {
        return createGsonBuilder()
            .create()
            .toJson(this);
    }
}
