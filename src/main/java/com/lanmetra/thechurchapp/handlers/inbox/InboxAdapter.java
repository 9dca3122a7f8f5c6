/*
 * Adds row selection to the table row adapter. Subclasses keep one flag per row in selected, and
 * the counting done by TableRowAdapter is pointed at that array on each count. Row binding is
 * routed through bindView so that subclasses can extend it.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import android.content.Context;
import android.view.View;

import com.lanmetra.thechurchapp.handlers.table.TableRowAdapter;
import com.lanmetra.util.glide.GlideRequests;

import java.util.List;

/**
 * Row adapter of message lists whose rows can be selected: selected holds one flag per item.
 */
public class InboxAdapter<T> extends TableRowAdapter<T> {
    /**
     * The selection flags by position; TableRowAdapter counts and clears them as its checked rows.
     */
    protected boolean[] selected;

    public InboxAdapter(Context context, GlideRequests imageLoader, int resourceId, List<T> objects) {
        super(context, imageLoader, resourceId, objects);
    }

    /**
     * Binds one row; subclasses add to it.
     */
    protected void bindView(int position, View view, T item) {
        // Calls super.bindRow directly, because calling bindRow here would come back to bindView
        // and recurse without end.
        super.bindRow(position, view, item);
    }

    @Override
    protected void bindRow(int position, View view, T item) {
        bindView(position, view, item);
    }

    @Override
    public int countChecked() {
        // selected may have been replaced since the last count, e.g. after the item count changed.
        checked = selected;
        return super.countChecked();
    }

    public int getSelectedCount() {
        // This method and isSelectionActive recount on every call; no count is cached.
        return countChecked();
    }

    public boolean isSelectionActive() {
        return getSelectedCount() > 0;
    }
}
