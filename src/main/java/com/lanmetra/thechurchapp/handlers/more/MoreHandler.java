/*
 * A table handler whose only change is tagging itself with the MoreInfo handler type when it is
 * constructed.
 */
package com.lanmetra.thechurchapp.handlers.more;

import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;

/**
 * The "more" handler: a feed of further items, one row each.
 */
public class MoreHandler extends TableHandler {

    public MoreHandler() {
        type = HandlerType.MoreInfo;
    }
}
