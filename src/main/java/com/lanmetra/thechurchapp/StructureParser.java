/*
 * Reads an XML structure document into the navigation items of an ApplicationStructure, using
 * Android's SAX element listeners. Text listeners on each tab's children store the tab's name,
 * icon, handler name and link in instance fields. The tab's end listener turns those values into a
 * NavigationItem and clears the fields for the next tab. When the tabs element closes, the
 * collected list is assigned to the structure.
 */
package com.lanmetra.thechurchapp;

import android.net.Uri;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class StructureParser implements ContentParser
{
    /**
     * Per-tab values filled by the child listeners and cleared at the end of each tab; they live
     * on the instance, so parses running at the same time on one object would share them.
     */
    private String handlerName = null;
    private String itemName = null;
    private String iconName = null;
    private String linkUrl = null;

    @Override
    public void parse(String xml, final ActionHandler handler) throws SAXException
    {
        // The handler passed in must be an ApplicationStructure; any other type fails this cast
        // with a ClassCastException.
        final ApplicationStructure structure = (ApplicationStructure)handler;
        final List<NavigationItem> navItems = new ArrayList<>();

        RootElement root = new RootElement("structure");
        // With requireChild, parsing fails when the structure has no tabs element or the tabs
        // element has no tab.
        Element tabs = root.requireChild("tabs");
        Element tab = tabs.requireChild("tab");

        tab.getChild("name").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String name)
            {
                itemName = StringUtils.sanitize("Structure", name);
            }
        });

        tab.getChild("icon").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String name)
            {
                iconName = StringUtils.sanitize("Structure", name);
            }
        });

        // The Android-specific element wins: it always overwrites handlerName, while handler fills
        // the field only when it is still empty, so the order of the two elements doesn't matter.
        tab.getChild("handlerandroid").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String name)
            {
                handlerName = name;
            }
        });

        tab.getChild("handler").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String name)
            {
                if (handlerName == null)
                    handlerName = name;
            }
        });

        // Same precedence as for the handler: linkandroid always overwrites, and url only fills an
        // empty field.
        tab.getChild("linkandroid").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body)
            {
                linkUrl = body;
            }
        });

        tab.getChild("url").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body)
            {
                if (linkUrl == null)
                    linkUrl = body;
            }
        });

        tab.setEndElementListener(new EndElementListener() {
            @Override
            public void end()
            {
                // A tab is kept only if it has both a handler name and a link and CreateHandler
                // returns a handler; the name and icon may be null.
                if (handlerName != null && linkUrl != null)
                {
                    Uri url = Uri.parse(linkUrl);
                    NavigationHandler handler = NavigationHandler.CreateHandler(handlerName, url);

                    if (handler != null)
                    {
                        NavigationItem navItem = new NavigationItem(handler);
                        navItem.icon = iconName;
                        navItem.setName(itemName);
                        navItems.add(navItem);

                        Log.i("Structure", "Nav item found: " + itemName);
                    }
                }

                // Reset in every case, so values from one tab, whether kept or skipped, never
                // carry into the next.
                handlerName = null;
                itemName = null;
                iconName = null;
                linkUrl = null;
            }
        });

        tabs.setEndElementListener(new EndElementListener() {
            @Override
            public void end()
            {
                // The structure receives the list only when the tabs element closes; if parsing
                // fails before that, its navigationItems is not assigned.
                structure.navigationItems = navItems;
            }
        });

        // Malformed XML makes this throw a SAXException to the caller.
        Xml.parse(xml, root.getContentHandler());
    }

}
