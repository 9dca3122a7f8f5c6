/*
 * Accumulates one item's fields through its setters while RssParser reads. build() then produces a
 * TableRow and clears every field, so one builder serves all the items of a feed. A link becomes a
 * browser handler directly; with no link, the fullest content is base64-encoded into a data: URL
 * for the browser handler to show. Dates are tried as RFC 822 first and otherwise handed to
 * GsonTypeAdapters.parseDate.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import android.util.Base64;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.json.GsonTypeAdapters;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Collects the fields of one RSS item or Atom entry while RssParser reads it, and turns them into a
 * row. build() starts the next item from empty fields.
 */
public class RssItemBuilder
{
	private String title;
	private String link;
	private String description;
	private String content;
	private String encodedContent;
	private String author;
	private String pubDate;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setEncodedContent(String encodedContent) {
		this.encodedContent = encodedContent;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	/**
	 * The row of the item read so far: its title, its author as the subtitle, its date, and a
	 * browser handler for its link or, without a link, for its content (the fullest one given).
	 */
	public TableRow build() {
		TableRow row = new TableRow();
		row.setName(title);
		row.setAlternative(author);
		row.setDate(parseDate(pubDate));
		String itemContent = getContent();
		// A link that is empty in StringUtils' sense does not count; the link is trimmed so
		// whitespace around it in the XML text does not reach the URL.
		if (StringUtils.isNotEmpty(link)) {
			row.setHandler(NavigationHandler.CreateHandler("browser", link.trim()));
		}
		else if (itemContent != null) {
			// NO_WRAP keeps the base64 text on one line, so the data: URL holds no line breaks;
			// with neither link nor content the row gets no handler.
			row.setHandler(NavigationHandler.CreateHandler("browser", "data:text/html;charset=utf-8;base64,"
					+ Base64.encodeToString(itemContent.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
		}

		// Cleared so that fields of this item cannot carry over into the next one when the next
		// one omits them.
		title = null;
		link = null;
		description = null;
		content = null;
		encodedContent = null;
		author = null;
		pubDate = null;
		return row;
	}

	/**
	 * The fullest content given: content:encoded, then content, then description.
	 */
	private String getContent() {
		for (String text : new String[] { encodedContent, content, description }) {
			if (StringUtils.isNotEmpty(text)) {
				return text;
			}
		}
		return null;
	}

	/**
	 * RSS dates are RFC 822 ("Tue, 03 Jun 2008 11:05:30 GMT"), Atom dates ISO 8601.
	 */
	private static Date parseDate(String text) {
		if (StringUtils.isNullOrEmpty(text)) {
			return null;
		}
		try {
			// Locale.US so English day and month names parse whatever the device language.
			return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(text.trim());
		} catch (ParseException e) {
			// Any text the RFC 822 pattern rejects, such as an ISO 8601 Atom date, goes to the
			// shared date parser; what that parser returns is the result.
			return GsonTypeAdapters.parseDate(text);
		}
	}
}
