/*
 * Holds a list feed's rows and display options, and makes and caches the fragment that shows them:
 * a GridFragment when a style is set, a TableFragment otherwise. The style comes from the
 * constructor, from a "list" item's JSON through CreateHandler, or back from a parcel, and each of
 * these also copies it into displayOptions.style. dispatchNavigationItems gives the rows'
 * navigation handlers to NavigationHandler's queue in row order.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.os.Parcel;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.grid.GridFragment;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Navigation handler for a list feed: its "items" become TableRows, shown with its "displayOptions".
 * A handler made with a Style (the "grid" handler, or a "list" item whose JSON gives a "style")
 * starts its display options with that style and keeps the style across a parcel.
 */
public class TableHandler extends NavigationHandler {

    /**
     * Gson fills this from the feed's "items". It is null when the feed has none, which
     * dispatchNavigationItems and the fragments check.
     */
    @SerializedName("items")
    @Expose
    public List<TableRow> tableRows;

    /**
     * Starts with default options, so a feed without "displayOptions" still has a style and palettes.
     */
    @Expose
    public ListDisplayOptions displayOptions = new ListDisplayOptions();

    /**
     * The layout style requested by the handler name or item JSON; null for a plain table.
     */
    protected DisplayOptions.Style style = null;

    protected HandlerFragment fragment = null;

    public TableHandler() {
        type = HandlerType.Table;
    }

    public TableHandler(DisplayOptions.Style style) {
        // Only the grid style makes the type HandlerType.Grid; every other style keeps
        // HandlerType.Table.
        type = (style == DisplayOptions.Style.Grid) ? HandlerType.Grid : HandlerType.Table;
        this.style = style;
        displayOptions.style = style;
    }

    /**
     * Creates the handler for a "list" item. Its "style" ("grid", "rows" or "stacked") picks the
     * layout style; without one it is a plain table.
     */
    public static NavigationHandler CreateHandler(JsonObject contentJson) {
        // A missing "style" gives a null style and so a plain table. Gson's enum adapter also
        // gives null for a string that matches no style.
        DisplayOptions.Style style = new Gson().fromJson(contentJson.get("style"), DisplayOptions.Style.class);
        TableHandler handler = (style != null) ? new TableHandler(style) : new TableHandler();

        handler.setHandlerName(StringUtils.getString(contentJson, "handler"));
        handler.setFeedUri(StringUtils.getString(contentJson, "url"));

        return handler;
    }

    /**
     * The theme palette of this list's display options, falling back to the app theme.
     */
    public ColorPalette getThemePalette() {
        return displayOptions.getPalette(DisplayOptions.KEY_THEME);
    }

    /**
     * Shows the handler of each row in turn, the way deep-linked handlers are shown: on the main
     * screen when it is up, otherwise by navigating, or queued until the app is ready.
     */
    public void dispatchNavigationItems() {
        if (tableRows == null) {
            return;
        }

        List<ActionHandler> handlers = new ArrayList<ActionHandler>();
        for (TableRow row : tableRows) {
            // Rows with no handler, or with a handler that is not a NavigationHandler, are left
            // out.
            if (row.getHandler() instanceof NavigationHandler) {
                handlers.add(row.getHandler());
            }
        }

        NavigationHandler.queueSapHandlers(handlers);
    }

    /**
     * The list screen, created once until resetFragment: the cells of a GridFragment when a style
     * was requested, else a plain TableFragment.
     */
    @Override
    public HandlerFragment getFragment() {
        if (fragment == null) {
            // Any non-null style selects GridFragment, not only Grid, because the test is on style
            // rather than on type.
            fragment = (style != null) ? new GridFragment(this) : new TableFragment(this);
        }

        return fragment;
    }

    @Override
    public void resetFragment() {
        fragment = null;
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // The style is read back in the order writeToParcel writes it, after the parent's fields.
        String styleName = in.readString();
        // A null string was written for a plain table; style and displayOptions.style then stay as
        // they are.
        if (styleName != null) {
            // valueOf needs the exact enum name that writeToParcel wrote with name(); any other
            // string throws IllegalArgumentException.
            style = DisplayOptions.Style.valueOf(styleName);
            displayOptions.style = style;
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The parent's fields are written first and then the style string, matching
        // readFromParcel's order; a plain table writes null.
        super.writeToParcel(out, flags);
        // A "list" handler's style is not implied by its name, so it travels with the handler.
        out.writeString((style != null) ? style.name() : null);
    }
}
