/*
 * Keeps one process-wide instance that maps trigger keys to view ids in memory and keeps the set
 * of dismissed trigger keys in the default shared preferences. The constructor loads the dismissed
 * set once, refresh() reloads it, and each dismissal writes the whole set back. Registered targets
 * are not saved, so they start empty in every process.
 */
package com.lanmetra.util;

import android.content.SharedPreferences;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.trigger.TriggerItem;
import com.lanmetra.util.trigger.TriggerKey;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the targets triggers point at (a view id per key) and which triggers the user has
 * dismissed; a dismissed trigger stays dismissed across launches.
 */
public class TriggerActionManager {
    private static final String KEY_DISMISSED = "trigger_dismissed_keys";
    private static TriggerActionManager instance;

    /**
     * An EnumMap keyed by TriggerKey; registering a key again replaces its earlier view id.
     */
    private final Map<TriggerKey, Integer> targets = new EnumMap<>(TriggerKey.class);
    private Set<String> dismissed = new HashSet<>();

    private TriggerActionManager() {
        refresh();
    }

    public static synchronized TriggerActionManager getInstance() {
        if (instance == null) {
            instance = new TriggerActionManager();
        }

        return instance;
    }

    /**
     * Records the view that stands for the key on the current screen.
     */
    public void registerTarget(TriggerKey key, int viewId) {
        targets.put(key, viewId);
    }

    /**
     * @return The view id registered for the key, or null.
     */
    public Integer getTargetViewId(TriggerKey key) {
        return targets.get(key);
    }

    /**
     * Records that the user dismissed the item's trigger.
     */
    public void onTriggerItemDismissed(TriggerItem item) {
        // Stored by enum constant name, so renaming a constant leaves its saved entry unmatched.
        dismissed.add(item.getKey().name());
        SharedPreferences.Editor editor = TheChurchApp.getDefaultPreferences().edit();
        // A copy goes to the editor, so later additions to dismissed can't change the set being
        // saved; commit() writes before returning.
        editor.putStringSet(KEY_DISMISSED, new HashSet<>(dismissed));
        editor.commit();
    }

    /**
     * Reads the dismissed triggers again from the preferences.
     */
    public void refresh() {
        // Copied because the set that getStringSet returns must not be modified.
        dismissed = new HashSet<>(TheChurchApp.getDefaultPreferences().getStringSet(KEY_DISMISSED, new HashSet<String>()));
    }
}
