/*
 * Shows the notes held by a NoteListHandler as a selectable list. It has an empty-state view, a
 * button that opens the handler's init item to create a note, and long-press multi-select handled
 * by NoteListAdapter. It listens for NoteEvent broadcasts from onCreate until onDestroy. A
 * deletion removes the matching row and rebuilds the list, and an update reloads the data behind a
 * sync dialog. While the fragment is not visible, an event only marks the data NOT_LOADED and
 * suppresses the next loading view, so the reload happens later through shouldLoadDataOnResume.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableFragment;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.TimeFormatter;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.glide.GlideApp;

public class NoteListFragment extends TableFragment implements AdapterView.OnItemLongClickListener {
    private NoteListAdapter                   adapter         = null;
    private NoteListHandler                   noteListHandler = null;
    private ProgressDialog                    progressDialog  = null;
    /**
     * This is a one-shot flag. When it is set, the next showLoading call is skipped and the flag
     * is reset, so a reload caused by a note event does not show the loading view.
     */
    private boolean                           suppressLoadingState = false;

    public NoteListFragment() {
        super();
    }

    public NoteListFragment(NavigationHandler navigationHandler) {
        super(navigationHandler);
        // The handler must be a NoteListHandler. The no-argument constructor leaves it null, and
        // several methods below then return early.
        noteListHandler = (NoteListHandler) navigationHandler;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.notes;
    }

    @Override
    public int getRowLayoutResourceId() {
        return R.layout.notes_row;
    }

    private void showSyncDialog(boolean show) {
        // The dialog is built on first use and kept until onDestroyView.
        if(progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.notes_syncing));
            progressDialog.setTitle(null);
        }

        if(show) {
            progressDialog.show();
        } else if(progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void initializeContent() {
        // Rebuilding the content closes any sync dialog that an update event opened.
        showSyncDialog(false);

        // An empty row list shows the empty-state view instead of the table.
        if(noteListHandler != null && noteListHandler.tableRows.size() <= 0) {
            showEmptyState();
        } else {
            super.initializeContent();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered here rather than in onCreateView, so events still arrive
        // while the view is hidden or torn down. onDestroy unregisters it.
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(NOTE_EVENT_RECEIVER, new IntentFilter(NoteEvent.NOTE_EVENT));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Without a handler there is nothing to create, so the button and long-press listeners are
        // left unset.
        if(noteListHandler == null) {
            return rootView;
        }

        if(listView != null) {
            listView.setOnItemLongClickListener(this);
        }

        FloatingActionButton button = rootView.findViewById(R.id.createNoteButton);
        TableRow initItem = noteListHandler.initItem;
        if(initItem != null) {
            button.setContentDescription(initItem.getName());
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // initItem is read at click time rather than from the value captured above, so a
                // later change to it takes effect.
                if(noteListHandler.initItem != null) {
                    NavigationHandler.navigate(noteListHandler.initItem, getActivity());
                } else {
                    Toast.makeText(getActivity(), R.string.notes_error_unable_to_create, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Use the tint color for the button when it works with a white icon
        int tintColor = ApplicationInstance.getInstanceForTheming().getTintColor();
        if(tintColor != 0 && ColorUtils.hasSufficientContrast(tintColor, Color.WHITE)) {
            button.setBackgroundTintList(ColorStateList.valueOf(tintColor));

            // Icon set to white.
            button.setColorFilter(Color.WHITE);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(NOTE_EVENT_RECEIVER);

        // Dropping the adapter makes the next setupTableRowAdapter build a new one.
        adapter = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The dialog belongs to the activity that is going; the next sync builds a new one.
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // While rows are selected, a tap toggles selection instead of opening the note.
        if(adapter.isSelectionActive()) {
            adapter.toggleSelection(view);
        } else {
            super.onItemClick(adapterView, view, position, id);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        adapter.toggleSelection(view);
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(noteListHandler != null && noteListHandler.hasData()) {
            // The list is rebuilt only when removeQueuedDeletions reports that it removed rows.
            if(noteListHandler.removeQueuedDeletions()) {
                initializeContent();
            }
        }
    }

    @Override
    protected void setupTableRowAdapter() {
        if(noteListHandler.tableRows == null) {
            return;
        }

        // Don't use cached adapter on tablet devices
        if (DeviceUtils.isTablet(getActivity())) {
            adapter = null;
        }

        if(adapter != null) {
            // A reused adapter just takes the handler's current rows.
            adapter.setItems(noteListHandler.tableRows);
        }
        else {
            adapter = new NoteListAdapter<>(getActivity(), GlideApp.with(this), getRowLayoutResourceId(), noteListHandler.tableRows);
        }

        setListAdapter(adapter);
    }

    @Override
    protected boolean shouldLoadDataOnResume() {
        if(super.shouldLoadDataOnResume()) {
            return true;
        }

        // Also reload when the data was reset and the user is authorized
        boolean reloadWhenAuthorized = noteListHandler != null &&
                noteListHandler.dataState == ActionHandler.DataState.NOT_LOADED &&
                noteListHandler.isAuthorized();
        // This pairs with the note event receiver, which sets NOT_LOADED while the fragment is
        // hidden, so those changes are loaded on return once the user is authorized.
        return reloadWhenAuthorized;
    }

    @Override
    public void showContent() {
        super.showContent();

        ViewUtils.setVisible(findViewById(R.id.emptyStateView), false);
        ViewUtils.setVisible(findViewById(android.R.id.list), true);
    }

    public void showEmptyState() {
        // The base showContent is called to leave the loading state; only the visibility of the
        // two views differs from showContent above.
        super.showContent();

        ViewUtils.setVisible(findViewById(R.id.emptyStateView), true);
        ViewUtils.setVisible(findViewById(android.R.id.list), false);
    }

    @Override
    public void showLoading() {
        if(!suppressLoadingState) {
            super.showLoading();
        }

        // The flag is reset even when nothing was suppressed, so it only ever covers one call.
        suppressLoadingState = false;
    }

    private BroadcastReceiver NOTE_EVENT_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NoteEvent.NoteEventType noteEventType = (NoteEvent.NoteEventType) intent.getSerializableExtra(NoteEvent.NOTE_EVENT_TYPE);
            // Events whose request method was not PATCH, POST or DELETE carry NONE and are
            // ignored.
            if(noteEventType == NoteEvent.NoteEventType.NONE) {
                return;
            }

            final NoteHandler note = intent.getParcelableExtra(NoteEvent.NOTE_EVENT_NOTE);
            // A fragment made without a handler has no list to update.
            if(note == null || noteListHandler == null) {
                return;
            }

            if(isVisible()) {
                if(noteEventType == NoteEvent.NoteEventType.DELETE) {
                    // Remove note that is getting deleted from model
                    int index = -1;
                    // Rows are matched by sapId, and only the first match is removed.
                    for(int i = 0; i < noteListHandler.tableRows.size(); i++) {
                        TableRow tableRow = noteListHandler.tableRows.get(i);
                        if(tableRow.getHandler() instanceof NoteHandler) {
                            NoteHandler existingNote = (NoteHandler)tableRow.getHandler();
                            if(TimeFormatter.areEqual(existingNote.sapId, note.sapId)) {
                                index = i;
                                break;
                            }
                        }
                    }

                    if(index != -1) {
                        noteListHandler.tableRows.remove(index);
                    }

                    // The content is rebuilt even if no row matched, which can switch the screen
                    // to the empty state.
                    initializeContent();
                } else if(noteEventType == NoteEvent.NoteEventType.UPDATE) {
                    // Reload data while showing the sync dialog
                    noteListHandler.dataState = ActionHandler.DataState.NOT_LOADED;
                    // This skips the loading view for this reload, since the sync dialog shows
                    // progress instead.
                    suppressLoadingState = true;

                    showSyncDialog(true);

                    noteListHandler.loadData();
                }
            } else {
                // Not visible: mark the data for reloading
                suppressLoadingState = true;
                // Nothing is reloaded now. shouldLoadDataOnResume sees NOT_LOADED and reloads on
                // return, with the loading view skipped once.
                noteListHandler.dataState = ActionHandler.DataState.NOT_LOADED;
            }
        }
    };
}
