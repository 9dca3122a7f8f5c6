package com.lanmetra.thechurchapp.dataObjects;

import androidx.collection.SparseArrayCompat;

import com.lanmetra.util.StringUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A LinkedHashMap of color palettes by name.
 */
public class ColorPaletteMap extends LinkedHashMap<String, ColorPalette> {
    /**
     * Only duplicates appear in the result. Each later key whose palette hash matches an earlier
     * one maps to the first such key in insertion order. First occurrences are absent. Equal
     * hashes count as the same palette without calling equals.
     */
    public Map<String, String> getTemplateMapping() {
        final Map<String, String> mapping = new HashMap<>();
        // maps a hash code to the first color palette key matching that hash code
        final SparseArrayCompat<String> keyByHash = new SparseArrayCompat<>();

        for (final Map.Entry<String, ColorPalette> palette : this.entrySet()) {
            final String key = palette.getKey();
            final int hash = palette.getValue().hashCode();

            final String existingTemplate = keyByHash.get(hash);
            // if a palette has already been mapped with this hash, dedupe it
            if (StringUtils.isNotEmpty(existingTemplate)) {
                mapping.put(key, existingTemplate);
            } else {
                keyByHash.put(hash, key);
            }
        }

        return mapping;
    }
}
