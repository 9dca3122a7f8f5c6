/*
 * Styles a top or bottom app bar with explicit colours or palette colours, using a fluent Builder
 * whose setters only store values. Nothing changes until apply() runs. It resolves three colours
 * and tints any given menu. It then picks one destination: the given view, else the window's
 * system bar, else a toolbar or bottom navigation view searched for from the activity's decor
 * view. Toolbars are styled by a recursive walk that also tints their icons and menu, while bottom
 * navigation gets a checked/unchecked colour list.
 */
package com.lanmetra.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;

/**
 * Colours the app's bars: a toolbar at the top or a navigation bar at the bottom.
 */
public class ToolbarHelper {

    /**
     * Collects what to colour and how, then colours it in apply().
     * <p>
     * The colours are the background and foreground set here, else the palette's primary (the
     * background) and primary accent (titles, icons, the selected tab); unselected tabs take the
     * palette's secondary accent. The palette is the one set here, else the current app's palette
     * under the palette key, e.g. "topBar" or "bottomBar".
     * <p>
     * What gets coloured is the target view; else, with a window, the window's status bar (top
     * gravity) or navigation bar (bottom gravity); else the first toolbar (top) or bottom
     * navigation view (bottom) in the activity.
     */
    public static class Builder {
        /**
         * Used only to reach the hosting activity when neither a target view nor a window was set.
         */
        private final Context context;
        private String paletteKey;
        private ColorPalette palette;
        /**
         * Boxed so that null means unset and the palette decides; foregroundColor works the same
         * way.
         */
        private Integer backgroundColor;
        private Integer foregroundColor;
        /**
         * Only BOTTOM is tested in apply(); any other value is treated as a top bar.
         */
        private int gravity = Gravity.TOP;
        private View targetView;
        private Window window;
        /**
         * A negative value leaves the toolbar's minimum height as it is.
         */
        private int minHeight = -1;
        private Menu menu;

        /**
         * The context is not used until apply(), and only when a view must be looked up.
         */
        public Builder(Context context) {
            this.context = context;
        }

        /**
         * @param paletteKey The name of the palette in the current app's display options.
         */
        public Builder setPaletteKey(String paletteKey) {
            this.paletteKey = paletteKey;
            return this;
        }

        public Builder setPalette(ColorPalette palette) {
            this.palette = palette;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        /**
         * @param color The colour of titles and icons.
         */
        public Builder setForegroundColor(int color) {
            this.foregroundColor = color;
            return this;
        }

        /**
         * @param gravity Gravity.TOP for a top bar, Gravity.BOTTOM for a bottom bar.
         */
        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setTargetView(View targetView) {
            this.targetView = targetView;
            return this;
        }

        public Builder setWindow(Window window) {
            this.window = window;
            return this;
        }

        /**
         * @param minHeight The least height of the toolbars coloured, in dp.
         */
        public Builder setMinHeight(int minHeight) {
            this.minHeight = minHeight;
            return this;
        }

        /**
         * @param menu A menu of the bar whose item icons get the foreground colour too.
         */
        public Builder inflateMenu(Menu menu) {
            this.menu = menu;
            return this;
        }

        /**
         * Colours the bar.
         */
        public void apply() {
            // An explicit palette wins over the key, so the app's display options are read only
            // when no palette was set. With no app instance or no options, colours stays null and
            // only explicit colours apply.
            ColorPalette colors = palette;
            if (colors == null && paletteKey != null) {
                ApplicationInstance app = ApplicationInstance.getInstanceForTheming();
                if (app != null && app.displayOptions != null) {
                    colors = app.displayOptions.getPalette(paletteKey);
                }
            }

            // Integer.valueOf keeps each conditional typed Integer; with a bare int branch, Java
            // would unbox the trailing null and throw.
            Integer background = backgroundColor != null ? backgroundColor
                    : colors != null && colors.primary != null ? Integer.valueOf(colors.getPrimaryColor()) : null;
            Integer foreground = foregroundColor != null ? foregroundColor
                    : colors != null && colors.primaryAccent != null ? Integer.valueOf(colors.getPrimaryAccentColor()) : null;
            // Falling back to the foreground makes unselected tabs match the selected one when the
            // palette has no secondary accent.
            Integer secondary = colors != null && colors.secondaryAccent != null
                    ? Integer.valueOf(colors.getSecondaryAccentColor()) : foreground;

            // Done before the target is chosen, so the menu is tinted even on the window path or
            // when no bar view is found.
            if (menu != null && foreground != null) {
                tintMenu(menu, foreground);
            }

            View target = targetView;
            // The window path only colours a system bar and returns, so the foreground and
            // minHeight are not used there.
            if (target == null && window != null) {
                if (background != null) {
                    if (gravity == Gravity.BOTTOM) {
                        window.setNavigationBarColor(background);
                    }
                    else {
                        window.setStatusBarColor(background);
                    }
                }
                return;
            }
            if (target == null) {
                Activity activity = findActivity(context);
                if (activity != null && activity.getWindow() != null) {
                    // The search is depth-first from the decor view and takes the first match in
                    // layout order.
                    target = findView(activity.getWindow().getDecorView(),
                            gravity == Gravity.BOTTOM ? BottomNavigationView.class : Toolbar.class);
                }
            }
            // With no view, window or activity to work on, only the menu has been coloured.
            if (target == null) {
                return;
            }

            if (background != null) {
                target.setBackgroundColor(background);
            }
            if (target instanceof BottomNavigationView) {
                if (foreground != null) {
                    // A ColorStateList picks the first entry whose states match, so the checked
                    // entry must come before the empty catch-all. Swapped, every tab would get the
                    // secondary colour.
                    int[][] states = new int[][] { new int[] { android.R.attr.state_checked }, new int[0] };
                    ColorStateList itemColors = new ColorStateList(states, new int[] { foreground, secondary });
                    ((BottomNavigationView) target).setItemIconTintList(itemColors);
                    ((BottomNavigationView) target).setItemTextColor(itemColors);
                }
                return;
            }
            // Reached for any other target: a toolbar itself, or a container whose toolbars all
            // get styled.
            styleToolbars(target, foreground);
        }

        /**
         * Walks the tree under view. A Toolbar is styled and its own children are not searched
         * further, while other view groups are recursed into.
         */
        private void styleToolbars(View view, Integer foreground) {
            if (view instanceof Toolbar) {
                Toolbar toolbar = (Toolbar) view;
                if (minHeight >= 0) {
                    // Converted from dp here; e.g. 56 dp on a screen of density 3 becomes 168 px.
                    toolbar.setMinimumHeight(ViewUtils.dpToPx(minHeight));
                }
                if (foreground != null) {
                    toolbar.setTitleTextColor(foreground);
                    toolbar.setSubtitleTextColor(foreground);
                    // Titles shown in the app's own text views inside the toolbar too.
                    ViewUtils.setTextColor(toolbar, foreground);
                    if (toolbar.getNavigationIcon() != null) {
                        // A null icon is skipped because tint() needs a drawable to wrap; the
                        // toolbar gets the tinted wrapper back.
                        toolbar.setNavigationIcon(tint(toolbar.getNavigationIcon(), foreground));
                    }
                    if (toolbar.getOverflowIcon() != null) {
                        toolbar.setOverflowIcon(tint(toolbar.getOverflowIcon(), foreground));
                    }
                    tintMenu(toolbar.getMenu(), foreground);
                }
            }
            else if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    styleToolbars(group.getChildAt(i), foreground);
                }
            }
        }

        /**
         * Icon items get a tinted icon. Items with only a title get the colour as a span over the
         * whole title, which drops any earlier styling because only the plain string is kept.
         */
        private static void tintMenu(Menu menu, int color) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getIcon() != null) {
                    item.setIcon(tint(item.getIcon(), color));
                }
                else if (item.getTitle() != null) {
                    // A text item's view is made after this runs, so its title carries the colour.
                    SpannableString title = new SpannableString(item.getTitle().toString());
                    title.setSpan(new ForegroundColorSpan(color), 0, title.length(), 0);
                    item.setTitle(title);
                }
            }
        }

        private static Drawable tint(Drawable drawable, int color) {
            // mutate() gives the wrapper its own state, so other users of the same drawable
            // resource keep their colour.
            Drawable tinted = DrawableCompat.wrap(drawable).mutate();
            DrawableCompat.setTint(tinted, color);
            return tinted;
        }

        /**
         * Follows getBaseContext() through wrappers until an Activity turns up; an application
         * context ends the loop and gives null.
         */
        private static Activity findActivity(Context context) {
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    return (Activity) context;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
            return null;
        }

        /**
         * Pre-order search: the view itself is tested before its children, and the first hit in
         * child order is returned, else null.
         */
        private static View findView(View view, Class<? extends View> type) {
            if (type.isInstance(view)) {
                return view;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View found = findView(group.getChildAt(i), type);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }
    }
}
