/*
 * Runs the app inside Robolectric for tests. It starts a ContentServer over a folder of app
 * documents and publishes the server's base URL through the system property the API setting reads.
 * It then starts activities through a Parcel round trip and follows each start intent on to the
 * next activity. waitFor advances the paused main looper while other threads do network work.
 * Every activity started here keeps its controller in a static map, so tests can drive its
 * lifecycle later.
 */
package com.lanmetra.thechurchapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmetra.contentserver.ContentServer;
import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.api.AppLoadListener;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.thechurchapp.media.MediaPlaybackService;
import com.lanmetra.util.ApplicationInstance;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for tests and the start: serves the app's documents from the content
 * stand-in, points the API setting at it, and launches the app through its launcher.
 */
public final class AppRun {
    /**
     * Shared by every serve() call in the JVM, so the default folder is started at most once.
     */
    private static ContentServer server;
    /**
     * Keyed by activity instance and filled by controller(), so controllerOf can return the
     * controller for a later pause, stop or destroy.
     */
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    /**
     * Serves the sample app, or the folder the "content.dir" property names.
     */
    public static synchronized ContentServer serve() throws IOException {
        if (server == null) {
            // The folder property is read only on the first call; once the server is running, a
            // later content.dir has no effect.
            server = serve(new File(System.getProperty("content.dir", ContentServer.SAMPLE_CONTENT)));
        }
        // The property is set again on every call because serve(File) may have pointed it at
        // another server in between.
        System.setProperty(ApiConfig.SETTING_BASE_URL, server.getBaseUrl());
        return server;
    }

    /**
     * Serves another folder of app documents and points the API at it.
     */
    public static ContentServer serve(File folder) throws IOException {
        // Unlike serve(), each call starts a new server and leaves stopping it to the caller, as
        // StartFallbackTest does in its finally block.
        ContentServer other = new ContentServer(folder, 0);
        other.start();
        System.setProperty(ApiConfig.SETTING_BASE_URL, other.getBaseUrl());
        return other;
    }

    /**
     * Loads the app as the main screen does and waits until it is ready.
     */
    public static ApplicationInstance loadApp(String appKey) {
        // A one-element array lets the anonymous listener hand back the instance, since captured
        // locals must be effectively final.
        ApplicationInstance[] ready = new ApplicationInstance[1];
        ApiConfig.getInstance().loadApp(appKey, new AppLoadListener() {
            @Override
            public void onInstanceReady(ApplicationInstance appInstance) {
                ready[0] = appInstance;
            }

            @Override
            public void onInstanceLoadFailed(ApplicationInstance appInstance, AppLoadContext loadContext, Exception error) {
                // A failed load fails the test with its cause, instead of leaving waitFor to time
                // out.
                throw new AssertionError(error);
            }

            // Updates after the first ready instance are ignored.
            @Override
            public void onInstanceUpdated(ApplicationInstance appInstance) {
            }
        });
        waitFor(() -> ready[0] != null);
        return ready[0];
    }

    /**
     * Runs the main looper until the condition holds; replies arrive from other threads.
     */
    public static void waitFor(BooleanSupplier condition) {
        // A sixty-second deadline bounds the loop. The condition is checked before each step, so a
        // condition that already holds returns without advancing the looper.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each turn advances the main looper's clock by 50 ms to run due tasks. It then sleeps
            // 10 ms of real time so background threads can post their replies.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The controller of an activity that start, controller or launch started.
     */
    public static ActivityController<?> controllerOf(Activity activity) {
        return controllers.get(activity);
    }

    /**
     * Starts the activity the intent names, as the system would.
     */
    public static <T extends Activity> T start(Intent intent) {
        return AppRun.<T>controller(intent).get();
    }

    /**
     * Starts the activity the intent names, as the system would: the intent arrives through a
     * Parcel, so the activity gets copies of its extras. The controller drives its later states.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> controller(Intent intent) {
        // Writing the intent to a Parcel and reading it back gives the activity fresh copies of
        // its extras, so it shares no objects with the test's intent.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The position must be rewound to the start before reading, or createFromParcel would
        // begin after the written data.
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Parcelable extras are unmarshalled with this loader, which can see the app's classes.
        delivered.setExtrasClassLoader(AppRun.class.getClassLoader());
        try {
            // The class is taken from the intent's component, so the intent must name one
            // explicitly; without it, getComponent returns null and this line throws.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() runs create, start, postCreate, resume and visible, so the returned activity
            // is already resumed and shown.
            ActivityController<T> controller = Robolectric.buildActivity(type, delivered).setup();
            controllers.put(controller.get(), controller);
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Launches SplashActivity with the intent's data and follows the activities it starts until
     * the last one.
     */
    public static Activity launch(Intent intent) {
        bindServices();
        // Any component the caller set is replaced, so every launch goes through SplashActivity;
        // the action and data stay as given.
        intent.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        Activity activity = start(intent);
        Intent next;
        // Each pending start intent is followed in turn; the loop returns the first activity that
        // starts nothing further.
        while ((next = nextStarted(activity)) != null) {
            activity = start(next);
        }
        return activity;
    }

    /**
     * Lets the app bind its playback service, as the system would.
     */
    public static MediaPlaybackService bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        MediaPlaybackService service = Robolectric.setupService(MediaPlaybackService.class);
        // Registering the service's binder makes a later bindService for this component connect to
        // this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class), service.onBind(null));
        return service;
    }

    /**
     * The text view on screen under the activity's window with the given text.
     */
    public static TextView shownText(Activity activity, String text) {
        return findText(activity.getWindow().getDecorView(), text, true);
    }

    /**
     * The shown text view under a view with the given text; with onScreen, only one that is
     * within the window's visible area (a pager's other pages are shown, off screen).
     */
    public static TextView findText(View view, String text, boolean onScreen) {
        // A hidden view ends the search of its whole subtree. With onScreen set, so does a view
        // with no visible area, such as a pager page that is off screen.
        if (!view.isShown() || (onScreen && !view.getGlobalVisibleRect(new Rect()))) {
            return null;
        }
        // contentEquals compares the characters of any CharSequence, so styled text matches its
        // plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        // The instanceof test in the condition guards the cast, so plain views have no children to
        // search. The first match in depth-first child order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text, onScreen);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Intent nextStarted(Activity activity) {
        // Intents started from the activity are checked first, then those started through the
        // application. Each call removes the intent it returns from its queue.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next != null ? next : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
