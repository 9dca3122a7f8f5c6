/*
 * Helpers for screens: adding the cast menu button, and reading which receiver is connected and
 * whether it has media loaded. Everything goes through CastManager. With casting unavailable, no
 * button is added and the getters give null or false.
 */
package com.lanmetra.util.cast;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;

/**
 * The cast button and what the app shows about casting.
 */
public class CastUtils {
    /**
     * Adds the cast button to a menu; it picks a receiver or ends the session. Nothing is added
     * when casting is not available.
     *
     * @param menu An AppCompat menu, e.g. an options menu or an androidx ActionMenuView's.
     * @param context The themed context of the screen.
     */
    public static void addMediaRouteButton(Menu menu, Context context) {
        // Calling this twice on one menu adds only one button, since an existing item with the id
        // is left alone.
        if (!CastManager.isAvailable() || menu.findItem(R.id.media_route_menu_item) != null) {
            return;
        }
        MenuItem item = menu.add(Menu.NONE, R.id.media_route_menu_item, Menu.NONE, "Cast");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // CastButtonFactory expects the item to carry a MediaRouteActionProvider, so that is set
        // first. The factory then hooks the provider's button to the Cast framework's receiver
        // discovery.
        MenuItemCompat.setActionProvider(item, new MediaRouteActionProvider(context));
        CastButtonFactory.setUpMediaRouteButton(context.getApplicationContext(), menu, R.id.media_route_menu_item);
    }

    /**
     * @return The name of the connected receiver, or null without a session.
     */
    public static String getDeviceName() {
        CastSession session = CastManager.getCastSession();
        CastDevice device = session != null && session.isConnected() ? session.getCastDevice() : null;
        // A session that is not yet connected, or one without a device, gives null as well.
        return device != null ? device.getFriendlyName() : null;
    }

    /**
     * @return True while media is loaded on the connected receiver.
     */
    public static boolean isCasting() {
        RemoteMediaClient client = CastManager.getRemoteMediaClient();
        // Paused media still counts here, unlike CastManager.isPlaying.
        return client != null && client.getMediaInfo() != null;
    }
}
