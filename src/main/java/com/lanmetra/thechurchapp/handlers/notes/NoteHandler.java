package com.lanmetra.thechurchapp.handlers.notes;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * The "note" handler: one of the user's notes. Notes are matched by sapId, in the notes list and
 * in the deletions sent to the server.
 */
public class NoteHandler extends NavigationHandler {

    @SerializedName("sapid")
    @Expose
    public String sapId;

    public NoteHandler() {
        super();
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        sapId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // NoteEvent hands the note on as a Parcelable, and receivers match it by sapId.
        out.writeString(sapId);
    }
}
