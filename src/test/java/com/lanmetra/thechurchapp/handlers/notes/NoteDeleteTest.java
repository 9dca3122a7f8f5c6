/*
 * Drives the notes screen opened from the home list through a long-press selection and the action
 * mode's delete. It then checks the adapter, the broadcast NoteEvent and the files served for each
 * note. It relies on NotesTest's helpers to collect note events and to find the list and its rows,
 * and on SampleScreens for the served feed.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import static com.lanmetra.thechurchapp.handlers.settings.SampleScreens.served;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanmetra.thechurchapp.AppRun;
import com.lanmetra.thechurchapp.handlers.settings.SampleScreens;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoteDeleteTest {
    @Test
    public void notesOpenedFromARowDeleteTheSelectedNotes() throws Exception {
        // Listening starts before launch so that the delete broadcast is not missed.
        List<Intent> events = NotesTest.listen();
        Activity main = SampleScreens.launch();
        Activity notes = AppRun.start(SampleScreens.tapHomeRow(main, "My notes"));
        // The list exists before its rows load, so the wait needs both the list and the row's
        // text.
        AppRun.waitFor(() -> NotesTest.notesList(notes) != null && AppRun.findText(NotesTest.notesList(notes), "Prayer list", false) != null);
        ListView list = NotesTest.notesList(notes);
        NoteListAdapter<?> adapter = (NoteListAdapter<?>) list.getAdapter();

        // a long press selects a row and starts the action mode, whose delete removes the note
        View row = NotesTest.row(list, "Prayer list");
        // The listener is called directly with the row's own position, as a long press on that row
        // would call it.
        list.getOnItemLongClickListener().onItemLongClick(list, row, list.getPositionForView(row), 0);
        assertEquals(1, adapter.getSelectedCount());
        AppRun.waitFor(() -> notes.findViewById(R.id.menuitem_delete) != null);
        notes.findViewById(R.id.menuitem_delete).performClick();

        // The adapter drops the row and clears the selection at once, before any upload event, so
        // these hold without a wait.
        assertEquals(1, adapter.getCount());
        assertEquals(0, adapter.getSelectedCount());
        AppRun.waitFor(() -> events.size() == 1);
        assertEquals(NoteEvent.NoteEventType.DELETE, NotesTest.type(events.get(0)));
        assertEquals("note-2", NotesTest.sapId(events.get(0)));
        // served returns null once the deleted note's file is gone; note-1's file is still there,
        // so only the selected note was removed.
        AppRun.waitFor(() -> served("notes/note-2.json") == null);
        assertNotNull(served("notes/note-1.json"));
        assertNull(AppRun.findText(list, "Prayer list", false));
    }
}
