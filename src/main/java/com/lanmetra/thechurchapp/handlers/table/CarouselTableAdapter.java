/*
 * Feeds a ViewPager with one page per row of a CarouselTableHandler, inflating a carousel item
 * layout whose large image comes from the row's content. Each page first gets a quick image in
 * instantiateItem, falling back to the row's small thumbnail when the content has no usable URL.
 * When the pager marks a page primary, setPrimaryItem loads the content image into it and
 * remembers that page so refreshItem can reload it later. The image view's tag holds the URL last
 * requested, which stops repeated primary and refresh calls from reloading the same image. No page
 * state is saved, and destroy drops the context and handler, so the adapter must not be used after
 * it.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.ViewUtils;

import java.net.URL;

public class CarouselTableAdapter extends PagerAdapter
{
	private Context 							context;
	private CarouselTableHandler 				tableHandler;
	private View.OnClickListener 				clickListener = null;
	/**
	 * The page last made primary and its index; refreshItem acts only on this pair.
	 */
	private View 								currentView = null;
	private int 								currentPosition = -1;
	private int                                imageWidth;

	public CarouselTableAdapter(Context context, CarouselTableHandler tableHandler, int screenWidth, int carouselWidthInDp)
	{
		this.context = context;
		this.tableHandler = tableHandler;
		// Only the screen width is kept; it is the width preloadImages asks each row's image set
		// for.
		this.imageWidth = screenWidth;
	}

	public void setClickListener(View.OnClickListener listener)
	{	
		this.clickListener = listener;
	}
	
	/**
	 * Load the image if it hasn't already been set
	 */
	private void loadImage(View view, String imageUrl)
	{
		final Context context = this.context;
		final View spinner = view.findViewById(R.id.loading_spinner);
		final ImageView imageView = view.findViewById(R.id.carousel_image_large);
		
		// Without a URL the view keeps whatever it already shows, and the spinner is left as it
		// is.
		if (imageUrl == null)
		{
			return;
		}

		String oldTag = (String)imageView.getTag(); // get the URL of the image currently loaded in this view
		
		// only load the image if we have a new one
		if(!imageUrl.equals(oldTag))
		{
			//show the loading spinner
			spinner.setVisibility(View.VISIBLE);
			
			// The spinner is hidden on completion whether or not the load succeeded.
			ImageLoader.loadImage(imageView,
							 imageUrl,
							 true,
							 new ImageLoader.Callback()
							 {
								 @Override
								 public void onLoadComplete(ImageView loadedImageView, boolean successful)
								 {
									 //hide the loading spinner
									 ViewUtils.setVisibleAnimated(spinner, false, context);
								 }

								 @Override
								 public void onLoadStart(ImageView v)
								 {
									 // no-op
								 }
							 });
			// The URL now shown, which the check above compares with.
			imageView.setTag(imageUrl);
		}
	}

	/**
	 * get the optimal image URL for the given table item
	 * will return null if there is no image
	 */
	private String getImageUrl(int position)
	{
		// Null when the row has no content, its content has no data yet, or the image set offers
		// no URL.
		CarouselContentHandler contentHandler = tableHandler.getItemContent(position);
		URL url = null;
		if (contentHandler != null && contentHandler.hasData())
		{
			int safeImageWidth = -1;
			url = contentHandler.images.getOptimalUrl(safeImageWidth, 0, null);
		}
		return url != null ? url.toString() : null;
	}

	
	/**
	 * Preload the images of all carousel items
	 */
	private void preloadImages()
	{
		for (int i=0; i<tableHandler.tableRows.size(); i++)
		{
			CarouselContentHandler contentHandler = tableHandler.getItemContent(i);
			if (contentHandler != null && contentHandler.hasData())
			{
				String urlString = contentHandler.images.getOptimalUrlString(this.imageWidth, 0, null);
				if (urlString != null)
				{
					ImageLoader.preload(urlString);
				}
			}
		}
	}
	
	


	/////////////// ViewPager View Adapter Overrides ////////////////
    
	
	// required
	@Override
	public int getCount()
	{
		return tableHandler.tableRows.size();
	}

	
	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		// instantiateItem returns the page view itself as the key object, so an identity
		// comparison is enough.
		return view == object;
	}

	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		ViewUtils.releaseView((View)object);
		container.removeView((ViewGroup) object);
	}

	
	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		Log.d("CarouselTableAdapter", "instantiateItem(" + position  + ")");

		TableRow row = tableHandler.tableRows.get(position);
		// Positions are 1-based strings, so index 0 becomes "1".
		row.setPosition(Integer.toString(position + 1));
		View view = ViewUtils.inflate(R.layout.table_carousel_item, null, context);

		container.addView(view);
        
        ImageView imageView = view.findViewById(R.id.carousel_image_large);
        imageView.setOnClickListener(clickListener);

		String url = getImageUrl(position);
		// When the content has no valid URL, the row's own image at the small carousel thumbnail
		// width is used instead. The spinner is also shown if content exists but has no data yet.
		if (url == null || !ImageLoader.isValid(url))
        {
			int width = (int)context.getResources().getDimension(R.dimen.small_carousel_thumbnail_width);
			URL thumbnailUrl = row.getOptimalUrl(width, 0, null);
			url = thumbnailUrl != null ? thumbnailUrl.toString() : null;


            ActionHandler h = tableHandler.getItemContent(position);
            if(h != null && !h.hasData()) {
                View spinner = view.findViewById(R.id.loading_spinner);
                spinner.setVisibility(View.VISIBLE);
            }
        }

		ImageLoader.loadImage(imageView, url, true, true);

        return view;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object)
	{
		currentView = (ViewGroup)object;
		currentPosition = position;
        
		String url = getImageUrl(position);

		loadImage(currentView, url);

		super.setPrimaryItem(container, position, object);
	}

	
	@Override
	public void restoreState(Parcelable state, ClassLoader loader)
	{
		// no-op
	}
	
	
	@Override
	public Parcelable saveState()
	{
		// Returning null here, with restoreState ignoring its input, means pages are always
		// rebuilt from the handler.
		return null;
	}

	
	public void refreshItem(int position)
	{
		// Only the primary page is reloaded; other pages get the content image when setPrimaryItem
		// next runs for them.
		if (position != currentPosition || currentView == null)
		{
			// nothing to do
			return;
		}
		
		String url = getImageUrl(position);

		loadImage(currentView, url);
	}

	public void destroy()
	{
		// Preloading runs before tableHandler is cleared, since it reads the rows through it.
		preloadImages();
		this.context = null;
		this.currentView = null;
		this.tableHandler = null;
	}
}
