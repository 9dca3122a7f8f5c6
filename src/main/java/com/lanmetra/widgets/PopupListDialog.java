/*
 * Shows PopupItems as rows of a ListView inside a width-limited bottom sheet. The constructor
 * inflates the sheet and wires the list to a lazily created adapter. Items added through addItem
 * point back to this dialog, so their setters trigger refresh and the list redraws. Tapping a row
 * hands the item to the listener, and the sheet closes unless the listener claims the tap.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ViewUtils;

public class PopupListDialog extends MaxWidthBottomSheetDialog implements AdapterView.OnItemClickListener {
	private Context context = null;
	private PopupAdapter adapter = null;
	private ItemSelectListener listener = null;

	private class PopupAdapter extends ArrayAdapter<PopupItem> {
		
		public PopupAdapter(Context context) {
			super(context, 0);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A position past the adapter's count yields no view instead of an out-of-range
			// lookup.
			if (position >= getCount())
				return null;
			
			View currentView = convertView;
			// Recycled rows are reused and fully rebound below, so every field is set on each
			// call.
			if (currentView == null)
				currentView = ViewUtils.inflate(R.layout.popuplist_item, null, getContext());

			PopupItem popupItem = getItem(position);
			
			CheckBox icon = currentView.findViewById(R.id.icon);
			icon.setChecked(popupItem.isChecked());

			// An icon resource of 0 or less means no icon, and the checkbox is removed from the
			// layout. For example, an item built with iconRes 0 shows only its label.
			if (popupItem.getIconRes() > 0) {
				icon.setVisibility(View.VISIBLE);
				icon.setButtonDrawable(popupItem.getIconRes());
				// The icon is tinted with the current instance's tint colour on every bind.
				ViewUtils.setTint(icon, ColorUtils.toColorStateList(ApplicationInstance.getCurrentInstance().getTintColor()));
			} else
				icon.setVisibility(View.GONE);
			
			TextView label = currentView.findViewById(R.id.label);
			label.setText(popupItem.getLabelRes());
			// The selected state mirrors checked, so the label can style itself through selector
			// states.
			label.setSelected(popupItem.isChecked());

			currentView.setEnabled(popupItem.isEnabled());

			return currentView;
		}
	};
	
	// PUBLIC

	public interface ItemSelectListener {
		public boolean onItemSelected(PopupListDialog dialog, PopupItem item);
	}

	
	public PopupListDialog(Context context) {
		super(context);
		// This must be assigned before getAdapter is called below, because the adapter is built
		// from this field.
		this.context = context;

		
		setContentView(R.layout.bottom_sheet);
		ListView list = findViewById(android.R.id.list);
		if (list != null) {
			list.setAdapter(getAdapter());
			list.setOnItemClickListener(this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The listener returns true to keep the sheet open. For example, a false return, no
		// listener, or a position outside 0..count-1 all leave used false, so the sheet is
		// dismissed.
		boolean used = false;
		if (position >= 0 && position < getAdapter().getCount() && listener != null)
			used = listener.onItemSelected(this, getItem(position));
		if (!used)
			dismiss();
	}
	
	public void setItemSelectListener(ItemSelectListener listener) {
		this.listener = listener;
	}
	
	public void addItem(PopupItem item) {
		// This back-reference lets later setter changes on the item refresh this dialog's list.
		item.owner = this;
		getAdapter().add(item);
	}

	public PopupItem getItem(int position) {
		// Returns null when the position is at or beyond the item count.
		if (getAdapter().getCount() > position)
			return getAdapter().getItem(position);
		else
			return null;
	}

	public void clear() {
		getAdapter().clear();
	}

	public int getCount() {
		return getAdapter().getCount();
	}

	public void refresh() {
		getAdapter().notifyDataSetChanged();
	}

	// PRIVATE

	private PopupAdapter getAdapter() {
		// The adapter is created on first use so that every public method shares a single
		// instance.
		if (adapter == null)
			adapter = new PopupAdapter(context);
		
		return adapter;
	}
}
