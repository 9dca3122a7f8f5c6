/*
 * Reuses ReaderCellAdapter's cell machinery with a single cell spec and a single one-cell group,
 * so every cell is one list row of the given layout at reader_list_row_height. After the base
 * binding, the optional listener gets the row's position, view and TableRow to set its state.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.glide.GlideRequests;

import java.util.List;

/**
 * The post list in the reader's drawer: one post a row, each in the given row layout. As a row is
 * bound, the listener sets up its read and selected state.
 */
public class ReaderListAdapter<T> extends ReaderCellAdapter<T> {

	public interface ReaderListAdapterListener {
		void setupItemState(int position, View itemView, TableRow tableRow);
	}

	private ReaderListAdapterListener listener = null;

	public ReaderListAdapter(FragmentActivity activity, ListView listView, View.OnClickListener onClickListener,
			GlideRequests imageLoader, int rowLayoutResourceId, List<T> items) {
		super(activity, listView, onClickListener, imageLoader, rowLayoutResourceId, items);
	}

	public void setListener(ReaderListAdapterListener listener) {
		this.listener = listener;
	}

	@Override
	protected void bindRow(int position, View dataView, T rowData) {
		super.bindRow(position, dataView, rowData);
		// The item is cast to TableRow here, so once a listener is set the items must be
		// TableRows.
		if (listener != null && rowData != null) {
			listener.setupItemState(position, dataView, (TableRow) rowData);
		}
	}

	@Override
	protected CellSpec[] getCellSpecs() {
		if (cellSpecs == null) {
			// Built once and cached; the one spec uses the layout passed to the constructor.
			cellSpecs = new CellSpec[] { new CellSpec(layoutResId, 0) };
		}
		return cellSpecs;
	}

	@Override
	protected CellGroup[] getCellGroups() {
		if (cellGroups == null) {
			// One cell per group, so each group is one row of the list.
			cellGroups = new CellGroup[] { new CellGroup(R.layout.reader_cell_group_1, 1, R.dimen.reader_list_row_height) };
		}
		return cellGroups;
	}
}
