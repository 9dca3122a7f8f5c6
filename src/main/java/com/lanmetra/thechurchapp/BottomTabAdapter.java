/*
 * Drives a bottom navigation bar and a view pager that can't be swiped from the same list of
 * navigation items held by the base adapter. When the items change, onItemsChanged grows or
 * shrinks the bar's menu to the item count, capped at five. It then fills in each entry's title
 * and icon, either a remote image loaded through Glide or a bundled drawable chosen by name. A tap
 * on the bar calls switchTab with the menu item's ID, and activateTab moves the pager and updates
 * the action bar before the base class loads the tab's data. The host activity is held weakly, so
 * each use checks that it still exists.
 */
package com.lanmetra.thechurchapp;

import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;

import com.bumptech.glide.RequestBuilder;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.glide.GlideApp;
import com.lanmetra.util.glide.GlideImages;
import com.lanmetra.widgets.ViewPagerWithSwipeDisabled;

import java.lang.ref.WeakReference;
import java.util.List;

public final class BottomTabAdapter extends FragmentTabAdapter implements BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Held weakly so the adapter doesn't keep a finished activity reachable; each method that
     * needs the activity reads the reference again and skips its step when the result is null.
     */
    private WeakReference<MainActivity> hostActivityRef;
    /**
     * Either view may be absent from the content view; the methods that need them return early
     * when they are null.
     */
    private final BottomNavigationView bottomTabBar;
    private final ViewPagerWithSwipeDisabled viewPager;

    /**
     * Glide target that writes the loaded image onto one menu item instead of an ImageView, so the
     * icon is set asynchronously, after bindTabs has already returned.
     */
    private static final class IconTarget extends com.bumptech.glide.request.target.CustomTarget<Drawable> {
        final MenuItem menuItem;

        IconTarget(MenuItem item) {
            super();
            menuItem = item;
        }

        // Shows the loaded icon
        @Override
        public void onResourceReady(Drawable drawable, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
            menuItem.setIcon(drawable);
        }

        // Falls back to the blank icon
        @Override
        public void onLoadCleared(Drawable drawable) {
            menuItem.setIcon(R.drawable.icon_tabbar_blank);
        }
    }

    /**
     * Edge length in pixels requested for remote tab icons, used for both width and height.
     */
    private static final int tabIconSize;

    public BottomTabAdapter(MainActivity hostActivity, View contentView) {
        super(hostActivity.getSupportFragmentManager());
        bottomTabBar = contentView.findViewById(R.id.bottom_tabbar);
        viewPager = contentView.findViewById(R.id.viewPager);
        hostActivityRef = new WeakReference<>(hostActivity);
        if (bottomTabBar != null) {
            bottomTabBar.setOnNavigationItemSelectedListener(this);
        }

        MainActivity activity = hostActivityRef.get();
        if (activity != null) {
            // The activity sets up the bar before the pager is attached to this adapter.
            activity.setupBottomBar();
        }

        if (viewPager != null) {
            // Four off-screen pages on each side means that, with at most five tabs, every tab's
            // page stays alive once created, whichever tab is current.
            viewPager.setOffscreenPageLimit(4);
        }

        if (viewPager != null) {
            // Attached last, after the listener and the page limit are in place; from here on the
            // pager asks this adapter for its pages.
            viewPager.setAdapter(this);
        }
    }

    static {
        // Read once when the class loads, through the application context, so that context must
        // exist before this class is first used.
        tabIconSize = (int) TheChurchApp.getAppContext().getResources().getDimension(R.dimen.bottom_tab_icon_size);
    }

    /**
     * Resolves a bundled drawable named icon_tabbar_ plus the given name, so the name home looks
     * up icon_tabbar_home. getIdentifier returns 0 when no such resource exists, so an unknown or
     * null name yields the blank tab icon. The method returns null only when the activity is gone.
     */
    private final Drawable loadTabIcon(String iconName) {
        MainActivity activity = hostActivityRef.get();
        if (activity == null) {
            return null;
        }

        int resId = 0;
        if (iconName != null) {
            resId = activity.getResources().getIdentifier("icon_tabbar_" + iconName, "drawable", activity.getPackageName());
        }

        if (resId == 0) {
            resId = R.drawable.icon_tabbar_blank;
        }

        return AppCompatResources.getDrawable(activity, resId);
    }

    /**
     * Makes the menu hold one entry per item, up to five, on the assumption that each entry's ID
     * equals its position, as it does for the entries added here. Example: a menu of 5 with 3
     * items gives dif 2, so IDs 4 and then 3 are removed; a menu of 2 with 4 items adds entries
     * with ID and order 2 and 3.
     */
    private final void syncMenuItems() {
        if (viewPager == null || bottomTabBar == null || getItems() == null) {
            return;
        }

        Menu menu = bottomTabBar.getMenu();
        int size = menu.size();
        List<NavigationItem> list = getItems();

        int dif = size - list.size();
        if (dif > 0) {
            int itemId = menu.size() - 1;
            int firstRemovedId = (itemId - dif) + 1;

            if (itemId >= firstRemovedId) {
                while (true) {
                    menu.removeItem(itemId);
                    if (itemId == firstRemovedId) {
                        break;
                    }
                    --itemId;
                }
            }
        } else if (dif < 0) {
            int menuSize = menu.size();

            for (int index = menuSize; index < menuSize + (dif * -1); index++) {
                // The bar holds at most five items
                if (index < 5) {
                    menu.add(0, index, index, "").setIcon(R.drawable.icon_tabbar_blank);
                }
            }
        }
    }

    /**
     * Fills in menu entries by position for the first five items, so syncMenuItems must run first
     * to make sure entry itemCount exists.
     */
    private final void bindTabs() {
        if (viewPager == null || bottomTabBar == null || getItems() == null) {
            return;
        }

        int itemCount = 0;
        for (NavigationItem item : getItems()) {
            if (itemCount >= 5) {
                break;
            }

            Menu menu = bottomTabBar.getMenu();
            MenuItem menuItem = menu.getItem(itemCount);
            menuItem.setTitle(item.getName());
            String iconUrl = null;
            ImageSet imageSet = item.images;
            if (imageSet != null) {
                // Asks the image set for the URL that best fits the square tab icon size; with no
                // image set, or no URL, the named bundled icon is used instead.
                iconUrl = imageSet.getOptimalUrlString(tabIconSize, tabIconSize, null);
            }

            if (iconUrl != null && hostActivityRef.get() != null) {
                // The blank icon shows while the remote image loads, and IconTarget swaps in the
                // image when it arrives.
                RequestBuilder<Drawable> request = GlideImages.load(iconUrl, GlideApp.with(hostActivityRef.get()))
                        .placeholder(R.drawable.icon_tabbar_blank);
                request.into(new IconTarget(menuItem));
            } else {
                menuItem.setIcon(loadTabIcon(item.icon));
            }

            ++itemCount;
        }
    }

    /**
     * Uses the menu item's ID as the tab index, which holds for entries that syncMenuItems created
     * with ID equal to position; returning true lets the bar mark the item selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        if (getItems() == null) {
            return false;
        } else {
            switchTab(menuItem.getItemId());
            return true;
        }
    }

    /**
     * Moves the pager first, then adjusts the action bar, and only then runs the base activation
     * that loads the handler's data. Titles go to the action bar only when the bottom bar is
     * shown. The title button's visibility follows whether the tab's handler supports the
     * actionbar_title action, and stays as it was when the tab has no handler.
     */
    @Override
    public void activateTab(int index) {
        if (viewPager != null) {
            viewPager.setCurrentItem(index);
        }

        if (ApplicationInstance.getCurrentInstance().displayOptions.showBottomBar) {
            MainActivity mainActivity = hostActivityRef.get();
            if (mainActivity != null) {
                mainActivity.setActionBarTitle(getItems().get(index).getName());
            }
        }

        NavigationHandler navH = getItems().get(index).getNavigationHandler();
        if (navH != null) {
            MainActivity activity = hostActivityRef.get();
            if (activity != null) {
                activity.setActionbarTitleButtonVisible(navH.supportsActionItem(R.id.actionbar_title));
            }
        }

        super.activateTab(index);
    }

    /**
     * Runs inside setItems after the new list is stored and before the pager is notified, so the
     * menu is rebuilt from the new items first; this is skipped when the display options hide the
     * bottom bar.
     */
    @Override
    public void onItemsChanged() {
        super.onItemsChanged();
        if (getItems() != null && ApplicationInstance.getCurrentInstance().displayOptions.showBottomBar) {
            syncMenuItems();
            bindTabs();
        }
    }

    public final BottomNavigationView getBottomTabBar() {
        return bottomTabBar;
    }
}
