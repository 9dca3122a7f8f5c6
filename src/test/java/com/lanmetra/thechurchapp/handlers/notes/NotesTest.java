/*
 * Covers the notes list in the main screen's tab: it lists the feed's notes, the floating button
 * creates a note that is sent to the server, and a tapped row opens its note for editing. It also
 * holds helpers that the delete test reuses: a receiver that collects NoteEvent intents, readers
 * for an event's type and note id, and finders for the notes list and for a row in it. A further
 * test checks that a NoteListFragment rebuilt without a handler lets a note event pass without
 * throwing.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import static com.lanmetra.thechurchapp.handlers.settings.SampleScreens.served;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.thechurchapp.AppRun;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.handlers.settings.SampleScreens;
import com.lanmetra.thechurchapp.handlers.table.ListScreens;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    /** The NoteEvent broadcasts sent while the test runs. */
    static List<Intent> listen() {
        // The receiver is registered on the application's LocalBroadcastManager and filtered to
        // NoteEvent.NOTE_EVENT, so the list fills in delivery order; callers poll its size through
        // AppRun.waitFor.
        List<Intent> events = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, new IntentFilter(NoteEvent.NOTE_EVENT));
        return events;
    }

    static NoteEvent.NoteEventType type(Intent event) {
        // The event type travels as a Serializable extra, so it is cast back from
        // getSerializableExtra.
        return (NoteEvent.NoteEventType) event.getSerializableExtra(NoteEvent.NOTE_EVENT_TYPE);
    }

    static String sapId(Intent event) {
        // The note itself is the Parcelable extra, and its sapId, such as note-1, names the note
        // the event was about.
        return ((NoteHandler) event.getParcelableExtra(NoteEvent.NOTE_EVENT_NOTE)).sapId;
    }

    /** The list of the notes screen under the activity's window. */
    static ListView notesList(Activity activity) {
        // Searches every ListView under the decor view and picks the one backed by a
        // NoteListAdapter. Null means the list is not built yet, and the callers' waits rely on
        // that.
        for (ListView list : ListScreens.views(activity.getWindow().getDecorView(), ListView.class)) {
            if (list.getAdapter() instanceof NoteListAdapter) {
                return list;
            }
        }
        return null;
    }

    static View row(ListView list, String title) {
        View view = AppRun.findText(list, title, false);
        // Walks up from the matched text to the list's direct child, the row view that
        // getPositionForView and the click listeners expect. If the text is not found, view is
        // null and the loop throws.
        while (view.getParent() != list) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Types into the note screen and saves it from its menu, which closes the screen. */
    private static void editAndSave(Activity noteScreen, String title, String addedText) {
        AppRun.waitFor(() -> noteScreen.findViewById(R.id.note_title) != null && noteScreen.findViewById(R.id.note_title).isShown());
        ((EditText) noteScreen.findViewById(R.id.note_title)).setText(title);
        ((EditText) noteScreen.findViewById(R.id.note_body)).append(addedText);
        // The Robolectric shadow clicks the menu item as the options menu would, so the save runs
        // synchronously and the screen is already finishing afterwards.
        shadowOf(noteScreen).clickMenuItem(R.id.menuitem_save);
        assertTrue(noteScreen.isFinishing());
    }

    @Test
    public void notesTabListsTheFeedAndSavesNewAndEditedNotes() throws Exception {
        List<Intent> events = listen();
        Activity main = SampleScreens.launch();
        ((BottomNavigationView) main.findViewById(R.id.bottom_tabbar)).setSelectedItemId(4);
        // the pager's scroll to the tab is not drawn here: the tab's list is found off screen
        AppRun.waitFor(() -> notesList(main) != null && AppRun.findText(notesList(main), "Sermon notes", false) != null);
        assertNotNull(AppRun.findText(notesList(main), "Prayer list", false));

        // the floating button opens the feed's new note; saving it POSTs the note
        main.findViewById(R.id.createNoteButton).performClick();
        // The activity the button asked for is started from its recorded intent, and it must be a
        // FragmentHostActivity.
        Activity newNote = AppRun.start(shadowOf(main).getNextStartedActivity());
        assertTrue(newNote instanceof FragmentHostActivity);
        editAndSave(newNote, "Bring a friend", "Invite a neighbour on Sunday");
        // The save of a brand-new note is broadcast as an UPDATE; there is no separate type for
        // creating a note.
        AppRun.waitFor(() -> events.size() == 1);
        assertEquals(NoteEvent.NoteEventType.UPDATE, type(events.get(0)));
        // The content served at notes/new.json after the save must carry both the typed title and
        // the typed body.
        String created = served("notes/new.json");
        assertTrue(created, created.contains("Bring a friend") && created.contains("Invite a neighbour on Sunday"));

        // a row opens its note with its text; the edit is PATCHed to the note's address
        AppRun.waitFor(() -> AppRun.findText(notesList(main), "Sermon notes", false) != null);
        ListView list = notesList(main);
        View row = row(list, "Sermon notes");
        list.performItemClick(row, list.getPositionForView(row), 0);
        Activity note = AppRun.start(shadowOf(main).getNextStartedActivity());
        // The body loads asynchronously, so the wait is on its text; the appended line then lands
        // after the existing body.
        AppRun.waitFor(() -> ((EditText) note.findViewById(R.id.note_body)).getText().toString().startsWith("John 10:11 The good shepherd"));
        // The leading newline puts the added sentence on a line of its own.
        editAndSave(note, "Sermon notes, week 1", "\nHe calls them by name");
        AppRun.waitFor(() -> events.size() == 2);
        assertEquals(NoteEvent.NoteEventType.UPDATE, type(events.get(1)));
        assertEquals("note-1", sapId(events.get(1)));
        String edited = served("notes/note-1.json");
        // The saved content must still contain the bold markup around the verse reference, so the
        // edit keeps the existing formatting while it adds text.
        assertTrue(edited, edited.contains("Sermon notes, week 1") && edited.contains("He calls them by name") && edited.contains("<b>John 10:11</b>"));
    }

    @Test
    public void aNotesScreenRebuiltWithoutItsHandlerLetsNoteEventsPass() throws Exception {
        FragmentActivity main = (FragmentActivity) SampleScreens.launch();
        // the system re-creates a fragment through its no-argument constructor
        main.getSupportFragmentManager().beginTransaction().add(new NoteListFragment(), "rebuilt").commitNow();
        // A DELETE for note-1 is broadcast so that it reaches the rebuilt fragment; the test
        // passes if delivering it throws nothing.
        NoteHandler note = new NoteHandler();
        note.sapId = "note-1";
        AsyncDataUploader.UploadRequest request = new AsyncDataUploader.UploadRequest();
        request.method = "DELETE";
        new NoteEvent(note, request).broadcast();
        // Idling the main looper delivers the pending local broadcast, so any failure in a
        // receiver surfaces here.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
