/*
 * A table handler whose only change is tagging itself with the MediaDetail handler type when it is
 * constructed.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;

/**
 * The "detail" and "mediaDetail" handler: the rows of a media item's detail feed.
 */
public class MediaDetailHandler extends TableHandler {

    public MediaDetailHandler() {
        type = HandlerType.MediaDetail;
    }
}
