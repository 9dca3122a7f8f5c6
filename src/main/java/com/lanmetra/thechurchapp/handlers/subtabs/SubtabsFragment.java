/*
 * Fragment that shows a SubtabsHandler's navigation items through a SubtabsPagerAdapter, which
 * lives from the first initializeContent until onDestroyView. initializeContent sets the title,
 * makes the adapter when there is none and passes it the items with the tab to select.
 * onDestroyView releases the adapter's handlers before dropping it.
 */
package com.lanmetra.thechurchapp.handlers.subtabs;

import android.annotation.SuppressLint;

import com.lanmetra.thechurchapp.SubtabsPagerAdapter;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;

/**
 * Shows the items of a SubtabsHandler as a bar of tabs over a pager, one page per item.
 */
public class SubtabsFragment extends HandlerFragment {

    private SubtabsPagerAdapter adapter = null;

    public SubtabsFragment() {}

    @SuppressLint("ValidFragment")
    public SubtabsFragment(NavigationHandler handler) {
        super(handler);
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.subtabs;
    }

    /**
     * The tab bar sits right under the toolbar, so the toolbar casts no shadow on it.
     */
    @Override
    public boolean suppressesMainToolbarElevation() {
        return true;
    }

    /**
     * Builds the tabs from the feed's items; a reload keeps the selected tab.
     */
    @Override
    public void initializeContent() {
        setTitle(handler.getTitle());

        if (adapter == null) {
            adapter = new SubtabsPagerAdapter(this);
        }

        // handler must be a SubtabsHandler for this cast. A negative index from getSelectedIndex
        // becomes 0, the first tab, while a current index such as 2 is kept.
        adapter.setItems(((SubtabsHandler) handler).navigationItems, Math.max(adapter.getSelectedIndex(), 0));
        showContent();
    }

    /**
     * The adapter holds this view's tab bar and pager, so a new view gets a new adapter.
     */
    @Override
    public void onDestroyView() {
        if (adapter != null) {
            adapter.releaseHandlers();
        }
        adapter = null;

        super.onDestroyView();
    }
}
