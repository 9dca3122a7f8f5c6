/*
 * Lists the user's notes as table rows and lazily creates its list fragment. removeQueuedDeletions
 * compares each row against the DELETE requests still in AsyncDataUploader's queue. It does this
 * through getItemId, which must give the same key the deletion was queued under: the note's sapId,
 * or else its handler's feed source.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;

/**
 * The "notes" handler: the user's notes, one row each, and the row that creates a new note.
 */
public class NoteListHandler extends TableHandler {

    /**
     * The row whose handler opens the editor for a new note; null when notes cannot be created.
     */
    @Expose
    public TableRow initItem;

    /**
     * Created on the first getFragment and kept until resetFragment.
     */
    protected NoteListFragment notesFragment = null;

    public NoteListHandler() {
        super();
    }

    @Override
    public HandlerFragment getFragment() {
        if (notesFragment == null) {
            notesFragment = new NoteListFragment(this);
        }

        return notesFragment;
    }

    @Override
    public void resetFragment() {
        notesFragment = null;
    }

    /**
     * Drops the rows of notes whose deletion is still waiting in the upload queue, so a reloaded
     * list does not show notes the user has already deleted.
     *
     * @return true if rows were removed.
     */
    public boolean removeQueuedDeletions() {
        boolean removed = false;

        // Walks from the end so that removing index i does not shift rows still to be checked;
        // e.g. with rows 0 to 2, removing 2 leaves 0 and 1 at their indexes.
        for (int i = tableRows.size() - 1; i >= 0; i--) {
            String itemId = getItemId(tableRows.get(i));

            // The whole queue is scanned for each row, so the cost is rows times queued requests;
            // the break stops at the first match.
            for (AsyncDataUploader.UploadRequest request : AsyncDataUploader.getInstance().getQueuedItems()) {
                // Only DELETE requests count, so a queued PATCH or POST with the same key leaves
                // the row in place; a row whose id is null never matches.
                if ("DELETE".equals(request.method) && itemId != null && itemId.equals(request.key)) {
                    tableRows.remove(i);
                    removed = true;
                    break;
                }
            }
        }

        return removed;
    }

    /**
     * The key a deletion of the row's note is queued under (NoteListAdapter.deleteSelected): the
     * note's sapId, else its feed source.
     */
    private static String getItemId(TableRow tableRow) {
        ActionHandler handler = tableRow.getHandler();

        if (handler instanceof NoteHandler) {
            return ((NoteHandler)handler).sapId;
        }

        // a row without an action has no deletion to wait for
        return handler != null ? handler.getFeedSource() : null;
    }
}
