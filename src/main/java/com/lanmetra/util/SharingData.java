/*
 * Holds a title, a link and an HTML flag taken from a ShareHandler, and turns them into a send
 * intent. It converts to and from JSON so it can be stored or passed as text. setHandler fills the
 * fields, isShareable checks the link, getShareIntent builds the intent, and serialize and
 * deserialize round-trip the three fields.
 */
package com.lanmetra.util;

import android.content.Intent;
import android.text.Html;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.sharing.ShareHandler;

/**
 * What a share action shares: a link, its title and whether it goes out as HTML. It is stored and
 * passed along in its serialized (JSON) form.
 */
public class SharingData {
    private static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    @Expose
    private String title;
    @Expose
    private String url;
    @Expose
    private boolean html;

    /**
     * Takes the link (feed URI), title and share type of a share handler.
     */
    public void setHandler(ShareHandler handler) {
        title = handler.getTitle();
        // A handler without a feed URI leaves url null, so isShareable returns false.
        url = handler.getFeedUri() != null ? handler.getFeedUri().toString() : null;
        html = handler.shareType == ShareHandler.ShareType.HTML_SHARE;
    }

    /**
     * @return True when there is a link to share.
     */
    public boolean isShareable() {
        return StringUtils.hasText(url);
    }

    /**
     * An ACTION_SEND intent carrying the link as text and the title as subject; HTML sharing also
     * carries the link as an HTML anchor.
     */
    public Intent getShareIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The MIME type follows the html flag, so receiving apps can choose to render markup.
        intent.setType(html ? "text/html" : "text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);

        if (title != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }

        if (html && url != null) {
            String label = title != null ? title : url;
            // Both parts are escaped, e.g. a title "A & B" becomes "A &amp; B" inside the anchor.
            intent.putExtra(Intent.EXTRA_HTML_TEXT, String.format("<a href=\"%s\">%s</a>", Html.escapeHtml(url), Html.escapeHtml(label)));
        }

        return intent;
    }

    public static String serialize(SharingData sharingData) {
        return gson.toJson(sharingData);
    }

    /**
     * @return The sharing data in the serialized text, or null for null text.
     */
    public static SharingData deserialize(String serialized) {
        // Gson throws for malformed JSON rather than returning null.
        return serialized != null ? gson.fromJson(serialized, SharingData.class) : null;
    }
}
