/*
 * Turns an RSS or Atom feed string into items on the handler, which is cast to RssHandler. parse
 * picks a format by a substring test, then parseRss or parseAtom builds an android.sax element
 * tree whose listeners fire during one Xml.parse call. Every field listener writes into one
 * RssItemBuilder shared by the whole document, and each item or entry end element adds
 * itemBuilder.build() to rssHandler.messages, so an item holds whatever its child elements set
 * before it closed. Parse errors are only printed, and items added before the error stay on the
 * handler.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.util.StringUtils;

import org.xml.sax.Attributes;

public class RssParser implements ContentParser
{	
	/**
	 * android.sax matches each element by namespace URI and local name along the path feed/entry,
	 * so entries and their fields must use the Atom namespace; content:encoded and dc:creator are
	 * the only extension elements read.
	 */
	private void parseAtom(String xml, final ActionHandler handler)
	{
		final RssHandler rssHandler = (RssHandler)handler;
		final RssItemBuilder itemBuilder = new RssItemBuilder();

		RootElement root = new RootElement("http://www.w3.org/2005/Atom", "feed");
			Element entryElement = root.getChild("http://www.w3.org/2005/Atom", "entry");
			entryElement.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					rssHandler.messages.add(itemBuilder.build());
				}
			});
				Element titleElement = entryElement.getChild("http://www.w3.org/2005/Atom", "title");
				titleElement.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						itemBuilder.setTitle(body);
					}
				});
				
				// Two listeners can set the link. The start tag supplies href when rel is
				// "alternate" or absent (which means alternate), then non-empty element text wins
				// because it ends later.
				Element linkElement = entryElement.getChild("http://www.w3.org/2005/Atom", "link");	
				linkElement.setStartElementListener(new StartElementListener() {
					@Override
					public void start(Attributes attr) {
						// Example: a link with rel="enclosure" is skipped, while one with no rel
						// or rel="alternate" and an href sets the link; if several qualify, the
						// last one read wins.
						if(attr != null && (attr.getIndex("rel") < 0 || "alternate".equals(attr.getValue("rel"))) && attr.getIndex("href") >= 0) {
							itemBuilder.setLink(attr.getValue("href"));							
						}
					}
				});
				linkElement.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						// A self-closing link such as <link href="..."/> ends with empty text, so
						// this check keeps the href set at its start.
						if(body != null && !"".equals(body))
							itemBuilder.setLink(body);
					}
				});
				
				Element descriptionElement = entryElement.getChild("http://www.w3.org/2005/Atom", "description");
				descriptionElement.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						itemBuilder.setDescription(body);
					}
				});
				
				Element contentElement = entryElement.getChild("http://www.w3.org/2005/Atom", "content");
				contentElement.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						itemBuilder.setContent(body);
					}
				});
				
				Element fullContentElement = entryElement.getChild("http://purl.org/rss/1.0/modules/content/", "encoded");
				fullContentElement.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						itemBuilder.setEncodedContent(body);
					}
				});
				
				Element authorElement = entryElement.getChild("http://purl.org/dc/elements/1.1/", "creator");
				authorElement.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						itemBuilder.setAuthor(body);
					}
				});
				
				// Both dc:creator and author/name call setAuthor, so whichever closes later in the
				// entry decides the author.
				Element atomAuthorElement = entryElement.getChild("http://www.w3.org/2005/Atom", "author");
				Element atomAuthorNameElement = atomAuthorElement.getChild("http://www.w3.org/2005/Atom", "name");
				atomAuthorNameElement.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						itemBuilder.setAuthor(body);
					}
				});
			
				Element pubDateAtomElement = entryElement.getChild("http://www.w3.org/2005/Atom", "published");
				pubDateAtomElement.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						
						itemBuilder.setPubDate(body);
					}
				});
			
			
				// This pubDate is looked up in the Atom namespace; it and published both call
				// setPubDate, so the later one in the entry wins.
				Element pubDateElement = entryElement.getChild("http://www.w3.org/2005/Atom", "pubDate");
				pubDateElement.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						itemBuilder.setPubDate(body);
					}
				});
				
			
			// Only a successful parse is logged; any exception, including malformed XML, is caught
			// and printed.
			try {
				Xml.parse(xml, root.getContentHandler());
				Log.i(this.getLogTag(), "ATOM parsed");
			} catch (Exception ioe) {
				ioe.printStackTrace();
			}
	}
	
	private void parseRss(String xml, final ActionHandler handler)
	{
		final RssHandler rssHandler = (RssHandler)handler;
		final RssItemBuilder itemBuilder = new RssItemBuilder();

		// Plain RSS uses no namespace, so elements are matched by local name along the path
		// rss/channel/item.
		RootElement root = new RootElement("rss");
		Element channelElement = root.getChild("channel");
		
			Element itemElement = channelElement.getChild("item");
				// This matches only a title directly under channel; an item's title is a different
				// path handled by itemTitleElement, so feed and item titles never mix. An empty
				// feed title leaves rssHandler.title as it was.
				Element titleElement = channelElement.getChild("title");
				titleElement.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						if(StringUtils.isNotEmpty(body))
							rssHandler.title = body;
					}
				});
				
				itemElement.setEndElementListener(new EndElementListener() {
					@Override
					public void end() {
						rssHandler.messages.add(itemBuilder.build());
					}
				});
			
				Element itemTitleElement = itemElement.getChild("title");
				itemTitleElement.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						itemBuilder.setTitle(body);
					}
				});
			
				Element linkElement = itemElement.getChild("link");				
				linkElement.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						itemBuilder.setLink(body);
					}
				});
				
				Element descriptionElement = itemElement.getChild("description");
				descriptionElement.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						itemBuilder.setDescription(body);
					}
				});
				
				Element contentElement = itemElement.getChild("content");
				contentElement.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						itemBuilder.setContent(body);
					}
				});
				
				// content:encoded and dc:creator are namespaced extensions, so they need their
				// namespace URI even inside the un-namespaced RSS tree.
				Element fullContentItemElement = itemElement.getChild("http://purl.org/rss/1.0/modules/content/", "encoded");
				fullContentItemElement.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {


						itemBuilder.setEncodedContent(body);
					}
				});
			
				Element authorItemElement = itemElement.getChild("http://purl.org/dc/elements/1.1/", "creator");
				authorItemElement.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {


						itemBuilder.setAuthor(body);
					}
				});
				
				Element pubDateItemElement = itemElement.getChild("pubDate");
				pubDateItemElement.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						
						itemBuilder.setPubDate(body);
					}
				});
			
			try {
				Xml.parse(xml, root.getContentHandler());
				Log.i(this.getLogTag(), "RSS parsed");
			} catch (Exception ioe) {
				ioe.printStackTrace();
			}
	}

	public String getLogTag() {
		return "RssParser";
	}
	
	@Override
	public void parse(String content, ActionHandler handler)
	{
		// "<rss" is checked first, so a document containing both markers is parsed as RSS; content
		// with neither leaves the handler unchanged.
		if (content.contains("<rss"))
			parseRss(content, handler);
		else if (content.contains("<feed"))
			parseAtom(content, handler);
	}
}
