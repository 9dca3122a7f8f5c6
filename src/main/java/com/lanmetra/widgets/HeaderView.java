package com.lanmetra.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ObservableList;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.databinding.AppMenuIconHeaderBinding;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.ImageUtils;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.cache.LocalCache;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

/**
 * Header with a data-bound layout that shows the first two header items, loads the first item's
 * icon and tints a background circle. It also receives the icon load callbacks.
 */
public class HeaderView extends RelativeLayout implements ImageLoader.Listener {
	private Activity activity = null;
	private int layoutRes;
	private ViewDataBinding binding = null;
	private int blurTargetId;
	private ArrayList<Bitmap> iconBitmaps = new ArrayList<Bitmap>();
	private ObservableList.OnListChangedCallback<ObservableList<HeaderItem>> itemsCallback = null;
	private Header header = null;

	public static class HeaderViewBuilder {
		HeaderView view = null;

		public HeaderViewBuilder(Context ctx) {
			view = new HeaderView(ctx);
			// Only an Activity context is kept, because inflation and the async results use
			// activity.findViewById. With any other context, build() returns null.
			if (view.getContext() instanceof Activity)
				view.activity = (Activity) view.getContext();
		}

		public HeaderViewBuilder setHeader(Header value) {
			view.header = value;
			return this;
		}

		public HeaderViewBuilder setBlurTargetId(int value) {
			view.blurTargetId = value;
			return this;
		}

		public HeaderViewBuilder setLayoutRes(int value) {
			view.layoutRes = value;
			return this;
		}

		/**
		 * Returns null, and inflates nothing, when there is no Activity, when the layout is -1 or
		 * when no header was set.
		 */
		public HeaderView build() {
			if (view.activity == null || view.layoutRes == -1 || view.header == null)
				return null;
			else
				return view.setUp();
		}
	}

	public HeaderView(Context ctx) {
		super(ctx);
	}

	/**
	 * Returns null when there is no header, the item list is missing or empty, or i is at or past
	 * the end.
	 */
	private HeaderItem getHeaderItem(int i) {
		if (header != null && header.items != null && !header.items.isEmpty()) {
			if (header.items.size() > i) {
				return header.getItem(i);
			}
		}

		return null;
	}

	// This applies a blurred background image to the view with the given id
	@SuppressLint("StaticFieldLeak")
	private void applyBlurredBackground(Bitmap bmp, final int viewId) {
		// weak ref to this view in case it is destroyed prematurely
		final WeakReference<HeaderView> weakThis = new WeakReference<>(this);

		// do everything in an async task
		new AsyncTask<Object, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Object... params) {
				// The blur is skipped if this view was collected before the task started.
				if (weakThis.get() == null)
					return null;

				// compute the blur based on the given bitmap
				if (params.length > 0) {
					try {
						return ImageUtils.Effects.blur((Bitmap) params[0]);
					}
					catch (Exception e) {
						return null;
					}
				}
				else
					return null;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// check if the view still exists, and was not released, before
				// displaying the blurred image
				// on the page
				HeaderView v = weakThis.get();
				if (v == null || v.activity == null)
					return;
				// retrieve the target view
				View target = v.activity.findViewById(viewId);
				if (target == null) {
				}
				else if (target instanceof ImageView) {
					// put the image in the view and display w/ a transition
					((ImageView) target).setImageBitmap(result);
					// The view is hidden first so that setVisibleAnimated can run a
					// hidden-to-visible transition.
					target.setVisibility(INVISIBLE);
					ViewUtils.setVisibleAnimated(target, true, v.getContext());
				}
				else {
					// put the image in the background of the view
					target.setBackgroundDrawable(new BitmapDrawable(result));
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bmp);
	}

	/**
	 * The callback is registered only when items exist, and release() removes it. Moves are
	 * ignored. A change refreshes from the start index for the given count. An insertion or removal
	 * shifts the later items, so it refreshes from the start index to the end of the list, and a
	 * removal also the positions it emptied. Only 0 and 1 have any effect.
	 */
	private void observeItems() {
		if (header.items != null) {
			itemsCallback = new ObservableList.OnListChangedCallback<ObservableList<HeaderItem>>() {
				@Override
				public void onChanged(ObservableList<HeaderItem> headerItems) {
					for (int i = 0; i < headerItems.size(); i++) {
						refreshItem(i);
					}
				}

				@Override
				public void onItemRangeChanged(ObservableList<HeaderItem> headerItems, int positionStart, int itemCount) {
					for (int j = positionStart; j < positionStart + itemCount; j++) {
						refreshItem(j);
					}
				}

				@Override
				public void onItemRangeInserted(ObservableList<HeaderItem> headerItems, int positionStart, int itemCount) {
					for (int j = positionStart; j < headerItems.size(); j++) {
						refreshItem(j);
					}
				}

				@Override
				public void onItemRangeRemoved(ObservableList<HeaderItem> headerItems, int positionStart, int itemCount) {
					for (int j = positionStart; j < headerItems.size() + itemCount; j++) {
						refreshItem(j);
					}
				}

				@Override
				public void onItemRangeMoved(ObservableList<HeaderItem> headerItems, int fromPosition, int toPosition, int itemCount) {
				}
			};
			header.items.addOnListChangedCallback(itemsCallback);
		}
	}

	/**
	 * Only positions 0 and 1 are bound. Position 0 also recolors the circle, because that color
	 * depends on item 0's subtitle and image. After a removal, getHeaderItem may return null and
	 * the binding receives null.
	 */
	private void refreshItem(int i) {
		HeaderItem item = getHeaderItem(i);
		if (i == 0) {
			binding.setVariable(AppMenuIconHeaderBinding.VARIABLE_ITEM, getHeaderItem(0));
			updateBackgroundCircle();
		}
		else if (i == 1) {
			binding.setVariable(AppMenuIconHeaderBinding.VARIABLE_SETTINGS_ITEM, item);
		}
	}

	@SuppressLint("StaticFieldLeak")
	private void applyCircularImage(Bitmap bmp, final int viewId) {
		// weak ref to this view in case it gets destroyed prematurely
		final WeakReference<HeaderView> weakThis = new WeakReference<>(this);

		// perform the following transformations in an async task
		new AsyncTask<Object, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Object... params) {
				if (weakThis.get() == null)
					return null;

				// apply a rounded rectangle transformation to the given bitmap
				if (params.length > 0) {
					try {
						Bitmap result = (Bitmap) params[0];
						int r = result.getWidth();
						// The width is passed for both sizes and half of it as the radius. For a
						// 120 px wide bitmap that is 120, 120 and 60.
						return ImageUtils.Effects.roundCorners(result, r, r, r / 2f);
					}
					catch (Exception e) {
						return null;
					}
				}
				else
					return null;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// check that the weakThis view still exists, and was not
				// released, before rendering the image
				HeaderView v = weakThis.get();
				if (v == null || v.activity == null)
					return;

				// fetch the target from the page and display the rounded
				// rectangle
				ImageView target = v.activity.findViewById(viewId);
				if (target != null)
					target.setImageBitmap(result);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bmp);
	}

	/**
	 * The binding must exist before items are observed or refreshed, since refreshItem writes to
	 * it. The palette is applied last and recolors the circle again.
	 */
	private HeaderView setUp() {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is attached to this view so that findViewById on this view finds the icon and
		// circle views.
		binding = DataBindingUtil.inflate(inflater, layoutRes, this, true);

		observeItems();
		refreshItem(0);
		refreshItem(1);

		loadHeaderIcon();
		applyPalette();

		return this;
	}

	private void applyPalette() {
		ColorPalette palette = ApplicationInstance.getSideMenuThemePalette();
		binding.setVariable(AppMenuIconHeaderBinding.VARIABLE_BACKGROUND_COLOR, ColorUtils.parseColor(palette.block));
		binding.setVariable(AppMenuIconHeaderBinding.VARIABLE_TEXT_COLOR, ColorUtils.parseColor(palette.secondaryAccent));
		updateBackgroundCircle();
	}

	// Fetching the icon from server images & setting it in as the image source
	// for the icon view
	private void loadHeaderIcon() {
		// clear all of the icon bitmaps to prepare for new ones
		iconBitmaps.clear();

		// start loading the icon image from a remote source
		URL url = getIconUrl();
		// The remote load starts only when item 0 has an icon URL. The default icon below is set
		// either way.
		if (url != null)
			ImageLoader.loadBitmaps(iconBitmaps, url.toString(), true, this);

		// load the default icon and apply it to the icon view
		ImageView view = findViewById(R.id.header_icon_default);
		if (view != null) {
			int size = (int) getResources().getDimension(R.dimen.app_menu_header_icon_default_size);
			view.setImageBitmap(LocalCache.getCachedBitmap("icon_account_user", size));
		}
	}

	private void updateBackgroundCircle() {
		int color;

		HeaderItem item = getHeaderItem(0);
		// The default circle color is used when there is no first item or it has no subtitle.
		if (item == null || !item.getHasSubtitle())
			color = getResources().getColor(R.color.app_menu_header_icon_background_circle_default);
		else
			color = getBackgroundColor();

		View backgroundCircle = findViewById(R.id.background_circle);
		if (backgroundCircle != null)
			ViewCompat.setBackgroundTintList(backgroundCircle, ColorStateList.valueOf(color));
	}

	private String getAverageColorHex() {
		HeaderItem item = getHeaderItem(0);
		ImageSet set = item != null ? item.images : null;
		// This is the color of the image spec that best fits the icon size, or null when there is
		// no first item or it has no image set.
		return set != null ? set.getOptimalImageSpec(getIconSize(), 0, null).color : null;
	}

	private int getIconSize() {
		return (int) getResources().getDimension(R.dimen.settings_header_icon_size);
	}

	private URL getIconUrl() {
		HeaderItem item = getHeaderItem(0);
		return item != null ? item.getImageUrl(getIconSize()) : null;
	}

	/**
	 * Clears listeners, detaches from the header's item list and destroys the header. Afterwards
	 * the binding and fields are null, so items must not be refreshed again.
	 */
	public void release() {
		setOnClickListener(null);

		View settingsButton = findViewById(R.id.settings_button);
		if (settingsButton != null)
			settingsButton.setOnClickListener(null);

		if (header != null && header.items != null && itemsCallback != null)
			header.items.removeOnListChangedCallback(itemsCallback);
		if (header != null)
			header.destroy();

		itemsCallback = null;
		activity = null;
		iconBitmaps = null;
		header = null;
		binding = null;
	}

	@Override
	public void onImageLoadFailed(ImageView pImageView) {
	}

	// When this image is done loading, apply a blurred background and a
	// circularized icon
	@SuppressWarnings("deprecation")
	@Override
	public void onImageLoaded(ImageView pImageView, boolean pIsCached) {
		// Only the first loaded bitmap is used, for both the blur and the round icon. A load that
		// ends after release() finds no bitmap list and does nothing.
		if (iconBitmaps != null && iconBitmaps.size() > 0) {
			Bitmap img = iconBitmaps.get(0);
			// A blur target of -1 turns the blurred background off.
			if (blurTargetId != -1) {
				applyBlurredBackground(img, blurTargetId);
			}
			applyCircularImage(img, R.id.header_icon);
		}
	}

	/**
	 * The fallback order is the image spec color, then the header's tint hex, then the root
	 * instance tint.
	 */
	public int getBackgroundColor() {
		String hex = getAverageColorHex();

		// use the tint color from the header data if there is no average hex
		// color
		if (StringUtils.isNullOrEmpty(hex))
			hex = header.tintColorHex;

		// retrieve the appropriate color based on the retrieved hex value
		return StringUtils.isNotEmpty(hex) ? ColorUtils.parseColor(hex) : ApplicationInstance
				.getRootInstance().getTintColor();
	}

	/**
	 * With an icon URL, the image color is parsed directly, without the fallbacks of
	 * getBackgroundColor.
	 */
	public int getScrimColor() {
		// if there is an image to apply to this view, then use the image color
		// as the scrim color
		return getIconUrl() != null ? ColorUtils.parseColor(getAverageColorHex()) : getBackgroundColor();
	}
}
