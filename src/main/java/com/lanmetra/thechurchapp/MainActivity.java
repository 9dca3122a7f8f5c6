/*
 * Main screen of an app: shows a splash or loading view, loads the app through ApiConfig, and then
 * builds the side menu and bottom tabs from the loaded ApplicationStructure. onCreate either
 * reuses a structure retained across a configuration change or calls fetchApp, and the
 * AppLoadListener callbacks then call initializeContent or set up placeholder tabs. Handlers
 * waiting in TheChurchApp.queuedHandlers are drained once the tabs exist: an AppHandler switches
 * to another app, and a NavigationHandler selects its tab or opens on its own. launchActivity is
 * the static entry point that picks this class or SubAppMainActivity for a given app key.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.api.AppLoadListener;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.LoadState;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.common.NavigationItemStates;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.AppLaunchTasks;
import com.lanmetra.util.AppLaunchTracker;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.MarginUtils;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ToolbarHelper;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.cast.CastManager;
import com.lanmetra.util.glide.GlideApp;
import com.lanmetra.util.glide.GlideImages;
import com.lanmetra.util.trigger.TriggerKey;
import com.lanmetra.widgets.FadingTextView;
import com.lanmetra.widgets.appMenu.AppMenu;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements AppLoadListener
{
    /**
     * Log tag used by the lifecycle and load-failure messages.
     */
    static final String TAG = "MainActivity";

    /**
     * The loaded structure. It is retained across configuration changes and also returned as this
     * activity's NavigationHandler.
     */
    private ApplicationStructure structure = null;
    /**
     * Inflated in onCreate, but set as the content only by initializeContent, so the splash stays
     * up until the content is ready.
     */
    private View rootView = null;
    private BottomTabAdapter tabController = null;
    /**
     * Set once initializeContent completes, and reset in onCreate. While true, setupLoadingView
     * leaves the screen as it is.
     */
    public boolean contentInitializedRecently = false;
    /**
     * The tab to select when items are set. It is restored from the saved state and written back
     * in onSaveInstanceState.
     */
    private int selectedIndex = 0;

    // this is only called from this class to indicate that the app structure is ready
    private void initializeContent()
    {
        Log.i(TAG, "initializeContent()");

        // Reads the structure from the current instance rather than from the callback's argument,
        // so the result always matches ApplicationInstance.getCurrentInstance().
        structure = ApplicationInstance.getCurrentInstance().getStructure();

        // clear the app stack, since we don't want to return to apps after going through a fresh app launch
        ApplicationInstance.removeSavedAppStack();

        // The saved stack is cleared even when the activity is no longer alive; only the view work
        // is skipped.
        if (!isActivityAlive())
        {
            return;
        }

        if (!DeviceUtils.isOrientationFixed())
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // check for a queued app handler
        for (ActionHandler handler : TheChurchApp.queuedHandlers)
        {
            // Only the first queued AppHandler is handled. The loop returns right after removing
            // it, so iteration never continues over the modified list, and the other queued
            // handlers stay for the next load.
            if (handler instanceof AppHandler)
            {
                TheChurchApp.queuedHandlers.remove(handler);
                AppHandler appHandler = (AppHandler) handler;

                // An empty key still removes the handler and returns, so no content is set up and
                // no app is fetched.
                if (StringUtils.isNotEmpty(appHandler.appKey))
                {
                    fetchApp(appHandler.appKey);
                }
                // Returning here leaves the splash in place; the fetched app's onInstanceReady
                // calls initializeContent again.
                return;
            }
        }

        // setup the main view
        setContentView(rootView);

        // setup the main layout
        boolean showBottomBar = ApplicationInstance.getCurrentInstance().displayOptions.showBottomBar;
        View bottomBarView = rootView.findViewById(R.id.bottom_tabbar);

        // The bottom bar is hidden when display options turn it off, but the tab adapter is still
        // filled below.
        ViewUtils.setVisible(bottomBarView, showBottomBar);

        // setup everything
        setupSideMenu();
        // The side menu and bottom bar need rootView to be the content view, so they are set up
        // after setContentView.
        setupBottomBar();

        // setup the tab adapter
        tabController.setItems(structure.navigationItems, selectedIndex);

        // Pending handlers run once the tabs hold the new items, so showHandler switches among them.
        processPendingHandlers();

        // Marking content as initialized stops a later setupLoadingView call from swapping the
        // layout back to loading.
        CastManager.update();
        contentInitializedRecently = true;
    }

    @Override
    public boolean isTopBarShown()
    {
        // The top bar shows only when the base class allows it and the current instance's display
        // options enable it.
        return super.isTopBarShown() && ApplicationInstance.getCurrentInstance().displayOptions.showTopBar;
    }

    @Override
    public void setupBottomBar()
    {
        // if this ID is not present, then we don't need to perform these operations
        if (findViewById(R.id.main_drawer_layout) == null)
        {
            // findViewById searches the current content view, so this does nothing while the
            // splash or loading layout is showing.
            return;
        }

        ToolbarHelper.Builder builder = new ToolbarHelper.Builder(this);
        // Colours come from the "bottomBar" palette of the current theme and are applied to the
        // adapter's bottom tab bar.
        builder.setPaletteKey("bottomBar");
        builder.setGravity(Gravity.BOTTOM);
        builder.setTargetView(tabController.getBottomTabBar());
        builder.apply();
    }

    public void processPendingHandlers()
    {
        // check for content pending processing queue
        while (TheChurchApp.queuedHandlers.size() > 0)
        {
            // Handlers are taken from the front of the queue, so they are shown in the order they
            // were queued. Any handler that showHandler queues while this runs is drained in the
            // same loop.
            ActionHandler handler = TheChurchApp.queuedHandlers.get(0);
            TheChurchApp.queuedHandlers.remove(handler);
            showHandler(handler);
        }
    }

    public void setupLoadingView()
    {
        // we have already set up this view. nothing to change.
        if (contentInitializedRecently)
        {
            return;
        }

        // Finding loading_image_view is taken to mean that app_loading_view is already showing;
        // otherwise the splash is assumed to be showing.
        View loadingImageView = findViewById(R.id.loading_image_view);

        boolean hasLoadingBeenSetUp = loadingImageView != null;
        int normalLoadingLayoutId = R.layout.app_loading_view;
        int splashLoadingLayoutId = R.layout.splash;
        int layoutIdToUse = -1;

        if (hasLoadingBeenSetUp)
        {
            layoutIdToUse = normalLoadingLayoutId;
        }
        else
        {
            layoutIdToUse = splashLoadingLayoutId;
        }

        boolean isSubApp = ApplicationInstance.getCurrentInstance().getIsSubApp();

        int desiredLayoutId = -1;

        if (isSubApp)
        {
            desiredLayoutId = normalLoadingLayoutId;
        }
        else
        {
            desiredLayoutId = splashLoadingLayoutId;
        }

        // The layout is swapped only when the showing layout differs from the desired one. For
        // example, a sub-app that is still showing the splash switches to app_loading_view, while
        // a main app that is showing the splash keeps it.
        if (layoutIdToUse != desiredLayoutId)
        {
            // overwrite the layout
            DataBindingUtil.setContentView(this, desiredLayoutId);
        }

        // if this is the default layout, we should just return now that it's set
        if (desiredLayoutId == splashLoadingLayoutId)
        {
            // The splash needs no styling, so only the sub-app loading view goes on to the toolbar
            // and state setup below.
            return;
        }

        // style the top bar
        ToolbarHelper.Builder topBarBuilder = new ToolbarHelper.Builder(this);
        // The loading view uses fixed white and black bars, because the app's theme is not loaded
        // yet.
        topBarBuilder.setBackgroundColor(Color.WHITE);
        topBarBuilder.setForegroundColor(Color.BLACK);
        topBarBuilder.setGravity(Gravity.TOP);
        topBarBuilder.apply();

        // style the bottom bar
        ToolbarHelper.Builder bottomBarBuilder = new ToolbarHelper.Builder(this);
        bottomBarBuilder.setBackgroundColor(Color.WHITE);
        bottomBarBuilder.setForegroundColor(Color.BLACK);
        bottomBarBuilder.setGravity(Gravity.BOTTOM);
        bottomBarBuilder.apply();

        // check to see if any client states have been configured, and if so, attempt to set

        // grab the states
        NavigationItemStates states = ApplicationInstance.getCurrentInstance().states;
        NavigationItem listLoadingNavItem = null;

        if (states != null)
        {
            // get the navigation item for the loading state
            listLoadingNavItem = ApplicationInstance.getCurrentInstance().states.getNavigationItemForState(LoadState.LOADING);
        }

        // fetch the image view and load the image for the loading state
        ImageView iv = findViewById(R.id.loading_image_view);

        if (iv != null)
        {
            // The icon is requested as a square of app_loading_view_image_size pixels, using the
            // "icon_circle" variant.
            int sizeInPixels = getResources().getDimensionPixelSize(R.dimen.app_loading_view_image_size);
            URL imageURL = null;

            if (listLoadingNavItem != null && listLoadingNavItem.images != null)
            {
                imageURL = listLoadingNavItem.images.getOptimalUrl(sizeInPixels, sizeInPixels, "icon_circle");
            }

            if (imageURL != null)
            {
                GlideImages.load(imageURL.toString(), GlideApp.with(this))
                        .listener(new RequestListener<Drawable>()
                        {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
                            {
                                // Returning false from both callbacks lets Glide go on with its
                                // default handling, so on success the image is still set into iv.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
                            {
                                // The container is shown only once an image has loaded, so a
                                // failed or missing image leaves it in its layout state.
                                View container = findViewById(R.id.loading_image_view_container);
                                ViewUtils.setVisible(container, true);
                                return false;
                            }
                        })
                        .into(iv);
            }
        }

        // fetch the text view and set the text
        TextView tv = findViewById(R.id.loading_text_view);

        if (tv != null)
        {
            String title = null;

            if (listLoadingNavItem != null && listLoadingNavItem.images != null)
            {
                // The title is taken only when the loading item also has images; otherwise null is
                // passed to setText.
                title = listLoadingNavItem.title;
            }

            ViewUtils.setText(tv, title, true);
        }

        // fetch the button
        Button cancelButton = findViewById(R.id.loading_cancel_button);
        if (cancelButton != null)
        {
            cancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Cancelling restores the app stack saved by launchActivity, returning to the
                    // app the user came from.
                    ApplicationInstance.restoreSavedAppStack();
                }
            });
        }
    }

    @Override
    protected View.OnClickListener createActionItemListener(final FadingTextView textView)
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each step is null-checked, so a click before the tabs are filled, or on a tab
                // without a handler, does nothing.
                NavigationItem ni = tabController != null ? tabController.getSelectedItem() : null;
                NavigationHandler nh = ni != null ? ni.getNavigationHandler() : null;

                if (nh != null)
                {
                    // Always reports actionbar_title as the clicked item, whatever view was
                    // clicked.
                    nh.onActionItemClicked(R.id.actionbar_title);
                }
            }
        };
    }

    public void showHandler(ActionHandler actionHandler)
    {
        // Handlers that are null or not NavigationHandlers are ignored.
        if (actionHandler == null)
        {
            return;
        }

        if (actionHandler instanceof NavigationHandler)
        {
            NavigationHandler handler = (NavigationHandler) actionHandler;
            int tabIndex = -1;

            if (structure != null)
            {
                List<NavigationItem> navigationItems = structure.navigationItems;

                if (navigationItems != null)
                {
                    for (int i = 0; i < navigationItems.size(); i++)
                    {
                        NavigationItem navItem = navigationItems.get(i);
                        NavigationHandler navHandler = navItem.getNavigationHandler();

                        // Matching uses the handler's equals, so an equal handler selects the
                        // existing tab instead of opening a new screen.
                        if (handler.equals(navHandler))
                        {
                            tabIndex = i;
                            break;
                        }
                    }
                }
            }

            if (tabIndex >= 0)
            {
                if (tabController != null)
                {
                    // The bar's selected item id is set to the tab index, and this happens only
                    // when the bottom bar is displayed. The adapter switches tabs either way.
                    if (ApplicationInstance.getCurrentInstance().displayOptions.showBottomBar)
                    {
                        tabController.getBottomTabBar().setSelectedItemId(tabIndex);
                    }

                    tabController.switchTab(tabIndex);
                }
            }
            else
            {
                // A handler that is not a tab gets a "sapTimestamp" of the current time, the same
                // key FragmentHostActivity reads when deciding to restart. It then navigates, or
                // shows error_content_is_unavailable if it cannot.
                handler.setExtra("sapTimestamp", String.valueOf(System.currentTimeMillis()));
                NavigationHandler.navigateOrShowError(handler, this, R.string.error_content_is_unavailable, 0);
            }
        }
    }

    // ================================================================================================
    // EVENTS
    // ================================================================================================

    // ================================================================================================
    // AppLoadListener Implementation
    // ================================================================================================

    @Override
    public void onInstanceReady(ApplicationInstance appInstance)
    {
        // ignore instances that are no longer current
        if (appInstance != ApplicationInstance.getCurrentInstance())
        {
            // A load that finishes after another app became current is dropped, so it cannot
            // replace the newer app's content.
            return;
        }

        initializeContent();
    }

    @Override
    public void onInstanceLoadFailed(ApplicationInstance appInstance, AppLoadContext loadType, Exception error)
    {
        // The error is logged even when the callback is then ignored.
        Log.e(TAG, "App Key Resolver Error: " + (error != null ? error.toString() : "unknown"));

        if (!isActivityAlive())
        {
            return;
        }

        // ignore instances that are no longer current
        if (appInstance != ApplicationInstance.getCurrentInstance())
        {
            return;
        }

        // see if this is a background load that we can ignore
        boolean abandon = false;

        // A failed load is ignored when usable data is already on hand. Setup failures are dropped
        // when constants exist, and Structure failures when the existing structure has content.
        // Any other load type always falls through to the placeholder setup.
        switch (loadType)
        {
            case Setup:
            {
                // check for existing constants, in which case we ignore the error
                if (StringUtils.isValid(appInstance.getConstants()))
                {
                    abandon = true;
                }
                break;
            }

            case Structure:
            {
                // check for an existing structure, in which case we ignore the error
                ApplicationStructure existingStructure = appInstance.getStructure();

                if (existingStructure != null && existingStructure.hasContent())
                {
                    abandon = true;
                }
                break;
            }

            default:
                break;
        }

        if (abandon)
        {
            return;
        }

        // initializeContent shows the main layout, and the placeholder tabs below then replace
        // whatever items it set.
        initializeContent();

        // we don't have structure, so set up placeholder tabs
        ArrayList<NavigationItem> itemList = new ArrayList<NavigationItem>();

        // Four placeholder tabs, each with a "list" handler and no further argument, fill the
        // bottom bar so the screen is not empty.
        for (int i = 0; i < 4; i++)
        {
            NavigationItem dummyItem = new NavigationItem();
            NavigationHandler dummyHandler = NavigationHandler.CreateHandler("list", (String) null);
            dummyItem.setNavigationHandler(dummyHandler);
            itemList.add(dummyItem);
        }

        setupBottomBar();
        tabController.setItems(itemList, selectedIndex);
    }

    @Override
    public void onInstanceUpdated(ApplicationInstance appInstance)
    {
        if (appMenu != null)
        {
            // Content changes only refresh the side menu; tabs and structure are left alone.
            appMenu.refresh();
        }
    }

    public void fetchApp(String appKey)
    {
        // This activity is the listener, so the result arrives in onInstanceReady or
        // onInstanceLoadFailed.
        ApiConfig.getInstance().loadApp(appKey, this);
    }

    public void applyInstance(ApplicationInstance instance)
    {
        if (instance == null)
        {
            return;
        }

        // A structure with content is used directly. Otherwise the app is fetched again by its
        // key.
        boolean hasStructure = instance.getStructure() != null && instance.getStructure().hasContent();

        if (hasStructure)
        {
            structure = instance.getStructure();

            for (NavigationItem nItem : structure.navigationItems)
            {
                NavigationHandler nHandler = nItem.getNavigationHandler();

                if (nHandler != null)
                {
                    // Cached fragments are reset before initializeContent, so the tabs rebuild
                    // their fragments for the reapplied structure.
                    nHandler.resetFragment();
                }
            }

            initializeContent();
        }
        else
        {
            fetchApp(instance.appKey);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Handed back through getLastCustomNonConfigurationInstance in onCreate, so a
        // configuration change skips reloading.
        return structure;
    }

    // ================================================================================================
    // LIFECYCLE
    // ================================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.i(TAG, "starting onCreate()");

        super.onCreate(savedInstanceState);

        // Cleared so setupLoadingView can style a new instance's loading view.
        contentInitializedRecently = false;

        // reset the session ID
        TheChurchApp.resetSessionId();

        // disable the transition animation
        overridePendingTransition(0, 0);

        // force 8888 format
        getWindow().setFormat(PixelFormat.RGBA_8888);

        // show the splash on a fresh start, otherwise restore the selected tab
        if (savedInstanceState == null)
        {
            // The splash appears only on a fresh start; a recreated activity goes straight on to
            // restoring its tab.
            DataBindingUtil.setContentView(this, R.layout.splash);
        }
        else
        {
            selectedIndex = savedInstanceState.getInt("selected_index");
        }

        // perform any possible migration for media downloads
        PlaylistLibrary.checkAndMigrateMediaDownloads(this);

        MarginUtils.init(this);

        // rootView and tabController are created before either path below, because
        // initializeContent uses both.
        rootView = ViewUtils.inflate(R.layout.main_activity, null, this);
        tabController = new BottomTabAdapter(this, rootView);
        structure = (ApplicationStructure) getLastCustomNonConfigurationInstance();

        // A retained structure with content is shown at once, and the fetch, launch tracking and
        // launch tasks below are skipped.
        if (structure != null && structure.hasContent())
        {
            initializeContent();
            return;
        }

        if (!DeviceUtils.isOrientationFixed())
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // load the app resolver to fetch the content
        String launchAppKey = getIntent().getStringExtra("appKey");

        // fall back to the default app key unless one is required
        if (launchAppKey == null && !ApiConfig.requiresAppKey())
        {
            launchAppKey = "H6TBW5";
        }

        fetchApp(launchAppKey);

        AppLaunchTracker.INSTANCE.trackLaunch();

        AppLaunchTasks.INSTANCE.run();

        Log.i(TAG, "finishing onCreate()");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // make sure we call destroy()
        if (!isChangingConfigurations())
        {
            if (tabController != null)
            {
                tabController.releaseHandlers();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:

                if (isMenuOpen())
                {
                    closeMenu();
                    return true;
                }

                // The current tab's fragment gets the first chance at back. If it does not consume
                // the key, the case ends and the key goes to the base class.
                if (getSupportActionBar() != null && tabController != null)
                {
                    int position = tabController.getSelectedIndex();
                    Fragment fragment = tabController.getItem(position);

                    if (fragment != null && fragment instanceof HandlerFragment)
                    {
                        if (((HandlerFragment) fragment).onBackKeyPressed())
                        {
                            return true;
                        }
                    }
                }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (this.tabController != null)
        {
            // The permission result goes to the fragment of the selected tab, which is assumed to
            // be the one that asked.
            int position = tabController.getSelectedIndex();
            Fragment fragment = this.tabController.getItem(position);

            if (fragment != null && fragment instanceof HandlerFragment)
            {
                ((HandlerFragment) fragment).handleRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onResume()
    {
        if (appMenu != null)
        {
            // The side menu is refreshed before super.onResume runs.
            appMenu.refresh();
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // save the currently selected tab
        selectedIndex = tabController != null ? tabController.getSelectedIndex() : 0;
        savedInstanceState.putInt("selected_index", selectedIndex);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // run the fresh launch setup if this is a fresh launch
        if (TheChurchApp.isFreshLaunch())
        {
            logDebugMode();

            // increment launch count
            TheChurchApp.incrementLaunchCount();

            // mark as launched
            TheChurchApp.markLaunched();
        }
    }

    // ================================================================================================
    // BaseActivity Implementation
    // ================================================================================================

    private void logDebugMode()
    {
        MarginUtils.logMessage("Debug mode is ON");
    }

    @Override
    public NavigationHandler getNavigationHandler()
    {
        // The structure serves as the navigation handler, so it is null until a structure has been
        // loaded or retained.
        return structure;
    }

    @Override
    protected void setupSideMenu()
    {
        // set up the side menu
        super.setupSideMenu();

        // attempt to set a target for a side menu click
        if (isTopBarShown() && getSupportActionBar() != null)
        {
            if (appMenu != null && appMenu.getMenuButton() != null)
            {
                ApplicationInstance.getCurrentInstance().getTriggerManager().registerTarget(TriggerKey.SIDEMENU, R.id.app_menu_button);
            }
        }
    }

    /**
     * Starts the main activity for appKey with the given intent flags. The key is passed as the
     * "appKey" extra that onCreate reads.
     */
    public static void launchActivity(String appKey, Context context, int flags)
    {
        // save the stack
        ApplicationInstance.saveStack();

        // choose our main activity class based on sub-app status
        ApplicationInstance app = ApplicationInstance.getInstance(appKey);
        // Sub-apps open in SubAppMainActivity, and every other app opens in MainActivity.
        Class<?> mainActivityClass = app.getIsSubApp() ? SubAppMainActivity.class : MainActivity.class;

        // build our intent
        Intent intent = new Intent(context, mainActivityClass);
        intent.addFlags(flags);
        intent.putExtra("appKey", appKey);

        // finally, start the activity
        context.startActivity(intent);

        // disable the transition animation if this is an activity
        if (context instanceof Activity)
        {
            ((Activity)context).overridePendingTransition(0, 0);
        }
    }
}
