/*
 * Builds the error screen: a background image, a title, a body text and an optional retry button,
 * coloured from the app theme when one is available. As a fragment it reads its resource ids and
 * flags from its arguments in onCreateView and hands them to populateErrorView. populateErrorView
 * is static, so other screens can fill their own inflated error layout the same way. The default
 * retry action relaunches the current app's main activity as a fresh task.
 */
package com.lanmetra.thechurchapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.KitButton;

public class ErrorFragment extends HandlerFragment
{
    /**
     * Argument keys read in onCreateView. The three id keys hold resource ids, and when a key is
     * missing its default resource is used instead.
     */
    public static final String KEY_ERROR_BACKGROUND_IMAGE = "errorBackgroundImage";
    public static final String KEY_ERROR_TITLE_ID = "errorTitleId";
    public static final String KEY_ERROR_TEXT_ID = "errorTextId";
    public static final String KEY_ERROR_SHOW_DEFAULT_RETRY_ACTION = "showDefaultRetryAction";

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle data)
    {
        // Inflated without a parent, so the root's layout_ attributes are not resolved against the
        // container.
        View view = inflator.inflate(R.layout.error, null);
        Bundle b = getArguments();

        // With no arguments the layout is returned as inflated, and the options menu setting is
        // left unchanged.
        if (b != null)
        {
            int bgImageId = b.getInt(KEY_ERROR_BACKGROUND_IMAGE, R.drawable.graphic_lightning);
            int titleStringId = b.getInt(KEY_ERROR_TITLE_ID, R.string.error_default_title);
            int textStringId = b.getInt(KEY_ERROR_TEXT_ID, R.string.error_default_text);
            View.OnClickListener retryListener = null;
            // The retry flag defaults to false, so the button appears only when the caller asks
            // for it.
            boolean showDefaultRetryAction = b.getBoolean(KEY_ERROR_SHOW_DEFAULT_RETRY_ACTION, false);

            if (showDefaultRetryAction)
            {
                retryListener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Uses the current instance's key, upper-cased, and launches with NEW_TASK
                        // and CLEAR_TASK, so the existing back stack is cleared and the app starts
                        // over.
                        String appKey = ApplicationInstance.getCurrentInstance().getAppKey();
                        MainActivity.launchActivity(appKey.toUpperCase(), getContext(), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                };
            }

            ErrorFragment.populateErrorView(view, bgImageId, titleStringId, textStringId, retryListener);

            // Read with a default of true, so a fragment without this key still contributes to the
            // options menu.
            boolean showOptionsMenu = b.getBoolean("showOptionsMenu", true);
            setHasOptionsMenu(showOptionsMenu);
        }

        return view;
    }

    /**
     * Overload that passes a null listener, so the retry button keeps its inflated state.
     */
    public static void populateErrorView(View view, int bgImageId, int titleStringId, int textStringId)
    {
        ErrorFragment.populateErrorView(view, bgImageId, titleStringId, textStringId, null);
    }

    /**
     * Each part is filled only when its id is positive, so passing 0 for one id leaves that view
     * as the layout defines it. For example, (view, 0, titleId, textId) sets only the title and
     * the text. The listener, when given, also shows and labels the retry button.
     */
    public static void populateErrorView(View view, int bgImageId, int titleStringId, int textStringId, View.OnClickListener listener)
    {
        // attempt to apply theme colors, in case there is one
        ApplicationInstance app = ApplicationInstance.getInstanceForTheming();
        ColorPalette palette = null;

        // The palette is looked up only when both a theming instance and its display options
        // exist; otherwise every view keeps its layout colours.
        if (app != null && app.displayOptions != null)
        {
            palette = app.displayOptions.getPalette("theme");
        }

        if (palette != null)
        {
            view.setBackgroundColor(palette.getPrimaryColor());
        }

        ImageView iv = view.findViewById(R.id.error_background_image);
        // The image view is also checked for null, so a layout without error_background_image is
        // accepted.
        if (bgImageId > 0 && iv != null)
        {
            iv.setImageResource(bgImageId);
            iv.setVisibility(View.VISIBLE);

            if (palette != null)
            {
                // The tint comes from the palette's primaryAccent string, parsed into a colour,
                // rather than from a getter like the text colours below.
                ViewUtils.setTint(iv, ColorUtils.parseColor(palette.primaryAccent));
            }
        }

        if (titleStringId > 0)
        {
            String s = TheChurchApp.getAppContext().getResources().getString(titleStringId);
            ViewUtils.setText(view, R.id.error_title, s, true);

            if (palette != null)
            {
                ViewUtils.setTextColor(view, R.id.error_title, palette.getPrimaryAccentColor());
            }
        }

        if (textStringId > 0)
        {
            String s = TheChurchApp.getAppContext().getResources().getString(textStringId);
            ViewUtils.setText(view, R.id.error_text, s, true);

            if (palette != null)
            {
                ViewUtils.setTextColor(view, R.id.error_text, palette.getSecondaryAccentColor());
            }
        }

        // Without a listener the button is not touched, so it stays in whatever visibility the
        // layout gives it.
        if (listener != null)
        {
            KitButton button = view.findViewById(R.id.error_button);
            button.setVisibility(View.VISIBLE);
            button.setText(TheChurchApp.getAppContext().getResources().getString(R.string.error_try_again));
            button.setOnClickListener(listener);

            if (palette != null)
            {
                button.setBackgroundColor(palette.getBlockColor());
                button.setTextColor(palette.getPrimaryAccentColor());
            }
        }
    }
}
