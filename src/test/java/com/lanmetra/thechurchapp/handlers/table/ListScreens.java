/*
 * Shared helpers open list-type screens from a row action's JSON, find views by type, and tap what
 * is shown the way a user would. open builds a NavigationHandler from the JSON and starts the
 * activity its intent names. views walks a view tree depth-first, and both tap and tapRow rely on
 * it to find text views or lists. tap needs the text to be visibly shown. tapRow works from the
 * adapter, so it can reach rows scrolled off screen.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonParser;
import com.lanmetra.thechurchapp.AppRun;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens list screens the way a row's action does, and finds and taps what they show.
 */
public final class ListScreens {
    /**
     * The address of a sample feed on the content stand-in.
     */
    public static String sample(String feed) throws Exception {
        // AppRun.serve() is called for its base address; feed names resolve under the sample app's
        // feeds folder.
        return AppRun.serve().getBaseUrl() + "/apps/H6TBW5/feeds/" + feed;
    }

    /**
     * Makes the handler of a row action (JSON) and starts the screen it navigates to.
     */
    public static FragmentActivity open(String action) {
        // The action is a JSON object such as {"handler": "list", "url": ...}; a string that is
        // not an object fails in getAsJsonObject.
        NavigationHandler handler = NavigationHandler.CreateHandler(JsonParser.parseString(action).getAsJsonObject());
        return AppRun.start(handler.getIntent(RuntimeEnvironment.getApplication()));
    }

    public static HandlerFragment fragment(FragmentActivity activity) {
        // Returns null when no fragment carries the "FragmentContent" tag.
        return (HandlerFragment) activity.getSupportFragmentManager().findFragmentByTag("FragmentContent");
    }

    /**
     * The views of a type under a view, in drawing order.
     */
    public static <T extends View> List<T> views(View view, Class<T> type) {
        // Pre-order: a view comes before its children, and children come in index order. For a
        // group holding text views A then B, views(group, TextView.class) gives [A, B].
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        // The ViewGroup check is part of the loop condition, so a leaf view adds only itself.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    /**
     * Waits for the shown text and taps it as a user would: the list row, or the clickable view
     * around the first shown view of that text that has one.
     */
    public static void tap(Activity activity, String text) {
        AppRun.waitFor(() -> AppRun.shownText(activity, text) != null);
        for (TextView shown : views(activity.getWindow().getDecorView(), TextView.class)) {
            // Only exact text matches count, and the view must be shown with some part visible on
            // screen; getGlobalVisibleRect is false when the view is fully clipped.
            if (!text.contentEquals(shown.getText()) || !shown.isShown() || !shown.getGlobalVisibleRect(new Rect())) {
                continue;
            }
            View view = shown;
            // Climbs until it reaches a view with a click listener, a direct child of a ListView
            // (a row), or a view whose parent is not a View (the root).
            while (!view.hasOnClickListeners() && !(view.getParent() instanceof ListView) && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            if (view.hasOnClickListeners()) {
                view.performClick();
                return;
            }
            // List rows are tapped through performItemClick, so the list's item listener runs with
            // the row's own position and id.
            if (view.getParent() instanceof ListView) {
                ListView list = (ListView) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        // Reached when no matching view was shown, or none led to a listener or a list row.
        throw new AssertionError("no tappable view shows " + text);
    }

    /**
     * Taps the list row with the title, shown or scrolled off, once its feed is loaded.
     */
    public static void tapRow(Activity activity, String title) throws Exception {
        Thread.sleep(1000); // taps within a second count as one
        AppRun.waitFor(() -> rowPosition(activity, title) != null);
        // Looked up again after the wait, because the lambda's result cannot be kept. Element 0 is
        // the ListView and element 1 the adapter position.
        Object[] row = rowPosition(activity, title);
        ((ListView) row[0]).performItemClick(null, (Integer) row[1], 0);
    }

    private static Object[] rowPosition(Activity activity, String title) {
        for (ListView list : views(activity.getWindow().getDecorView(), ListView.class)) {
            for (int i = 0; i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                // Reading adapter items reaches rows that are not laid out. Only TableRow items
                // are compared, by exact name, and the first list in drawing order wins.
                if (item instanceof TableRow && title.equals(((TableRow) item).getName())) {
                    return new Object[]{list, i};
                }
            }
        }
        return null;
    }

    public static String text(TextView view) {
        // Returns null for both INVISIBLE and GONE views, so tests can assert that a hidden field
        // shows nothing.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
