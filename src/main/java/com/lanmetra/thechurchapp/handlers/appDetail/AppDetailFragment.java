/*
 * Shows the detail screen for one app entry held by an AppDetailHandler. onCreateView themes the
 * inflated layout and looks up the list view. initializeContent then fills the screen in a fixed
 * order: each step reads a part of appDetail.app (title, image URL, description, alternative text,
 * extra fields, launch URL) and writes it into a view found by id, colored from the current theme
 * palette. Extra fields go into a list that is sized to show every row, and when any exist they
 * replace the description. The Start button launches the app's URL through MainActivity.
 */
package com.lanmetra.thechurchapp.handlers.appDetail;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.Field;
import com.lanmetra.thechurchapp.dataObjects.OtherFieldsAdapter;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.BetterImageView;

import java.util.List;

public class AppDetailFragment  extends HandlerFragment {
    private static final String TAG = "AppDetailFragment";
    
    /**
     * Radius given to the artwork view so its corners are rounded.
     */
    private static final double CORNER_RADIUS = 15;
    private static final boolean CACHE_IMAGE = true;
    private static final boolean SCALE_IMAGE = true;

    protected ListView listView;

	/**
	 * Set only by the handler constructor; the no-argument constructor leaves it null, and every
	 * content step reads through it.
	 */
	private AppDetailHandler appDetail = null;

    public AppDetailFragment() {}

    /**
     * The lint check is suppressed because fragments are expected to have only the empty
     * constructor; this one carries the handler in directly.
     */
    @SuppressLint("ValidFragment")
    public AppDetailFragment(AppDetailHandler handler) {
        super(handler);
        appDetail = handler;
    }

	private ApplicationInstance applicationInstance = ApplicationInstance.getCurrentInstance();

	private void downloadImage() {
		BetterImageView icon  = (BetterImageView) this.findViewById(R.id.app_detail_artwork);
		//Let's round the image's corners
	    icon.setCornerRadius(CORNER_RADIUS);
	    // Loads the app's image URL into the rounded artwork view, with both the cache and scale
	    // flags passed as true.
	    ImageLoader.loadImage(icon, appDetail.app.imageUrl, CACHE_IMAGE, SCALE_IMAGE);
	}

	private void hideDescription() {
		TextView descriptionText = (TextView) this.findViewById(R.id.app_detail_description);
		descriptionText.setVisibility(View.GONE);
	}
	
	private void hideOtherFields() {
		ListView list = this.getListView(); 
		list.setVisibility(View.GONE);
	}
	
	private void launchNetworkApp() {
		MainActivity.launchActivity(appDetail.app.launchUrl, getActivity(), 0);
	}

	private void setAlternativeText() {
		TextView firstText  = (TextView) this.findViewById(R.id.app_detail_alt1);
		TextView secondText = (TextView) this.findViewById(R.id.app_detail_alt2);
		
		//change the color of the text
		firstText.setTextColor(ColorUtils.parseColor(ApplicationInstance.getThemePalette().secondaryAccent));
		secondText.setTextColor(ColorUtils.parseColor(ApplicationInstance.getThemePalette().secondaryAccent));
		
		// With one entry, the first line is cleared and that entry goes on the second line. With
		// an empty list neither view is touched. With two or more entries, the first two are shown
		// in order and any further ones are ignored.
		if (appDetail.app.alternativeText.size()== 1 )
		{
			firstText.setText("");
			secondText.setText(appDetail.app.alternativeText.get(0));
		}
		else if (appDetail.app.alternativeText.size() < 2)
		{
			
		}
		else
		{
			firstText.setText(appDetail.app.alternativeText.get(0));
			secondText.setText(appDetail.app.alternativeText.get(1));
		}
	}

	private void setAppTitle() {
		TextView title = (TextView) this.findViewById(R.id.app_detail_title);
		title.setText(appDetail.app.title);
		ViewUtils.applyTextColor(title, ApplicationInstance.getThemePalette().primaryAccent);
	}
	
	private void setCorrectTitle() {
        // Falls back to "Info" when the handler's title is null or empty.
        if (appDetail.title != null && !appDetail.title.equals("")) {
            getActivity().setTitle(appDetail.title);
        } else {
            getActivity().setTitle("Info");
        }
	}

	private void setDescriptionText() {
		TextView description = (TextView) this.findViewById(R.id.app_detail_description);
		description.setText(appDetail.app.description);
		ViewUtils.applyTextColor(description, ApplicationInstance.getThemePalette().secondaryAccent);
	}

	private void setListViewHeightBasedOnChildren(ListView listView) {
	    ListAdapter listAdapter = listView.getAdapter(); 
	    if (listAdapter == null) {
	        return;
	    }
	
	    // Each row is measured at most as wide as the list currently is, with unlimited height, so
	    // it reports the height its content needs.
	    int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getMeasuredWidth(), View.MeasureSpec.AT_MOST); 
	    int totalHeight = 0;
	    View view = null;
	    for (int i = 0; i < listAdapter.getCount(); i++) {
	        view = listAdapter.getView(i, null, listView);
	
	        view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
	        totalHeight += view.getMeasuredHeight();
	    }
	    ViewGroup.LayoutParams params = listView.getLayoutParams();
	    // Adds the row heights, one divider between each pair of rows and a 3-pixel margin. For
	    // example, 3 rows of 40 with a divider of 2 give 120 + 4 + 3 = 127.
	    params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1)) + 3;
	    listView.setLayoutParams(params);
	    listView.requestLayout();
	}

	/**
	 * Place the other fields of the app detail view into the listview
	 * If the number of the other fields is zero, hide it
	 * 
	 */
	private void setOtherFields() {
		List<Field> otherFields = appDetail.app.otherFields;
	
		// The description and the extra-field list are never both shown: a non-empty field list
		// hides the description that setDescriptionText filled in earlier.
		if( (otherFields == null ) || (otherFields.size() == 0 ) ) {
			hideOtherFields();
		} else {
			hideDescription();		
  
			setListAdapter(new OtherFieldsAdapter(this.getActivity(), appDetail.app.otherFields));
			// Sizing must follow setListAdapter, because the height is measured from the adapter's
			// rows.
			setListViewHeightBasedOnChildren(getListView());
		}
    }

	/**
	 * Sets the button listener for the "Start" button to make it functional
	 */
	private void setStartButton() {
		Button start = (Button) this.findViewById(R.id.app_detail_start);
		start.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				launchNetworkApp();
			}

		});
	}

	private void setupPreRenderedImage() {
		Log.d(TAG, "App Detail Icon Pre-rendered: " + Boolean.toString(appDetail.iconPreRendered));
		// A pre-rendered icon already has its own effects, so the shadow and shine overlay views
		// are collapsed.
		if (appDetail.iconPreRendered) {
			ImageView imageViews[] = new ImageView[2];
			imageViews[0] = (ImageView) this.findViewById(R.id.app_detail_artwork_shadow);
			imageViews[1] = (ImageView) this.findViewById(R.id.app_detail_artwork_shine);
			
			for ( ImageView imageView : imageViews) {
				imageView.setVisibility(View.GONE);		// collapse shine and shadow images
			}
		}
	}
    @Override
    public int getLayoutResourceId() {
        return R.layout.app_detail;
    }

    public ListView getListView() {
        return listView;
    }

	@Override
	public void initializeContent() {
		// setOtherFields must run after setDescriptionText so it can hide the description, and
		// showContent runs last, once every view is filled.
		setCorrectTitle();
		setAppTitle();
		setupPreRenderedImage();
		downloadImage();
		setStartButton();
		setDescriptionText();
		setAlternativeText();
		setOtherFields();
		showContent();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = super.onCreateView(inflater, container, savedInstanceState);

		// setup the background color for the main screen
		this.setBackgroundColor(ColorUtils.parseColor(ApplicationInstance.getThemePalette().primary));
		
		// listView is assigned only here, so setListAdapter and setOtherFields have an effect only
		// after the view has been created.
		listView = result.findViewById(android.R.id.list);
		
		// setup the background color for the other fields card 		
		CardView cardView = result.findViewById(R.id.otherfields_cardview);
		cardView.setCardBackgroundColor(ColorUtils.parseColor(ApplicationInstance.getThemePalette().block));

		return result;
	}

    public void setListAdapter(ListAdapter adapter) {
        // Before onCreateView has assigned listView, the adapter is not set anywhere.
        if(listView != null) {
            listView.setAdapter(adapter);
        }
    }

	@Override
	protected void updateLoadingView(DisplayOptions displayOptions) {
		// The passed options are replaced by the display options of the theming instance.
		super.updateLoadingView(ApplicationInstance.getInstanceForTheming().displayOptions);
	}
}
