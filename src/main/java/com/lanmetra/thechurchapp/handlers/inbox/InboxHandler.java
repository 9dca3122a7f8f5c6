/*
 * A table handler whose only change is tagging itself with the Inbox handler type when it is
 * constructed.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;

/**
 * The "inbox" handler: the user's inbox messages, one row each.
 */
public class InboxHandler extends TableHandler {

    public InboxHandler() {
        type = HandlerType.Inbox;
    }
}
