package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.TimeFormatter;

/**
 * A palette with colors for various related screen elements.
 */
public final class ColorPalette {
	@Expose public String primary;

	@Expose public String primaryAccent;

	@Expose public String block;

	@Expose public String blockAccent;

	@Expose public String secondaryAccent;

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		if (!(obj instanceof ColorPalette)) {
			return false;
		}

		final ColorPalette that = (ColorPalette) obj;
		// All five colors are compared. Keep this in step with hashCode, which ColorPaletteMap
		// uses to detect duplicate palettes.
		return !(!TimeFormatter.areEqual(this.primary, that.primary)
				|| !TimeFormatter.areEqual(this.block, that.block)
				|| !TimeFormatter.areEqual(this.blockAccent, that.blockAccent)
				|| !TimeFormatter.areEqual(this.secondaryAccent, that.secondaryAccent)
				|| !TimeFormatter.areEqual(this.primaryAccent, that.primaryAccent));
	}

	@Override
	public int hashCode() {
		// Seeded with 31 and built over the same fields as equals. With all five colors null the
		// result is 31^5 = 28629151.
		int hashCode = 31 + (primary == null ? 0 : primary.hashCode());
		hashCode = 31 * hashCode + (block == null ? 0 : block.hashCode());
		hashCode = 31 * hashCode + (blockAccent == null ? 0 : blockAccent.hashCode());
		hashCode = 31 * hashCode + (secondaryAccent == null ? 0 : secondaryAccent.hashCode());
		hashCode = 31 * hashCode + (primaryAccent == null ? 0 : primaryAccent.hashCode());
		return hashCode;
	}

	/**
	 * Gets the primary color.
	 * 
	 * @return the color, in int format
	 */
	public final int getPrimaryColor() {
		// Each getter parses the stored string on every call. Nothing is cached.
		return ColorUtils.parseColor(primary);
	}

	/**
	 * Gets the primary accent color.
	 * 
	 * @return the color, in int format
	 */
	public final int getPrimaryAccentColor() {
		return ColorUtils.parseColor(primaryAccent);
	}

	/**
	 * Gets the block color.
	 * 
	 * @return the color, in int format
	 */
	public final int getBlockColor() {
		return ColorUtils.parseColor(block);
	}

	/**
	 * Gets the block accent color.
	 * 
	 * @return the color, in int format
	 */
	public final int getBlockAccentColor() {
		return ColorUtils.parseColor(blockAccent);
	}

	/**
	 * Gets the secondary accent color.
	 * 
	 * @return the color, in int format
	 */
	public final int getSecondaryAccentColor() {
		return ColorUtils.parseColor(secondaryAccent);
	}
}
