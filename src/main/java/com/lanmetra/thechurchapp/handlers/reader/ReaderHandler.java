/*
 * One handler type serves both the reader list and the full-screen post pager; showsPost switches
 * between them by choosing the fragment class and the target activity. selectedIndex and showsPost
 * are appended to the parcel after the superclass state, so a copy made for navigation keeps them.
 * Read flags live in the default shared preferences, under a key made of a fixed prefix plus the
 * row's sapId or name.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;

/**
 * The "reader" handler: a feed of posts, one row each, read one at a time. It keeps the selected
 * post and which posts have been read; read state is saved in the default preferences, so it
 * lasts across launches.
 */
public class ReaderHandler extends TableHandler {

    /**
     * Prefix of each post's read flag; e.g. a row with sapId "42" is stored under
     * readerItemRead_42.
     */
    private static final String KEY_ITEM_READ = "readerItemRead_";

    /**
     * Index in tableRows of the post on show.
     */
    @SerializedName("selectedIndex")
    @Expose
    public int selectedIndex = 0;

    /**
     * True for the post pager that a tapped post opens (ReaderPostFragment, full screen); false for
     * the list of posts (ReaderFragment).
     */
    public boolean showsPost = false;

    public ReaderHandler() {
        type = HandlerType.Reader;
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        selectedIndex = in.readInt();
        showsPost = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // The post on show travels with the handler, e.g. from the list to the post pager.
        out.writeInt(selectedIndex);
        out.writeInt(showsPost ? 1 : 0);
    }

    @Override
    public HandlerFragment getFragment() {
        // The fragment is chosen once, so changing showsPost afterwards does not swap an existing
        // fragment.
        if (fragment == null) {
            fragment = showsPost ? new ReaderPostFragment(this) : new ReaderFragment(this);
        }
        return fragment;
    }

    @Override
    public Class<?> getTargetActivityClass() {
        return showsPost ? FullscreenFragmentActivity.class : super.getTargetActivityClass();
    }

    public boolean isItemRead(TableRow tableRow) {
        // Defaults to false, so a post with no stored flag counts as unread.
        return TheChurchApp.getDefaultPreferences().getBoolean(getItemReadKey(tableRow), false);
    }

    public void setItemRead(TableRow tableRow) {
        // apply() writes to disk asynchronously, but the preferences in memory return true at
        // once.
        TheChurchApp.getDefaultPreferences().edit().putBoolean(getItemReadKey(tableRow), true).apply();
    }

    /**
     * Posts are told apart by sapId, or by their title when the feed gives no sapId.
     */
    private String getItemReadKey(TableRow tableRow) {
        // Two posts without a sapId and with the same name share one flag.
        return KEY_ITEM_READ + (tableRow.sapId != null ? tableRow.sapId : tableRow.getName());
    }
}
