/*
 * Captures the current app key, the item's active media id and its title at construction. Each
 * call then builds a JSON report and queues it as an immediate upload to the play-tracking URL.
 * Position reports share one key per media id, so unsent ones collapse into the newest. Event
 * reports have no key and are all kept.
 */
package com.lanmetra.thechurchapp.api;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.util.ApplicationInstance;

/**
 * Play analytics of one media item: its play position and player events are reported to the
 * server through the upload queue.
 */
public class PlayTrackingData
{
    @Expose
    public String appKey;
    @Expose
    public String sapId;
    @Expose
    public String title;

    public PlayTrackingData(PlaylistItem item)
    {
        // Fixed at construction, so reports keep this app key even if another app becomes current
        // later; the URL, though, is read at send time.
        appKey = ApplicationInstance.getCurrentInstance().getAppKey();
        sapId = item.getActiveMediaItemSapId();
        title = item.title;
    }

    /**
     * Reports how far the item has been played; a newer position replaces one not yet sent.
     */
    public void trackPlayPosition(int positionMs)
    {
        JsonObject report = createReport();
        report.addProperty("position", positionMs);

        // For sapId "s1" the key is "PlayPosition_s1", so positions of different items never
        // replace each other.
        send(report, "PlayPosition_" + sapId);
    }

    /**
     * Reports a player event ("play", "pause", ...) at a position.
     */
    public void trackEvent(String event, long positionMs)
    {
        JsonObject report = createReport();
        report.addProperty("event", event);
        report.addProperty("position", positionMs);

        send(report, null);
    }

    private JsonObject createReport()
    {
        JsonObject report = new JsonObject();
        report.addProperty("appKey", appKey);
        report.addProperty("sapId", sapId);
        report.addProperty("title", title);
        return report;
    }

    private void send(JsonObject report, String key)
    {
        AsyncDataUploader.UploadRequest request = new AsyncDataUploader.UploadRequest();
        request.url = ApiConfig.getInstance().getPlayTrackingUrl();
        request.body = report.toString();
        request.isJson = true;
        request.key = key;
        request.immediate = true;

        AsyncDataUploader.getInstance().queueItem(request);
    }
}
