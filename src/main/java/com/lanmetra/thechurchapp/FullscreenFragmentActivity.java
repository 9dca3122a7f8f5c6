/*
 * Ties the system bars to the action bar. showActionBar shows or hides the bar, then sets the
 * decor view's system UI flags from the bar's resulting state. When actionBarEnabled is false,
 * requests to show are overridden, so the bar stays hidden across later showActionBar calls.
 * Subclasses can turn off bar management or sticky immersive mode by overriding the two hooks.
 */
package com.lanmetra.thechurchapp;

import android.view.View;

import androidx.appcompat.app.ActionBar;

/**
 * A FragmentHostActivity for full-screen content. Its action bar can be shown and hidden; while it
 * is hidden, so are the system bars.
 */
public class FullscreenFragmentActivity extends FragmentHostActivity
{
    private boolean actionBarEnabled = true;

    /**
     * @return <code>true</code> if hidden system bars come back only for a moment when swiped in.
     */
    protected boolean isImmersiveStickyEnabled()
    {
        return true;
    }

    /**
     * @return <code>true</code> if the system bars are hidden together with the action bar.
     */
    protected boolean shouldManageStatusBar()
    {
        return true;
    }

    /**
     * A disabled action bar is hidden and stays hidden.
     */
    public void setActionBarEnabled(boolean enabled)
    {
        actionBarEnabled = enabled;
        showActionBar(enabled);
    }

    public boolean isActionBarShowing()
    {
        ActionBar actionBar = getSupportActionBar();
        return actionBar != null && actionBar.isShowing();
    }

    public void showActionBar(boolean show)
    {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar == null)
        {
            return;
        }

        // show is ignored while the bar is disabled: showActionBar(true) after
        // setActionBarEnabled(false) still hides it.
        if (show && actionBarEnabled)
        {
            actionBar.show();
        }
        else
        {
            actionBar.hide();
        }

        if (shouldManageStatusBar())
        {
            // LAYOUT_STABLE is always set, so content insets do not jump as the bars come and go.
            // While the bar shows, only this flag remains, which brings the system bars back.
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

            if (!actionBar.isShowing())
            {
                flags |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

                if (isImmersiveStickyEnabled())
                {
                    flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }
            }

            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }
}
