/*
 * Holds one row of a PopupListDialog: an id, label and icon resource ids, and enabled and checked
 * flags.
 */
package com.lanmetra.widgets;

public class PopupItem {
	int itemId;
	int labelRes;
	int iconRes;
	boolean enabled = true;
	boolean checked = false;
	/**
	 * Set by PopupListDialog.addItem. While null, the setters change values without any redraw.
	 */
	PopupListDialog owner = null;

	public PopupItem() {
	}
	
	public PopupItem(int itemId, int labelRes, int iconRes) {
		this.itemId = itemId;
		this.labelRes = labelRes;
		this.iconRes = iconRes;
	}

	public PopupItem(int itemId, int labelRes, int iconRes, boolean checked) {
		this.itemId = itemId;
		this.labelRes = labelRes;
		this.iconRes = iconRes;
		this.checked = checked;
	}

	private void notifyOwner() {
		if (owner != null)
			owner.refresh();
	}
	
	public void setIconRes(int iconRes) {
		// The change check means setting an unchanged value does not trigger a redundant list
		// refresh. The same applies to the other setters.
		if (this.iconRes != iconRes) {
			this.iconRes = iconRes;
			notifyOwner();
		}
	}
	
	public void setChecked(boolean checked) {
		if (this.checked != checked) {
			this.checked = checked;
			notifyOwner();
		}
	}
	
	public boolean isChecked() {
		return checked;
	}
	
	public void setLabelRes(int labelRes) {
		if (this.labelRes != labelRes) {
			this.labelRes = labelRes;
			notifyOwner();
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getIconRes() {
		return iconRes;
	}
	
	public int getItemId() {
		return itemId;
	}
	
	public int getLabelRes() {
		return labelRes;
	}
}
