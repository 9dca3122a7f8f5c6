/*
 * Static helpers that show, hide, size, colour and release views in one call, mostly tolerating
 * null or wrong-typed views through null or instanceof checks. Visibility calls funnel into
 * setVisibility and the private fade. fade animates only when the visibility actually changes, and
 * it applies a fade-out's hidden state when the animation ends. The text, tint and media helpers
 * either act on a view directly or look it up by id under a root and pass it to the direct form.
 * Text colouring and image release recurse through view groups.
 */
package com.lanmetra.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.core.widget.TextViewCompat;
import androidx.databinding.ViewDataBinding;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.material.tabs.TabLayout;

/**
 * View helpers. Most of those taking a view, or a root view and an id, do nothing when the view is
 * missing, so optional views in a layout need no checks.
 */
public class ViewUtils {

    // MARK: - Visibility

    /**
     * Shows the view, or hides it without keeping its space (GONE).
     */
    public static void setVisible(View view, boolean visible) {
        // Never animated; setVisibleAnimated is the fading form.
        setVisibility(view, visible, View.GONE, false);
    }

    /**
     * Shows or hides the view (GONE), fading it in or out when its visibility changes.
     */
    public static void setVisibleAnimated(View view, boolean visible, Context context) {
        if (view != null) {
            fade(view, visible, View.GONE, context);
        }
    }

    /**
     * Shows or hides the view.
     *
     * @param hiddenVisibility How the view is hidden: View.GONE or View.INVISIBLE.
     * @param animated True to fade it in or out.
     */
    public static void setVisibility(View view, boolean visible, int hiddenVisibility, boolean animated) {
        if (view == null) {
            return;
        }
        if (animated) {
            // The animation is loaded with the view's own context.
            fade(view, visible, hiddenVisibility, view.getContext());
        }
        else {
            view.setVisibility(visible ? View.VISIBLE : hiddenVisibility);
        }
    }

    private static void fade(final View view, boolean visible, final int hiddenVisibility, Context context) {
        // A fade still running ends first, so its end visibility can't undo this one.
        view.clearAnimation();
        int visibility = visible ? View.VISIBLE : hiddenVisibility;
        // No change to make, so no animation either; e.g. showing an already visible view does
        // nothing beyond clearing any running fade.
        if (view.getVisibility() == visibility) {
            return;
        }

        if (visible) {
            // Made visible before the fade-in starts so the animation is drawn.
            view.setVisibility(View.VISIBLE);
            view.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
            return;
        }

        // When hiding, the view stays visible during the fade-out and takes hiddenVisibility only
        // in onAnimationEnd.
        Animation fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(hiddenVisibility);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(fadeOut);
    }

    /**
     * Shows or hides the view (GONE) from any thread.
     */
    public static void setVisibleOnUiThread(final View view, final boolean visible, Activity activity) {
        // runOnUiThread runs the action at once when already on the UI thread, and otherwise posts
        // it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setVisible(view, visible);
            }
        });
    }

    public static void setAlpha(View view, float alpha) {
        if (view != null) {
            view.setAlpha(alpha);
        }
    }

    // MARK: - Layout

    /**
     * Inflates a layout.
     *
     * @param parent When given, the layout is added to it and the parent is returned; when null,
     *               the layout's own root is returned.
     */
    public static View inflate(int layoutResId, ViewGroup parent, Context context) {
        // attachToRoot follows parent, so a null parent inflates a detached view whose root gets
        // no layout params from a parent.
        return LayoutInflater.from(context).inflate(layoutResId, parent, parent != null);
    }

    /**
     * Gives the root of a bound layout side margins of a percentage of the screen's shorter side.
     *
     * @param percentResId A float dimen holding the percentage.
     */
    public static void applyMarginPercent(ViewDataBinding binding, int percentResId) {
        View root = binding.getRoot();
        ViewGroup.LayoutParams params = root.getLayoutParams();
        // Only roots whose params carry margins are changed; a root without layout params is left
        // alone.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            int margin = MarginUtils.getMargin(percentResId);
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
            marginParams.leftMargin = margin;
            // Both the absolute and the start/end margins are set, so the result is the same in
            // left-to-right and right-to-left layouts.
            marginParams.rightMargin = margin;
            marginParams.setMarginStart(margin);
            marginParams.setMarginEnd(margin);
            root.setLayoutParams(marginParams);
        }
    }

    /**
     * Converts density-independent pixels to pixels on this screen, rounded.
     */
    public static int dpToPx(double dp) {
        // Uses the system display metrics rather than a context's; e.g. 16 dp at density 2.75
        // gives 44 px.
        return (int) Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Reads a dimen resource as a text size in scaled pixels (sp), the unit
     * TextView.setTextSize(float) takes.
     */
    public static float getTextSize(Context context, int dimenResId) {
        Resources resources = context.getResources();
        // getDimension returns pixels; dividing by scaledDensity gives sp. For example, 42 px at
        // scaledDensity 3 gives 14 sp, which setTextSize turns back into 42 px.
        return resources.getDimension(dimenResId) / resources.getDisplayMetrics().scaledDensity;
    }

    /**
     * Lets the tabs share the bar's width (fixed), or lets them scroll.
     */
    public static void setTabLayoutFixed(TabLayout tabLayout, boolean fixed) {
        tabLayout.setTabMode(fixed ? TabLayout.MODE_FIXED : TabLayout.MODE_SCROLLABLE);
        // Fixed tabs fill the width evenly, and scrollable tabs get centre gravity.
        tabLayout.setTabGravity(fixed ? TabLayout.GRAVITY_FILL : TabLayout.GRAVITY_CENTER);
    }

    /**
     * Stops image loads into the view and its children and drops their images, before the view
     * is thrown away.
     */
    public static void releaseView(View view) {
        // Only image views are cleared. View groups are searched for them at any depth, and other
        // views are skipped.
        if (view instanceof ImageView) {
            // Goes through the application context's request manager to cancel any load aimed at
            // this view before its drawable is dropped.
            Glide.with(view.getContext().getApplicationContext()).clear(view);
            ((ImageView) view).setImageDrawable(null);
        }
        else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                releaseView(group.getChildAt(i));
            }
        }
    }

    // MARK: - Text

    /**
     * Sets the text of a text view.
     *
     * @param hideIfEmpty True to hide the view (GONE) while the text is null or empty, and show it
     *                    otherwise.
     */
    public static void setText(TextView textView, String text, boolean hideIfEmpty) {
        if (textView == null) {
            return;
        }
        textView.setText(text);
        if (hideIfEmpty) {
            // With hideIfEmpty, visibility is set on every call, so a view hidden earlier shows
            // again once text arrives; without it, visibility is never touched.
            textView.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Sets the text of the text view with the given id inside root.
     *
     * @param hideIfEmpty True to hide the view (GONE) while the text is null or empty, and show it
     *                    otherwise.
     */
    public static void setText(View root, int viewId, String text, boolean hideIfEmpty) {
        if (root != null) {
            // The found view is handed on as a TextView, so the id must name one.
            setText(root.findViewById(viewId), text, hideIfEmpty);
        }
    }

    /**
     * Colours the text of the view: a text view, or every text view inside a view group.
     */
    public static void setTextColor(View view, int color) {
        // Recurses through groups, so a container colours every text view beneath it; other views
        // are skipped.
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        }
        else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setTextColor(group.getChildAt(i), color);
            }
        }
    }

    /**
     * Colours the text of the text view with the given id inside root.
     */
    public static void setTextColor(View root, int viewId, int color) {
        if (root != null) {
            setTextColor(root.findViewById(viewId), color);
        }
    }

    /**
     * Colours the text of the text view with the given id inside root.
     *
     * @param hex The colour as hex, see ColorUtils.parseColor.
     */
    public static void setTextColor(View root, int viewId, String hex) {
        // Hex parsing is left to ColorUtils.parseColor; as in the int form, root may be null.
        setTextColor(root, viewId, ColorUtils.parseColor(hex));
    }

    /**
     * Colours the text of a text view.
     *
     * @param hex The colour as hex, see ColorUtils.parseColor.
     */
    public static void applyTextColor(TextView textView, String hex) {
        setTextColor(textView, ColorUtils.parseColor(hex));
    }

    /**
     * Sets the text size of the text view with the given id inside root.
     *
     * @param size The size in scaled pixels (sp), e.g. from getTextSize.
     */
    public static void setTextSize(View root, int viewId, float size) {
        View view = root != null ? root.findViewById(viewId) : null;
        // A missing view, or one that is not a TextView, is ignored.
        if (view instanceof TextView) {
            ((TextView) view).setTextSize(size);
        }
    }

    /**
     * Applies a text appearance style to a text view.
     */
    public static void setTextAppearance(View view, int styleResId) {
        if (view instanceof TextView) {
            TextViewCompat.setTextAppearance((TextView) view, styleResId);
        }
    }

    // MARK: - Tints

    /**
     * Tints the view: the image of an image view, the background of any other view.
     */
    public static void setTint(View view, int color) {
        if (view instanceof ImageView) {
            // A single-colour list, so the tint is the same in every state, such as pressed or
            // disabled.
            ImageViewCompat.setImageTintList((ImageView) view, ColorStateList.valueOf(color));
        }
        else {
            setBackgroundTint(view, color);
        }
    }

    /**
     * Tints the button drawable of a check box, radio button or switch.
     */
    public static void setTint(CompoundButton button, ColorStateList colors) {
        if (button != null) {
            CompoundButtonCompat.setButtonTintList(button, colors);
        }
    }

    /**
     * Tints the view's background. A view with no background drawable gets the colour through
     * setBackgroundColor, which views such as KitButton pass on to their own background.
     */
    public static void setBackgroundTint(View view, int color) {
        if (view == null) {
            return;
        }
        Drawable background = view.getBackground();
        if (background == null) {
            view.setBackgroundColor(color);
            return;
        }
        // mutate() keeps the tint off other views that share this background's drawable state.
        Drawable tinted = DrawableCompat.wrap(background).mutate();
        DrawableCompat.setTint(tinted, color);
        // Set back on the view because wrap() may return a different drawable object than the
        // original background.
        ViewCompat.setBackground(view, tinted);
    }

    /**
     * Colours a loading spinner (a ProgressBar).
     *
     * @param hex The colour as hex, see ColorUtils.parseColor.
     */
    public static void setSpinnerColor(View spinner, String hex) {
        // Only the indeterminate drawable, the one a spinner shows, is tinted; views that aren't a
        // ProgressBar are ignored.
        if (spinner instanceof ProgressBar) {
            ((ProgressBar) spinner).setIndeterminateTintList(ColorStateList.valueOf(ColorUtils.parseColor(hex)));
        }
    }

    /**
     * Colours a seek bar's progress and thumb.
     */
    public static void tintSeekBar(SeekBar seekBar, int color) {
        if (seekBar == null) {
            return;
        }
        ColorStateList colors = ColorStateList.valueOf(color);
        // The same list serves progress and thumb, so both show one colour in every state.
        seekBar.setProgressTintList(colors);
        seekBar.setThumbTintList(colors);
    }

    // MARK: - Media

    /**
     * Prepares the subtitle view for the media at url: cues left from other media are cleared.
     */
    public static void applyCaption(SubtitleView subtitleView, String url) {
        if (subtitleView == null) {
            return;
        }
        Object shownUrl = subtitleView.getTag();
        // The view's tag holds the url last prepared. Cues are cleared only when the url differs
        // from it; e.g. switching from a.mp4 to b.mp4 clears them, while calling again with a.mp4
        // keeps the showing cues. A null url after a non-null one also counts as a change.
        if (url == null ? shownUrl != null : !url.equals(shownUrl)) {
            subtitleView.setCues(null);
            subtitleView.setTag(url);
        }
    }
}
