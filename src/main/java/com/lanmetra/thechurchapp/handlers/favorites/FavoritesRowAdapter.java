/*
 * Shows the favorites list. The items are the APPS table handler's rows, with a "FAVORITES" header
 * row put first when search is disabled. After registerReceiver, each "favoritesEvent" local
 * broadcast of type REFRESHED rebuilds the items, but only while the host activity is alive.
 * bindRow styles each row: height, icon, home marker, and a name style picked by header/checked
 * state. Each registerReceiver call should be matched by an unregisterReceiver call.
 */
package com.lanmetra.thechurchapp.handlers.favorites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.handlers.table.TableRowAdapter;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.glide.GlideRequests;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class FavoritesRowAdapter<T> extends TableRowAdapter<T> {
	public FavoritesRowAdapter(Context context, GlideRequests imageLoader) {
		super(context, imageLoader, R.layout.favorites_item, new ArrayList<T>());
		// The superclass starts with an empty list, and the real items are set once construction
		// has finished.
		setItems(buildItems());
	}

	/**
	 * Only REFRESHED triggers work. Even then, the items are rebuilt only if the context is a
	 * BaseActivity that reports itself alive, so a broadcast arriving after teardown does not
	 * rebind views.
	 */
	private FavoritesHandler.FavoritesEventType handleFavoritesEvent(Intent intent) {
		FavoritesHandler.FavoritesEventType eventType = (FavoritesHandler.FavoritesEventType)intent.getSerializableExtra("eventType");
		switch (eventType) {
		case REFRESHED: {
			if (getContext() instanceof BaseActivity && ((BaseActivity)getContext()).isActivityAlive()) {
				setItems(buildItems());
			}

			break;
		}
		}

		return eventType;
	}

	/**
	 * Uses a raw list so TableRow instances can be returned as List<T>. If the APPS handler has no
	 * rows, the result is empty, or holds only the header row.
	 */
	private List<T> buildItems() {
		List items = new ArrayList();
		List<TableRow> tableRows = TableDataManager.getInstance().getHandler(TableDataType.APPS).tableRows;

		if (tableRows != null) {
			items.addAll(tableRows);
		}

		//make this item first if needed
		if (!ApplicationInstance.getSearchProviderInstance().isSearchEnabled()) {
			// bindRow treats any row whose getHandler() is null as a header.
			TableRow row = new TableRow();
			row.setName("FAVORITES");
			items.add(0, (T) row);
		}

		return items;
	}

	@Override
	protected void bindRow(int position, View view, T object) {
		// Items that are not TableRows are skipped, and their view keeps whatever it last showed.
		if (!(object instanceof TableRow)) {
            return;
        }

		TableRow row = (TableRow)object;

		if (row == null) {
			row = new TableRow();
		}

		ActionHandler handler = row.getHandler();
		// isHeader picks the header height, hides the indicator, and picks the header text style
		// and letter spacing.
		boolean isHeader = (handler == null);

		View rowContainer = view.findViewById(R.id.row_container);

		// Set dimensions
		if (rowContainer != null) {
			int heightResId = (isHeader ? R.dimen.favorites_item_header_height : R.dimen.favorites_item_height);
			android.view.ViewGroup.LayoutParams params = rowContainer.getLayoutParams();
			params.height = dimenToPixels(heightResId);
			rowContainer.setLayoutParams(params);
		}

		// show indicator for non-header rows
		ImageView rowIndicator = view.findViewById(R.id.row_indicator);
		ViewUtils.setVisible(rowIndicator, !isHeader);

		// load icon image
		int dimen = TheChurchApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.favorites_icon_size);
		// Asks for a square image at the icon pixel size. A null URL is passed on to loadCellImage
		// as a null string.
		URL url = row.getOptimalUrl(dimen, dimen, null);
		String sUrl = (url == null ? null : url.toString());
		loadCellImage(position, rowIndicator, sUrl);

		//set home indicator
		boolean isHome = (sUrl != null && (row.getHandler() instanceof AppHandler) && ((AppHandler)row.getHandler()).isHome);
		ViewUtils.setVisible(view.findViewById(R.id.home_indicator), isHome);
		ViewUtils.setVisible(view.findViewById(R.id.home_indicator_shadow), isHome);

		// set name
		ViewUtils.setText(view, R.id.row_name, row.getName(), false);

		// set checked style
		boolean checked = (position == selectedPosition && !isHeader);
		TextView title = view.findViewById(R.id.row_name);

		if (title != null) {
			// The appearance is applied before the text colour. setTextAppearance can replace the
			// colour, so reversing these two calls would lose the palette accent.
			TextViewCompat.setTextAppearance(title, isHeader ? R.style.FavoritesItemTitle_Header : (checked ? R.style.FavoritesItemTitle_Checked : R.style.FavoritesItemTitle));
			ColorPalette palette = ApplicationInstance.getRootInstance().displayOptions.getPalette("theme");
			title.setTextColor(ColorUtils.parseColor(checked ? palette.primaryAccent : palette.secondaryAccent));

			//letter-spacing for headers
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				title.setLetterSpacing(isHeader ? 0.1f : 0.0f);
			}
		}
	}


	/////////////////////
	// BroadcastReceiver
	/////////////////////

	// intent handlers for when events are received
	private BroadcastReceiver favoritesReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The returned event type is not used here.
			handleFavoritesEvent(intent);
		}
	};


	////////////
	// Receivers
	////////////

	// register receiver
	public void registerReceiver() {
		// Registers on the application context's LocalBroadcastManager for the "favoritesEvent"
		// action. The receiver stays registered until unregisterReceiver is called.
		LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(favoritesReceiver, new IntentFilter("favoritesEvent"));
	}

	// unregister receiver
	public void unregisterReceiver() {
		LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(favoritesReceiver);
	}
}
