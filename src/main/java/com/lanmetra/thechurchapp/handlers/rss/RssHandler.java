/*
 * Parses its feed with a new RssParser on each load, which appends rows to messages. When parsing
 * completes, the collected list replaces tableRows before the superclass's completion handling
 * runs.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;

import java.util.ArrayList;
import java.util.List;

/**
 * The "rss" and "atom" handlers: an RSS 2.0 or Atom feed, read by RssParser and shown as the list
 * of its items.
 */
public class RssHandler extends TableHandler {

    /**
     * The items of the feed being parsed, in feed order. RssParser adds one per item or entry.
     */
    public List<TableRow> messages = new ArrayList<TableRow>();

    /**
     * The RSS channel title; Atom feeds leave it unset.
     */
    public String title;

    public RssHandler() {
        type = HandlerType.RSSList;
    }

    @Override
    public ContentParser getParser() {
        // A new parser per call, so no parser state carries over between loads.
        return new RssParser();
    }

    @Override
    protected void onParseCompleted() {
        // The parsed items become the rows, and the next load collects into a fresh list, so a
        // reload does not append to the rows on show.
        tableRows = messages;
        messages = new ArrayList<TableRow>();

        // Runs after the swap, so the superclass works with the newly parsed rows.
        super.onParseCompleted();
    }
}
