/*
 * Shows note rows in a list and adds multi-select. Toggling a row flips its flag in the inherited
 * selected array, repaints the row's background, and starts or refreshes a contextual action mode
 * whose title shows the count. The delete item in that mode calls deleteSelected. That method
 * queues a server DELETE for each selected row, removes the row, broadcasts a NoteEvent, and then
 * sends the whole queue. The selected array is indexed by adapter position and is rebuilt whenever
 * the item count changes.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import android.content.Context;
import android.content.res.Resources;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.handlers.inbox.InboxAdapter;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.glide.GlideRequests;
import com.lanmetra.widgets.FadingTextView;

import java.util.List;

public class NoteListAdapter<T> extends InboxAdapter<T> {
    public NoteListAdapter(final Context context, final GlideRequests imageLoader, final int resourceId, final List<T> objects) {
        super(context, imageLoader, resourceId, objects);
        // There is one flag per item, indexed like the adapter's positions, and all start
        // unselected.
        selected = new boolean[objects.size()];
    }

    private void applySelectedBackground(final View view, final TableRow tableRow) {
        // View containing text and image content of the row
        View rowContainer = view.findViewById(R.id.row_container);

        // A row that is not found in the adapter gives a negative index and is drawn unselected.
        int index = getPosition((T)tableRow);
        boolean selected = (index >= 0) ? this.selected[index] : false;

        if(rowContainer != null) {
            rowContainer.setBackgroundResource(selected ? R.color.note_list_item_background_selected : 0);
        }
    }

    @Override
    protected void bindView(final int position, final View view, final T item) {
        super.bindView(position, view, item);

        if(!(item instanceof TableRow)) {
            return;
        }

        final TableRow tableRow = (TableRow)item;

        applySelectedBackground(view, tableRow);

        TextView titleView = view.findViewById(R.id.row_name);
        if(titleView != null) {
            ViewUtils.setTextAppearance(titleView, R.style.NoteListRowTitle);
            titleView.setSingleLine();
        }

        TextView descriptionView = view.findViewById(R.id.row_alt);
        if(descriptionView != null) {
            ViewUtils.setTextAppearance(descriptionView, R.style.NoteListRowAlt);

            // A row with both a title and a date gets two description lines; otherwise it gets
            // three. For example, a note with no name shows up to three lines of text.
            int defaultMaxLines = StringUtils.isNotEmpty(tableRow.getName()) && tableRow.getDate() != null ? 2 : 3;
            descriptionView.setSingleLine(false);
            descriptionView.setMaxLines(defaultMaxLines);
        }

        ViewUtils.setTextAppearance(view.findViewById(R.id.row_date), R.style.NoteListRowDate);
    }

    public void toggleSelection(final View view) {
        if(view == null ||
           view.getTag() == null) {
            return;
        }
        // The view's tag is expected to hold the TableRow that was bound to it.
        TableRow tableRow = (TableRow)view.getTag();
        int index = getPosition((T)tableRow);
        // The array length is checked as well, because it can lag behind the item count until
        // notifyDataSetChanged rebuilds it.
        if(index < 0 ||
           index >= selected.length) {
            return;
        }

        selected[index] = !selected[index];

        applySelectedBackground(view, tableRow);

        if(getSelectedCount() > 0) {
            if(actionMode == null &&
               getContext() instanceof FragmentHostActivity) {
                // The action mode starts only from a FragmentHostActivity. In any other context,
                // selection still toggles but no menu appears.
                actionMode = ((FragmentHostActivity) getContext()).startSupportActionMode(new ActionModeCallback(this));
            } else if(actionMode != null) {
                // Invalidating leads to onPrepareActionMode, which refreshes the count shown in
                // the title.
                actionMode.invalidate();
            }
        } else {
            clearSelection();
        }
    }

    @Override
    protected int getThumbnailWidth() {
        return dimenToPixels(R.dimen.notes_row_thumbnail_width);
    }

    @Override
    protected int getThumbnailHeight() {
        return dimenToPixels(R.dimen.notes_row_thumbnail_width);
    }

    public void deleteSelected() {
        // Change notifications are turned off so the removals below lead to a single refresh at
        // the end, not one per item.
        setNotifyOnChange(false);

        int deletionCount = 0;
        // The loop walks from the last position down, so removing an item never shifts the
        // positions or flags of items not yet visited. For example, with rows 1 and 3 selected,
        // removing 3 first leaves 1 where it was.
        for(int i = getCount() - 1; i >= 0; i--) {
            if(selected[i]) {
                final TableRow tableRow = (TableRow)getItem(i);

                // Request deletion on server
                final AsyncDataUploader.UploadRequest request = new AsyncDataUploader.UploadRequest();
                request.authProviderId = tableRow.getHandler().authProviderId;
                request.url = tableRow.getHandler().getFeedSource();
                request.method = "DELETE";

                // Use the note's sap_id when available, else the feed source
                request.key = tableRow.getHandler() instanceof NoteHandler ? ((NoteHandler) tableRow.getHandler()).sapId : request.url;
                request.immediate = true;

                // Requests are only queued here; transmitQueuedItems after the loop sends them
                // together.
                AsyncDataUploader.getInstance().queueItem(request);

                // Remove from UI
                remove((T)tableRow);

                // Broadcast the deletion of a note
                if(tableRow.getHandler() instanceof NoteHandler) {
                    // The event carries the DELETE request, so its type is DELETE and the note
                    // list fragment drops the matching row.
                    new NoteEvent((NoteHandler) tableRow.getHandler(), request).broadcast();
                }

                deletionCount++;
            }
        }

        AsyncDataUploader.transmitQueuedItems();

        // The item count now differs from the selected array's length, so the override below
        // recreates and clears the array. For example, deleting 2 of 5 rows leaves 3 items and a
        // new array of 3.
        notifyDataSetChanged();

        String message = null;
        Resources resources = getContext().getResources();
        if(deletionCount == 1) {
            message = resources.getString(R.string.notes_delete_one);
        } else if(deletionCount > 1) {
            // The plural string is formatted with the count, and zero deletions show no toast.
            message = String.format(resources.getString(R.string.notes_delete_multiple), deletionCount);
        }

        if(message != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Recreate the selection array when the item count changes
        if(selected.length != getCount()) {
            // A fresh array drops all old flags, because the positions no longer match the earlier
            // items.
            selected = new boolean[getCount()];
            clearSelection();
        }

        super.notifyDataSetChanged();
    }

    private class ActionModeCallback implements ActionMode.Callback {
        private NoteListAdapter adapter = null;

        public ActionModeCallback(final NoteListAdapter adapter) {
            this.adapter = adapter;
        }

        private void updateTitle(final ActionMode actionMode) {
            // The custom view is only set in onCreateActionMode, so the title is skipped while it
            // is null.
            FadingTextView fadingTextView = (FadingTextView)actionMode.getCustomView();
            if(fadingTextView != null) {
                fadingTextView.setText(String.format("%d Selected", adapter.getSelectedCount()));
            }
        }

        @Override
        public void onDestroyActionMode(final ActionMode actionMode) {
            // Closing the action mode clears the selection in the adapter.
            adapter.clearSelection();
        }

        @Override
        public boolean onCreateActionMode(final ActionMode actionMode, final Menu menu) {
            FadingTextView customView = (FadingTextView)ViewUtils.inflate(R.layout.actionbar_fading_title, null, getContext());
            actionMode.setCustomView(customView);

            actionMode.getMenuInflater().inflate(R.menu.note_list_editmode, menu);

            updateTitle(actionMode);

            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode actionMode, final MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.menuitem_delete:
                    adapter.deleteSelected();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public boolean onPrepareActionMode(final ActionMode actionMode, final Menu menu) {
            updateTitle(actionMode);
            return true;
        }
    }
}
