/*
 * Runs the app from its launcher against the default served content and reports what it shows. It
 * waits for the bottom tab bar to fill, prints each tab title and every non-empty text that is on
 * screen, then draws the decor view into a bitmap and saves it as a PNG. Native graphics mode
 * makes the drawing produce real pixels.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: serves the sample app from the content stand-in, launches SplashActivity and
 * follows it into MainActivity, then prints the tabs and the shown screen's text and writes a
 * screenshot to target/start.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppRun.serve();
        // An ACTION_MAIN intent with no data takes the plain start path through SplashActivity.
        Activity activity = AppRun.launch(new Intent(Intent.ACTION_MAIN));
        // the tab bar is made when the app's structure has arrived
        AppRun.waitFor(() -> activity.findViewById(R.id.bottom_tabbar) != null
                && ((BottomNavigationView) activity.findViewById(R.id.bottom_tabbar)).getMenu().size() > 0);
        BottomNavigationView tabs = activity.findViewById(R.id.bottom_tabbar);

        Menu menu = tabs.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("tab: " + menu.getItem(i).getTitle());
        }
        printText(activity.getWindow().getDecorView());

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a view reporting zero width or height
        // would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a target folder must exist there or
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }

    private static void printText(View view) {
        // The same pruning as AppRun.findText with onScreen: hidden or off-screen views and their
        // children are skipped, so pages the pager keeps off screen print nothing.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}
