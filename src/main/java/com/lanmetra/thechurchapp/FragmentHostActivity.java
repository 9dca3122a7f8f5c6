/*
 * Hosts one content fragment that a NavigationHandler supplies, and routes back presses,
 * permission results and action-bar clicks to that handler and its fragment. onCreate recovers the
 * handler in order: from the instance retained across a configuration change, then from the saved
 * state, then from the launch intent. If nothing was retained and the intent's "sapTimestamp" is
 * more than three seconds old, it restarts the app instead. The handler is destroyed only when the
 * activity really finishes, not on a configuration change. Finishing can replay back navigation by
 * going home and then to the last recorded handler.
 */
package com.lanmetra.thechurchapp;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanmetra.thechurchapp.dataObjects.BackNavigation;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.widgets.FadingTextView;

public class FragmentHostActivity extends BaseActivity
{
    // ================================================================================================
    // VARIABLES
    // ================================================================================================

    protected NavigationHandler navigationHandler = null;

    // ================================================================================================
    // HELPERS
    // ================================================================================================

    private boolean isSapTimestampExpired()
    {
        String timestamp = getIntent().getStringExtra("sapTimestamp");
        // The extra holds epoch milliseconds as text. For example, a stamp written 5000 ms ago
        // gives 5000 > 3000 and counts as expired, while one written 1000 ms ago does not. A
        // missing extra never counts as expired, and a non-numeric one makes the Long constructor
        // throw NumberFormatException.
        return timestamp != null && (System.currentTimeMillis() - new Long(timestamp)) > 3000L;
    }

    /**
     * Subclasses can override this to use another layout; it must still contain
     * fragment_container.
     */
    protected int getLayoutResId()
    {
        return R.layout.fragment_host_activity;
    }

    @Override
    protected View.OnClickListener createActionItemListener(final FadingTextView textView)
    {
        // Clicks go to the handler using the clicked view's id, so the handler decides which
        // action item was pressed.
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (navigationHandler != null)
                {
                    navigationHandler.onActionItemClicked(textView.getId());
                }
            }
        };
    }

    /**
     * A null fragment is ignored. Otherwise the fragment sits under the "FragmentContent" tag,
     * which onKeyDown and onRequestPermissionsResult use to find it again.
     */
    protected void showFragment(HandlerFragment fragment)
    {
        if (fragment != null)
        {
            // make sure we don't have the same one already
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            Fragment prevFragment = fragmentManager.findFragmentByTag("FragmentContent");

            // If the same fragment is already present, it is re-attached rather than added a
            // second time under the tag.
            if (fragment.equals(prevFragment))
            {
                ft.attach(prevFragment);
            }
            else
            {
                if (prevFragment != null)
                {
                    // An existing content fragment is replaced; add is used only when the
                    // container is empty.
                    ft.replace(R.id.fragment_container, fragment, "FragmentContent");
                }
                else
                {
                    ft.add(R.id.fragment_container, fragment, "FragmentContent");
                }
            }

            // commit() is asynchronous, so the fragment is not in the manager until the pending
            // transaction runs.
            ft.commit();

            // adjust the toolbar elevation for this fragment and its parent
            boolean shouldSuppressToolbarElevation = fragment.suppressesMainToolbarElevation();

            // Elevation is suppressed when either the fragment or a HandlerFragment parent asks
            // for it; the parent is checked only when the fragment itself does not.
            if (!shouldSuppressToolbarElevation)
            {
                Fragment parentFragment = fragment.getParentFragment();

                if (parentFragment instanceof HandlerFragment)
                {
                    HandlerFragment parentHandlerFragment = (HandlerFragment) parentFragment;
                    shouldSuppressToolbarElevation = parentHandlerFragment.suppressesMainToolbarElevation();
                }
            }

            setToolbarElevationEnabled(!shouldSuppressToolbarElevation);
        }
    }

    public void setKeepScreenOn(final boolean keepOn)
    {
        // Posting to the main looper lets this be called from any thread, because window flags
        // must be changed on the UI thread. The change takes effect on a later main-loop pass, not
        // during this call.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (keepOn)
                {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                else
                {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    // ================================================================================================
    // EVENTS
    // ================================================================================================

    @Override
    public void finish()
    {
        // The activity is finished first, and navigation then starts new screens on top of it.
        super.finish();

        if (navigationHandler != null)
        {
            BackNavigation backNavigation = navigationHandler.backNavigation;
            if (backNavigation != null)
            {
                NavigationHandler nh = backNavigation.getLastNavigationHandler();

                if (nh != null)
                {
                    // Going home first and then to the last recorded handler rebuilds the path the
                    // user came from instead of just closing this screen.
                    NavigationHandler.navigate("home", (String) null, this);
                    nh.navigate(this);
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Returning the handler lets onCreate take it back after a configuration change without
        // parceling it.
        return navigationHandler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // set the view
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        getWindow().setFormat(PixelFormat.RGBA_8888);

        // grab the intent
        Intent launchIntent = getIntent();

        // grab the retained handler
        navigationHandler = (NavigationHandler) getLastCustomNonConfigurationInstance();

        // if this handler is null AND sap has expired, restart!
        if (navigationHandler == null && isSapTimestampExpired())
        {
            // The return skips the rest of setup, so no fragment is shown while the app restarts.
            TheChurchApp.restartApp(this);
            return;
        }

        // if the handler is null, read from the saved instance state
        if (navigationHandler == null && savedInstanceState != null)
        {
            // The handler is parceled under "keyHandlerParcel" in onSaveInstanceState, which
            // restores it after the process is recreated.
            navigationHandler = savedInstanceState.getParcelable("keyHandlerParcel");
        }

        // if the handler is null, read from the launch intent
        if (navigationHandler == null)
        {
            // On a first launch the handler comes from the intent extra of the same key.
            navigationHandler = launchIntent.getParcelableExtra("keyHandlerParcel");
        }

        // load the fragment
        HandlerFragment fragment = null;

        if (navigationHandler != null)
        {
            // The fragment is taken before loadData is called, and the title button is shown only
            // when the handler supports the actionbar_title item.
            fragment = navigationHandler.getFragment();
            navigationHandler.loadData();
            boolean showActionbarTitleButton = navigationHandler.supportsActionItem(R.id.actionbar_title);
            setActionbarTitleButtonVisible(showActionbarTitleButton);
        }

        // When no handler was found the fragment is null, and showFragment does nothing.
        showFragment(fragment);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // make sure we call destroy()
        if (!isChangingConfigurations())
        {
            // On a configuration change the handler is retained for the next instance, so it is
            // destroyed only when the activity is really going away.
            if (navigationHandler != null)
            {
                navigationHandler.destroy();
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

                // The cast assumes the tagged fragment is a HandlerFragment, which showFragment
                // always stores.
                HandlerFragment fragment = (HandlerFragment) getSupportFragmentManager().findFragmentByTag("FragmentContent");

                // The activity finishes only when the fragment does not handle back itself. With
                // no fragment, the key is consumed and nothing happens.
                if (fragment != null && !fragment.onBackKeyPressed())
                {
                    finish();
                }

                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        HandlerFragment fragment = (HandlerFragment) getSupportFragmentManager().findFragmentByTag("FragmentContent");

        if (fragment != null)
        {
            fragment.handleRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // On a tablet with no fragment, and on a phone whose fragment reports
        // SCREEN_ORIENTATION_USER, the current orientation is left as it is. Otherwise a tablet
        // uses the fragment's value and a phone uses SCREEN_ORIENTATION_SENSOR_PORTRAIT.
        if (!DeviceUtils.isOrientationFixed())
        {
            // The phone default. On a tablet it is replaced by the fragment's own value.
            int orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            HandlerFragment handlerFragment = null;

            if (navigationHandler != null)
            {
                handlerFragment = navigationHandler.getFragment();
            }

            // tablet
            if (DeviceUtils.isTablet())
            {
                if (handlerFragment != null)
                {
                    orientation = handlerFragment.getSupportedOrientations();
                }
                else
                {
                    return;
                }
            }

            // phone
            else
            {
                if (handlerFragment != null)
                {
                    if (handlerFragment.getSupportedOrientations() == ActivityInfo.SCREEN_ORIENTATION_USER)
                    {
                        return;
                    }
                }
            }

            // Reached on a tablet that has a fragment, and on a phone whose fragment did not
            // report SCREEN_ORIENTATION_USER.
            setRequestedOrientation(orientation);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        if (navigationHandler != null)
        {
            // save the state of the handler
            navigationHandler.dataState = ActionHandler.DataState.NOT_LOADED;
            savedInstanceState.putParcelable("keyHandlerParcel", navigationHandler);
        }

        // always call super!
        super.onSaveInstanceState(savedInstanceState);
    }

    // ================================================================================================
    // BaseActivity Implementation
    // ================================================================================================


    @Override
    public NavigationHandler getNavigationHandler()
    {
        // Gives BaseActivity the handler this activity is showing, which may be null if none was
        // found.
        return navigationHandler;
    }
}
