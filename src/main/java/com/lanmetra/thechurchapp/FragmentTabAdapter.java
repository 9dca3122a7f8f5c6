/*
 * Pager adapter whose pages are the fragments held by the navigation handlers of a list of at most
 * five tabs, and which tracks the selected tab. setItems replaces the list: it keeps the old list
 * for the length of the call and lets subclasses react through onItemsChanged. It then hands
 * unchanged handlers over to the new items and refreshes the pager while the updating flag tells
 * getItemPosition which live pages to keep. switchTab deactivates the old tab and activates the
 * new one, which loads the handler's data and tells a HandlerFragment that it is active.
 * releaseHandlers destroys the handlers and empties the adapter.
 */
package com.lanmetra.thechurchapp;

import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FragmentTabAdapter extends FragmentStatePagerAdapter {
    /**
     * Private copy of the list given to setItems; null means there are no tabs.
     */
    private List<? extends NavigationItem> items;
    /**
     * The list as it was before the latest setItems call; it is non-null only while setItems runs,
     * so that getItemPosition can match live fragments to their old positions.
     */
    private List<? extends NavigationItem> prevItems;
    /**
     * True only during the notifyDataSetChanged call in setItems; it switches getItemPosition and
     * destroyItem into their rebuild behaviour.
     */
    private boolean updating;
    /**
     * One flag per position present in both the old and the new list, true where the new item took
     * over the old handler object.
     */
    private ArrayList<Boolean> prevItemsCarriedOver = new ArrayList<>();
    /**
     * -1 means no tab is selected.
     */
    private int selectedIndex = -1;

    public FragmentTabAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /**
     * Tells the fragment at this position, if it is a HandlerFragment, that it is no longer
     * active; getItem asks the position's handler for that fragment.
     */
    private final void deactivateTab(int index) {
        Fragment fragment = getItem(index);
        if (fragment instanceof HandlerFragment) {
            ((HandlerFragment) fragment).onTabActive(false);
        }
    }

    /**
     * Keeps a requested index within the new list: -3 becomes 0, and 7 with three items becomes 2.
     * An empty list turns any non-negative index into -1, and a null list only raises negative
     * indexes to 0.
     */
    private final int clampIndex(int index) {
        int i = index;
        if (i < 0) {
            i = 0;
        } else {
            List<? extends NavigationItem> list = this.items;
            if (list != null) {
                if (i >= list.size()) {
                    i = list.size() - 1;
                }
            }
        }

        return i;
    }

    /**
     * Without items nothing is selected; an empty list records -1 and activates nothing. The index
     * is recorded before activation, so the activation hooks already see the new selection.
     */
    private final void selectTab(int index) {
        if (this.items == null) {
            return;
        }
        this.selectedIndex = index;
        if (index >= 0) {
            activateTab(index);
        }
    }

    /**
     * Compares the old and new items position by position, up to the shorter length. Where the old
     * handler equals the new one, the new item adopts the old handler object and so keeps its
     * existing fragment. Example: old A,B,C and new A',X, where A equals A', give flags
     * true,false. Old item B then receives a copy of its handler if that handler has a fragment,
     * and C has no flag and is left as it is.
     */
    private final void carryOverHandlers() {
        this.prevItemsCarriedOver.clear();
        if (this.prevItems != null && this.items != null) {
            int min = Math.min(this.prevItems.size(), this.items.size());

            for (int i = 0; i < min; i++) {
                NavigationItem prevItem = this.prevItems.get(i);
                NavigationItem item = this.items.get(i);
                NavigationHandler prevHandler = prevItem.getNavigationHandler();
                NavigationHandler handler = item.getNavigationHandler();
                boolean carriedOver = false;

                // An unchanged handler is reused by the new item
                if (prevHandler != null && prevHandler.equals(handler)) {
                    item.setNavigationHandler(prevHandler);
                    carriedOver = true;
                }

                this.prevItemsCarriedOver.add(carriedOver);
            }
        }

        if (this.prevItems != null) {
            for (int index = this.prevItems.size() - 1; index >= 0; index--) {
                NavigationItem prevItem = this.prevItems.get(index);
                NavigationHandler prevHandler = prevItem.getNavigationHandler();
                if (prevHandler != null
                        && prevHandler.getFragment() != null
                        && index < this.prevItemsCarriedOver.size()
                        && !this.prevItemsCarriedOver.get(index)) {
                    prevItem.setNavigationHandler(prevItem.getNavigationHandler().copy());
                }
            }
        }
    }

    /**
     * The pager calls this for each live fragment during notifyDataSetChanged. It finds the old
     * position whose handler holds this fragment. While updating, a fragment at a carried-over
     * position keeps its place, and any other fragment, including one that isn't found, is dropped
     * and rebuilt through getItem. Outside an update the default position is returned.
     */
    @Override
    public int getItemPosition(Object obj) {
        int index = -1;
        List<? extends NavigationItem> list = this.prevItems;
        if (list != null) {
            int size = list.size();

            for (int i = 0; i < size; i++) {
                NavigationHandler navigationHandler = this.prevItems.get(i).getNavigationHandler();
                Fragment fragment = navigationHandler != null ? navigationHandler.getFragment() : null;
                if (fragment == null ? obj == null : fragment.equals(obj)) {
                    index = i;
                    break;
                }
            }
        }

        boolean carriedOver = index >= 0 && index < this.prevItemsCarriedOver.size() && this.prevItemsCarriedOver.get(index);
        // POSITION_NONE makes the pager recreate pages that were not carried over
        return this.updating && !carriedOver ? POSITION_NONE : super.getItemPosition(obj);
    }

    /**
     * Outside setItems this runs when the pager drops a page, for example one that leaves the
     * off-screen range; the next getItem for that position then asks the handler copy for its
     * fragment. During an update, carryOverHandlers has already arranged the handlers, so they are
     * left alone.
     */
    @Override
    public void destroyItem(ViewGroup viewGroup, int i, Object obj) {
        if (!this.updating) {
            List<? extends NavigationItem> list = this.items;
            if (!StringUtils.hasItems(list)) {
                return;
            }
            // The item gets a fresh copy of its handler, if it has one
            NavigationItem navigationItem = list.get(i);
            if (navigationItem.getNavigationHandler() != null) {
                navigationItem.setNavigationHandler(navigationItem.getNavigationHandler().copy());
            }
        }
        super.destroyItem(viewGroup, i, obj);
    }

    /**
     * Hook for subclasses, called from setItems after the new list is stored but before clamping,
     * carry-over and the pager refresh; the base version does nothing.
     */
    public void onItemsChanged() {
    }

    /**
     * The order matters: the old list is saved before items is replaced, and the flag is set
     * around notifyDataSetChanged so getItemPosition and destroyItem see the update. The tab is
     * selected only after the pager holds the new pages. Example: going from three tabs to two
     * with index 5 clamps the index to 1 and activates tab 1.
     */
    public final void setItems(List<? extends NavigationItem> navigationItemList, int index) {
        List<? extends NavigationItem> currentItems = this.items;
        this.prevItems = currentItems != null ? new ArrayList<>(currentItems) : null;
        this.items = navigationItemList != null ? new ArrayList<>(navigationItemList) : null;
        onItemsChanged();
        int clampedIndex = clampIndex(index);
        this.updating = true;
        carryOverHandlers();
        notifyDataSetChanged();
        this.updating = false;
        selectTab(clampedIndex);
        this.prevItems = null;
    }

    @Override
    public int getCount() {
        List<? extends NavigationItem> navigationItemList = this.items;
        // At most five tabs are shown
        return navigationItemList != null ? Math.min(navigationItemList.size(), 5) : 0;
    }

    @Override
    public Fragment getItem(int i) {
        // Without a list, every position gets an ErrorFragment, as does an item that has no
        // handler.
        if (this.items == null) {
            return new ErrorFragment();
        }

        Log.d("FragmentTabAdapter", "getItem(" + i + ")");

        NavigationHandler navigationHandler = this.items.get(i).getNavigationHandler();

        return navigationHandler != null ? navigationHandler.getFragment() : new ErrorFragment();
    }

    /**
     * Destroys each handler in the current list and in any previous list, then drops both lists,
     * so afterwards getCount returns 0 and getItem returns ErrorFragments.
     */
    public void releaseHandlers() {
        List<? extends NavigationItem> list = this.items;
        Iterator it;
        if (list != null) {
            it = list.iterator();

            while (it.hasNext()) {
                NavigationHandler navigationHandler = ((NavigationItem) it.next()).getNavigationHandler();
                if (navigationHandler != null) {
                    navigationHandler.destroy();
                }
            }
        }

        List<? extends NavigationItem> previous = this.prevItems;
        if (previous != null) {
            it = previous.iterator();

            while (it.hasNext()) {
                NavigationHandler navigationHandler = ((NavigationItem) it.next()).getNavigationHandler();
                if (navigationHandler != null) {
                    navigationHandler.destroy();
                }
            }
        }

        this.items = null;
        this.prevItems = null;
    }

    /**
     * Loads the data of the tab's handler and tells the tab's fragment that it is now active.
     * @param index - Index of the selected tab.
     */
    public void activateTab(int index) {
        // Needs a non-null list; loadData runs before the fragment is told that it is active.
        ActionHandler navigationHandler = this.items.get(index).getNavigationHandler();
        if (navigationHandler != null) {
            navigationHandler.loadData();
        }
        Fragment fragment = getItem(index);
        if (fragment instanceof HandlerFragment) {
            ((HandlerFragment) fragment).onTabActive(true);
        }
    }

    public final NavigationItem getSelectedItem() {
        NavigationItem navigationItem = null;

        // Null is returned while the selection is -1.
        if (this.selectedIndex >= 0) {
            navigationItem = this.items.get(this.selectedIndex);
        }

        return navigationItem;
    }

    /**
     * Deactivates the current tab only when a different tab is chosen. Example: going from 1 to 3
     * deactivates tab 1 and activates tab 3; choosing 2 while on 2 skips deactivation but still
     * calls activateTab, which runs loadData again.
     */
    public final void switchTab(int index) {
        int i = this.selectedIndex;
        if (i >= 0 && i != index) {
            deactivateTab(i);
        }
        selectTab(index);
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Returns the adapter's own list rather than a copy; it is null before setItems and after
     * releaseHandlers.
     */
    public final List<NavigationItem> getItems() {
        return (List<NavigationItem>) this.items;
    }
}
