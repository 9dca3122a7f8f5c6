/*
 * Keeps a persisted list of pending HTTP writes plus an in-memory list of those in flight.
 * queueItem drops older unsent entries with the same key, saves the list as JSON, and sends at
 * once if asked. transmit skips entries already in flight. Any response removes the entry, while a
 * network error leaves it queued. Only @Expose fields are saved, so callbacks are lost on restart.
 */
package com.lanmetra.thechurchapp.api;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.auth.AuthSession;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.HttpUtils;
import com.lanmetra.util.net.HttpRequestOptions;
import com.lanmetra.util.net.ResponseListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A queue of requests that write to the server (settings, note deletions, play tracking). The
 * queue is kept in the preferences until each request has been answered, so requests that fail
 * for want of a connection are sent again by a later transmitQueuedItems.
 */
public class AsyncDataUploader
{
    private static final String TAG = "AsyncDataUploader";
    private static final String KEY_UPLOAD_QUEUE = "upload_queue";

    /**
     * One request of the queue.
     */
    public static class UploadRequest
    {
        public interface UploadCallback
        {
            void onQueueItemComplete(UploadRequest uploadItem, byte[] responseData);

            void onQueueItemFailed(UploadRequest uploadItem, byte[] responseData);
        }

        @Expose
        public String url;
        /**
         * Defaults to POST; callers set PUT or another method themselves.
         */
        @Expose
        public String method = "POST";
        @Expose
        public String body;
        /**
         * When true the body goes out as application/json; otherwise no content type is set.
         */
        @Expose
        public boolean isJson;
        /**
         * A queued request with the same key is replaced by a newer one.
         */
        @Expose
        public String key;
        /**
         * The auth provider whose session headers authorize the request.
         */
        @Expose
        public String authProviderId;
        /**
         * Sent at once rather than with the next transmission of the queue.
         */
        @Expose
        public boolean immediate;

        /**
         * Told of the answer; not kept across runs.
         */
        public transient UploadCallback callback;
    }

    private static AsyncDataUploader instance = null;

    /**
     * Loaded from preferences once, in the constructor; store writes every change back.
     */
    private final List<UploadRequest> queue;
    /**
     * Requests handed to HttpUtils and not yet answered. Held in memory only, so after a restart
     * nothing counts as sending.
     */
    private final List<UploadRequest> sending = new ArrayList<>();
    private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    private AsyncDataUploader()
    {
        // An empty list is the default, so a first run starts with no requests.
        List<UploadRequest> saved = gson.fromJson(TheChurchApp.getDefaultPreferences().getString(KEY_UPLOAD_QUEUE, "[]"),
                new TypeToken<ArrayList<UploadRequest>>() {}.getType());
        // fromJson can give null for a stored JSON null, hence the fallback.
        queue = saved != null ? saved : new ArrayList<UploadRequest>();
    }

    public static synchronized AsyncDataUploader getInstance()
    {
        if (instance == null)
            instance = new AsyncDataUploader();

        return instance;
    }

    /**
     * Sends every queued request that is not already being sent.
     */
    public static void transmitQueuedItems()
    {
        AsyncDataUploader uploader = getInstance();

        // Loops over a copy, so a response that removes an entry during the loop does not disturb
        // the iteration.
        for (UploadRequest request : new ArrayList<>(uploader.queue))
        {
            uploader.transmit(request);
        }
    }

    /**
     * Adds a request to the queue, replacing a queued one with the same key.
     */
    public void queueItem(UploadRequest request)
    {
        if (request.key != null)
        {
            // Walks backwards so that removing index i does not shift entries not yet checked.
            // Entries being sent are kept, so one key can appear twice until the first is
            // answered.
            for (int i = queue.size() - 1; i >= 0; i--)
            {
                if (request.key.equals(queue.get(i).key) && !sending.contains(queue.get(i)))
                    queue.remove(i);
            }
        }

        queue.add(request);
        // Saved before sending, so an immediate request that gets no answer survives a restart.
        store();

        if (request.immediate)
            transmit(request);
    }

    /**
     * @return the requests not yet answered, oldest first.
     */
    public List<UploadRequest> getQueuedItems()
    {
        return new ArrayList<>(queue);
    }

    /**
     * Queues a report that the device is in use, for the current app.
     */
    public void uploadDeviceStatusMetrics()
    {
        JsonObject status = new JsonObject();
        status.addProperty("appKey", ApplicationInstance.getCurrentInstance().getAppKey());
        status.addProperty("sessionId", TheChurchApp.getSessionId());
        status.addProperty("launchCount", TheChurchApp.getLaunchCount());

        UploadRequest request = new UploadRequest();
        request.url = ApiConfig.getInstance().getDeviceStatusUrl();
        request.method = "PUT";
        request.body = status.toString();
        request.isJson = true;
        request.key = "DeviceStatus";
        request.immediate = true;

        queueItem(request);
    }

    private void transmit(final UploadRequest request)
    {
        // contains compares by identity, because UploadRequest does not override equals.
        if (sending.contains(request))
            return;

        sending.add(request);

        HttpRequestOptions options = new HttpRequestOptions();
        options.method = request.method;
        options.contentType = request.isJson ? "application/json" : null;

        // With no auth provider id, or no session for it, the request goes out without headers.
        AuthSession session = request.authProviderId != null ? ApplicationInstance.getCurrentInstance().getAuthManager().getSession(request.authProviderId) : null;
        options.headers = session != null ? session.getHeaders() : null;

        HttpUtils.request(new ResponseListener()
        {
            @Override
            public void onResponse(byte[] body, int statusCode, Map<String, String> headers, boolean isLoading, boolean isSecurelyLoading)
            {
                // answered: the request leaves the queue
                sending.remove(request);
                // Any answer removes the request, error statuses included; an error status is
                // reported as failed but never sent again.
                queue.remove(request);
                store();

                if (request.callback == null)
                    return;

                if (HttpUtils.isErrorStatus(statusCode))
                    request.callback.onQueueItemFailed(request, body);
                else
                    request.callback.onQueueItemComplete(request, body);
            }

            @Override
            public void onError(Exception e)
            {
                // no answer: the request stays queued for the next transmission
                Log.w(TAG, "Upload to " + request.url + " not sent: " + e);
                // The callback is not told, so a caller hears nothing until a later transmission
                // is answered.
                sending.remove(request);
            }
        }).execute(request.url, request.body, options);
    }

    private void store()
    {
        // The whole queue is rewritten on every change; apply saves it in the background.
        TheChurchApp.getDefaultPreferences().edit().putString(KEY_UPLOAD_QUEUE, gson.toJson(queue)).apply();
    }
}
