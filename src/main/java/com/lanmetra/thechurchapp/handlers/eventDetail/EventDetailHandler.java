/*
 * A table handler whose only change is tagging itself with the EventDetail handler type when it is
 * constructed.
 */
package com.lanmetra.thechurchapp.handlers.eventDetail;

import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;

/**
 * The "eventDetail" handler: the rows of an event's detail feed.
 */
public class EventDetailHandler extends TableHandler {

    public EventDetailHandler() {
        type = HandlerType.EventDetail;
    }
}
