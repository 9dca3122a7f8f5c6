/*
 * Collects the settings of the given rows for serializing, keeping only settings that carry a
 * value. Notification channel switches are replaced by copies combined with the master setting for
 * sapId, so the handler's own settings stay unchanged. toJson returns null when nothing was
 * collected.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.ActionAdapterFactories;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SettingStates
{
    @Expose List<Setting> settings = new ArrayList<>();

    public SettingStates(List<SettingsRow> rows, String sapId)
    {
        final BooleanSetting masterSetting = SettingsHandler.getMasterSetting(sapId);
        for (SettingsRow row : rows)
        {
            List<Setting> rowSettings = row.settings;
            if (rowSettings == null) { continue; }

            for (Setting setting : rowSettings)
            {
                // The test reads the row's own setting, not the loop variable, so a row whose
                // setting has an empty sapId contributes none of its settings.
                if (!StringUtils.isNotEmpty(row.setting.sapId)) { continue; }

                // Example: channel value null, default true, master value false gives a copy
                // valued false, which is kept; when both values are null no copy is made and the
                // null value drops the setting below.
                if (setting instanceof BooleanSetting && setting.featureType == Setting.FeatureType.NOTIFICATIONS_CHANNEL && !(setting.value == null && masterSetting.value == null))
                {
                    // NOTIFICATIONS_CHANNEL settings are and'ed with the MASTER setting, so they report false
                    // while the MASTER setting is off.
                    setting = ((BooleanSetting)setting).copy();
                    ((BooleanSetting)setting).setBooleanValue(((BooleanSetting)setting).getBooleanValue() && masterSetting.getBooleanValue());
                }

                if (setting.value != null)
                {
                    this.settings.add(setting);
                }
            }
        }
    }

    public GsonBuilder createGsonBuilder()
    {
        return new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .registerTypeAdapterFactory(ActionAdapterFactories.FACTORY)
            .registerTypeAdapterFactory(SettingTypeAdapter.FACTORY)
            .serializeNulls();
    }

    public String toJson()
    {
        if (this.settings.isEmpty()) { return null; }

        return createGsonBuilder()
            .create()
            .toJson(this);
    }
}
