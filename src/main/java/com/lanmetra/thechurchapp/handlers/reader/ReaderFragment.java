/*
 * Shows a ReaderHandler's rows in a ReaderCellAdapter and acts as the click listener of every
 * cell. A click marks the row read in the handler. It then navigates to a copy of the handler with
 * showsPost set and selectedIndex at the tapped row, so the copy builds the post pager instead of
 * this list. The adapter is rebuilt each time the table adapter is set up, and the scroll position
 * is restored after the content is initialized.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.annotation.SuppressLint;
import android.view.View;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableFragment;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.glide.GlideApp;

/**
 * The reader's list of posts, laid out in magazine cells by ReaderCellAdapter. Tapping a post marks
 * it read and opens the post pager (ReaderPostFragment) at it.
 */
public class ReaderFragment extends TableFragment implements View.OnClickListener {

	/**
	 * Non-null once a list has been shown, which setupTableRowAdapter uses to tell a rebuild from
	 * the first showing.
	 */
	private ReaderCellAdapter<TableRow> cellAdapter = null;

	public ReaderFragment() {
	}

	@SuppressLint("ValidFragment")
	public ReaderFragment(NavigationHandler navigationHandler) {
		super(navigationHandler);
	}

	/**
	 * Only posts (views tagged with their TableRow) count as items.
	 */
	@Override
	protected boolean canClickItem(View v) {
		return v.getTag() instanceof TableRow && super.canClickItem(v);
	}

	/**
	 * The row layout of the post list in the post pager's drawer.
	 */
	@Override
	public int getRowLayoutResourceId() {
		return R.layout.reader_list_row;
	}

	@Override
	public void initializeContent() {
		super.initializeContent();
		// Runs after the superclass setup, so the restored position applies to the content it
		// prepared.
		loadScrollPosition();
	}

	@Override
	public void onClick(View v) {
		if (canClickItem(v)) {
			ReaderHandler readerHandler = (ReaderHandler) handler;
			TableRow tableRow = (TableRow) v.getTag();
			readerHandler.setItemRead(tableRow);

			// A copy, so the list's own handler keeps showsPost false and its list fragment;
			// indexOf gives the tapped row's position in tableRows.
			ReaderHandler postHandler = (ReaderHandler) readerHandler.copy();
			postHandler.selectedIndex = readerHandler.tableRows.indexOf(tableRow);
			postHandler.showsPost = true;
			postHandler.navigate(getActivity());
		}
	}

	@Override
	protected void setupTableRowAdapter() {
		ReaderHandler readerHandler = (ReaderHandler) handler;
		// Without rows no adapter is set, and the list stays as it is.
		if (readerHandler.tableRows != null) {
			// Cells already on show are not animated in again.
			boolean scrolled = cellAdapter != null || isDataRefreshing();
			cellAdapter = new ReaderCellAdapter<>(getActivity(), getListView(), this, GlideApp.with(this),
					getRowLayoutResourceId(), readerHandler.tableRows);
			cellAdapter.scrolled = scrolled;
			setListAdapter(cellAdapter);
		}
	}
}
