/*
 * A WebView that pauses and resumes itself along with the hosting activity. While it is attached
 * to a window it observes the activity lifecycle when its context is an AppCompatActivity, and it
 * stops observing on detach, so the activity's lifecycle no longer holds it once it leaves the
 * view tree.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public final class LifecycleWebView extends WebView implements DefaultLifecycleObserver {

    public LifecycleWebView(Context context) {
        super(context);
    }

    public LifecycleWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LifecycleWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        Context context = this.getContext();
        // For any other context, including a wrapped one, the view never observes and is not
        // paused automatically.
        if (context instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity)context;
            // Adding an observer replays events up to the current state, so a view attached to an
            // already resumed activity gets onResume at once.
            appCompatActivity.getLifecycle().addObserver(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        Context context = this.getContext();
        if (context instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity)context;
            appCompatActivity.getLifecycle().removeObserver(this);
        }
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        // Calls WebView's own no-argument onPause, not this observer method.
        this.onPause();
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        this.onResume();
    }
}
