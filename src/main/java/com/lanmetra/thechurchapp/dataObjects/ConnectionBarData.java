package com.lanmetra.thechurchapp.dataObjects;

import androidx.databinding.BaseObservable;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.config.ConfigHolder;

/**
 * A ViewModel for the connection bar layout.
 */
public final class ConnectionBarData extends BaseObservable {
    private boolean expandable;
    private boolean expanded;
    private String text;
    private boolean visible;

    /**
     * Opens the mobile giving page.
     */
    public final void dispatchGiving() {
        // The URL comes from the config constants, read fresh on each call.
        NavigationHandler.navigate("externalBrowser", getGivingUrl(),
                TheChurchApp.getCurrentActivity());
    }

    /**
     * Opens the media downloads screen.
     */
    public final void dispatchMediaDownloads() {
        // The cast selects the navigate overload taking a String.
        NavigationHandler.navigate("mediaDownloads", (String) null,
                TheChurchApp.getCurrentActivity());
    }

    /**
     * Opens the status page.
     */
    public final void dispatchStatusPage() {
        // This address is fixed here rather than read from config.
        NavigationHandler.navigate("externalBrowser", "https://status.platform.example/",
                TheChurchApp.getCurrentActivity());
    }

    /**
     * Opens the church's website.
     */
    public final void dispatchWebsite() {
        NavigationHandler.navigate("externalBrowser", getWebsiteUrl(),
                TheChurchApp.getCurrentActivity());
    }

    /**
     * @return {@code true} if the bar is meant to be expandable after a tap; otherwise {@code false}.
     */
    public final boolean getExpandable() {
        return this.expandable;
    }

    /**
     * @return {@code true} if the bar is currently in an expanded state; otherwise {@code false}.
     */
    public final boolean getExpanded() {
        return this.expanded;
    }

    /**
     * @return The church's mobile giving page.
     */
    public final String getGivingUrl() {
        // The cast throws ClassCastException if the configured value is not a String.
        return (String) ConfigHolder.getInstance().getConfig().getConstants().get("giving_url");
    }

    /**
     * @return The message for the bar, if relevant; otherwise {@code null}.
     */
    public final String getText() {
        return this.text;
    }

    /**
     * @return {@code true} if the bar is to be visible; otherwise {@code false}.
     */
    public final boolean getVisible() {
        return this.visible;
    }

    /**
     * @return The church's website.
     */
    public final String getWebsiteUrl() {
        return (String) ConfigHolder.getInstance().getConfig().getConstants().get("website_url");
    }

    /**
     * Sets whether the bar is meant to be expandable after a tap.
     *
     * @param expandable
     */
    public final void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    /**
     * Sets whether the bar is in an expanded state after a tap.
     *
     * @param expanded
     */
    public final void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * Sets the message for the bar.
     *
     * @param text
     */
    public final void setText(String text) {
        this.text = text;
    }

    /**
     * Sets whether the bar is visible in its current state.
     *
     * @param visible
     */
    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Toggles whether the bar is in an expanded state.
     */
    public final void toggleExpandedState() {
        this.expanded = !this.expanded;
        // Only the toggle notifies observers. The setters change fields silently, so bound views
        // see those changes only on a later notification.
        this.notifyChange();
    }
}
