package com.lanmetra.thechurchapp.handlers.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;

import androidx.core.app.ActivityCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.Observable;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.ErrorFragment;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.databinding.ConnectionBarBinding;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler.DataError;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler.DataState;
import com.lanmetra.thechurchapp.handlers.locationSettings.LocationSettingsHandler;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.MarginUtils;
import com.lanmetra.util.TitleProvider;
import com.lanmetra.util.ToolbarHelper;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.cast.CastUtils;
import com.lanmetra.util.config.ConfigHolder;
import com.lanmetra.widgets.FadingTextView;

/**
 * Hosts a ViewAnimator whose three children are the loading, content and error views, with an
 * optional connection bar added to the viewPort above or below them.
 */
public class HandlerFragment extends Fragment {
    private static final String TAG = "HandlerFragment";

    /**
     * These values are child indices in viewStates, so they must match the addView order in
     * onCreateView: loading 0, content 1, error 2.
     */
    public static final int VIEW_STATE_CONTENT = 1;
    public static final int VIEW_STATE_ERROR = 2;
    public static final int VIEW_STATE_LOADING = 0;

    private static final int LOADING_LAYOUT = R.layout.loading;
    private static final int SPINNER_FADE_DURATION = 300;

    protected NavigationHandler handler = null;
    protected ViewAnimator viewStates = null;
    protected ViewGroup viewPort = null;
    protected View contentRootView = null;
    protected ViewGroup errorView = null;
    protected ViewGroup loadingView = null;

    /**
     * Starts on content, so the content view shows until a loading or error state is requested.
     */
    protected int currentViewState = VIEW_STATE_CONTENT;

    private ViewDataBinding connectionBarBinding = null;

    protected boolean castIconEnabled = true;

    /* Fades out the loading spinner before the next view state is shown. */
    private AlphaAnimation spinnerFadeOutAnimation;

    private Observable.OnPropertyChangedCallback connectionBarDataChangeCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observable, int i) {
            setupConnectionBar();
        }
    };

    /**
     * Handler constructor.
     *
     * @param handler The NavigationHandler to associate with this handler.
     */
    public HandlerFragment(NavigationHandler handler) {
        // Keeps this instance across configuration changes, so the handler passed in here is not
        // lost.
        setRetainInstance(true);
        this.handler = handler;
    }

    /**
     * Subclass handler constructor.
     */
    public HandlerFragment() {
        setRetainInstance(true);
        // A fragment made this way starts with handler null, and every use of handler must allow
        // for that.
        Log.d(TAG, "WARNING: Using empty fragment constructor.");
    }

    /**
     * Called to either add or remove the connection bar from the view hierarchy, depending
     * on whether or not {@link #supportsConnectionBar()} returns true.
     */
    private void setupConnectionBar() {
        // Does nothing before onCreateView or after onDestroy, when viewPort is null.
        if (viewPort == null) {
            return;
        }

        if (!supportsConnectionBar()) {
            if (connectionBarBinding != null) {
                viewPort.removeView(connectionBarBinding.getRoot());
            }

            return;
        }

        // The bar is inflated at most once per viewPort, because showContent, showError and
        // showLoading each call this.
        if (viewPort.findViewById(R.id.connection_bar) != null) {
            return;
        }

        // Inflating needs a live BaseActivity as context, so nothing is added while the activity
        // is finishing or detached.
        if (getContext() == null || !(getContext() instanceof BaseActivity) || !((BaseActivity) getContext()).isActivityAlive()) {
            return;
        }

        // attachToRoot is true, so the bar is appended to viewPort as its last child.
        ViewDataBinding binding = DataBindingUtil.inflate((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE), R.layout.connection_bar, viewPort, true);
        binding.setVariable(ConnectionBarBinding.VARIABLE_DATA, ApplicationInstance.getCurrentInstance().connectionBarData);
        binding.setVariable(ConnectionBarBinding.VARIABLE_THEME, ApplicationInstance.getInstanceForTheming().displayOptions.getPalette("theme"));
        binding.executePendingBindings();

        connectionBarBinding = binding;
    }

    /**
     * Called to update the activity elevation along with a tab switch.
     */
    private void updateActivityElevation() {
        if (getActivity() instanceof BaseActivity) {
            boolean suppressesMainToolbarElevation = suppressesMainToolbarElevation();
            // A parent HandlerFragment that suppresses the toolbar elevation also hides the top
            // bar for this child.
            if (getParentFragment() instanceof HandlerFragment) {
                suppressesMainToolbarElevation = suppressesMainToolbarElevation || ((HandlerFragment) getParentFragment()).suppressesMainToolbarElevation();
            }

            ((BaseActivity) getActivity()).setToolbarElevationEnabled(!suppressesMainToolbarElevation);
        }
    }

    /**
     * Called to add menu items.
     * @param menu The menu to add items to.
     */
    protected void addMenuItems(Menu menu) {
        if (castIconEnabled) {
            CastUtils.addMediaRouteButton(menu, getActivity());
        }

        if (supportsKebabMenu()) {
            MarginUtils.addKebabMenuItems(menu, getActivity());
        }
    }

    /**
     * Convenience method to easily find a view in the contentRootView.
     *
     * @param id The ID of the view to find.
     * @return The view.
     */
    public View findViewById(int id) {
        return contentRootView != null ? contentRootView.findViewById(id) : null;
    }

    /**
     * Called to generate layout parameters for the viewStates ViewAnimator.
     *
     * @return The layout parameters.
     */
    protected ViewGroup.LayoutParams generateViewStatesLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Called to get the background color hex for the fragment.
     *
     * @return The background color hex code.
     */
    public String getBackgroundColorHex() {
        return null;
    }

    /**
     * Called to get the background resource ID for the fragment.
     *
     * @return The background resource ID.
     */
    public int getBackgroundResourceId() {
        return R.color.plain_background;
    }

    /**
     * Called on retrieving the error layout resource ID that will be inflated.
     *
     * @param error The data error for which to retrieve an error layout.
     * @return The error layout resource ID.
     */
    protected int getErrorLayoutResourceId(DataError error) {
        return R.layout.error;
    }

    /**
     * Called on retrieving the layout resource ID that will make up the contentRootView.
     *
     * @return The layout resource ID.
     */
    public int getLayoutResourceId() {
        return R.layout.activity_layout;
    }

    /**
     * Called on retrieving the layout resource ID that will make up the viewPort.
     *
     * @return The layout resource ID.
     */
    public int getRootLayoutResourceId() {
        return R.layout.activity_layout;
    }

    /**
     * Called to get the accepted orientations for this fragment.
     *
     * @return The accepted orientations.
     */
    public int getSupportedOrientations() {
        return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    /**
     * Called to get the current view state.
     *
     * @return The view state.
     */
    public int getViewState() {
        return currentViewState;
    }

    /**
     * Called to handle the request permissions result callback.
     *
     * @param requestCode  The request code; only the location permission request code (2) is handled.
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link android.content.pm.PackageManager#PERMISSION_GRANTED}
     *                     or {@link android.content.pm.PackageManager#PERMISSION_DENIED}.
     */
    public void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The content is re-initialized whether or not the permission was granted.
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // No rationale after a denial means the user will not be asked again, so the user
                // is sent to the location settings instead.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    LocationSettingsHandler.dispatchPreferenceActivity(getActivity());
                }
            }

            initializeContent();
        }
    }

    /**
     * Called to initialize dynamic UI elements in the fragment.
     */
    public void initializeContent() {

    }

    /**
     * Called to determine whether or not the activity context is alive.
     */
    public boolean isActivityContextAlive() {
        return getActivity() != null && getActivity() instanceof BaseActivity && ((BaseActivity) getActivity()).isActivityAlive();
    }

    /**
     * Called to determine if the handler's data is currently being retrieved.
     *
     * @return <code>true</code> if the data is being refreshed.
     */
    public boolean isDataRefreshing() {
        return handler != null && handler.dataState == NavigationHandler.DataState.REFRESHING;
    }

    /**
     * Called on the pressing of the back key that is handled by the activity.
     *
     * @return <code>true</code> if the back key event was handled.
     */
    public boolean onBackKeyPressed() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        addMenuItems(menu);
        themeMenu(menu);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The root is not attached here; the fragment manager attaches the returned view.
        viewPort = (ViewGroup) inflater.inflate(getRootLayoutResourceId(), container, false);

        viewStates = new ViewAnimator(getActivity());
        // Inflated without a parent; the layout params are applied when the view is added to
        // viewStates.
        contentRootView = inflater.inflate(getLayoutResourceId(), null);
        loadingView = (ViewGroup) inflater.inflate(LOADING_LAYOUT, null);
        // Null display options make this a no-op, so the spinner keeps its default color from the
        // layout.
        updateLoadingView(null);
        errorView = new RelativeLayout(getActivity());
        errorView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        spinnerFadeOutAnimation = new AlphaAnimation(1.f, 0.f);
        spinnerFadeOutAnimation.setInterpolator(new AccelerateInterpolator());
        spinnerFadeOutAnimation.setDuration(SPINNER_FADE_DURATION);
        spinnerFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (viewStates != null) {
                    // This reads currentViewState when the fade ends, so a setViewState call made
                    // during the fade decides which view is shown.
                    viewStates.setDisplayedChild(currentViewState);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });

        ViewGroup.LayoutParams params = generateViewStatesLayoutParams();
        // The add order fixes the child indices that the VIEW_STATE_* constants refer to.
        viewStates.addView(loadingView, params);
        viewStates.addView(contentRootView, params);
        viewStates.addView(errorView, params);

        // A retained instance re-creating its views shows the last requested state, not always
        // content.
        viewStates.setDisplayedChild(currentViewState);
        viewPort.addView(viewStates, params);

        // Connection bar changes re-run setupConnectionBar; this registration is undone in
        // onDestroy.
        ApplicationInstance.getCurrentInstance().connectionBarData.addOnPropertyChangedCallback(connectionBarDataChangeCallback);

        return viewPort;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters from the app-wide connection bar data so it no longer calls back into this
        // fragment.
        ApplicationInstance.getCurrentInstance().connectionBarData.removeOnPropertyChangedCallback(connectionBarDataChangeCallback);
        if (viewPort != null && connectionBarBinding != null) {
            viewPort.removeView(connectionBarBinding.getRoot());
        }
        connectionBarBinding = null;

        if (spinnerFadeOutAnimation != null) {
            // Detaching the listener keeps a fade that ends after destruction from touching
            // viewStates.
            spinnerFadeOutAnimation.setAnimationListener(null);
        }
        spinnerFadeOutAnimation = null;

        if (viewStates != null) {
            viewStates.removeAllViews();
        }
        viewStates = null;

        contentRootView = null;
        errorView = null;
        loadingView = null;
        viewPort = null;

        // handler is null from here on, and the methods above check for that.
        handler = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        refreshOptionsMenu();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (supportsKebabMenu()) {
            MarginUtils.prepareKebabMenu(menu);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
        setUserVisibleHint(true);
        refreshOptionsMenu();
        // The active handler is set on every resume, and it may be null.
        ConfigHolder.getInstance().getConfig().getAuthManager().setActiveHandler(handler);

        // shouldLoadDataOnResume already requires a non-null handler.
        if (shouldLoadDataOnResume()) {
            handler.loadData();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Content is only initialized here when the handler already holds data.
        if (handler != null && handler.hasData()) {
            initializeContent();
        }
    }

    /**
     * Called when the fragment's tab has become active.
     *
     * @param showingAfterResume Whether or not the activity's toolbar elevation should be updated.
     */
    public void onTabActive(boolean showingAfterResume) {
        if (showingAfterResume) {
            updateActivityElevation();
        }

        refreshOptionsMenu();
    }

    /**
     * Called to refresh the options menu.
     */
    public void refreshOptionsMenu() {
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Sets the background color.
     *
     * @param color A color int.
     */
    public void setBackgroundColor(int color) {
        if (viewPort == null) {
            return;
        }

        viewPort.setBackgroundColor(color);
    }

    /**
     * Sets the background resource.
     *
     * @param resId The resource ID.
     */
    public void setBackgroundResource(int resId) {
        if (viewPort == null) {
            return;
        }

        viewPort.setBackgroundResource(resId);
    }

    /**
     * Called to set the title of the parent activity.
     */
    protected void setTitle(String title) {
        // A null title is ignored, and MainActivity never gets its title from here.
        if (title == null || !(getActivity() instanceof TitleProvider) || getActivity() instanceof MainActivity) {
            return;
        }

        ((TitleProvider) getActivity()).setTitle(title);
    }

    /**
     * Called to set the action bar title within the viewPort.
     */
    protected void setTitleInViewPort(String title) {
        if (viewPort == null) {
            return;
        }

        FadingTextView titleView = viewPort.findViewById(R.id.actionbar_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Sets the current view state flipper panel.
     *
     * @param state The state at which to flip to.
     */
    protected void setViewState(int state) {
        currentViewState = state;

        if (viewStates != null) {
            // Leaving loading fades the spinner first, and the animation listener then flips to
            // currentViewState. From any other state the flip is immediate. Asking for loading
            // while loading still runs the fade before loading is shown again.
            if (viewStates.getDisplayedChild() == VIEW_STATE_LOADING) {
                viewStates.getCurrentView().startAnimation(spinnerFadeOutAnimation);
            } else {
                viewStates.setDisplayedChild(state);
            }
        }
    }

    /**
     * Allows you to set custom animations before the fragment is displayed.
     *
     * @param transaction The transaction whose animations you wish to set.
     */
    public void setupCustomAnimations(FragmentTransaction transaction) {

    }

    /**
     * Called to determine if the fragment should load its data on resume.
     *
     * @return <code>true</code> if the fragment should load its data when resumed.
     */
    protected boolean shouldLoadDataOnResume() {
        // Reloads on resume only after an error was shown and only while the handler is
        // authorized.
        return getViewState() == VIEW_STATE_ERROR && handler != null && handler.isAuthorized();
    }

    /**
     * Convenience method that tells the fragment to show the existing contentRootView.
     */
    public void showContent() {
        // Stops any pull-to-refresh indicator before content is shown.
        SwipeRefreshLayout refreshLayout = contentRootView != null ? contentRootView.findViewById(R.id.swipe_refresh) : null;
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }

        setupConnectionBar();

        setViewState(VIEW_STATE_CONTENT);
    }

    /**
     * Convenience method that tells the fragment to show the error view with an unknown error type.
     */
    public void showError() {
        // NONE falls into the default branch of updateErrorView, which gives the lightning graphic
        // with the default title and text.
        showError(DataError.NONE);
    }

    /**
     * Tells the fragment to show the error view.
     */
    public void showError(DataError error) {
        setupConnectionBar();

        updateErrorView(error);

        setViewState(VIEW_STATE_ERROR);
    }

    /**
     * Tells the fragment to show the loading view.
     */
    public void showLoading() {
        setupConnectionBar();

        updateLoadingView(null);

        setViewState(VIEW_STATE_LOADING);
    }

    /**
     * Returns whether or not we should display the connection bar at the top of the fragment.
     */
    protected boolean supportsConnectionBar() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Sets whether or not the kebab menu should be offered.
     */
    protected boolean supportsKebabMenu() {
        // The support check still runs, but the kebab menu is always disabled.
        return MarginUtils.checkKebabSupport(getActivity()) && false;
    }

    /**
     * Called to determine whether or not the main toolbar should suppress its elevation.
     */
    public boolean suppressesMainToolbarElevation() {
        return false;
    }

    /**
     * Called to handle theming the menu.
     */
    protected void themeMenu(Menu menu) {
        if (getActivity() instanceof BaseActivity && !((BaseActivity) getActivity()).isTopBarShown()) {
            return;
        }

        ToolbarHelper.Builder toolbarThemeBuilder = new ToolbarHelper.Builder(getActivity());
        toolbarThemeBuilder.setPaletteKey("topBar");
        toolbarThemeBuilder.setMinHeight(48);
        toolbarThemeBuilder.inflateMenu(menu);
        toolbarThemeBuilder.apply();
    }

    /**
     * Updates the error view.
     *
     * @param error The data error for which to update the error view.
     * @return <code>true</code> on success.
     */
    protected boolean updateErrorView(DataError error) {
        if (errorView == null) {
            return false;
        }

        // Clears the previous error layout so repeated errors do not stack views.
        errorView.removeAllViews();

        int errorLayoutResId = getErrorLayoutResourceId(error);

        ViewUtils.inflate(errorLayoutResId, errorView, TheChurchApp.getAppContext());

        // Only the default error layout is populated; a subclass layout from
        // getErrorLayoutResourceId is left as inflated.
        if (errorLayoutResId == R.layout.error) {
            // override with a more specific image, message and action
            int graphicResId = 0;
            int messageResId = R.string.error_default_text;
            int titleResId = R.string.error_default_title;

            // AUTH_FAILED uses the auth title and text and leaves graphicResId at 0. Every other
            // error keeps the default texts and gets the lightning graphic.
            switch (error) {
                case AUTH_FAILED:
                    titleResId = R.string.error_auth_title;
                    messageResId = R.string.error_auth_text;
                    break;
                default:
                    graphicResId = R.drawable.graphic_lightning;
                    break;
            }

            View.OnClickListener retryAction = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (handler == null) {
                        return;
                    }

                    // Both the auth-login flag and the data state are reset before loading, so a
                    // retry starts from the not-loaded state.
                    handler.hasAttemptedAuthLogin = false;
                    handler.dataState = DataState.NOT_LOADED;
                    handler.loadData();
                }
            };

            ErrorFragment.populateErrorView(errorView, graphicResId, titleResId, messageResId, retryAction);
        }

        return true;
    }

    /**
     * Tints the loading spinner from the given display options.
     */
    protected void updateLoadingView(DisplayOptions displayOptions) {
        // Does nothing without display options, a loading view or a "theme" palette.
        if (displayOptions == null || loadingView == null || displayOptions.getPalette("theme") == null) {
            return;
        }

        int themeColor = ColorUtils.parseColor(displayOptions.getPalette("theme").primary);

        ColorPalette brandPalette = displayOptions.getPalette("brandableElements");
        String spinnerColor = brandPalette.primaryAccent;
        // The spinner uses the brand accent by default. It switches to the brand primary only when
        // this is the brand palette and its primary is similar to the theme primary.
        if (displayOptions.isBrandPalette(brandPalette)) {
            if (ColorUtils.isSimilar(ColorUtils.parseColor(brandPalette.primary), themeColor)) {
                spinnerColor = brandPalette.primary;
            }
        }

        ViewUtils.setSpinnerColor(loadingView.findViewById(R.id.loading_spinner), spinnerColor);
    }
}
