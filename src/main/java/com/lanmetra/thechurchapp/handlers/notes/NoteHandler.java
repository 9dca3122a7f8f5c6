/*
 * Holds one note as a navigation handler whose sapId and HTML body are Gson fields. loadData
 * short-circuits for a new note, and save queues an upload on the shared AsyncDataUploader; when
 * the upload completes, a NoteEvent is broadcast. A POST response is parsed back into this same
 * object, so the note gains the sapId that later saves use to switch to PATCH and that deletions
 * are keyed by. The fragment is created lazily and dropped by resetFragment. sapId is written
 * after the superclass state in the parcel, so readFromParcel must read in the same order.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.net.HttpURLConnection;

/**
 * The "note" handler: one of the user's notes, read and edited on its own screen. Notes are matched
 * by sapId, in the notes list and in the deletions sent to the server. A note without a sapId is a
 * new one: it starts empty, and saving creates it at the feed URL.
 */
public class NoteHandler extends NavigationHandler {

    /**
     * Null until the server has created the note; it decides POST or PATCH in save and the key the
     * upload is queued under.
     */
    @SerializedName("sapid")
    @Expose
    public String sapId;

    /**
     * The note's text, as HTML.
     */
    @Expose
    public String body;

    /**
     * Created on the first getFragment and kept until resetFragment, so repeated calls return the
     * same fragment.
     */
    protected NoteFragment fragment = null;

    public NoteHandler() {
        super();
    }

    /**
     * A new note has nothing to fetch; it is loaded as an empty note.
     */
    @Override
    public boolean loadData() {
        // The hasData check keeps a new note that already holds data from being replaced by an
        // empty one; with a sapId the normal feed load runs.
        if (sapId == null && !hasData()) {
            // The empty JSON object goes through the same FeedLoaded path as a fetched feed, with
            // status 200, so the rest of the handler sees an ordinary load.
            FeedLoaded("{}", HttpURLConnection.HTTP_OK, null, false);
            return true;
        }

        return super.loadData();
    }

    /**
     * Saves the note: a PATCH of an existing note, or a POST that creates a new one, both to the
     * feed URL and sent at once. Once the server has it, a NoteEvent UPDATE is broadcast.
     */
    public void save(String title, String body) {
        setTitle(title);
        this.body = body;

        AsyncDataUploader.UploadRequest request = new AsyncDataUploader.UploadRequest();
        request.authProviderId = authProviderId;
        request.url = getFeedSource();
        // Example: a new note (sapId null) goes out as a POST keyed by the feed URL; once the
        // response has set sapId, the next save is a PATCH keyed by that sapId.
        request.method = sapId != null ? "PATCH" : "POST";
        request.body = toJson();
        request.isJson = true;
        // the same key as a deletion of this note, so the newer request replaces a queued one
        request.key = sapId != null ? sapId : request.url;
        request.immediate = true;
        request.callback = new AsyncDataUploader.UploadRequest.UploadCallback() {
            @Override
            public void onQueueItemComplete(AsyncDataUploader.UploadRequest uploadItem, byte[] responseData) {
                // the server answers a POST with the created note, which holds its sapid
                if ("POST".equals(uploadItem.method) && responseData != null) {
                    // parseJson fills this handler's fields from the response, which sets sapId
                    // for later saves.
                    parseJson(new String(responseData));
                }

                // Broadcast after parsing, so receivers already see the new sapId.
                new NoteEvent(NoteHandler.this, uploadItem).broadcast();
            }

            @Override
            public void onQueueItemFailed(AsyncDataUploader.UploadRequest uploadItem, byte[] responseData) {
            }
        };

        AsyncDataUploader.getInstance().queueItem(request);
    }

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null) {
            fragment = new NoteFragment(this);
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
        // Read after the superclass fields, in the same order writeToParcel writes them.
        sapId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // NoteEvent hands the note on as a Parcelable, and receivers match it by sapId.
        out.writeString(sapId);
    }
}
