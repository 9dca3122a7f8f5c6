/*
 * Binds a subtab strip to a swipe-disabled pager inside a host fragment. On construction the
 * adapter makes itself the pager's adapter and the tab layout's selection listener, then colours
 * the strip from the "subtabBar" palette. Tab selections go through switchTab. releaseHandlers
 * undoes these bindings.
 */
package com.lanmetra.thechurchapp

import com.google.android.material.tabs.TabLayout
import com.lanmetra.thechurchapp.handlers.subtabs.SubtabsFragment
import com.lanmetra.thechurchapp.redeemerpresbyterian.R
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.ViewUtils
import com.lanmetra.widgets.ViewPagerWithSwipeDisabled

class SubtabsPagerAdapter(hostFragment: SubtabsFragment) :
    FragmentTabAdapter(hostFragment.childFragmentManager), TabLayout.OnTabSelectedListener {

    /**
     * The host fragment's view must already hold tab_layout and viewPager of these types, or the
     * casts fail during construction.
     */
    private val tabLayout: TabLayout = hostFragment.findViewById(R.id.tab_layout) as TabLayout
    private val viewPager: ViewPagerWithSwipeDisabled =
        hostFragment.findViewById(R.id.viewPager) as ViewPagerWithSwipeDisabled

    init {
        viewPager.adapter = this
        // Keeps up to four pages on each side of the current one alive rather than recreating
        // them.
        viewPager.offscreenPageLimit = 4
        tabLayout.addOnTabSelectedListener(this)
        // Runs after the adapter is set so the tabs are built from this adapter's getPageTitle
        // values.
        tabLayout.setupWithViewPager(viewPager)

        // Throws if no theming instance exists yet.
        val instance = ApplicationInstance.getInstanceForTheming()!!
        val palette = instance.displayOptions.getPalette("subtabBar")
        val bgColor = palette.primaryColor
        val tabColor = palette.primaryAccentColor
        val tabColorSelected = palette.secondaryAccentColor

        tabLayout.setBackgroundColor(bgColor)
        tabLayout.setTabTextColors(tabColorSelected, tabColor)
        tabLayout.setSelectedTabIndicatorColor(tabColor)
        ViewUtils.setTabLayoutFixed(tabLayout, true)
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // Returns null when the items list is absent or the entry at this position is null.
        return getItems()?.get(position)?.name
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        // Selections before items exist, or with no tab, are ignored.
        if (getItems() != null && tab != null) {
            switchTab(tab.position)
        }
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

    override fun releaseHandlers() {
        super.releaseHandlers()
        // Releases the listener and pager links after the superclass cleanup so this adapter stops
        // receiving tab or page callbacks.
        tabLayout.removeOnTabSelectedListener(this)
        tabLayout.setupWithViewPager(null)
        viewPager.adapter = null
    }

    override fun activateTab(position: Int) {
        // Moves the pager to the page before the superclass activation runs.
        viewPager.currentItem = position
        super.activateTab(position)
    }

}
