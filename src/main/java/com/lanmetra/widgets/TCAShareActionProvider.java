/*
 * Attaches a share action to an options menu: setup adds the share item from a menu resource when
 * the menu lacks it, then setupMenuItem gives the item's provider a share intent, a history file
 * and a listener. The provider always reports a submenu and creates no action view, so share
 * targets appear as a submenu. The listener is told before that submenu is filled, and after the
 * base class fills it any entry that has its own submenu is retitled.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;

import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.SharingData;

public class TCAShareActionProvider extends ShareActionProvider {
    private static final int LAYOUT;
    private static final int ID_MENU_ITEM_SHARE;
    private TCAShareActionProvider.OnPreparedSubMenuListener onPreparedSubMenuListener = null;

    public TCAShareActionProvider(Context context) {
        super(context);
    }

    public static void setup(Context context, Menu menu, SharingData sharingData, TCAShareActionProvider.OnPreparedSubMenuListener listener) {
        // Nothing happens unless the menu and sharing data exist, the data reports itself
        // shareable and the context is an AppCompatActivity, whose menu inflater adds the item.
        if (menu != null && sharingData != null && sharingData.isShareable() && context instanceof AppCompatActivity) {
            MenuItem menuItem = menu.findItem(ID_MENU_ITEM_SHARE);
            // The item is inflated only when missing, so repeated calls for the same menu reuse it
            // instead of adding a duplicate.
            if (menuItem == null) {
                ((AppCompatActivity)context).getMenuInflater().inflate(LAYOUT, menu);
                menuItem = menu.findItem(ID_MENU_ITEM_SHARE);
            }

            setupMenuItem(context, menuItem, sharingData, listener);
        }
    }

    public static void setupMenuItem(Context context, MenuItem menuItem, SharingData sharingData, TCAShareActionProvider.OnPreparedSubMenuListener listener) {
        // The item must already carry a TCAShareActionProvider or this cast fails; the existing
        // provider is reconfigured, not replaced by a new one.
        TCAShareActionProvider provider = (TCAShareActionProvider) MenuItemCompat.getActionProvider(menuItem);
        String fileName = "share_history.xml";
        // Each item id gets its own history file, so usage ordering is kept per item; e.g. an item
        // with id 42 uses share_history_42.xml, while the standard share item uses
        // share_history.xml.
        if (menuItem.getItemId() != ID_MENU_ITEM_SHARE) {
            fileName = String.format("share_history_%d.xml", menuItem.getItemId());
        }

        provider.setShareHistoryFileName(fileName);
        provider.setShareIntent(sharingData.getShareIntent());
        provider.setOnPreparedSubMenuListener(listener);
        MenuItemCompat.setActionView(menuItem, null);
        MenuItemCompat.setActionProvider(menuItem, provider);
    }

    @Override
    public boolean hasSubMenu() {
        return true;
    }

    @Override
    public View onCreateActionView() {
        // Returning null leaves the item without a custom action view, so selecting it opens the
        // submenu reported by hasSubMenu.
        return null;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        // The listener is told before the base class fills the submenu from the current share
        // intent.
        if (this.onPreparedSubMenuListener != null) {
            this.onPreparedSubMenuListener.onPreparedSubMenu();
        }

        super.onPrepareSubMenu(subMenu);

        // Only entries that themselves have a submenu are retitled; direct share targets keep
        // their titles.
        for(int i = 0; i < subMenu.size(); ++i) {
            MenuItem subMenuItem = subMenu.getItem(i);
            if (subMenuItem.hasSubMenu()) {
                subMenuItem.setTitle("See All");
            }
        }

    }

    public void setOnPreparedSubMenuListener(TCAShareActionProvider.OnPreparedSubMenuListener listener) {
        this.onPreparedSubMenuListener = listener;
    }

    static {
        // Resource ids are assigned once, when the class loads.
        LAYOUT = R.menu.tca_share_action_provider;
        ID_MENU_ITEM_SHARE = R.id.menuitem_share;
    }

    public interface OnPreparedSubMenuListener {
        void onPreparedSubMenu();
    }
}
