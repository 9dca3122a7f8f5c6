/*
 * Holds one table row as read from JSON by Gson: title, subtitle, ordered action handlers, a
 * position string, a date with time zone and all-day flag, and an image set, plus a thumbnail URL
 * set in code. Image lookups go to the image set when there is one and otherwise fall back to the
 * thumbnail URL. The first action serves as the row's handler, and the first ShareHandler among
 * the actions supplies its sharing data. Rows order by compareTo on their numeric position,
 * largest first, or by TIMESTAMP_ORDER on date, earliest first.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.ActionAdapterFactories;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerAdapter;
import com.lanmetra.thechurchapp.handlers.common.ImageAdapterFactories;
import com.lanmetra.thechurchapp.handlers.common.ListAdapterFactories;
import com.lanmetra.thechurchapp.handlers.common.ViewAdapterFactories;
import com.lanmetra.thechurchapp.handlers.sharing.ShareHandler;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.json.GsonTypeAdapters;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class TableRow implements Comparable<TableRow>
{
	private static final int 													HASH_CODE_EMPTY = 0;

	@Expose @SerializedName(value="title") private String 						name = null;
	@Expose @SerializedName(value="subtitle") private String 	 	 			alternative;
	@Expose public List<ActionHandler> 											actions;
	@Expose private String 														position = null;
	@Expose @SerializedName(value="sapid") public String						sapId;
	@Expose private Date														date;
	@Expose private boolean														allDay = false;
	@Expose private String 														timeZone;
	@Expose private ImageSet													images;
	
    private URL 																thumbnailUrl;
    
	private int 																hashCode = 0;
	
	/**
	 * Clears the row for refilling. Position becomes an empty string rather than null, and images
	 * and sapId are kept.
	 */
	public void reuse()
	{
		this.name = null;		
		this.alternative = null;		
		this.actions = null;
		this.position = "";
		this.date = null;
		this.timeZone = null;
		this.allDay = false;
		this.thumbnailUrl = null;
	}
	
	/**
	 * A shallow copy: the actions list is shared with the original, and images and sapId are not
	 * carried over.
	 */
	public TableRow copy()
	{
		TableRow copy = new TableRow();
		copy.name = name;
		copy.alternative = alternative;
		copy.actions = actions;
		copy.position = position;
		copy.date = date;
		copy.allDay = allDay;
		copy.timeZone = timeZone;
		copy.thumbnailUrl = thumbnailUrl;
		return copy;
	}
	
	public List<ActionHandler> getActions() {
		return actions;
	}

	public String getAlternative() {
		return alternative;
	}
	
	public URL getThumbnailUrl() {
		return thumbnailUrl;
	}
	
	public void setThumbnailUrl(URL url) {
		thumbnailUrl = url;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setAlternative(String alternative) {
		this.alternative = alternative;
	}
	
	public SharingData getSharingData() {
		List<ActionHandler> actions = getActions();
		// Returns sharing data for the first ShareHandler in list order, or null when there is
		// none.
		if(actions == null || actions.size()<1) return null;
		for(ActionHandler action:actions) {
			if(action instanceof ShareHandler)
			{
				SharingData sharingData = new SharingData();
				sharingData.setHandler((ShareHandler)action);
				return sharingData;
			}
		}
		return null;
	}
	
	public boolean isAllDay() {
		return allDay;
	}
	
	public Date getDate() {
		return date;
	}
	
	public void setDate(Date date) {
		this.date = date;
	}
	
	public ImageSet.ImageSpec getOptimalImageSpec(int width, int height, String defaultSizeKey)
	{
		ImageSet.ImageSpec spec;
		if(images != null) {
			spec = images.getOptimalImageSpec(width, height, defaultSizeKey);
		}
		else
		{
			// Without an image set, a spec holding only thumbnailUrl is returned, so this branch
			// never gives null.
			spec = new ImageSet.ImageSpec();
			spec.url = thumbnailUrl;
		}
		return spec;
	}
	
	public URL getOptimalUrl(int width, int height, String defaultSizeKey) {
		if(images != null) return images.getOptimalUrl(width, height, defaultSizeKey);
		return thumbnailUrl;
	}
	
	public String getOptimalKey(int maxWidth, int maxHeight,
			String defaultSizeKey) {
		return images == null ? null : images.getOptimalKey(maxWidth, maxHeight, defaultSizeKey);
	}
	
	public void setAssetKey(String keyStr) 
	{
		// Blank keys are ignored, and a key already held by a spec is not added twice, so calling
		// this repeatedly with "a" leaves one spec for it.
		if(!StringUtils.hasText(keyStr)) return;
		
		if(images == null) images = new ImageSet();
		boolean keysMatch = false;
		for(ImageSet.ImageSpec spec : images) {
			if(keyStr.equals(spec.imageCacheKey)) {
				keysMatch = true;
				break;
			}
		}
		if(!keysMatch) {
			ImageSet.ImageSpec newSpec = new ImageSet.ImageSpec();
			newSpec.imageCacheKey = keyStr;
			images.add(newSpec);
		}
	}

	@Override
	public String toString() {
		return name;
	}
	
	/**
	 * Replaces the first action and keeps the rest: with actions [A, B], setHandler(C) gives [C,
	 * B], and an empty or missing list becomes [C].
	 */
	public void setHandler(ActionHandler h) {
		if(actions == null)
		{
			actions = new ArrayList<ActionHandler>();
		}
		else if(actions.size()>0)
		{
			actions.remove(0);
		}
		actions.add(0, h);
	}

	public ActionHandler getHandler() {
		if(actions == null || actions.size()<1) return null;
		return actions.get(0);
	}
    
	public int intPosition() {
		return StringUtils.toIntOrZero(position);
	}
	
	public String getPosition() {
		return position;
	}
	
    public void setPosition(String position) {
		this.position = position;
	}
    
	public GsonBuilder createGsonBuilder()
	{
		final TableRow row = this;
		// The InstanceCreator hands back this row, so deserializing with this builder fills the
		// existing object instead of creating a new one.
		return createBaseGsonBuilder().registerTypeAdapter(getClass(), new InstanceCreator<TableRow>(){ public TableRow createInstance(Type type) { return row; }});
	}
	
	public GsonBuilder createBaseGsonBuilder()
	{
		return new GsonBuilder()
	      .excludeFieldsWithoutExposeAnnotation()
	      .registerTypeAdapterFactory(ActionAdapterFactories.FACTORY)
	      .registerTypeAdapterFactory(ImageAdapterFactories.adapterFactory)
		  .registerTypeAdapterFactory(HandlerAdapter.factory)
		  .registerTypeAdapterFactory(ViewAdapterFactories.adapterFactory)
		  .registerTypeAdapterFactory(ListAdapterFactories.adapterFactory)
		  .registerTypeAdapterFactory(GsonTypeAdapters.typeAdapterFactory);
	}

	@Override
	public int compareTo(TableRow another) {
		// Any row compares greater than null, so nulls sort first.
		if(another == null) return 1;
		
		// Rows without a position sort after those with one.
		if(this.intPosition() == 0 || another.intPosition() == 0) return Boolean.compare(this.intPosition() == 0, another.intPosition() == 0);
		
		// Larger positions come first. 5 against 3 gives -1 and 3 against 5 gives 1, so positions
		// 1, 5, 3 sort as 5, 3, 1, with rows of position 0 after them.
		if(this.intPosition()>another.intPosition())
		{
			return -1;
		}
		else if(this.intPosition()==another.intPosition())
		{
			return 0;
		}
		return 1;
	}
	
	static final Comparator<TableRow> TIMESTAMP_ORDER =
			new Comparator<TableRow>() {
				public int compare(TableRow o1, TableRow o2) {
					if(o1 == null || o2 == null)
					{
						Log.e("TableRow", "Timestamp Comparator found null TableRow");
					}
					// A missing date counts as time 0, so undated rows sort as if at the epoch,
					// ahead of later dates.
					final long time1 = o1.getDate() == null ? 0 : o1.getDate().getTime();
					final long time2 = o2.getDate() == null ? 0 : o2.getDate().getTime();
					return time1 < time2 ? -1 : (time1 ==time2 ? 0 : 1);
				}
	};

	public String getTimeZone() {
		return timeZone;
	}
}
