/*
 * Shows the settings handler's rows in a list and reacts to row taps. When the host activity is a
 * SettingsActivity, the fragment uses a coordinator layout with a collapsing toolbar: onCreateView
 * installs that toolbar, setupHeaderView puts an icon header inside it, ToolbarScrollListener
 * shows the title only once the bar is collapsed, and themeMenu colors the bar from the header.
 * Otherwise the icon header becomes a list header view and the base class handles title and menu
 * theming. uploadSettings is called on every pause.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import androidx.core.view.ViewCompat;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.ToolbarHelper;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.FadingTextView;
import com.lanmetra.widgets.HeaderView;

import java.util.List;

public class SettingsFragment extends HandlerListFragment
{
    /**
     * App bar offsets run from 0 when expanded down to minus the total scroll range when fully
     * collapsed.
     */
    private class ToolbarScrollListener implements AppBarLayout.OnOffsetChangedListener
    {
        boolean collapsed = false;
        boolean firstUpdate = true;
        int scrollRange = -1;

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
        {
            // The range is cached, and recomputed on the first update after setupHeaderView resets
            // firstUpdate, since a new header can change the bar's height.
            if (scrollRange == -1 || firstUpdate)
            {
                scrollRange = appBarLayout.getTotalScrollRange();
            }

            // Example: with a range of 300, an offset of -300 sums to 0 and counts as collapsed,
            // so the title appears; at -120 the bar is expanded and the title is cleared.
            boolean collapsed = (scrollRange + verticalOffset) == 0;

            // The title is written only on a state change, but firstUpdate forces one write so the
            // starting state is applied even when it matches the default of not collapsed.
            if (this.collapsed != collapsed || firstUpdate)
            {
                setTitle(collapsed ? handler.getTitle() : "");

                this.collapsed = collapsed;
                if (firstUpdate)
                {
                    firstUpdate = false;
                }
            }
        }
    }

    /**
     * Same object as handler, cast once; it stays null when the fragment is built with the
     * no-argument constructor, which onPause checks for.
     */
    private SettingsHandler settingsHandler = null;
    /**
     * Built from the header's scrim color in setupHeaderView and read by themeMenu, which falls
     * back to base theming while it is null.
     */
    private ColorPalette customActionBarPalette = null;
    /**
     * Dropped in onDestroy; setupTableRowAdapter creates a new one whenever it is null.
     */
    private SettingsAdapter adapter;

    /**
     * One instance for the fragment's lifetime, so removing it before adding it in setupHeaderView
     * keeps at most one registration on the app bar.
     */
    private ToolbarScrollListener toolbarScrollListener = new ToolbarScrollListener();

    public SettingsFragment()
    {
    }

    @SuppressLint("ValidFragment")
    public SettingsFragment(NavigationHandler handler)
    {
        super(handler);
        this.settingsHandler = (SettingsHandler)handler;
    }

    @Override
    public int getBackgroundResourceId()
    {
        return R.color.plain_background;
    }

    @Override
    public int getLayoutResourceId()
    {
        return R.layout.settings;
    }

    private boolean collapsingToolbarEnabled()
    {
        return getActivity() instanceof SettingsActivity;
    }

    @Override
    protected ViewGroup.LayoutParams generateViewStatesLayoutParams()
    {
        if (collapsingToolbarEnabled())
        {
            CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // ScrollingViewBehavior places the list below the AppBarLayout and lets its scrolling
            // collapse and expand the bar.
            layoutParams.setBehavior(new AppBarLayout.ScrollingViewBehavior());
            return layoutParams;
        }

        return super.generateViewStatesLayoutParams();
    }

    @Override
    public int getRootLayoutResourceId()
    {
        if (collapsingToolbarEnabled())
        {
            return R.layout.activity_coordinator_layout;
        }

        return super.getRootLayoutResourceId();
    }

    @Override
    public int getRowLayoutResourceId()
    {
        return R.layout.settings_row;
    }

    @Override
    public void initializeContent()
    {
        if (this.handler != null)
        {
            // With an ICON header no title is set here; in collapsing mode the scroll listener
            // sets it when the bar collapses.
            if (handler.getHeaderStyle() != Header.HeaderStyle.ICON)
            {
                String title = this.handler.getTitle();
                if (collapsingToolbarEnabled())
                {
                    setTitleInViewPort(title);
                }
                else
                {
                    setTitle(title);
                }
            }

            // The header is added before the adapter is set; before API level 19 ListView accepted
            // header views only before setAdapter.
            setupHeaderView();
            setupListView();
            setupTableRowAdapter();

            showContent();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Runs after super.onCreateView because setupCollapsingToolbar looks up its views in
        // viewPort.
        if (collapsingToolbarEnabled())
        {
            setupCollapsingToolbar();
        }

        return view;
    }

    @Override
    protected boolean supportsConnectionBar()
    {
        return false;
    }

    private HeaderView createHeaderIconView()
    {
        HeaderView.HeaderViewBuilder builder = new HeaderView.HeaderViewBuilder(getActivity());

        // The blur target is the collapsing background in toolbar mode and the list's header
        // content otherwise.
        builder.setBlurTargetId(collapsingToolbarEnabled() ? R.id.collapsing_background : R.id.header_content);
        builder.setHeader(handler.header);
        builder.setLayoutRes(R.layout.settings_icon_header);

        return builder.build();
    }

    private void setupCollapsingToolbar()
    {
        ViewGroup collapsingToolbarLayout = viewPort.findViewById(R.id.collapsing_toolbar);
        ViewUtils.setVisible(collapsingToolbarLayout, true);
        // The activity's own toolbar is hidden and the fragment's toolbar becomes the support
        // action bar, with an up arrow.
        ViewUtils.setVisible(getActivity().findViewById(R.id.main_toolbar), false);

        Toolbar toolbar = collapsingToolbarLayout.findViewById(R.id.toolbar);
        if (toolbar != null && getActivity() instanceof BaseActivity)
        {
            BaseActivity activity = (BaseActivity)getActivity();
            activity.setSupportActionBar(toolbar);
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            if (activity.getAppMenu() != null)
            {
                // The drawer toggle is cleared and set up again after the support action bar
                // changes.
                activity.getAppMenu().clearToggle();
                activity.getAppMenu().setupDrawerToggle();
            }

            ToolbarHelper.Builder tb = new ToolbarHelper.Builder(getActivity());
            tb.setPaletteKey("topBar");
            tb.setGravity(Gravity.TOP);
            tb.setTargetView(this.viewPort.findViewById(R.id.app_bar));
            tb.apply();
        }
    }

    private void setupHeaderView()
    {
        if (this.handler != null && this.handler.header != null)
        {
            switch (this.handler.getHeaderStyle())
            {
                case ICON:
                {
                    if (collapsingToolbarEnabled())
                    {
                        AppBarLayout appBarLayout = getActivity().findViewById(R.id.app_bar);
                        CollapsingToolbarLayout collapsingToolbarLayout = appBarLayout.findViewById(R.id.collapsing_toolbar);
                        ViewGroup toolbarContentLayout = collapsingToolbarLayout.findViewById(R.id.toolbar_content);

                        // Existing children mean the header is being replaced, so the listener
                        // must recompute its range and reapply the title on the next offset.
                        if (toolbarContentLayout.getChildCount() > 0)
                        {
                            toolbarScrollListener.firstUpdate = true;
                        }

                        HeaderView headerView = createHeaderIconView();

                        toolbarContentLayout.removeAllViews();
                        toolbarContentLayout.addView(headerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        ViewUtils.setVisible(collapsingToolbarLayout, true);
                        // Nested scrolling lets the list's scrolling reach the CoordinatorLayout,
                        // so the app bar collapses along with it.
                        ViewCompat.setNestedScrollingEnabled(findViewById(android.R.id.list), true);

                        ColorPalette customActionBarPalette = new ColorPalette();
                        // The action bar takes the header's scrim color as primary, with white as
                        // the accent.
                        customActionBarPalette.primary = ColorUtils.toHex(headerView.getScrimColor());
                        customActionBarPalette.primaryAccent = ColorUtils.toHex(0xffffffff);
                        this.customActionBarPalette = customActionBarPalette;
                        refreshOptionsMenu();

                        appBarLayout.removeOnOffsetChangedListener(toolbarScrollListener);
                        appBarLayout.addOnOffsetChangedListener(toolbarScrollListener);

                        break;
                    }

                    if (this.getListView() != null)
                    {
                        // Any earlier header is removed first so repeated setup leaves a single
                        // icon header, added as not selectable.
                        this.getListView().removeHeaderView(this.findViewById(R.id.header_content));
                        this.getListView().addHeaderView(createHeaderIconView(), null, false);
                    }
                    break;
                }
            }
        }
    }

    @Override
    protected int getRowPositionOffset(int position)
    {
        // Example: with one header view, a tap at position 3 maps to index 2 in tableRows.
        return position - this.getListView().getHeaderViewsCount();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        adapter = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        int offset = getRowPositionOffset(position);
        SettingsRow row = ((SettingsHandler)this.handler).tableRows.get(offset);

        FragmentActivity activity = getActivity();

        // Row styles other than these two do nothing on tap.
        switch (row.style)
        {
            case NAVIGATION:
            {
                if (row.getHandler() instanceof NavigationHandler)
                {
                    ((NavigationHandler)row.getHandler()).navigate(activity);
                }

                break;
            }

            case SWITCH:
            {
                if (row.setting instanceof BooleanSetting)
                {
                    // Flips the switch as shown (a location switch shows the permission, not the
                    // setting); its listener then changes the setting.
                    adapter.setSwitchChecked(view, !adapter.isSwitchChecked(view));
                }
                break;
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (settingsHandler != null)
        {
            settingsHandler.uploadSettings();
        }
    }

    @Override
    protected void setTitle(String title)
    {
        if (collapsingToolbarEnabled())
        {
            // In collapsing mode the title goes into the FadingTextView of the fragment's toolbar
            // instead of the base title.
            Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
            if (toolbar != null)
            {
                FadingTextView titleView = toolbar.findViewById(R.id.actionbar_title);
                if (titleView != null)
                {
                    titleView.setText(title);
                }
            }
        }
        else
        {
            super.setTitle(title);
        }
    }

    protected void setupListView()
    {
        List<SettingsRow> rows = this.settingsHandler.tableRows;
        if (rows == null) { return; }

        // Any row backed by a MASTER setting removes the dividers for the whole list; the loop
        // stops at the first one.
        for (SettingsRow row : rows)
        {
            if (row.setting == null) { continue; }

            if (row.setting.featureType == Setting.FeatureType.MASTER)
            {
                this.getListView().setDivider(null);
                this.getListView().setDividerHeight(0);
                return;
            }
        }
    }

    protected void setupTableRowAdapter()
    {
        if (settingsHandler.tableRows != null)
        {
            // On tablets a new adapter is built every time; elsewhere an existing one is reused
            // with the current rows.
            if (DeviceUtils.isTablet(getActivity()))
            {
                this.adapter = null;
            }

            if (this.adapter == null)
            {
                this.adapter = new SettingsAdapter<>(getActivity(), this.getRowLayoutResourceId(), this.settingsHandler);
            }
            else
            {
                this.adapter.setItems(this.settingsHandler.tableRows);
            }

            this.setListAdapter(adapter);
        }
    }

    @Override
    protected void themeMenu(Menu menu)
    {
        // In collapsing mode a header palette colors the app bar and the base theming is skipped.
        if (collapsingToolbarEnabled() && customActionBarPalette != null)
        {
            ToolbarHelper.Builder tb = new ToolbarHelper.Builder(getActivity());
            tb.setPalette(customActionBarPalette);
            tb.setGravity(Gravity.TOP);
            tb.setTargetView(getActivity().findViewById(R.id.app_bar));
            tb.apply();
            return;
        }

        super.themeMenu(menu);
    }

}
