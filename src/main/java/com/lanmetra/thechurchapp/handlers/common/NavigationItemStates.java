/*
 * Holds navigation items keyed by state name; the LOADING state reads the "loading" entry, and
 * every other state reads the null key.
 */
package com.lanmetra.thechurchapp.handlers.common;

import java.util.HashMap;

/**
 * Maps state names to the navigation items shown for those states.
 */
public class NavigationItemStates extends HashMap<String, NavigationItem>
{
	public NavigationItem getNavigationItemForState(LoadState state)
	{
		return get(state == LoadState.LOADING ? "loading" : null);
	}
}
