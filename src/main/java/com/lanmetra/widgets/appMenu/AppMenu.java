package com.lanmetra.widgets.appMenu;

import androidx.core.view.ViewCompat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.DebugActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandler;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesRowAdapter;
import com.lanmetra.thechurchapp.handlers.favorites.TableDataManager;
import com.lanmetra.thechurchapp.handlers.favorites.TableDataType;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.handlers.table.TableRowAdapter;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.util.glide.GlideApp;
import com.lanmetra.util.glide.GlideImages;
import com.lanmetra.util.touch.TouchGestureListener;
import com.lanmetra.widgets.HeaderView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Drives the side drawer for one BaseActivity: the default list of menu rows, an optional
 * favorites list shown over it, and the explore, favorites and branding bars at the bottom. A
 * tapped row is not opened right away. It is queued and opened once the drawer has closed.
 * Navigation history is static, so the highlighted row carries over between AppMenu instances
 * until clearHistory() replaces the list.
 */
public class AppMenu
        implements AdapterView.OnItemClickListener
{
    /** The list an item was selected from. */
    public enum MenuSource
    {
        DEFAULT,
        FAVORITES
    }

    /** Positions of the menu items that were opened, most recent last. */
    private static ArrayList<Integer> navigationHistory = new ArrayList<Integer>();

    /** The base activity. */
    private BaseActivity activity = null;

    /** The drawer toggle responsible for opening and closing the menu. */
    private ActionBarDrawerToggle drawerToggle = null;

    /** The header. */
    private View headerView = null;

    /** The Deafult menu's list view. */
    private ListView menuList = null;

    /** The Favorites menu's list view. */
    private ListView favoritesList = null;

    /** The drawer layout which holds the left and right menu. */
    private DrawerLayout drawerLayout = null;

    /** The handler responsible for providing menu items. */
    private AppMenuHandler menuHandler = null;

    /** The handler responsible for providing favorite items. */
    private FavoritesHandler favoritesHandler = null;

    /** The adapter responsible for menu items. */
    private AppMenuTableAdapter menuAdapter = null;

    /** The adaptre responsible for favorite items. */
    private FavoritesRowAdapter favoritesAdapter = null;

    /** The maximum fraction of the screen that the menu can occupy. */
    private float menuWidthRatio = 0.84f;

    /** The maximum width of the menu. */
    private int maxContentWidth = (int) TheChurchApp.getAppContext().getResources().getDimension(R.dimen.app_menu_max_content_width);

    /** The calculated width of the menu. */
    private int menuWidth = Math.min((int) (DeviceUtils.getScreenWidth() * menuWidthRatio), maxContentWidth);

    /** The accent color. */
    private int accentColor = Color.WHITE;

    /** The background color. */
    private int backgroundColor = Color.WHITE;

    /** The index to open when the menu closes. Used to delay opening an item until the animation finishes. */
    private int pendingPosition = -1;

    /** The source of the item waiting to open. */
    private MenuSource currentSource = MenuSource.DEFAULT;

    /** The broadcast receiver used to receiver favorite changes. */
    private BroadcastReceiver favoritesReceiver = new BroadcastReceiver()
    {
        // Forwards every "favoritesEvent" broadcast to onFavoritesEvent; it is registered and
        // unregistered through registerReceiver() and unregisterReceiver().
        @Override
        public void onReceive(Context context, Intent intent)
        {
            onFavoritesEvent(intent);
        }
    };

    /**
     * Creates the app menu.
     *
     * @param context The context.
     */
    public AppMenu(Context context)
    {
        // cast to activity
        this.activity = (BaseActivity) context;

        // create the handler for providing the menu items
        this.menuHandler = new AppMenuHandler();
        // Order matters here. Rows must be loaded before setupMenuList builds its adapter. The
        // drawer layout must be found before setupDrawerToggle and the list setup use it.
        // applyThemeColors must set accentColor before refreshBars tints the badge with it.
        // getMenuListId and getItemLayoutId are reached from this constructor, so an override of
        // them runs before any subclass fields are initialized.
        this.menuHandler.loadData();

        // placeholder hook
        initPlaceholder();

        // find the drawer layout
        findDrawerLayout();

        // apply the theme colors
        applyThemeColors();

        // create the drawer toggle
        setupDrawerToggle();

        // update the menu's width
        applyMenuWidth();

        // create the list view
        setupMenuList();

        // create the favorites list
        setupFavoritesList();

        // create the bars
        refreshBars();

        // register to receive favorite changes
        registerReceiver();
    }

    /**
     * Updates the menu width according to the calculated value.
     */
    private void applyMenuWidth()
    {
        RelativeLayout layout = null;

        // get the activity
        BaseActivity activity = this.activity;

        // if the activity is valid
        if (activity != null)
        {
            // find the menu
            layout = (RelativeLayout) activity.findViewById(R.id.app_menu_container);
        }

        // if the menu isn't valid
        if (layout == null)
        {
            // bail
            return;
        }

        // update the width
        DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) layout.getLayoutParams();
        // menuWidth is min(screen width * 0.84, app_menu_max_content_width), set when the fields
        // initialize. For example, a 1080 px screen gives (int) 907.2 = 907, unless the max
        // dimension is smaller. Field initializers run in source order, so menuWidth only works
        // while menuWidthRatio and maxContentWidth are declared above it. Otherwise it would read
        // 0 and give a zero-width menu. The same width also sizes the badge logo.
        layoutParams.width = this.menuWidth;
        layout.setLayoutParams(layoutParams);
    }

    /**
     * Updates the favorites text color.
     */
    private void updateFavoritesBarColor()
    {
        // get the activity
        BaseActivity activity = this.activity;

        // if the activity isn't valid
        if (activity == null)
        {
            // bail
            return;
        }

        // get the bar to update
        View barView = activity.findViewById(R.id.app_menu_favorites_bar);

        // if the bar isn't valid
        if (barView == null)
        {
            // bail
            return;
        }

        // apply the color
        ViewUtils.setTextColor(barView, R.id.row_name, ApplicationInstance.getSideMenuThemePalette().secondaryAccent);
    }

    /**
     * Responds to the favorites handler sending an event.
     *
     * @param intent The intent containing the event type.
     */
    private FavoritesHandler.FavoritesEventType onFavoritesEvent(Intent intent)
    {
        // get the event type
        FavoritesHandler.FavoritesEventType eventType = (FavoritesHandler.FavoritesEventType) intent.getSerializableExtra("eventType");

        // check the event type
        switch (eventType)
        {
            // The type is read from the "eventType" serializable extra, so senders must use that
            // key. Only REFRESHED is acted on; every other type is ignored but still returned.
            default:
                break;
            case REFRESHED:

                // Bars are rebuilt only while activity is non-null and isActivityAlive() is true,
                // so a broadcast arriving after release() leaves the views alone.
                if (this.activity != null && this.activity.isActivityAlive())
                {
                    // rebuild the bars
                    this.refreshBars();
                }

                break;
        }

        return eventType;
    }

    /**
     * Locks the menu on screens where it would cause problems.
     *
     * @param context The context.
     * @param locked <code>true</code> if the menu should be locked, otherwise <code>false</code>.
     */
    public static void setMenuLocked(Context context, boolean locked)
    {
        // check the context
        if (context instanceof AppCompatActivity)
        {
            // Only an AppCompatActivity whose layout has main_drawer_layout is affected; any other
            // context is ignored. Locking keeps the drawer closed, and false unlocks it again.
            AppCompatActivity activity = (AppCompatActivity) context;

            // get the drawer layout
            DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.main_drawer_layout);

            // if the drawer layout is valid
            if (drawerLayout != null)
            {
                // update the drawer
                drawerLayout.setDrawerLockMode(locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
    }

    /**
     * Updates the highlighted item.
     *
     * @param adaptor The adaptor to update.
     * @param position The position to highlight.
     */
    private void setAdapterSelection(TableRowAdapter adaptor, int position)
    {
        // if the adaptor isn't valid
        if (adaptor == null)
        {
            // bail
            return;
        }

        // update the selected index
        adaptor.selectedPosition = position;

        // update the UI
        adaptor.notifyDataSetChanged();
    }

    /**
     * Navigates a menu item.
     *
     * @param source The menu source where the selection came from.
     * @param position The position of the item.
     */
    private void openItem(MenuSource source, int position)
    {
        // if the position isn't valid
        if (position < 0)
        {
            // bail
            return;
        }

        // get the handler
        ActionHandler handler = null;

        // check the menu source
        if (source == MenuSource.FAVORITES)
        {
            // if the search option isn't valid and the row isn't a favorite
            if (position <= 0 && !ApplicationInstance.getSearchProviderInstance().isSearchEnabled())
            {
                // bail
                return;
            }
            else
            {
                // get the offset
                int offset = ApplicationInstance.getSearchProviderInstance().isSearchEnabled() ? 0 : -1;

                // get the table row
                TableRow tableRow = this.favoritesHandler.tableRows.get(offset + position);

                // get the handler
                handler =  tableRow.getHandler();
            }
        }
        else
        {
            // get the row
            TableRow row = this.menuHandler.rows.get(position);

            // get the handler
            handler = row.getHandler();
        }

        // check the type of the handler
        if (handler instanceof NavigationHandler)
        {
            // if the handler isn't an app structure and isn't an app handler
            if (!(handler instanceof ApplicationStructure) && !(handler instanceof AppHandler))
            {
                // associate the item with the root app
                NavigationHandler navigationHandler = (NavigationHandler) handler;
                // ApplicationStructure and AppHandler items are left without the root app
                // association; every other navigation item gets it before navigate runs.
                // overridePendingTransition only affects the transition started just before it, so
                // it has to stay right after navigate. For the default list only, the position is
                // appended to history unless it equals the last entry, so opening the same row
                // twice records it once.
                navigationHandler.setExtraWithRootAppAssociation();
            }

            // navigate to the new item
            ((NavigationHandler) handler).navigate(this.activity);

            // remove the slide animation
            this.activity.overridePendingTransition(0, 0);

            // if the item was added by the default source
            if (source == MenuSource.DEFAULT)
            {
                // if the navigation history is valid and the last item is the same
                if (navigationHistory.size() != 0 && navigationHistory.get(navigationHistory.size() - 1) == position)
                {
                    // bail
                    return;
                }

                // add the item to the navigation history
                navigationHistory.add(position);
            }
        }
    }

    /**
     * Creates a touch listener for the badge in the footer.
     *
     * @return A touch listener.
     */
    private DebugLongPressListener createBadgeTouchListener()
    {
        // A tap follows the badge link only when it passes isValidUrl. A long press opens the
        // debug screen, as it does for every DebugLongPressListener.
        return new DebugLongPressListener(this.activity)
        {
            @Override
            public void onTap(View v)
            {
                Log.d("Touch", "onClick()");

                // get the badge link
                String url = "http://badge.example/app-badge";

                // if the URL is valid
                if (StringUtils.isValidUrl(url))
                {
                    // navigate to the url
                    NavigationHandler.navigate("externalBrowser", url, activity);
                }
            }
        };
    }

    /**
     * Opens the first navigation item of the root app.
     */
    private void openFirstItem()
    {
        // get the structure
        ApplicationStructure applicationStructure = ApplicationInstance.getRootInstance().getStructure();
        // A null or empty navigation list, or a first item without a handler, makes this a no-op.
        // Navigation uses TheChurchApp.getCurrentActivity(), not this menu's activity.
        List<NavigationItem> navigationItems = applicationStructure.navigationItems;

        // get the first handler
        NavigationHandler firstHandler = null;

        // if the navigation items are valid
        if (navigationItems != null && navigationItems.size() > 0)
        {
            // get the handler
            firstHandler = navigationItems.get(0).getNavigationHandler();
        }

        // if the first handler is valid
        if (firstHandler != null)
        {
            // set the extra app to swap apps to the root
            firstHandler.setExtraWithRootAppAssociation();

            // get the activity
            Activity activity = TheChurchApp.getCurrentActivity();

            // open the item
            firstHandler.navigate(activity);
        }
    }

    /**
     * Clears the menu's navigation history.
     */
    public static void clearHistory()
    {
        // reset the history
        navigationHistory = new ArrayList<Integer>();
    }

    /**
     * Updates the menus background and accent colors.
     */
    private void applyThemeColors()
    {
        // make sure the activity is valid
        if (activity == null)
        {
            return;
        }

        // get the theme
        ColorPalette colorPalette = ApplicationInstance.getSideMenuThemePalette();

        // get the theme's accent and background colors
        this.accentColor = ColorUtils.parseColor(colorPalette.primaryAccent);
        // Stored in fields because setupBadge tints the logo with accentColor later; without an
        // activity, both colors keep their white defaults.
        this.backgroundColor = ColorUtils.parseColor(colorPalette.primary);

        // get the menu container
        View menu = activity.findViewById(R.id.app_menu_container);

        // if the menu is valid
        if (menu != null)
        {
            // update the background color
            menu.setBackgroundColor(backgroundColor);
        }

        // get the badge contaienr
        View badgeContainer = activity.findViewById(R.id.app_menu_badge_container);

        // if the badge container is valid
        if (badgeContainer != null)
        {
            // update the background color
            badgeContainer.setBackgroundColor(this.backgroundColor);
        }

        // find the chevron
        View chevron = activity.findViewById(R.id.badge_chevron);

        // if the chevron is valid
        if (chevron != null)
        {
            // tint the chevron with the accent color
            ViewCompat.setBackgroundTintList(chevron, ColorStateList.valueOf(accentColor));
        }
    }

    /**
     * Configures the branding badge at the bottom of the menu.
     */
    private void setupBadge()
    {
        // get the activity in use
        BaseActivity activity = this.activity;

        // if the activity isn't valid
        if (activity == null)
        {
            // bail
            return;
        }

        // find the badge container
        FrameLayout container = (FrameLayout) activity.findViewById(R.id.app_menu_badge_container);

        // configure the badge
        ViewUtils.setVisible(container, true);
        // The touch listener is attached even when the link is invalid, so the long press still
        // reaches the debug screen; the tap checks the URL again itself.
        container.setOnTouchListener(createBadgeTouchListener());

        // get the badge link
        String url = "http://badge.example/app-badge";

        // if the URL isn't valid
        if (!StringUtils.isValidUrl(url))
        {
            // remove the highlight
            container.setForeground(null);

            // hide the chevron
            View chevron = container.findViewById(R.id.badge_chevron);
            // An invalid link leaves nothing to tap, so the press highlight and the chevron are
            // removed.
            ViewUtils.setVisible(chevron, false);
        }
        else
        {
            // show the chevron
            View chevron = container.findViewById(R.id.badge_chevron);
            ViewUtils.setVisible(chevron, true);
        }

        // get the content padding
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.app_menu_badge_padding);
        int chevronWidth = activity.getResources().getDimensionPixelSize(R.dimen.app_menu_badge_chevron_width);

        // calculate the width of the logo
        int logoWidth = this.menuWidth - (padding * 2) - chevronWidth;

        // find the logo
        ImageView badge = (ImageView) container.findViewById(R.id.badge_logo);

        // update the logo's width
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) badge.getLayoutParams();
        // Padding counts twice, once for each side. For example, menuWidth 907 with padding 16 and
        // a 24 px chevron gives 907 - 32 - 24 = 851 px.
        params.width = logoWidth;
        badge.setLayoutParams(params);

        // apply the cached logo and tint it
        Bitmap bitmap = LocalCache.getCachedBitmap("menu_branding", logoWidth);
        // The bitmap is requested under "menu_branding" at logoWidth. If it is null,
        // setImageBitmap(null) leaves the logo blank.
        badge.setImageBitmap(bitmap);
        ViewUtils.setTint(badge, accentColor);
    }

    /**
     * Handles item clicks and opens the item once the menu has closed.
     *
     * @param parent The list view responsible for the event.
     * @param view The view that was selected.
     * @param position The index of the item that was selected.
     * @param id The id of the item that was selected.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Only ListViews are handled, because the header offset comes from ListView. Positions
        // count the header views, so position is shifted down by getHeaderViewsCount(). In the
        // favorites list with search disabled, row 0 after the header maps to no table row and is
        // ignored. openItem then reads tableRows[position - 1], so row 3 opens tableRows[2]. With
        // search enabled, row 3 opens tableRows[3].
        if (!(parent instanceof ListView))
        {
            return;
        }

        // cast the table to a list view
        ListView listView = (ListView) parent;

        // if the list view is valid
        if (listView != null)
        {
            // remove the header from the index
            position -= listView.getHeaderViewsCount();
        }

        // where the selection came from
        MenuSource source = (parent == this.favoritesList) ? MenuSource.FAVORITES : MenuSource.DEFAULT;

        // if the source is the favorites list, the position is zero, and search is disabled
        if (source == MenuSource.FAVORITES && position == 0 && !ApplicationInstance.getSearchProviderInstance().isSearchEnabled())
        {
            // bail
            return;
        }

        // update the highlighted row
        setAdapterSelection((source == MenuSource.FAVORITES) ? this.favoritesAdapter : this.menuAdapter, position);

        // if the drawer is valid
        if (drawerLayout != null)
        {
            // prime the item but the menu will open it when it finishes animating closed
            this.pendingPosition = position;
            // The item is not opened here. Position and source are queued, and the toggle override
            // opens them when it sees a pendingPosition other than -1. A value of -1 always means
            // nothing is queued. Without a drawer layout the row is highlighted but nothing opens.
            this.currentSource = source;

            // close the menu
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * Touch listener that opens the debug screen on a long press.
     */
    private static class DebugLongPressListener
            extends TouchGestureListener
    {
        /** The context where the gesture happened. */
        private Context hostContext = null;

        /**
         * Creates the gesture detector.
         *
         * @param context The context.
         */
        public DebugLongPressListener(Context context)
        {
            // Keeps the host context so onLongPress can start DebugActivity from it.
            super(context);

            // cache the context
            this.hostContext = context;

            // configure the timing
            this.longPressDelay = 5 * 1000;
            // 5 * 1000 = 5000 for the long press against 0 for the press, so a tap responds at
            // once while the debug screen needs a long hold.
            this.pressDelay = 0 * 1000;
        }

        /**
         * Only an Activity host opens the debug screen; any other context makes the long press a
         * no-op.
         */
        @Override
        public void onLongPress(View view)
        {
            // if the context isn't valid
            if (!(this.hostContext instanceof Activity))
            {
                // bail
                return;
            }

            // cast to activity
            Activity activity = (Activity) this.hostContext;

            // navigate to the debug activity
            activity.startActivity(new Intent(activity, DebugActivity.class));
        }

        @Override
        public void onPressDown(View view)
        {
            // nothing to do
        }

        @Override
        public void onPressUp(View view)
        {
            // nothing to do
        }
    }

    /**
     * Configures the explore bar.
     */
    private void setupExploreBar()
    {
        // get the activity in use
        BaseActivity activity = this.activity;

        // if the activity isn't valid
        if (activity == null)
        {
            // bail
            return;
        }

        // find the explore container
        View container = activity.findViewById(R.id.app_menu_explore_bar);

        // hide the bar
        ViewUtils.setVisible(container, false);

        // if the container isn't valid
        if (container == null)
        {
            // bail
            return;
        }

        // update the divider color
        View divider = container.findViewById(R.id.divider);

        // if the divider is valid
        if (divider != null)
        {
            // The divider uses the palette's block color, which is separate from the background
            // and accent colors.
            divider.setBackgroundColor(ColorUtils.parseColor(ApplicationInstance.getSideMenuThemePalette().block));
        }

        // determine if the menu contains favorites
        boolean containsFavorites = ApplicationInstance.getRootInstance().isFavoritesEnabled() && ApplicationInstance.getSearchProviderInstance().isSearchEnabled();

        // apply the menu's title
        ViewUtils.setText(container, R.id.title, containsFavorites ? "Favorites" : "Explore", false);

        // apply the color to the title
        ViewUtils.setTextColor(container, R.id.title, ApplicationInstance.getSideMenuThemePalette().secondaryAccent);

        // find the icon
        ImageView exploreIcon = (ImageView) container.findViewById(R.id.search_image);

        // if the explore icon is valid
        if (exploreIcon != null)
        {
            // set the icon
            exploreIcon.setImageResource(containsFavorites ? R.drawable.button_favorites_open : R.drawable.button_explore_open);
        }

        // use a weak reference to prevent leaking
        final WeakReference<AppMenu> menuRef = new WeakReference<>(this);

        // listen for touch events, add long press
        container.setOnTouchListener(new DebugLongPressListener(activity)
        {
            // When the root app has favorites enabled, a tap shows the favorites list over the
            // menu. Otherwise it opens the root app's first item and closes the drawer. The title
            // and icon read "Favorites" only when both favorites and search are enabled. menuRef
            // lets the listener skip work once the menu is gone, instead of keeping it alive
            // through the view.
            @Override
            public void onTap(View v)
            {
                // get the menu
                AppMenu menu = menuRef.get();

                // if the menu isn't valid
                if (menu == null)
                {
                    // bail
                    return;
                }
                // if favorites are enabled for the root app
                if (ApplicationInstance.getRootInstance().isFavoritesEnabled())
                {
                    // get the favorites view
                    View favoritesLayout = menu.activity.findViewById(R.id.favorites_list);

                    // display the fave list
                    ViewUtils.setVisibleAnimated(favoritesLayout, true, menu.activity);
                }
                else
                {
                    // open the first item
                    menu.openFirstItem();

                    // close the menu
                    menu.drawerLayout.closeDrawer(Gravity.START);
                }
            }
        });
    }

    /**
     * Configures the favorites bar showing the current app.
     */
    private void setupFavoritesBar()
    {
        // get the activity in use
        BaseActivity activity = this.activity;

        // if the activity isn't valid
        if (activity == null)
        {
            // bail
            return;
        }

        // find the favorites container
        View container = activity.findViewById(R.id.app_menu_favorites_bar);

        // if favorites are enabled
        boolean favoritesEnabled = ApplicationInstance.getRootInstance().isFavoritesEnabled();

        // display the bar
        ViewUtils.setVisible(container, favoritesEnabled);

        // if favorites isn't enabled
        if (!favoritesEnabled)
        {
            // bail
            return;
        }

        // if the container is valid
        if (container != null)
        {
            // update the title text
            String appTitle = ApplicationInstance.getCurrentInstance().getTitle();
            // Title and artwork come from the current app instance, while the bar's visibility
            // depends on the root app's favorites setting.
            ViewUtils.setText(container, R.id.row_name, appTitle, false);

            // get the home handler
            AppHandler homeHandler = TableDataManager.getInstance().getHandler(TableDataType.APPS).getHomeHandler();

            // determine if the active app is home
            boolean isHome = (homeHandler != null && homeHandler.appKey.equalsIgnoreCase(ApplicationInstance.getCurrentInstance().appKey));

            // update the indicator visibility
            ViewUtils.setVisible(container.findViewById(R.id.home_indicator), isHome);
            // The indicator and its shadow both follow isHome. The home app is matched by appKey,
            // ignoring case; with no home handler, nothing counts as home.
            ViewUtils.setVisible(container.findViewById(R.id.home_indicator_shadow), isHome);

            // get the image view
            ImageView imageView = (ImageView) container.findViewById(R.id.row_indicator);

            // if the image view is valid
            if (imageView != null)
            {
                // get the size of the artwork
                int width = TheChurchApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.favorites_icon_size);
                // Width and height are both favorites_icon_size in pixels. Locale.US keeps %d as
                // ASCII digits, and the key's capitals plain, whatever the device locale. For
                // example, appKey "abc" at 96 px gives .../ABC/96/96/ios/circle.png.
                int height = width;

                // build the url
                String url = String.format(Locale.US, "https://artwork.example/images/cdn/%s/%d/%d/ios/circle.png", ApplicationInstance.getCurrentInstance().appKey.toUpperCase(Locale.US), width, height);

                // update the image
                GlideImages.load(url, GlideApp.with(this.activity)).into(imageView);
            }

            // use a weak reference to prevent leaking
            final WeakReference<AppMenu> menuRef = new WeakReference<>(this);

            // listen for touch events, add long press
            container.setOnTouchListener(new DebugLongPressListener(activity)
            {
                // A tap navigates to the current app and closes the drawer; a cleared menu
                // reference does nothing.
                @Override
                public void onTap(View v)
                {
                    // get the menu
                    AppMenu menu = menuRef.get();

                    // if the menu isn't valid
                    if (menu == null)
                    {
                        // bail
                        return;
                    }

                    // navigate to the app
                    ApplicationInstance appInstance = ApplicationInstance.getCurrentInstance();
                    appInstance.navigate(menu.activity);

                    // close the menu
                    menu.drawerLayout.closeDrawer(Gravity.START);
                }
            });

            // update the colors
            updateFavoritesBarColor();
        }
    }

    /**
     * Adds the header to the favorites list.
     */
    private void addFavoritesHeader()
    {
        // the header acts as a search entry when search is disabled
        boolean useSearchMenu = !ApplicationInstance.getSearchProviderInstance().isSearchEnabled();

        // get the header view
        int layoutRes = useSearchMenu ? R.layout.favorites_menu_header : R.layout.favorites_menu_header_without_search_action;
        // The layout depends on search. With search disabled the header is a tappable entry titled
        // "Search". With search enabled it is titled "Favorites" and its content has no tap
        // action. The header is added non-selectable but still counts in getHeaderViewsCount().
        View headerView = ViewUtils.inflate(layoutRes, null, this.activity);

        // get the color palette for the user's theme
        ColorPalette themeColorPalette = ApplicationInstance.getSideMenuThemePalette();

        // apply the background color
        headerView.setBackgroundColor(ColorUtils.parseColor(themeColorPalette.primary));

        // get the title
        TextView titleLabel = (TextView) headerView.findViewById(R.id.title);

        if (titleLabel != null)
        {
            // update the appearance
            titleLabel.setTextColor(ColorUtils.parseColor(useSearchMenu ? themeColorPalette.secondaryAccent : themeColorPalette.primaryAccent));
            titleLabel.setText(useSearchMenu ? "Search" : "Favorites");
        }

        // use a weak reference to prevent leaking
        final WeakReference<AppMenu> menuRef = new WeakReference<>(this);

        // find the content container
        View container = headerView.findViewById(R.id.content_container);

        // if the container is valid and the menu is set to search
        if (container != null && useSearchMenu)
        {
            // listen for click events
            container.setOnClickListener(new View.OnClickListener()
            {
                // Opens the root app's first item and closes the drawer; a cleared menu reference
                // does nothing.
                @Override
                public void onClick(View view)
                {
                    // get the menu
                    AppMenu appMenu = menuRef.get();

                    // if the menu isn't valid
                    if (appMenu == null)
                    {
                        // bail
                        return;
                    }

                    // open the first item
                    appMenu.openFirstItem();

                    // close the menu
                    appMenu.drawerLayout.closeDrawer(Gravity.START);
                }
            });
        }

        // get the button
        ImageButton button = (ImageButton) headerView.findViewById(R.id.close_button);

        // if the button is valid
        if (button != null)
        {
            // listen for clicks
            button.setOnClickListener(new View.OnClickListener()
            {
                // Hides the favorites list with an animation and leaves the drawer open.
                @Override
                public void onClick(View view)
                {
                    // get the menu
                    AppMenu appMenu = menuRef.get();

                    // if the menu is valid
                    if (appMenu != null)
                    {
                        // get the favorites layout
                        View favoritesLayout = appMenu.activity.findViewById(R.id.favorites_list);

                        // hide the layout
                        ViewUtils.setVisibleAnimated(favoritesLayout, false, appMenu.activity);
                    }
                }
            });
        }

        // add the header
        favoritesList.addHeaderView(headerView, null, false);
    }

    /**
     * Creates and configures the menu's list view.
     */
    private void setupMenuList()
    {
        // find the menu list
        this.menuList = (ListView) drawerLayout.findViewById(getMenuListId());

        // if the menu list is valid
        if (this.menuList != null)
        {
            // add the header
            addMenuHeader();

            // if the menu rows are valid
            if (menuHandler.rows != null)
            {
                // create the adapter
                this.menuAdapter = new AppMenuTableAdapter<>(this.activity, GlideApp.with(this.activity), getItemLayoutId(), menuHandler.rows);
                // The highlight starts at the selected position: the last history entry, 0 when
                // the first row is an ApplicationStructure, or -1 for none.
                this.menuAdapter.selectedPosition = getSelectedPosition();

                // attach the adapter
                this.menuList.setAdapter(this.menuAdapter);
            }

            // listen for click events
            this.menuList.setOnItemClickListener(this);
        }
    }

    /**
     * Creates and configures the host app's favorite list view.
     */
    private void setupFavoritesList()
    {
        // if favorites aren't enabled for the root app
        if (!ApplicationInstance.getRootInstance().isFavoritesEnabled())
        {
            // bail
            return;
        }

        // find the favorites list
        this.favoritesList = (ListView) drawerLayout.findViewById(R.id.favorites_list);

        // if the favorites list is valid
        if (this.favoritesList != null)
        {
            // get the color palette for the list's theme
            ColorPalette themeColorPalette = ApplicationInstance.getSideMenuThemePalette();

            // apply the background color
            this.favoritesList.setBackgroundColor(ColorUtils.parseColor(themeColorPalette.primary));

            // add the header
            addFavoritesHeader();

            // get the favorites handler
            this.favoritesHandler = TableDataManager.getInstance().getHandler(TableDataType.APPS);

            // create the adapter
            this.favoritesAdapter = new FavoritesRowAdapter<>(this.activity, GlideApp.with(this.activity));
            // The adapter registers its own receiver here; release() unregisters it, so every
            // adapter created here has to go through release().
            this.favoritesAdapter.registerReceiver();

            // attach the adapter
            this.favoritesList.setAdapter(this.favoritesAdapter);

            // listen for click events
            this.favoritesList.setOnItemClickListener(this);
        }
    }

    /**
     * Placeholder hook; does nothing.
     */
    private void initPlaceholder()
    {
    }

    /**
     * Adds the header provided by MenuHandler to the list view before the adapter is set.
     */
    private void addMenuHeader()
    {
        // if the headerView is already set
        if (headerView != null)
        {
            // remove it
            menuList.removeHeaderView(headerView);
        }

        // see which style of header we have
        if (menuHandler != null && menuHandler.header != null && menuHandler.header.getStyle() == Header.HeaderStyle.ICON)
        {
            // create the view using the layout builder
            HeaderView.HeaderViewBuilder layoutBuilder = new HeaderView.HeaderViewBuilder(activity);

            // apply the header
            layoutBuilder.setHeader(menuHandler.header);

            // use a simple layout
            layoutBuilder.setLayoutRes(R.layout.app_menu_icon_header);

            // build the view
            headerView = layoutBuilder.build();

            // keep a reference to the menu for the listeners
            final AppMenu menu = this;

            // listen for clicks in the logo/name
            headerView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Header item 0 is the logo/name target and item 1 the settings button. A null
                    // item or null handler does nothing and leaves the drawer open. This listener
                    // holds the menu strongly, and release() removes the header from the list.
                    HeaderItem headerItem = menu.menuHandler.header.getItem(0);
                    NavigationHandler navigationHandler = (headerItem != null) ? headerItem.getNavigationHandler() : null;

                    // if the handler exists
                    if (navigationHandler != null)
                    {
                        navigationHandler.setExtraWithRootAppAssociation();
                        navigationHandler.navigate(menu.activity);
                        menu.drawerLayout.closeDrawer(Gravity.START);
                    }
                }
            });

            // find the settings button
            ImageButton settingsButton = (ImageButton) headerView.findViewById(R.id.settings_button);

            // if the button is valid
            if (settingsButton != null)
            {
                // listen for clicks
                settingsButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // get the handler
                        HeaderItem headerItem = menu.menuHandler.header.getItem(1);
                        // Follows the same rule as the logo, using header item 1.
                        NavigationHandler navigationHandler = (headerItem != null) ? headerItem.getNavigationHandler() : null;

                        // if the handler exists
                        if (navigationHandler != null)
                        {
                            // navigate to the item
                            navigationHandler.setExtraWithRootAppAssociation();
                            navigationHandler.navigate(menu.activity);

                            // close the menu
                            menu.drawerLayout.closeDrawer(Gravity.START);
                        }
                    }
                });
            }
        }
        else
        {
            // create a basic header
            headerView = ViewUtils.inflate(R.layout.app_menu_header, null, this.activity);
        }

        // add the header
        menuList.addHeaderView(headerView, null, false);
    }

    /**
     * Finds the drawer layout.
     */
    private void findDrawerLayout()
    {
        // Must run before setupDrawerToggle, setupMenuList and setupFavoritesList, which all use
        // drawerLayout.
        this.drawerLayout = (DrawerLayout) activity.findViewById(R.id.main_drawer_layout);
    }

    /**
     * Handles all of the UI needed at the bottom of the menu.
     */
    private void refreshBars()
    {
        // Runs in the order explore bar, favorites bar, then badge. The badge reads menuWidth and
        // accentColor, so theme colors must already be applied.
        setupExploreBar();
        setupFavoritesBar();
        setupBadge();
    }

    /**
     * Closes the drawers.
     */
    public void closeDrawer()
    {
        // After release() drawerLayout is null, so this does nothing.
        if (drawerLayout != null)
        {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * Highlights the item at the specified position in the menu.
     *
     * @param position The position of the item to highlight.
     */
    public void highlightPosition(int position)
    {
        // update the adaptor selection
        setAdapterSelection(this.menuAdapter, position);
    }

    /**
     * Removes an instance of an item from the list of Navigation Hitsory.
     *
     * @param item The item to remove.
     */
    public void removeFromHistory(NavigationHandler item)
    {
        // if navigationHistory is length 0
        if (navigationHistory.size() == 0)
        {
            // bail
            return;
        }

        // find the item
        int itemAtIndex = -1;
        // Removes only the most recent history entry for the handler's row and leaves earlier
        // entries. The row is found by equals() on its handler. If no row matches, itemAtIndex
        // stays -1. No history entry can equal -1, because openItem and selectHandler only add
        // non-negative positions.
        int pos = 0;
        while (pos < menuHandler.rows.size())
        {
            // get the row
            TableRow row = menuHandler.rows.get(pos);

            // if the handler is valid and is at the index
            if (row.getHandler() != null && row.getHandler().equals(item))
            {
                // found the item
                itemAtIndex = pos;
                break;
            }

            pos++;
        }

        // find the most recent history entry for the item
        int itemPos = -1;
        // Scans newest first, so the latest matching entry is the one removed.
        pos = navigationHistory.size() - 1;
        while (pos >= 0)
        {
            // if the history entry matches the item
            if (navigationHistory.get(pos) == itemAtIndex)
            {
                // itemPos holds an index into the history list. Because it is passed as a
                // primitive int, remove drops that index rather than searching for an equal
                // Integer value.
                itemPos = pos;
                break;
            }

            pos--;
        }

        // if an item was found
        if (itemPos >= 0)
        {
            // remove it from history
            navigationHistory.remove(itemPos);
        }
    }

    /**
     * Configures the menu and nav item to display a highlight based on the handler provided.
     *
     * @param handler The handler to highlight.
     */
    public void selectHandler(ActionHandler handler)
    {
        // update the selection to the current
        highlightPosition(getSelectedPosition());

        // if the drawer toggle is valid and the handler is valid
        if (drawerToggle != null && handler != null)
        {
            // the main activity counts as a root screen
            boolean rootMenu = (activity instanceof MainActivity);

            // if menu rows are valid
            if (menuHandler.rows != null)
            {
                // loop through the parent menu and store the position
                int pos = 0;
                // The first row whose handler equals the given one counts. A match sets rootMenu.
                // Its position is pushed to history and highlighted only when it differs from the
                // current selection, so reselecting the current row adds nothing. rootMenu stays
                // false only when the activity is not a MainActivity and no row matched.
                while (pos < menuHandler.rows.size())
                {
                    // get the row
                    TableRow row = menuHandler.rows.get(pos);

                    // if the handler is valid and is at the index
                    if (row.getHandler() != null && row.getHandler().equals(handler))
                    {
                        // the handler is a menu item
                        rootMenu = true;

                        // if the selection doesn't match the current
                        if (pos != getSelectedPosition())
                        {
                            // add it
                            navigationHistory.add(pos);

                            // highlight the item
                            highlightPosition(pos);
                        }

                        // found the item
                        break;
                    }

                    pos++;
                }
            }

            // update the toggle's indicator state
            drawerToggle.setDrawerIndicatorEnabled(rootMenu);
        }
    }

    /**
     * Clears the underlying listener and removes references to allow the menu to release the adapt-
     * er and other resources without leaking.
     */
    public void release()
    {
        // unregister for receivers
        unregisterReceiver();

        // free the adaptor
        if (favoritesAdapter != null)
        {
            // Pairs with the registerReceiver call in setupFavoritesList.
            favoritesAdapter.unregisterReceiver();
        }

        // release the menu header
        if (headerView instanceof HeaderView)
        {
            // release the header
            ((HeaderView) headerView).release();
        }

        // remove the header
        if (headerView != null && menuList != null)
        {
            menuList.removeHeaderView(headerView);
        }

        // release the list views
        if (menuList != null)
        {
            menuList.setAdapter(null);
            menuList.setOnItemClickListener(null);
        }

        // remove the listener
        if (drawerLayout != null && drawerToggle != null)
        {
            drawerLayout.removeDrawerListener(drawerToggle);
        }

        // release the list view
        if (favoritesList != null)
        {
            favoritesList.setAdapter(null);
            favoritesList.setOnItemClickListener(null);
        }

        // remove the badge's touch listener
        FrameLayout badgeContainer = (FrameLayout) activity.findViewById(R.id.app_menu_badge_container);

        // if the container is valid
        if (badgeContainer != null)
        {
            // Removes the badge's touch listener, which holds the activity as its host context.
            badgeContainer.setOnTouchListener(null);
        }

        // clear the references
        activity = null;
        // References are cleared last, because the steps above still need activity and the views.
        // Afterwards activity is null, so methods that check it return early. Listeners holding
        // the menu through a WeakReference find nothing once the menu has been collected.
        drawerToggle = null;
        headerView = null;

        menuList = null;
        favoritesList = null;
        drawerLayout = null;

        menuHandler = null;
        favoritesHandler = null;

        menuAdapter = null;
        favoritesAdapter = null;
    }

    /**
     * Returns the toggle used to open the menu.
     *
     * @return The drawer toggle used to open the menu.
     */
    public ActionBarDrawerToggle getDrawerToggle()
    {
        return drawerToggle;
    }

    /**
     * Returns the top bar's button that opens the menu, giving it the app_menu_button id so that
     * it can be found by id.
     *
     * @return The menu button, or <code>null</code> when the menu has no toggle in a top bar.
     */
    public View getMenuButton()
    {
        Toolbar toolbar = (activity != null) ? (Toolbar) activity.findViewById(R.id.main_toolbar) : null;

        // the toggle shows its icon as the toolbar's navigation button
        if (toolbar == null || drawerToggle == null || toolbar.getNavigationIcon() == null)
        {
            return null;
        }

        for (int i = 0; i < toolbar.getChildCount(); i++)
        {
            View child = toolbar.getChildAt(i);

            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon())
            {
                child.setId(R.id.app_menu_button);
                return child;
            }
        }

        return null;
    }

    /**
     * Provides the selected position of the DIRECT children of the root item.
     *
     * @return The position of the selected item.
     */
    public int getSelectedPosition()
    {
        // assume no selection
        int selectedIndex = -1;

        // if the table rows actually have rows
        if (menuHandler.rows != null && menuHandler.rows.size() > 0)
        {
            // if the first item is an app structure
            if (menuHandler.rows.get(0).getHandler() instanceof ApplicationStructure)
            {
                // zero is selected
                selectedIndex = 0;
            }
        }

        // if there is an item in the navigation history
        if (navigationHistory.size() > 0)
        {
            // select the item
            selectedIndex = navigationHistory.get(navigationHistory.size() - 1);
        }

        // return the selection
        return selectedIndex;
    }

    /**
     * The id of the menu's list view.
     *
     * @return The resource id for the menu's list.
     */
    protected int getMenuListId()
    {
        // Overridable. It is called while the constructor is still running, so an override must
        // not depend on subclass fields.
        return R.id.drawer_list;
    }

    /**
     * The layout resource to inflate for the menu's items.
     *
     * @return The resource id for the menu's item layout.
     */
    protected int getItemLayoutId()
    {
        // Overridable under the same constructor-time rule as getMenuListId.
        return R.layout.app_menu_item;
    }

    /**
     * Provides a hint about the appearance of the menu.
     *
     * @return <code>true</code> if the menu is open, otherwise <code>false</code>.
     */
    public boolean isDrawerOpen()
    {
        return this.drawerLayout != null && this.drawerLayout.isDrawerOpen(Gravity.START);
    }

    /**
     * Configures the menu list with the latest data.
     */
    public void refresh()
    {
        // if the activity is active
        if (activity != null && activity.isActivityAlive())
        {
            // create the handler for providing the menu items
            this.menuHandler = new AppMenuHandler();
            // Only the default list is rebuilt; the favorites list and the bars are left as they
            // are. addMenuHeader removes the previous header first. Without that, repeated
            // refreshes would stack headers and shift the click positions worked out in
            // onItemClick. The header is added before setAdapter, since older ListView versions
            // reject headers added after an adapter is set.
            this.menuHandler.loadData();

            // placeholder hook
            initPlaceholder();

            // update the list
            setupMenuList();
        }
    }

    /**
     * Listens for favorite data change events.
     */
    public void registerReceiver()
    {
        // Paired with unregisterReceiver() in release(). The "favoritesEvent" action string must
        // match the one the sender broadcasts. LocalBroadcastManager only delivers within this
        // process.
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(favoritesReceiver, new IntentFilter("favoritesEvent"));
    }

    /**
     * Clears the drawer toggle so a new one can be created.
     */
    public void clearToggle()
    {
        // After this, the next setupDrawerToggle call builds a fresh toggle instead of returning
        // early.
        drawerToggle = null;
    }

    /**
     * Creates the drawer toggle and attaches it to the drawer layout.
     */
    public void setupDrawerToggle()
    {
        // No toggle is built without a support action bar, or when a toggle already exists; call
        // clearToggle() first to rebuild it. This needs drawerLayout to be set by
        // findDrawerLayout().
        if (activity.getSupportActionBar() == null || drawerToggle != null)
        {
            return;
        }

        // use a weak reference to prevent leaking
        final WeakReference<AppMenu> menuRef = new WeakReference<>(this);

        // create the drawer toggle responsible for opening and closing the menu
        drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.app_menu_open, R.string.app_menu_close)
        {
            @Override
            public void onDrawerStateChanged(int newState)
            {
                // When the new state is dragging, any queued selection is dropped. The highlight
                // then goes back to the history selection, so a row that was tapped but never
                // opened does not stay highlighted.
                super.onDrawerStateChanged(newState);

                // get the app menu
                AppMenu appMenu = menuRef.get();

                // if the app menu isn't valid
                if (appMenu == null)
                {
                    // bail
                    return;
                }

                // check the state
                if (newState == DrawerLayout.STATE_DRAGGING)
                {
                    // zero out the pending position
                    appMenu.pendingPosition = -1;

                    // update the selection to the current
                    appMenu.highlightPosition(appMenu.getSelectedPosition());
                }
            }

            @Override
            public void onDrawerOpened(View view)
            {
                // This override drops any queued selection and refreshes the options menu. It
                // moves focus to the drawer view so a focused search box lets go before the
                // keyboard is hidden.
                super.onDrawerOpened(view);

                // get the app menu
                AppMenu appMenu = menuRef.get();

                // if the app menu isn't valid
                if (appMenu == null)
                {
                    // bail
                    return;
                }

                // recalculate the menu options
                appMenu.activity.invalidateOptionsMenu();

                // reset the pending position
                appMenu.pendingPosition = -1;

                // clear the focus if the search box had it
                view.requestFocus();

                // hide the keyboard
                InputMethodManager inputManager = (InputMethodManager) TheChurchApp.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                // Flag 0 hides the keyboard whether it was shown implicitly or explicitly, using
                // the drawer view's window token.
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            @Override
            public void onDrawerClosed(View drawerView)
            {
                super.onDrawerClosed(drawerView);

                // get the app menu
                AppMenu appMenu = menuRef.get();

                // if the app menu isn't valid
                if (appMenu == null)
                {
                    // bail
                    return;
                }

                // recalculate the menu options
                appMenu.activity.invalidateOptionsMenu();

                // hide the favorites list
                View favoritesList = appMenu.activity.findViewById(R.id.favorites_list);
                // The favorites list is hidden without animation, so the next time the drawer
                // opens it shows the default list. The queued item is opened once, and
                // pendingPosition is then reset to -1.
                ViewUtils.setVisible(favoritesList, false);

                // if there is a pending position
                if (appMenu.pendingPosition != -1)
                {
                    // use the menu source to determine which menu opens the item
                    openItem(appMenu.currentSource, appMenu.pendingPosition);

                    // zero out the pending position
                    appMenu.pendingPosition = -1;
                }

            }
        };

        // update the drawer's listener
        drawerLayout.addDrawerListener(drawerToggle);

        // synchronize the state
        drawerToggle.syncState();
    }

    /**
     * Stops listening for favorite data change events.
     */
    public void unregisterReceiver()
    {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(favoritesReceiver);
    }
}
