/*
 * Gives every screen a shared top bar and side menu, built from whatever layout it sets. Each
 * setContentView overload looks for main_toolbar and makes it the action bar. onPostCreate creates
 * or refreshes the AppMenu once the content exists, and onDestroy releases it. Subclasses fill in
 * getNavigationHandler, createActionItemListener and setupBottomBar. Resume and pause are passed
 * on to TheChurchApp, and resume also continues a pending permission request.
 */
package com.lanmetra.thechurchapp;

import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.TitleProvider;
import com.lanmetra.util.ToolbarHelper;
import com.lanmetra.widgets.FadingTextView;
import com.lanmetra.widgets.appMenu.AppMenu;

/**
 * Base of the app's screens. A layout's main_toolbar becomes the support action bar, whose title is
 * shown in its actionbar_title view; a layout with main_drawer_layout gets the side menu. Coming to
 * the front and leaving it are reported to TheChurchApp.
 */
public class BaseActivity extends AppCompatActivity implements TitleProvider
{
    /**
     * The side menu; null while the layout has no drawer.
     */
    protected AppMenu appMenu = null;

    // ================================================================================================
    // TOP BAR
    // ================================================================================================

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        // The toolbar lookup must follow super.setContentView, because before that the layout is
        // not set and findViewById finds nothing.
        setupContentToolbar();
    }

    @Override
    public void setContentView(View view)
    {
        super.setContentView(view);
        setupContentToolbar();
    }

    private void setupContentToolbar()
    {
        Toolbar toolbar = findViewById(R.id.main_toolbar);

        // A layout without main_toolbar is left as it is, and no support action bar is installed.
        if (toolbar != null)
        {
            setupToolbar(toolbar);
        }
    }

    /**
     * Makes the toolbar the support action bar and themes it with the "topBar" palette. The title
     * goes to the toolbar's actionbar_title view, and the home button shows the side menu toggle or
     * the up arrow.
     *
     * @param toolbar The layout's main toolbar.
     */
    public void setupToolbar(Toolbar toolbar)
    {
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is not null here, because a toolbar was just installed. The built-in
        // title is hidden so that only the actionbar_title view shows text.
        actionBar.setDisplayShowTitleEnabled(false);
        // The home button is always on; onOptionsItemSelected decides whether it toggles the
        // drawer or goes back.
        actionBar.setDisplayHomeAsUpEnabled(true);

        ToolbarHelper.Builder builder = new ToolbarHelper.Builder(this);
        builder.setPaletteKey("topBar");
        builder.setGravity(Gravity.TOP);
        builder.setTargetView(toolbar);
        // apply is called last, once the palette key, gravity and target view are all set.
        builder.apply();
    }

    /**
     * @return <code>true</code> while the layout's main toolbar is visible.
     */
    public boolean isTopBarShown()
    {
        View toolbar = findViewById(R.id.main_toolbar);
        // A missing toolbar counts as hidden, and so do both INVISIBLE and GONE.
        return toolbar != null && toolbar.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows or removes the shadow under the main toolbar.
     */
    public void setToolbarElevationEnabled(boolean enabled)
    {
        View toolbar = findViewById(R.id.main_toolbar);

        if (toolbar != null)
        {
            // Disabling sets the elevation to 0 instead of restoring any default.
            ViewCompat.setElevation(toolbar, enabled ? getResources().getDimension(R.dimen.toolbar_elevation) : 0);
        }
    }

    /**
     * Screens with a bottom bar style it here; the base has none.
     */
    public void setupBottomBar()
    {
    }

    /**
     * Shows the title in the toolbar's title view.
     */
    public void setActionBarTitle(CharSequence title)
    {
        FadingTextView titleView = findViewById(R.id.actionbar_title);

        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * The title of the shown screen, as its fragment reports it; shown in the toolbar.
     */
    @Override
    public void setTitle(CharSequence title)
    {
        // super keeps the window title in step; the custom view gets the same text because the
        // built-in title is hidden.
        super.setTitle(title);
        setActionBarTitle(title);
    }

    /**
     * Makes the toolbar title a button that runs the listener from createActionItemListener, or a
     * plain title again.
     */
    public void setActionbarTitleButtonVisible(boolean visible)
    {
        FadingTextView titleView = findViewById(R.id.actionbar_title);

        if (titleView != null)
        {
            // The base listener is null, so a visible title button does nothing until a subclass
            // overrides createActionItemListener. setClickable keeps the click state in line with
            // the listener.
            titleView.setOnClickListener(visible ? createActionItemListener(titleView) : null);
            titleView.setClickable(visible);
        }
    }

    /**
     * The action of the toolbar title when it is a button; the base has none.
     */
    protected View.OnClickListener createActionItemListener(FadingTextView textView)
    {
        return null;
    }

    // ================================================================================================
    // SIDE MENU
    // ================================================================================================

    /**
     * Creates the side menu when the layout has a drawer, or reloads its rows when it exists, and
     * highlights the row of this screen's handler.
     */
    protected void setupSideMenu()
    {
        // Only a layout with main_drawer_layout gets a menu; otherwise appMenu stays null, which
        // every menu method checks.
        if (findViewById(R.id.main_drawer_layout) == null)
        {
            return;
        }

        // The first call builds the menu and later calls only reload its rows, so one AppMenu
        // serves the activity until onDestroy.
        if (appMenu == null)
        {
            appMenu = new AppMenu(this);
        }
        else
        {
            appMenu.refresh();
        }

        // This runs on both paths, so a refresh keeps the highlight; the base passes null.
        appMenu.selectHandler(getNavigationHandler());
    }

    public AppMenu getAppMenu()
    {
        return appMenu;
    }

    public boolean isMenuOpen()
    {
        return appMenu != null && appMenu.isDrawerOpen();
    }

    public void closeMenu()
    {
        if (appMenu != null)
        {
            appMenu.closeDrawer();
        }
    }

    /**
     * Called when the app user changed; the side menu shows the user, so it is reloaded.
     */
    public void refreshAppUser()
    {
        if (appMenu != null)
        {
            appMenu.refresh();
        }
    }

    /**
     * The handler of the shown screen; the base has none.
     */
    public NavigationHandler getNavigationHandler()
    {
        return null;
    }

    /**
     * @return <code>true</code> while the activity is neither finishing nor destroyed.
     */
    public boolean isActivityAlive()
    {
        // Both checks are needed: isFinishing is true from finish() on, while isDestroyed is true
        // only after onDestroy.
        return !isFinishing() && !isDestroyed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The drawer toggle sees the item first, so on a drawer screen the home button opens the
        // menu instead of going back.
        ActionBarDrawerToggle drawerToggle = (appMenu != null) ? appMenu.getDrawerToggle() : null;

        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item))
        {
            return true;
        }

        // the up arrow goes back
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // ================================================================================================
    // LIFECYCLE
    // ================================================================================================

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // the content view is set by now
        setupSideMenu();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Called after super.onResume, so the activity is already resumed when TheChurchApp is
        // told.
        TheChurchApp.onForeground(this);
        TheChurchApp.resumePendingPermission(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        TheChurchApp.onAppPaused();
    }

    @Override
    protected void onDestroy()
    {
        // The menu is released before super.onDestroy and the field is cleared, so the menu
        // methods do nothing on a destroyed screen.
        if (appMenu != null)
        {
            appMenu.release();
            appMenu = null;
        }

        super.onDestroy();
    }
}
