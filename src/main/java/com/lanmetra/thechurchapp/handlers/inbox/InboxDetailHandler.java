/*
 * A table handler whose only change is tagging itself with the InboxDetail handler type when it is
 * constructed.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;

/**
 * The "inboxDetail" handler: the rows of one inbox message.
 */
public class InboxDetailHandler extends TableHandler {

    public InboxDetailHandler() {
        type = HandlerType.InboxDetail;
    }
}
