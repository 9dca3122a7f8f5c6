package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;

import java.util.ArrayList;

/**
 * Represents sub-content whose title, subtitle, actions and images
 * can be copied onto an item.
 */
public class ItemContentHandler extends ContentHandler {
	@Expose public String subtitle;
	@Expose public ArrayList<ActionHandler> actions;
	@Expose public ImageSet images;

	@Override
	public boolean authLoginPromptAllowed() {
		// This content never allows an auth login prompt.
		return false;
	}
	
	/**
	 * Copies this content's title, subtitle, actions and images onto the item.
	 * @param item The item.
	 */
	public void overwrite(NavigationItem item) {
		if (item == null) {
			return;
		}
		
		// Fields are assigned by reference, so the item shares the actions list and images with
		// this handler. Null fields here also overwrite the item's values with null.
		item.title = title;
		item.subtitle = subtitle;
		item.actions = actions;
		item.images = images;
	}
}
