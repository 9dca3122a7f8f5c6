/*
 * Fragment that lists a TableHandler's rows through a TableRowAdapter and, for a
 * CarouselTableHandler, adds a ViewPager carousel of the same rows as a list header.
 * initializeContent runs its steps in order: title, empty view, header views, carousel listeners,
 * then the row adapter. List taps and carousel taps both pass canClickItem and share its one
 * timestamp. onDestroy destroys the carousel adapter and drops both adapters, so the next view
 * builds new ones.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.viewpager.widget.ViewPager;

import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.glide.GlideApp;

/**
 * Shows the rows of a TableHandler as a list; a tap opens the row's handler. Header views (a
 * banner, and for a CarouselTableHandler the carousel of its rows) go above the rows.
 */
public class TableFragment extends HandlerListFragment {
	/**
	 * Taps closer together than this, in milliseconds, count as one.
	 */
	private static final long CLICK_INTERVAL = 1000L;

	/**
	 * Time of the last accepted tap; starting at 0 lets the first tap through.
	 */
	protected long lastItemClickTimestamp = 0;

	private TableRowAdapter<TableRow> adapter = null;
	private CarouselTableAdapter carouselAdapter = null;

	public TableFragment() {}

	@SuppressLint("ValidFragment")
	public TableFragment(NavigationHandler handler) {
		super(handler);
	}

	/**
	 * A view above the rows, or null for none.
	 */
	protected View createBannerView() {
		return null;
	}

	/**
	 * A placeholder header view, or null for none.
	 */
	protected View createEmptyHeaderView() {
		return null;
	}

	/**
	 * The carousel of a CarouselTableHandler's rows, or null for other handlers. A tap on a page
	 * opens its row's handler.
	 */
	protected View createFeaturedView() {
		if (!(handler instanceof CarouselTableHandler) || ((CarouselTableHandler)handler).tableRows == null) {
			return null;
		}

		final CarouselTableHandler carouselHandler = (CarouselTableHandler)handler;
		final ViewPager pager = new ViewPager(getActivity());
		// Uses AbsListView.LayoutParams because the pager is added to the ListView as a header
		// view.
		pager.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.carousel_height)));
		int screenWidth = DeviceUtils.getScreenWidth();

		// The adapter gets the screen width in pixels and in dp; for example, 1080 px at density
		// 3.0 gives 360.
		carouselAdapter = new CarouselTableAdapter(getActivity(), carouselHandler, screenWidth, (int)(screenWidth / getResources().getDisplayMetrics().density));
		carouselAdapter.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canClickItem(v)) {
					// The page tapped is the pager's current item, and its index is the row's
					// index in tableRows.
					NavigationHandler.navigate(carouselHandler.tableRows.get(pager.getCurrentItem()), getActivity());
				}
			}
		});
		pager.setAdapter(carouselAdapter);

		return pager;
	}

	/**
	 * The colours of the header views: the theme's block and block accent.
	 */
	public String getHeaderBackgroundHex() {
		return ApplicationInstance.getThemePalette().block;
	}

	public String getHeaderForegroundHex() {
		return ApplicationInstance.getThemePalette().blockAccent;
	}

	/**
	 * False for a tap that follows the last accepted one within CLICK_INTERVAL.
	 */
	protected boolean canClickItem(View view) {
		long now = System.currentTimeMillis();

		// For example, with the last tap accepted at 5000 ms, a tap at 5600 comes 600 ms later and
		// is dropped without moving the timestamp, so a tap at 6000 passes.
		if (now - lastItemClickTimestamp < CLICK_INTERVAL) {
			return false;
		}

		lastItemClickTimestamp = now;
		return true;
	}

	/**
	 * Adds the banner and featured views to the list once, in the header colours.
	 */
	protected void ensureHeaderViews() {
		// Existing headers mean they were added before; without this check, each reload would add
		// another banner and carousel.
		if (listView == null || listView.getHeaderViewsCount() > 0) {
			return;
		}

		for (View headerView : new View[] { createBannerView(), createFeaturedView() }) {
			if (headerView != null) {
				headerView.setBackgroundColor(ColorUtils.parseColor(getHeaderBackgroundHex()));
				ViewUtils.setTextColor(headerView, ColorUtils.parseColor(getHeaderForegroundHex()));
				// Added as not selectable, so header taps do not reach onItemClick.
				listView.addHeaderView(headerView, null, false);
			}
		}
	}

	/**
	 * Binds the handler's rows to the list, reusing the adapter when there is one.
	 */
	protected void setupTableRowAdapter() {
		TableHandler tableHandler = (TableHandler)handler;

		if (tableHandler.tableRows == null) {
			return;
		}

		if (adapter == null) {
			adapter = new TableRowAdapter<TableRow>(getActivity(), GlideApp.with(this), getRowLayoutResourceId(), tableHandler.tableRows);
		} else {
			adapter.setItems(tableHandler.tableRows);
		}

		setListAdapter(adapter);
	}

	/**
	 * Pages whose content loads after the carousel is built are shown again once it is there.
	 */
	private void updateCarousel() {
		final CarouselTableHandler carouselHandler = (CarouselTableHandler)handler;

		// Called only when carouselAdapter exists, and createFeaturedView makes it only for a
		// CarouselTableHandler with rows, so the cast holds and tableRows is not null.
		for (int i = 0; i < carouselHandler.tableRows.size(); i++) {
			// Each pass of the loop gets its own final copy, so each listener refreshes its own
			// page.
			final int position = i;
			CarouselContentHandler content = carouselHandler.getItemContent(i);

			if (content != null) {
				content.setOnContentLoadedListener(new ContentHandler.ContentLoadedListener() {
					@Override
					public void onContentLoaded(ContentHandler contentHandler) {
						// Checked when the content arrives, because onDestroy may have cleared the
						// adapter by then.
						if (carouselAdapter != null) {
							carouselAdapter.refreshItem(position);
						}
					}
				});
			}
		}

		// Redraws all pages now; content that arrives later refreshes its page through the
		// listener above.
		carouselAdapter.notifyDataSetChanged();
	}

	@Override
	public void initializeContent() {
		// Pages inside sub-tabs leave the title to their host.
		if (getParentFragment() == null) {
			setTitle(handler.getTitle());
		}

		// A feed without rows shows the layout's empty view, when it has one.
		listView.setEmptyView(findViewById(android.R.id.empty));
		// Headers go in before setupTableRowAdapter sets the adapter, because ListView before
		// Android 4.4 throws when a header is added after its adapter.
		ensureHeaderViews();

		if (carouselAdapter != null) {
			updateCarousel();
		}

		setupTableRowAdapter();
		showContent();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (carouselAdapter != null) {
			carouselAdapter.destroy();
		}
		carouselAdapter = null;
		adapter = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);

		// Positions count the header views too. getItemAtPosition accounts for them, and a
		// header's null data fails the TableRow test.
		if (item instanceof TableRow && canClickItem(view)) {
			NavigationHandler.navigate((TableRow)item, getActivity());
		}
	}
}
