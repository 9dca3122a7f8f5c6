package com.lanmetra.thechurchapp.handlers.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanmetra.thechurchapp.handlers.common.ActionHandler.DataState;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ColorUtils;

import java.lang.ref.WeakReference;

/**
 * A list screen with pull-to-refresh. The scroll position is kept as a ratio of the adapter count,
 * so it survives a pause and a changed item count.
 */
public abstract class HandlerListFragment extends HandlerFragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
	private static final String TAG = "HandlerListFragment";

	protected ListView listView;
	protected float scrollRatio = 0f;

	private ViewTreeObserver.OnPreDrawListener preDrawScrollListener = null;

	/**
	 * Handler constructor.
	 * @param handler The NavigationHandler to associate with this handler.
	 */
	public HandlerListFragment(NavigationHandler handler) {
		super(handler);
	}

	/**
	 * Subclass handler constructor.
	 */
	public HandlerListFragment() {
	}

	/**
	 * Creates the preDrawScrollListener.
	 *
	 * @return The preDrawListener that will be added as a view tree observer.
	 */
	private ViewTreeObserver.OnPreDrawListener createPreDrawScrollListener() {
		if (listView == null || listView.getAdapter() == null) {
			return null;
		}

		// A weak reference keeps the pending view-tree listener from holding the fragment alive.
		final WeakReference<HandlerListFragment> fragRef = new WeakReference<HandlerListFragment>(this);

		return new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				HandlerListFragment frag = fragRef.get();

				if (frag == null) {
					return true;
				}

				ListView listView = frag.listView;
				float scrollRatio = frag.scrollRatio;

				// Waits until the list is laid out. Returning true lets the frame draw, and the
				// listener stays registered to try again on the next frame.
				if (listView == null || listView.getWidth() <= 0) {
					return true;
				}

				if (listView.getAdapter() != null) {
					// recall and apply the old ratio
					int selIndex = (int) (scrollRatio * listView.getAdapter().getCount());
					listView.setSelection(selIndex);
					listView.clearFocus();
				}

				// One-shot: the listener removes itself once the position is restored.
				if (listView.getViewTreeObserver().isAlive()) {
					listView.getViewTreeObserver().removeOnPreDrawListener(this);
				}

				return true;
			}
		};
	}

	/**
	 * Stores the current scroll position for safe keeping.
	 */
	private void saveScrollPosition() {
		if (listView == null || listView.getAdapter() == null) {
			return;
		}

		// store a ratio so the position can be restored later
		int itemCount = listView.getAdapter().getCount();
		if (itemCount > 0) {
			// For example, first visible row 10 of 40 gives 0.25. An empty adapter leaves the
			// previous ratio unchanged.
			scrollRatio = (float) listView.getFirstVisiblePosition() / (float) itemCount;
		}
	}

	@Override
	public int getBackgroundResourceId() {
		return R.color.plain_background;
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.table_plain;
	}

	/**
	 * Gets the ListView.
	 *
	 * @return The ListView.
	 */
	public ListView getListView() {
		return listView;
	}

	/**
	 * Gets the list row layout resource ID.
	 *
	 * @return The layout resource ID.
	 */
	public int getRowLayoutResourceId() {
		return R.layout.table_row_plain;
	}

	/**
	 * Returns the offset of this Row in the Adapter (useful if this adapter has a header)
	 *
	 * @param position The row position.
	 * @return the position with some offset
	 */
	protected int getRowPositionOffset(int position) {
		return position;
	}

	/**
	 * Loads the scroll position of the ListView.
	 */
	protected void loadScrollPosition() {
		if (listView == null) {
			return;
		}

		// clean up existing listener, then recreate with the latest scroll
		// position
		if (preDrawScrollListener != null && listView.getViewTreeObserver().isAlive()) {
			listView.getViewTreeObserver().removeOnPreDrawListener(preDrawScrollListener);
		}

		// This is null when there is no list or adapter, and then no listener is registered.
		preDrawScrollListener = createPreDrawScrollListener();

		if (preDrawScrollListener != null) {
			listView.getViewTreeObserver().addOnPreDrawListener(preDrawScrollListener);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		updateBackground();

		listView = view.findViewById(android.R.id.list);

		if (listView != null) {
			listView.setOnItemClickListener(this);
		}

		final SwipeRefreshLayout refreshLayout = view.findViewById(R.id.swipe_refresh);

		if (refreshLayout != null) {
			refreshLayout.setOnRefreshListener(this);
		}

		return view;
	}

	@Override
	public void onDestroy() {
		// This runs before super.onDestroy, because the superclass nulls contentRootView.
		final SwipeRefreshLayout refreshLayout = contentRootView != null ? contentRootView.findViewById(R.id.swipe_refresh) : null;
		if (refreshLayout != null) {
			refreshLayout.setOnRefreshListener(null);
		}

		super.onDestroy();

		// The superclass does not clear listView, so it is still reachable here.
		if (listView != null) {
			if (preDrawScrollListener != null && listView.getViewTreeObserver().isAlive()) {
				listView.getViewTreeObserver().removeOnPreDrawListener(preDrawScrollListener);
			}

			listView.setAdapter(null);
			listView.setOnItemClickListener(null);
		}
		preDrawScrollListener = null;
		listView = null;
	}

	@Override
	public abstract void onItemClick(AdapterView<?> parent, View view, int position, long id);

	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
	}

	@Override
	public void onRefresh() {
		if (handler != null) {
			// scrolling will reset
			resetScrollPosition();
			// The state is reset so loadData performs a full reload rather than treating the data
			// as current.
			handler.dataState = DataState.NOT_LOADED;
			handler.loadData();
		}
	}

	public void resetScrollPosition() {
		scrollRatio = 0f;
		loadScrollPosition();
	}

	/**
	 * Sets the list adapter.
	 *
	 * @param adapter The list adapter.
	 */
	public void setListAdapter(ListAdapter adapter) {
		if (listView != null) {
			listView.setAdapter(adapter);
		}
	}

	/**
	 * updates the background
	 */
	public void updateBackground() {
		// The resource wins; only a subclass returning -1 falls back to the hex color, and with
		// neither the background is left unchanged.
		if (getBackgroundResourceId() != -1) {
			setBackgroundResource(getBackgroundResourceId());
		} else if (getBackgroundColorHex() != null) {
			setBackgroundColor(ColorUtils.parseColor(getBackgroundColorHex()));
		}
	}
}
