/*
 * Declares the single call through which a title is passed on for display.
 */
package com.lanmetra.util;

/**
 * Something, usually an activity, that shows a title a fragment hands it.
 */
public interface TitleProvider {
    void setTitle(CharSequence title);
}
