/*
 * Gson model of a settings row; style maps from the feed's lower-case names. A row read from JSON
 * gets its settings list from SettingsGsonFactories, while a row built with the Setting
 * constructor gets the same one-element list directly.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.table.TableRow;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a settings feed. "setting" is the row's own setting (the value of a switch row, and
 * the feature and sapid that decide whether the row is reported); "settings" are the values the row
 * reports: the fields of a text-input row, else just its setting (SettingsGsonFactories fills it).
 */
public class SettingsRow extends TableRow {

    public enum RowStyle {
        @SerializedName("none")
        NONE,

        @SerializedName("header")
        HEADER,

        @SerializedName("switch")
        SWITCH,

        @SerializedName("text_input")
        TEXT_INPUT,

        @SerializedName("navigation")
        NAVIGATION
    }

    /**
     * Stays NONE when the feed gives no style, since Gson leaves the initialized value in place.
     */
    @Expose
    public RowStyle style = RowStyle.NONE;

    @Expose
    public Setting setting;

    @Expose
    public List<Setting> settings;

    /**
     * The app constant shown as the row's subtitle, in place of the feed's.
     */
    @Expose
    public String sapPropertyKey;

    public SettingsRow() {
    }

    /**
     * A switch row for the setting.
     */
    public SettingsRow(Setting setting) {
        this.style = RowStyle.SWITCH;
        this.setting = setting;
        // The same instance in both fields, as SettingsGsonFactories does on read, so a change to
        // the setting is what gets reported.
        this.settings = new ArrayList<>();
        this.settings.add(setting);
    }
}
