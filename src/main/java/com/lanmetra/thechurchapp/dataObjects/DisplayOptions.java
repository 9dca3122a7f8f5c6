package com.lanmetra.thechurchapp.dataObjects;

import android.graphics.Color;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.ColorPaletteMapAdapter;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.TimeFormatter;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.Map;

/**
 * Container class for data to configure the layout and display options of a screen.
 */
public class DisplayOptions {
	/**
	 * Lowercase JSON values map to these constants. Gson yields null for an unrecognized value.
	 */
	public static enum Style {
		@SerializedName("grid") Grid,
		@SerializedName("rows") Rows,
		@SerializedName("stacked") Stacked
	}

	public static final String KEY_BRANDABLE_ELEMENTS = "brandableElements";
	public static final String KEY_THEME = "theme";
	/** Key reserved for the palette containing the branded colors of a tenant. */
	public static final String KEY_BRAND = "brand";
	public static final String KEY_TOP_BAR = "topBar";
	public static final String KEY_BOTTOM_BAR = "bottomBar";
	public static final String KEY_SUBTAB_BAR = "subtabBar";

	/**
	 * These defaults remain when the JSON omits the key, because parseJson fills this existing
	 * instance.
	 */
	@Expose public Style style = Style.Rows;
	
	@Expose public boolean showBottomBar = true;
	@Expose public boolean showTopBar = true;

	@Expose
	@SerializedName("colors") private ColorPaletteMap paletteMap = new ColorPaletteMap();

	private ColorPalette getFallbackDarkThemePalette() {
		final ColorPalette fallbackPalette = new ColorPalette();

		fallbackPalette.primary = "#121314";
		fallbackPalette.block = "#222222";
		fallbackPalette.blockAccent = "#757575";
		fallbackPalette.secondaryAccent = "#999B9E";
		fallbackPalette.primaryAccent = "#FFFFFF";

		return fallbackPalette;
	}

	private ColorPalette getFallbackLightThemePalette() {
		final ColorPalette fallbackPalette = new ColorPalette();

		fallbackPalette.primary = "#FFFFFF";
		fallbackPalette.block = "#EDEEF0";
		fallbackPalette.blockAccent = "#C8CACF";
		fallbackPalette.secondaryAccent = "#999B9E";
		fallbackPalette.primaryAccent = "#323233";

		return fallbackPalette;
	}

	protected GsonBuilder createGsonBuilder() {
		return new GsonBuilder()
			.registerTypeAdapterFactory(ColorPaletteMapAdapter.factory)
			.excludeFieldsWithoutExposeAnnotation();
	}

	/**
	 * Defaults/falls back to empty color palettes to avoid nulls and NPEs.
	 */
	public void ensureColorPalettes() {
		// fall back to a manual theme if one was not set (primarily used in the definition of brand, top bar, and bottom
		// bar)
		if (paletteMap.get(KEY_THEME) == null) {
			// "light" never equals "dark", so the light fallback is always chosen.
			final ColorPalette fallbackPalette = TimeFormatter.areEqual("light".toLowerCase(), "dark")
				? getFallbackDarkThemePalette()
				: getFallbackLightThemePalette();

			// The theme must be set first, because the bottom-bar step below dereferences it
			// without a null check.
			setPalette(KEY_THEME, fallbackPalette);
		}

		// if no top bar palette was set, just reuse brand
		if (paletteMap.get(KEY_TOP_BAR) == null && paletteMap.get(KEY_BRAND) != null) {
			final ColorPalette brandPalette = paletteMap.get(KEY_BRAND);
			// Stores the same instance, so the top bar becomes an alias of brand. A later
			// setPalette(KEY_BRAND, ...) also replaces it.
			setPalette(KEY_TOP_BAR, brandPalette);
		}

		// if no bottom bar palette was set, just reuse theme (primary) but swap out primary accent for brand if
		// necessary
		if (paletteMap.get(KEY_BOTTOM_BAR) == null) {
			final ColorPalette themePalette = paletteMap.get(KEY_THEME);

			// create new bottom bar palette by mimicking portions of the theme palette and referencing the brand palette
			// if necessary
			final ColorPalette newBottomBarPalette = new ColorPalette();
			newBottomBarPalette.primary = themePalette.primary;
			// With no brand palette, getPalette returns the theme, so this is never null at this
			// point.
			final ColorPalette brandPalette = getPalette(KEY_BRAND);
			// The theme's accent is kept unless the theme primary is non-white and differs from the
			// brand primary. For example, theme "#121314" and brand "#C00000" give the accent
			// "#C00000".
			final boolean useThemePalettePrimaryAccent = ColorUtils.isSameColor(themePalette.getPrimaryColor(), Color.WHITE)
				|| ColorUtils.isSameColor(newBottomBarPalette.getPrimaryColor(), brandPalette.getPrimaryColor());
			newBottomBarPalette.primaryAccent = useThemePalettePrimaryAccent
				? themePalette.primaryAccent
				: brandPalette.primary;
			// Block and block accent stay null on the generated bottom-bar palette.
			newBottomBarPalette.secondaryAccent = themePalette.secondaryAccent;

			setPalette(KEY_BOTTOM_BAR, newBottomBarPalette);
		}

		// if no subtab bar palette was set, just reuse brand but with a faint primary accent
		if (paletteMap.get(KEY_SUBTAB_BAR) == null) {
			final ColorPalette newSubtabBarPalette = new ColorPalette();
			// Falls back to the theme palette when no brand is set.
			final ColorPalette brandPalette = getPalette(KEY_BRAND);

			newSubtabBarPalette.primary = brandPalette.primary;
			newSubtabBarPalette.primaryAccent = brandPalette.primaryAccent;
			// The primary accent at 70% alpha. White becomes white with an alpha of about 178 of
			// 255.
			newSubtabBarPalette.secondaryAccent = ColorUtils.toHex(ColorUtils.withAlpha(newSubtabBarPalette.getPrimaryAccentColor(), 0.70f));

			setPalette(KEY_SUBTAB_BAR, newSubtabBarPalette);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		if (!(obj instanceof DisplayOptions)) {
			return false;
		}

		final DisplayOptions that = (DisplayOptions) obj;

		// compare the palette maps for equality by reference first, then fall back to actual objects
		final boolean palettesEqual = (this.paletteMap == that.paletteMap
			|| this.paletteMap.equals(that.paletteMap));
		if (!palettesEqual) {
			return false;
		}

		return !(this.style != that.style
				|| this.showBottomBar != that.showBottomBar
				|| this.showTopBar != that.showTopBar);
	}

	/**
	 * Gets a color palette of a given name that was set for this display style.
	 *
	 * @param paletteName Name of the color palette.
	 * @return The palette.
	 */
	public ColorPalette getPalette(String paletteName) {
		// Looks up in this order: the named palette, then this object's theme, then the same name
		// on the shared theming options. The identity check stops a lookup from recursing into
		// itself. Returns null if none match.
		ColorPalette palette = paletteMap.get(paletteName);

		if (palette == null) {
			if (paletteMap.get(KEY_THEME) != null) {
				palette = paletteMap.get(KEY_THEME);
			} else {
				final DisplayOptions themingOptions = ApplicationInstance.getInstanceForTheming().displayOptions;
				if (this != themingOptions && themingOptions != null) {
					palette = themingOptions.getPalette(paletteName);
				}
			}
		}

		return palette;
	}

	public boolean isBrandPalette(ColorPalette palette) {
		// Compares by identity. An equal copy is not the brand, but an alias created by setPalette
		// is.
		return (palette != null && getPalette(KEY_BRAND) != null && getPalette(KEY_BRAND) == palette);
	}
	
	/**
	 * Reads an object from a JSON string.
	 * 
	 * @param json The stringify JSON data to parse
	 */
	public void parseJson(String json) {
		// The InstanceCreator hands Gson this object, so parsing fills it in place. The returned
		// value is discarded, and fields absent from the JSON keep their current values.
		final DisplayOptions displayOptions = this;

		createGsonBuilder()
			.registerTypeAdapter(getClass(),
				new InstanceCreator<DisplayOptions>() {
					@Override
					public DisplayOptions createInstance(Type type) {
						return displayOptions;
					}
				})
			.create()
			.fromJson(json, getClass());
	}

	/**
	 * Sets or replaces a palette that has been given a particular name.
	 * <p>
	 * If a palette has already been set under a particular name, and becomes replaced, its other palette names will
	 * also reference the new palette instead.
	 * </p>
	 *
	 * @param name The name to give the palette.
	 * @param palette The palette.
	 */
	public void setPalette(final String name, final ColorPalette palette) {
		// Null or empty names are ignored.
		if (!StringUtils.isNotEmpty(name)) {
			return;
		}

		// de-reference any palette names that were previously pointing at the palette replaced by this method so that
		// all references update
		for (final Map.Entry<String, ColorPalette> entry : paletteMap.entrySet()) {
			final String key = entry.getKey();
			// if the entry is an alias for this one, and the one replaced still exists (i.e. is an alias of a palette set
			// under another key), then replace the alias with the new palette
			if (!TimeFormatter.areEqual(key, name) && paletteMap.get(key) != null && paletteMap.get(key) == paletteMap.get(name)) {
				paletteMap.put(key, palette);
			}
		}

		// set the new palette for the name given
		paletteMap.put(name, palette);
	}

	/**
	 * Converts the object to a stringified JSON string.
	 * 
	 * @return The JSON string.
	 */
	public String toJson() {
		return createGsonBuilder().create().toJson(this);
	}

	/**
	 * Validates the primary accent color of each palette against its primary color, falling back to white or black.
	 */
	public void validate() {
		// Palettes are changed in place. An aliased palette is one shared instance, so one change
		// appears under every name that points at it.
		final Iterator<Map.Entry<String, ColorPalette>> it = paletteMap.entrySet().iterator();
		while (it.hasNext()) {
			final Map.Entry<String, ColorPalette> entry = it.next();
			final ColorPalette palette = entry.getValue();

			final int primary = ColorUtils.parseColor(palette.primary);
			final int primaryAccent = ColorUtils.parseColor(palette.primaryAccent);

			// fall back to either white or black based on the primary color
			if (ColorUtils.isSameColor(primary, primaryAccent)) {
				// A white primary gets a black accent. Any other primary gets white.
				palette.primaryAccent = ColorUtils.isSameColor(primary, Color.WHITE)
					? "#000000"
					: "#FFFFFF";
			}
		}
	}
}
