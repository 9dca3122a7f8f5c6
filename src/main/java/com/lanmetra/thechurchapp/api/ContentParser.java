/*
 * One parse method fills the given handler from the feed text and signals bad markup with
 * SAXException.
 */
package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.handlers.common.ActionHandler;

import org.xml.sax.SAXException;

/**
 * Parses a loaded feed into its handler.
 */
public interface ContentParser
{
    void parse(String content, ActionHandler handler) throws SAXException;
}
