/*
 * Drives the post reading screen: a ViewPager shows the selected post while a right-side drawer
 * lists the same readerHandler.tableRows, and both share readerHandler.selectedIndex. Page swipes
 * and list clicks each un-highlight the previous item, mark items read, store the new index and
 * highlight the new row; a click also moves the pager. Content scrolls and taps show the action
 * bar or menu button, then restart a 3-second auto-hide carried by AutoFadeHandler messages. When
 * the selected post's content loads, its title and sharing data update the screen and options
 * menu.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.glide.GlideApp;
import com.lanmetra.widgets.TCAShareActionProvider;
import com.lanmetra.widgets.appMenu.AppMenuHelper;

import java.lang.ref.WeakReference;

public class ReaderPostFragment extends ReaderFragment
		implements ReaderPagerAdapter.ReaderPagerListener, ReaderListAdapter.ReaderListAdapterListener {

	/**
	 * Holds the row list and the selected index shared by pager and drawer list; set only by the
	 * constructor taking a NavigationHandler, which must be a ReaderHandler.
	 */
	private ReaderHandler readerHandler = null;

	@SuppressWarnings("FieldCanBeLocal")
	private final static int AUTO_FADE_WAIT_DURATION = 3000;
	/**
	 * Message codes for AutoFadeHandler; each hides a different piece of chrome.
	 */
	private final static int AUTO_FADE_ACTION_BAR = 1;
	private final static int AUTO_FADE_MENU_BUTTON = 2;
	@SuppressWarnings("FieldCanBeLocal")
	private static final int GRAVITY = Gravity.RIGHT;

	/**
	 * Set once the share submenu has been prepared and not cleared in this class; while true, page
	 * loads leave the chrome visible.
	 */
	private boolean showsChromeOnPageLoaded = false;
	private DrawerLayout drawerLayout = null;

	private SharingData sharingData = null;
	private Handler autoFadeHandler = new AutoFadeHandler(this);
	private ReaderListAdapter adapter = null;

	/**
	 * Tracked by the drawer listener so initializeContent can reopen the drawer after the view is
	 * rebuilt.
	 */
	private boolean isDrawerOpen = false;

	/**
	 * Holding the fragment weakly lets it be collected while hide messages are pending, in which
	 * case they are dropped.
	 */
	private static class AutoFadeHandler extends Handler {
		private final WeakReference<ReaderPostFragment> fragmentRef;

		AutoFadeHandler(ReaderPostFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			ReaderPostFragment fragment = fragmentRef.get();
			if (fragment == null) {
				return;
			}
			switch (msg.what) {
				case AUTO_FADE_ACTION_BAR:
					fragment.showActionBar(false);
					break;
				case AUTO_FADE_MENU_BUTTON:
					fragment.showFeedMenuButtonAnimated(false);
					break;
			}
		}
	}

	public ReaderPostFragment() {
	}

	@SuppressLint("ValidFragment")
	public ReaderPostFragment(NavigationHandler navigationHandler) {
		super(navigationHandler);
		this.readerHandler = (ReaderHandler) navigationHandler;
	}

	private ViewPager.SimpleOnPageChangeListener getOnPageChangeListener() {
		return new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// The old index is handled first so the previously selected row loses its
				// highlight before the index moves.
				int previousPosition = readerHandler.selectedIndex;
				selectedItemChanged(previousPosition);
				TableRow tableRow = readerHandler.tableRows.get(position);
				readerHandler.selectedIndex = position;
				readerHandler.setItemRead(tableRow);
				// The visible row may be null when off screen; updateItemViewState then skips it.
				setupItemState(readerHandler.selectedIndex, getVisibleView(position), tableRow);
				onItemContentPaged();
			}
		};
	}

	private TCAShareActionProvider.OnPreparedSubMenuListener getOnPreparedShareMenuListener() {
		return new TCAShareActionProvider.OnPreparedSubMenuListener() {

			@Override
			public void onPreparedSubMenu() {
				showsChromeOnPageLoaded = true;
				unscheduleAutoHideUI();
			}
		};
	}

	private View getVisibleView(int position) {
		ListView lv = getListView();
		// If the position is still visible in the list
		if (lv != null && lv.getFirstVisiblePosition() <= position && position <= lv.getLastVisiblePosition()) {
			View view = lv.getChildAt(position - lv.getFirstVisiblePosition());
			if (view != null) {
				return view.findViewById(R.id.cell_frame_1);
			}
		}
		return null;
	}

	private boolean isActionBarShowing() {
		return getActivity() instanceof FullscreenFragmentActivity
				&& ((FullscreenFragmentActivity) getActivity()).isActionBarShowing();
	}

	private void selectedItemChanged(int previousSelectedIndex) {
		// A negative index means no item was selected, so there is nothing to restore.
		if (previousSelectedIndex < 0) {
			return;
		}
		TableRow tableRow = readerHandler.tableRows.get(previousSelectedIndex);
		readerHandler.setItemRead(tableRow);
		updateItemViewState(getVisibleView(previousSelectedIndex), tableRow, false);
	}

	private void showFeedMenuButtonAnimated(boolean show) {
		View button = findViewById(R.id.drawer_menu_button);
		ViewUtils.setVisibleAnimated(button, show, getActivity());
	}

	private void updateItemViewState(View itemView, TableRow tableRow, boolean selected) {
		if (itemView == null) {
			return;
		}

		// Read items show name, date and alt text at half opacity unless selected; the selected
		// item is always fully opaque.
		boolean showAsRead = !selected && readerHandler.isItemRead(tableRow);

		int[] ids = new int[] { R.id.row_name, R.id.row_date, R.id.row_alt };
		for (int id : ids) {
			ViewUtils.setAlpha(itemView.findViewById(id), showAsRead ? 0.5f : 1.0f);
		}
		itemView.setSelected(selected);
		ViewUtils.setAlpha(itemView.findViewById(R.id.cell_container), 1.0f);
	}

	@Override
	protected void addMenuItems(Menu menu) {
		super.addMenuItems(menu);
		TCAShareActionProvider.setup(getActivity(), menu, sharingData, getOnPreparedShareMenuListener());
	}

	@Override
	public int getBackgroundResourceId() {
		return R.color.table_drawer_background;
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.table_drawer;
	}

	@Override
	public void initializeContent() {
		// The selected index as a fraction of the list, so 5 of 20 gives 0.25; with an empty list
		// the float division yields NaN or an infinity instead of throwing.
		scrollRatio = readerHandler.selectedIndex / (float) readerHandler.tableRows.size();
		super.initializeContent();

		final ViewPager pager = (ViewPager) findViewById(R.id.viewPager);
		// A pager that already has an adapter is only refreshed; otherwise the adapter is created
		// once.
		if (pager.getAdapter() != null) {
			pager.getAdapter().notifyDataSetChanged();
		}
		else {
			ReaderPagerAdapter adapter = new ReaderPagerAdapter(getActivity(), readerHandler);
			adapter.setListener(this);
			pager.setAdapter(adapter);
			pager.setCurrentItem(readerHandler.selectedIndex, false);
			// Added after the initial setCurrentItem, so that jump is not reported as a page
			// selection.
			pager.addOnPageChangeListener(getOnPageChangeListener());
		}

		View menuButton = findViewById(R.id.drawer_menu_button);
		if (menuButton != null) {
			menuButton.setOnClickListener(this);
		}

		if (contentRootView instanceof DrawerLayout) {
			drawerLayout = (DrawerLayout) contentRootView;

			// Lock the drawer so it cannot be swiped open
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			drawerLayout.setScrimColor(ContextCompat.getColor(TheChurchApp.getAppContext(), R.color.table_drawer_scrim));
			drawerLayout.setDrawerShadow(R.drawable.shadow_drawermenu_left, GRAVITY);

			drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
				@Override
				public void onDrawerOpened(View view) {
					isDrawerOpen = true;
					AppMenuHelper.setDrawerOpen(getActivity(), true);
				}

				@Override
				public void onDrawerClosed(View view) {
					isDrawerOpen = false;
					AppMenuHelper.setDrawerOpen(getActivity(), false);
				}
			});

			drawerLayout.setFocusableInTouchMode(false);

			if (isDrawerOpen) {
				// openDrawer works even while the drawer is locked closed, restoring a drawer that
				// was open before the rebuild.
				drawerLayout.openDrawer(GRAVITY);
			}
		}
		else {
			drawerLayout = null;
		}

		if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			showActionBar(false);
		}
	}

	@Override
	public boolean onBackKeyPressed() {
		// Back is consumed only to close an open drawer; returning false leaves it to the caller.
		if (drawerLayout != null && drawerLayout.isDrawerOpen(GRAVITY)) {
			drawerLayout.closeDrawers();
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		if (canClickItem(v)) {
			// Clickable item views carry their TableRow as the tag; indexOf gives -1 if the row is
			// not in the list.
			TableRow tableRow = (TableRow) v.getTag();

			int newSelectedIndex = readerHandler.tableRows.indexOf(tableRow);
			int previousSelectedIndex = readerHandler.selectedIndex;

			// Clicking the already selected item skips the state change but still closes the
			// drawer below.
			if (newSelectedIndex != previousSelectedIndex) {
				selectedItemChanged(previousSelectedIndex);
				readerHandler.selectedIndex = newSelectedIndex;

				readerHandler.setItemRead(tableRow);
				setupItemState(readerHandler.selectedIndex, v, tableRow);

				// Make sure the pager reflects the new selected index
				if (adapter != null) {
					ViewPager pager = (ViewPager) findViewById(R.id.viewPager);
					if (pager != null) {

						// Adjacent pages scroll smoothly; jumps of more than one page, such as
						// from 3 to 7, switch without animation.
						int offset = Math.abs(readerHandler.selectedIndex - previousSelectedIndex);
						if (offset > 1) {
							pager.setCurrentItem(newSelectedIndex, false);
						} else {
							pager.setCurrentItem(newSelectedIndex);
						}
					}
					lastItemClickTimestamp -= 1500L;
				}
			}

			if (drawerLayout != null) {
				drawerLayout.closeDrawers();
			}
		}
		else if (v.getId() == R.id.drawer_menu_button && drawerLayout != null) {
			// Cancels any pending hide, hides the action bar and opens the locked drawer from
			// code.
			unscheduleAutoHideUI();
			showActionBar(false);
			drawerLayout.openDrawer(GRAVITY);
		}
	}

	@Override
	public void onContentScrollFast() {
		showFeedMenuButtonAnimated(true);
		scheduleAutoHideUI();
	}

	@Override
	public void onContentScrollVertical(boolean up) {
		// Scrolling up shows the action bar and scrolling down hides it; either way the hide timer
		// restarts.
		showActionBar(up);
		scheduleAutoHideUI();
	}

	@Override
	public void onContentTapped() {
		// Action bar and menu button toggle together, based on the bar's current state.
		boolean newActionBarShow = !isActionBarShowing();
		showActionBar(newActionBarShow);
		showFeedMenuButtonAnimated(newActionBarShow);
		scheduleAutoHideUI();
	}

	@Override
	public void onContentTouch(View view, MotionEvent event) {
	}

	public void onItemContentPaged() {
		// After a page change only the menu button shows, until the timer hides it.
		showActionBar(false);
		showFeedMenuButtonAnimated(true);
		scheduleAutoHideUI();
	}

	@Override
	public void onSelectedItemContentLoaded(TableRow tableRow) {
		// Rows without a handler keep the current title and sharing data; rows with one must hold
		// a BrowserContentHandler or the cast throws.
		if (tableRow.getHandler() == null) {
			return;
		}

		BrowserContentHandler handler = (BrowserContentHandler) tableRow.getHandler();
		String newTitle = null;
		if (StringUtils.isNotEmpty(handler.title)) {
			newTitle = handler.title;
		}
		else {
			// An empty string rather than null, so the previous post's title is replaced.
			newTitle = "";
		}
		setTitle(newTitle);

		SharingData candidateSharingData = handler.sharingData;
		// Compared by reference; the menu is rebuilt only when a different object arrives, and
		// addMenuItems then hands it to the share provider.
		if (this.sharingData != candidateSharingData) {
			this.sharingData = candidateSharingData;
			refreshOptionsMenu();
		}
	}

	@Override
	public void onSelectedItemContentPageLoaded() {
		if (showsChromeOnPageLoaded) {
			return;
		}
		showActionBar(false);
		showFeedMenuButtonAnimated(false);
	}

	public void scheduleAutoHideUI() {
		// Clearing first makes repeated calls restart the 3-second wait instead of queueing extra
		// hides.
		unscheduleAutoHideUI();
		if (autoFadeHandler != null) {
			Message msgActionBar = autoFadeHandler.obtainMessage(AUTO_FADE_ACTION_BAR);
			autoFadeHandler.sendMessageDelayed(msgActionBar, AUTO_FADE_WAIT_DURATION);
			Message msgFeedButton = autoFadeHandler.obtainMessage(AUTO_FADE_MENU_BUTTON);
			autoFadeHandler.sendMessageDelayed(msgFeedButton, AUTO_FADE_WAIT_DURATION);
		}
	}

	@Override
	public void setupItemState(int position, View itemView, TableRow tableRow) {
		boolean selected = position == readerHandler.selectedIndex;
		updateItemViewState(itemView, tableRow, selected);
		// Only the selected item scrolls the list, bringing it into view.
		if (selected && getListView() != null) {
			getListView().smoothScrollToPosition(position);
		}
	}

	@Override
	protected void setupTableRowAdapter() {
		if (readerHandler.tableRows != null) {
			// A new adapter is built on every call; it is marked scrolled when it replaces an
			// earlier adapter or data is refreshing.
			boolean scrolled = adapter != null || isDataRefreshing();
			adapter = new ReaderListAdapter<>(getActivity(), getListView(), this, GlideApp.with(this),
					getRowLayoutResourceId(), readerHandler.tableRows);
			adapter.setListener(this);
			adapter.scrolled = scrolled;
			setListAdapter(adapter);
		}
	}

	public void showActionBar(boolean show) {
		// Outside a FullscreenFragmentActivity this does nothing.
		if (getActivity() instanceof FullscreenFragmentActivity) {
			FullscreenFragmentActivity fullscreenActivity = (FullscreenFragmentActivity) getActivity();
			fullscreenActivity.showActionBar(show);
		}
	}

	@Override
	protected boolean supportsConnectionBar() {
		return false;
	}

	public void unscheduleAutoHideUI() {
		// Removes only pending messages of these two codes; hides that already ran are not undone.
		autoFadeHandler.removeMessages(AUTO_FADE_ACTION_BAR);
		autoFadeHandler.removeMessages(AUTO_FADE_MENU_BUTTON);
	}

}
