/*
 * Names the ways an item list can be ordered, from DEFAULT to NONE.
 */
package com.lanmetra.thechurchapp.handlers.common;

public enum SortMode {
	DEFAULT, IMAGE, POSITION, DATE, NONE
}
