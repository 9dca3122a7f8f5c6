/*
 * Holds a menu item whose title, icon, images, subtitle and actions come from JSON through @Expose
 * fields, while the other fields are runtime state. The item's navigation handler is the first
 * NavigationHandler in actions. It is found lazily and cached in defaultHandler.
 * setNavigationHandler instead replaces actions with a one-element list that holds the given
 * handler. For button items, the handler is forced external on every lookup.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;

import androidx.databinding.BaseObservable;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;

/**
 * <p>
 * Represents a navigable menu item, with both parsable properties and runtime
 * values.
 */
public class NavigationItem extends BaseObservable implements
		Serializable {
	@Expose
	public String title;

	@Expose
	public String icon;

	@Expose
	public ImageSet images;

	@Expose
	public String subtitle;

	@Expose
	public ArrayList<ActionHandler> actions;

	/**
	 * Cache of the handler found in actions; setNavigationHandler sets it and resets actions at
	 * the same time.
	 */
	protected NavigationHandler defaultHandler;

	private boolean isButton;

	public String handlerName;

	public Uri uri;

	private String priorityName;

	/**
	 * Leaves actions and defaultHandler null, so getNavigationHandler returns null until actions
	 * are set.
	 */
	public NavigationItem() {
	}

	public NavigationItem(boolean isButton) {
		setNavigationHandler(new NavigationHandler());
		this.isButton = isButton;
	}

	public NavigationItem(NavigationHandler navigationHandler) {
		setNavigationHandler(navigationHandler);
		this.isButton = false;
	}

	public static NavigationItem createNavigationItem(int titleStringRes,
			String handlerName, URL feedUrl) {
		NavigationItem navigationItem = new NavigationItem(true);

		navigationItem.setName(TheChurchApp.getAppContext().getResources()
				.getString(titleStringRes));

		NavigationHandler handler = NavigationHandler.CreateHandler(
				handlerName, feedUrl);

		navigationItem.setNavigationHandler(handler);

		return navigationItem;
	}

	public NavigationItem copy() {
		// Copies only title, icon, the handler and the button flag; the copy shares the same
		// handler instance, and subtitle, images, other actions, handlerName, uri and priorityName
		// are not copied.
		NavigationItem item = new NavigationItem(this.isButton);
		item.title = title;
		item.icon = icon;
		item.setNavigationHandler(getNavigationHandler());
		item.isButton = this.isButton;

		return item;
	}

	public ArrayList<ActionHandler> getActions() {
		return actions;
	}

	public String getName() {
		return title;
	}

	public NavigationHandler getNavigationHandler() {
		// Scans at most once while the cache is empty, and stops at the first action whose class
		// is a NavigationHandler.
		if (defaultHandler == null && actions != null) {
			for (ActionHandler handler : actions) {
				if (NavigationHandler.class.isAssignableFrom(handler.getClass())) {
					defaultHandler = (NavigationHandler) handler;
					break;
				}
			}
		}

		if (isButton()) {
			if (defaultHandler != null) {
				defaultHandler.forceExternal();
			}
		}

		return defaultHandler;
	}

	public boolean hideItem() {
		boolean hide = false;
		NavigationHandler handler = getNavigationHandler();
		// Only a feed URI containing this host hides the item; a missing handler or feed URI
		// leaves it visible.
		if (handler != null && handler.feedUri != null && handler.feedUri.toString().contains("itunes.apple.com")) {
			hide = true;
		}
		return hide;
	}

	public boolean isButton() {
		return isButton;
	}

	/**
	 * Clears title and icon and installs a fresh handler, while subtitle, images, the button flag
	 * and the remaining fields keep their values.
	 */
	public void reuse() {
		title = null;
		icon = null;
		setNavigationHandler(new NavigationHandler());
	}

	public void setName(String name) {
		this.title = name;
	}

	public void setNavigationHandler(NavigationHandler navigationHandler) {
		// Any parsed actions are discarded, so the given handler becomes the only action.
		actions = new ArrayList<ActionHandler>();
		actions.add(navigationHandler);
		this.defaultHandler = navigationHandler;
	}

	public void setPriorityName(String priorityName) {
		this.priorityName = priorityName;
	}


}
