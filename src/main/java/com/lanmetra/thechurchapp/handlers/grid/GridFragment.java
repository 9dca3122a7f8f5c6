/*
 * Shows a table handler's rows in a grid. Colours come from the handler's theme palette when the
 * handler is a TableHandler, otherwise from the app-wide palette. Banner and featured views always
 * return a view, using an empty placeholder when the base class gives none. setupTableRowAdapter
 * either updates the existing GridCellAdapter in place or builds a new one. Clicks navigate
 * through the row's handler.
 */
package com.lanmetra.thechurchapp.handlers.grid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableFragment;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.MarginUtils;
import com.lanmetra.util.glide.GlideApp;

/**
 * A fragment that shows the table rows of its handler in a grid layout.
 */
public class GridFragment extends TableFragment implements View.OnClickListener {
	public static final String TAG = "GridFragment";

	/**
	 * Kept across setupTableRowAdapter calls so that refreshes can update rows in place. It is
	 * cleared in onDestroy, which drops the adapter's hold on the activity and list view.
	 */
	private GridCellAdapter adapter = null;


	public GridFragment() {}

	@SuppressLint("ValidFragment")
	public GridFragment(NavigationHandler handler) {
		super(handler);
	}

	// color palette retrieval
	private ColorPalette getThemePalette() {
		// Uses the handler's own palette when it has one, so each grid can be themed separately.
		return (this.handler instanceof TableHandler ? ((TableHandler)this.handler).getThemePalette() : ApplicationInstance.getThemePalette());
	}

	@Override
	protected View createBannerView() {
		View bannerView = super.createBannerView();
		// Null is replaced with an empty view so a header slot is still added.
		return (bannerView == null ? createEmptyHeaderView() : bannerView);
	}

	@Override
	protected View createEmptyHeaderView() {
		//anything other than null (so the list-view header is added)
		Context context = getActivity();
		return new View(context);
	}

	@Override
	protected View createFeaturedView() {
		View featuredView = super.createFeaturedView();
		return (featuredView == null ? createEmptyHeaderView() : featuredView);
	}

	@Override
	public String getBackgroundColorHex() {
		// With no palette, null is returned and the colour choice is left to the caller.
		if (getThemePalette() != null) {
			return getThemePalette().primary;
		}

		return null;
	}

	@Override
	public int getBackgroundResourceId() {
		return -1;
	}

	@Override
	public String getHeaderBackgroundHex() {
		if (getThemePalette() != null) {
			return getThemePalette().block;
		}

		return null;
	}

	@Override
	public String getHeaderForegroundHex() {
		if (getThemePalette() != null) {
			return getThemePalette().blockAccent;
		}

		return null;
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.table_grid;
	}

	@Override
	public int getRowLayoutResourceId() {
		return R.layout.grid_item_container;
	}

	@Override
	public void onClick(View v) {
		// The clicked view's tag is read as the row it shows.
		if (canClickItem(v)) {
			TableRow row = (TableRow)v.getTag();
			Context context = getActivity();

			// The row's handler is cast to NavigationHandler. A row without a handler shows an
			// error toast instead of navigating.
			if (row.getHandler() != null) {
				((NavigationHandler)row.getHandler()).navigate(context);
			} else {
				MarginUtils.showToast(context, context.getString(R.string.error_handler_content));
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the adapter, which was built with the activity and list view.
		this.adapter = null;
	}

	@Override
	protected void setupTableRowAdapter() {
		TableHandler handler = (TableHandler)this.handler;

		// With null rows no adapter is set, so the list keeps its previous state.
		if (handler.tableRows != null) {
			//keep track if we're scrolled (in certain conditions)
			boolean scrolled = (this.adapter != null || isDataRefreshing());

			// Tablets always get a freshly built adapter instead of an in-place update.
			if (DeviceUtils.isTablet(getActivity())) {
				this.adapter = null;
			}

			if (this.adapter != null) {
				//avoid animation-shock for items already rendered
				this.adapter.setItems(handler.tableRows, false);
				this.adapter.attachPreDrawListener(handler.displayOptions, getListView());
			} else {
				this.adapter = new GridCellAdapter<TableRow>(getActivity(), getListView(), this, handler.displayOptions, GlideApp.with(this), handler.tableRows);
				this.adapter.scrolled = scrolled;
			}

			setListAdapter(this.adapter);
		}
	}

	@Override
	protected void updateLoadingView(DisplayOptions displayOptions) {
		// Ignores the displayOptions it is given and uses the handler's own, or the theming
		// instance's when the handler is not a TableHandler.
		super.updateLoadingView(this.handler instanceof TableHandler ? ((TableHandler)this.handler).displayOptions : ApplicationInstance.getInstanceForTheming().displayOptions);
	}
}
