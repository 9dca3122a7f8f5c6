/*
 * Table handler for a carousel. getItemContent finds the CarouselContentHandler among a row's
 * actions, and onParseCompleted uses it on every row to start loading content that has a feed but
 * no images, before the parent's own completion step. TableFragment builds the pager from the same
 * rows.
 */
package com.lanmetra.thechurchapp.handlers.table;

import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;

/**
 * Table handler shown as a carousel: one page per row. A row's large image comes from the
 * CarouselContentHandler among its actions, which carries its images inline or loads them from its
 * own feed.
 */
public class CarouselTableHandler extends TableHandler {

    public CarouselTableHandler() {
        type = HandlerType.CarouselTable;
    }

    /**
     * The carousel content of the row at position, or null when the row has none.
     */
    public CarouselContentHandler getItemContent(int position) {
        // position must be a valid index of a non-null tableRows, or this throws.
        TableRow row = tableRows.get(position);

        if (row.getActions() != null) {
            for (ActionHandler action : row.getActions()) {
                // The first matching action is returned, and later ones in the same row are
                // ignored.
                if (action instanceof CarouselContentHandler) {
                    return (CarouselContentHandler)action;
                }
            }
        }

        return null;
    }

    @Override
    protected void onParseCompleted() {
        // Content without inline images starts loading its feed before the pages are built, so the
        // pager shows the row thumbnail with a spinner until it arrives.
        if (tableRows != null) {
            for (int i = 0; i < tableRows.size(); i++) {
                CarouselContentHandler content = getItemContent(i);
                if (content != null && !content.hasData() && content.getFeedUri() != null) {
                    content.loadData();
                }
            }
        }

        super.onParseCompleted();
    }
}
