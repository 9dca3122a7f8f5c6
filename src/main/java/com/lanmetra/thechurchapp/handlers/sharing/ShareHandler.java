/*
 * Builds the intent that shares a handler through the system chooser. setHandlerName fixes the
 * share type from the handler's name, and getIntent passes this handler to SharingData, whose
 * share intent the chooser wraps.
 */
package com.lanmetra.thechurchapp.handlers.sharing;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.SharingData;

/**
 * The "defaultShare" and "htmlShare" handlers: share the link in feedUri, with the handler's title,
 * through the system's share chooser. The share type tells plain text from HTML.
 */
public class ShareHandler extends NavigationHandler {

    public enum ShareType {
        DEFAULT_SHARE,
        HTML_SHARE
    }

    public ShareType shareType;

    public ShareHandler(ShareType shareType) {
        type = HandlerType.Share;
        this.shareType = shareType;
    }

    /**
     * Used when a feed's action is read into a handler; setHandlerName then gives the share type.
     */
    public ShareHandler() {
        this(ShareType.DEFAULT_SHARE);
    }

    @Override
    public void setHandlerName(String handlerName) {
        super.setHandlerName(handlerName);
        // This overrides the type given to the constructor: any name containing "htmlShare" gives
        // HTML_SHARE, and null or any other name gives DEFAULT_SHARE.
        shareType = handlerName != null && handlerName.contains("htmlShare") ? ShareType.HTML_SHARE : ShareType.DEFAULT_SHARE;
    }

    /**
     * There is nothing to load, so data is always reported as present.
     */
    @Override
    public boolean hasData() {
        return true;
    }

    @Override
    public Intent getIntent(Context context) {
        SharingData sharingData = new SharingData();
        sharingData.setHandler(this);

        Intent intent = Intent.createChooser(sharingData.getShareIntent(), "Share via");

        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from the Application context,
        // which has no task of its own.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return intent;
    }
}
