/*
 * Wraps a note and the kind of server change made to it, taken from the HTTP method of the upload
 * request, and sends both in a local broadcast so other screens in the app can react. The note
 * goes in as a parcelable extra and the type as an enum extra, under the keys declared here.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;

public class NoteEvent {
    public static final String NOTE_EVENT = "noteEvent";
    public static final String NOTE_EVENT_TYPE = "noteEventType";
    public static final String NOTE_EVENT_NOTE = "noteEventNote";

    public enum NoteEventType {
        NONE,
        DELETE,
        UPDATE
    }

    public NoteHandler note = null;
    public NoteEventType type = NoteEventType.NONE;

    public NoteEvent(final NoteHandler note, final AsyncDataUploader.UploadRequest request) {
        this.note = note;
        // The request must be non-null and only its method is kept; for example, a DELETE request
        // yields the DELETE type.
        this.type = typeForMethod(request.method);
    }

    private NoteEventType typeForMethod(final String method) {
        NoteEventType type = NoteEventType.NONE;

        // PATCH (update) and POST (create) are updates, DELETE a deletion; anything else is ignored
        if("PATCH".equals(method) || "POST".equals(method)) {
            type = NoteEventType.UPDATE;
        } else if("DELETE".equals(method)) {
            type = NoteEventType.DELETE;
        }

        return type;
    }

    public void broadcast() {
        // The action string is also the filter that receivers register for, and local broadcasts
        // stay within this app's process.
        Intent intent = new Intent(NOTE_EVENT);
        intent.putExtra(NoteEvent.NOTE_EVENT_NOTE, note);
        intent.putExtra(NoteEvent.NOTE_EVENT_TYPE, type);
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent);
    }
}
