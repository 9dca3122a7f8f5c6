/*
 * Binds list items, expected to be TableRow objects, into a row layout holding a name, a subtitle
 * and a leading indicator. For each row, getSectionType decides what the indicator shows: an image
 * when the row's image set yields a URL for the thumbnail size, else the position number, else a
 * short month and day, else nothing. It then sets visibility, text, tint and background colour to
 * match that choice. Protected hooks such as supportsType, isAllowedType, isPlaceholderShown and
 * the size and colour getters let subclasses change these choices without rewriting the binding.
 * Selection uses a checked array and an optional action mode, and clearSelection resets both.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.BaseArrayAdapter;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.SortMode;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.CacheManager;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewHelper;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.glide.GlideRequests;
import com.lanmetra.util.glide.GlideImages;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

public class TableRowAdapter<T> extends BaseArrayAdapter<T>{
	public int							selectedPosition = 0;
	/**
	 * Must be assigned before countChecked or clearSelection run, as both iterate it.
	 */
	protected boolean[]					checked;
	protected ActionMode 				actionMode = null;
	
	protected GlideRequests 			imageLoader = null;
	protected int 						layoutResId;
	
	public boolean hasActionMode() {
		return actionMode != null;
	}

	public int countChecked()
	{
		int count = 0;
		for(boolean b:checked)
		{
			if(b)count++;
		}
		return count;
	}
	
	protected boolean isNameBold() {
		return false;
	}
	
	public TableRowAdapter(Context context, GlideRequests imageLoader, int layoutResId, List<T> items) {
		super(context, layoutResId, items);
		this.imageLoader = imageLoader;
		this.layoutResId = layoutResId;
	}
	
	/*
	 * Converts a dimension resource to pixels.
	 */
	protected int dimenToPixels(int resourceId){
		return (int)getContext().getResources().getDimension(resourceId);
	}
	protected int getThumbnailHeight(){
		return dimenToPixels(R.dimen.table_row_thumbnail_height);
	}
	protected int getThumbnailWidth(){
		return dimenToPixels(R.dimen.table_row_thumbnail_width);
	}
	
	protected float getItemScale() {
		// Scale passed to applyThumbnailStyle for the placeholder block.
		return .7f;
	}

	/**
	 * Size of the coloured block that stands in for the image.
	 */
	protected int getLoaderWidth() {
		return getThumbnailWidth();
	}

	protected int getLoaderHeight() {
		return getThumbnailHeight();
	}

	/**
	 * False leaves the thumbnail as its layout gives it, with no coloured block.
	 */
	protected boolean isPlaceholderShown() {
		return true;
	}
	
	protected int getAccentColor() {
		return ApplicationInstance.getThemePalette().getBlockAccentColor();
	}
	
	protected int getBlockColor() {
		return ColorUtils.parseColor(ApplicationInstance.getThemePalette().block);
	}
	
	protected int getLoaderContainerId() {
		return R.id.logo_loader_container;
	}
	
	protected void loadCellImage(final int position, final ImageView imageView, final String imageUrl){
		GlideImages.load(imageUrl, imageLoader).into(imageView);
	}
	
	/**
	 * When the indicator is not an image, any Glide request on the recycled image view is cleared,
	 * so an earlier row's picture does not stay on it.
	 */
	protected void applyCellTint(int position, View view, ImageView imageView, ImageSet.ImageSpec imageSpec, boolean isVisible){
		String imageUrl = null;
		if (imageSpec != null && imageSpec.url != null)
			imageUrl = imageSpec.url.toString();

		if(isVisible){
			loadCellImage(position, imageView, imageUrl);
			ViewHelper.setVisibility(view, View.VISIBLE);
		} else {
			if(imageView != null){
				imageLoader.clear(imageView);
			}
			ViewHelper.setVisibility(view, View.GONE);
		}
	}
	
	protected boolean supportsType(SortMode type) {
		return true;
	}
	
	/*
	 * Child classes can override this to restrict what types of sort mode indicators are allowed to be used and thus change row coloring.
	 */
	protected boolean isAllowedType(SortMode type) {
		// Types rejected here get a transparent indicator background in getSectionType; in this
		// base class those are POSITION, DATE and NONE.
		return type == SortMode.DEFAULT || type == SortMode.IMAGE;
	}
	
	protected boolean isCellAnimated() {
		return true;
	}
	
	protected SortMode getSectionType(int position, View view, T object){
		if(!(object instanceof TableRow)) return SortMode.NONE;
		final TableRow row = (TableRow)object;
		SortMode type = SortMode.DEFAULT;
		
		ImageView thumbnail = view.findViewById(R.id.row_thumbnail);
		
		// The thumbnail's layout width and height, after fillSize, decide which image in the row's
		// set is requested.
		Point size = new Point(thumbnail.getLayoutParams().width, thumbnail.getLayoutParams().height);
		CacheManager.getInstance().fillSize(size);
		
		ImageSet.ImageSpec imageSpec = row.getOptimalImageSpec(size.x, size.y, null);
		
		// Priority is image, then position, then date, then none. With the base supportsType every
		// row gets one of these, and DEFAULT remains only when a subclass rejects NONE.
		if(imageSpec != null && imageSpec.url != null)
		{
			type = SortMode.IMAGE;
		}
		else if(!StringUtils.isNullOrEmpty(row.getPosition()) && supportsType(SortMode.POSITION))
		{
			type = SortMode.POSITION;
		}
		else if(row.getDate() != null && supportsType(SortMode.DATE))
		{
			type = SortMode.DATE;
		}
		else if(supportsType(SortMode.NONE))
		{
			type = SortMode.NONE;
		}
		
		// A recycled view may still be running an animation from its previous row, so it is
		// stopped before the new state is applied.
		if(thumbnail != null){
			if(thumbnail.getAnimation() != null) {
				thumbnail.getAnimation().cancel();
				thumbnail.getAnimation().reset();
			}
			thumbnail.clearAnimation();
		}

		applyCellTint(position, view, thumbnail, imageSpec, type == SortMode.IMAGE);
		ViewUtils.setVisible(view.findViewById(R.id.row_thumbnail_shadow), type == SortMode.IMAGE);

		TextView positionView = view.findViewById(R.id.row_position);
		if(positionView != null){
			if(type == SortMode.POSITION){
				positionView.setText(row.getPosition());
				positionView.setVisibility(View.VISIBLE);

				int textSizeResId = R.dimen.table_row_indicator_position_text_size;
				// Positions longer than two characters, such as "100", use the smaller text size
				// except on tablets.
				if (row.getPosition().length() > 2 && !DeviceUtils.isTablet()) {
					textSizeResId = R.dimen.table_row_indicator_position_text_size_small;
				}
				positionView.setTextSize(ViewUtils.getTextSize(getContext(), textSizeResId));
			} else {
				positionView.setVisibility(View.GONE);
			}
		}

		String monthStr = null;
		String dayOfMonthStr = null;
		if(type == SortMode.DATE)
		{
			SimpleDateFormat formatter = new SimpleDateFormat();
			// All-day dates are formatted in the row's own time zone when it names one; other
			// dates use the device's default zone.
			if (row.isAllDay() && StringUtils.hasText(row.getTimeZone())) {
				formatter.setTimeZone(TimeZone.getTimeZone(row.getTimeZone()));
			}
			formatter.applyPattern("MMM");
			// The month is the abbreviated name in upper case and the day has no leading zero, for
			// example "MAR" and "7". Both stay null for other types, and null is what setText
			// receives.
			monthStr = formatter.format(row.getDate()).toUpperCase();
			formatter.applyPattern("d");
			dayOfMonthStr = formatter.format(row.getDate());
		}
		ViewUtils.setText(view, R.id.row_month, monthStr, true);
		ViewUtils.setText(view, R.id.row_dayOfMonth, dayOfMonthStr, true);

		// Show block if there is an image or it is the default sort mode
		boolean showBlock = type == SortMode.DEFAULT || type == SortMode.IMAGE;
		// Use the image color only for image thumbnails that provide one
		boolean showImageColor = type == SortMode.IMAGE && imageSpec != null && imageSpec.color != null;

		if(showBlock && isPlaceholderShown()){
			// The resource colour is used only when the image spec carries its own colour;
			// otherwise the theme accent colour seeds the placeholder.
			int initialColor = ContextCompat.getColor(TheChurchApp.getAppContext(), R.color.average_color_accent);
			// Without an image color, fall back to the accent color
			if(!showImageColor) {
				initialColor = getAccentColor();
			}
			ViewHelper.applyThumbnailStyle(imageLoader, view,
					getLoaderWidth(), getLoaderHeight(), initialColor, getItemScale(), isCellAnimated());
		}
		ViewHelper.setVisibility(view, showBlock ? View.VISIBLE : View.GONE);

		// Color the loader container
		View indicatorView = view.findViewById(getLoaderContainerId());
		if(indicatorView != null){
			// Image rows that have a colour use it, other rows use the theme block colour, and
			// types rejected by isAllowedType become transparent.
			int color = showImageColor ? ColorUtils.parseColor(imageSpec.color) : getBlockColor();
			if(!isAllowedType(type)) color = Color.TRANSPARENT;
			if(indicatorView instanceof CardView) {
				((CardView) indicatorView).setCardBackgroundColor(color);
			} else {
				indicatorView.setBackgroundColor(color);
			}
		}

		// Show the indicator unless the type is NONE
		boolean showIndicator = type != SortMode.NONE;
		ViewUtils.setVisible(view.findViewById(R.id.row_indicator), showIndicator);
		
		return type;
	}
	
	protected void bindRow(int position, View view, T object){
		if(!(object instanceof TableRow)) return;
		TableRow row = (TableRow)object;
		if(row == null) row = new TableRow();
		// The row is stored as the view's tag, so code holding only the view can find its row.
		view.setTag(row);
		ViewUtils.setText(view, R.id.row_name, row.getName(), isNameBold());
		ViewUtils.setText(view, R.id.row_alt, row.getAlternative(), true);

		getSectionType(position, view, object);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
	        convertView = ViewUtils.inflate(layoutResId, null, getContext());
		}

		try
		{
			// A missing resource while binding is logged, and the partly bound view is still
			// returned.
			bindRow(position, convertView, this.getItem(position));
		}
		catch(Resources.NotFoundException e)
		{
			Log.e("TableRowAdapter", e.toString());
		}
		
		return convertView;
	}
	
	public void clearSelection()
	{
		if(actionMode != null) {
			// actionMode is cleared before finish, so hasActionMode already reports false and a
			// nested clearSelection from the mode's callbacks does not finish it again.
			ActionMode finishingMode = actionMode;
			actionMode = null;
			finishingMode.finish();
		}
		if(countChecked()>0)
		{
			// The list is redrawn only when something was checked.
			Arrays.fill(checked, false);
			this.notifyDataSetChanged();
		}
	}
	
}
