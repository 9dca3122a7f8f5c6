/*
 * Cross-fades through a list of bitmaps with an ImageSwitcher whose two image views take turns as
 * the visible one. Callers fill the list returned by getBitmapCollection; its change notifications
 * reach update, which shows the first bitmap and, when a second is present, preloads it and starts
 * a timer. The timer posts itself again every ten seconds and, after its first run, advances one
 * slide per run. advance loads the next bitmap into whichever view is off screen and switches to
 * it, wrapping at both ends of the list.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanmetra.util.ObservableList;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SlideShowImageView extends RelativeLayout implements Observer {
    /**
     * Observed by this view; every slide comes from this list.
     */
    private final ObservableList<Bitmap> bitmaps;
    private ImageSwitcher imageSwitcher;
    /**
     * Index in bitmaps of the image most recently loaded by advance; 0 is the first bitmap.
     */
    private int currentIndex = 0;
    private ImageView firstImageView;
    private ImageView secondImageView;
    /**
     * True until the timer's first run, which only reschedules, so the current image stays up for
     * a full period before the first advance.
     */
    private boolean firstSlide = true;
    /**
     * A Handler made without a looper binds to the thread that constructs the view, normally the
     * main thread, so slide changes run there.
     */
    private Handler handler = new Handler();
    private Runnable slideTimer = new Runnable() {
        @Override
        public void run() {
            if (!SlideShowImageView.this.firstSlide) {
                SlideShowImageView.this.advance(true);
            }

            SlideShowImageView.this.firstSlide = false;
            // Example: a cycle started at 0 s changes nothing at 0 s, then advances at 10 s, 20 s
            // and so on.
            SlideShowImageView.this.handler.postDelayed(this, 10000L);
        }
    };

    public SlideShowImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both fades last 1.1 s and run together, so the outgoing and incoming images overlap for
        // the whole transition.
        Animation in = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        in.setDuration(1100L);
        Animation out = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        out.setDuration(1100L);
        this.imageSwitcher = new ImageSwitcher(context);
        this.imageSwitcher.setInAnimation(in);
        this.imageSwitcher.setOutAnimation(out);
        this.bitmaps = new ObservableList<>();
        this.bitmaps.addObserver(this);
        this.firstImageView = new ImageView(context);
        this.firstImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.secondImageView = new ImageView(context);
        this.secondImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.imageSwitcher.addView(this.firstImageView, 0, layoutParams);
        this.imageSwitcher.addView(this.secondImageView, 1, layoutParams);
        // Starting on child 0 makes firstImageView the displayed view, which getDisplayedView
        // relies on before any switch.
        this.imageSwitcher.setDisplayedChild(0);
        this.addView(this.imageSwitcher, layoutParams);
    }

    private void onBitmapsChanged() {
        // The timer starts only when a notification sees a size of exactly 2 (and again when the
        // view is reattached); bitmaps added later are reached only through advance.
        if (this.bitmaps.size() == 1) {
            // A single bitmap is placed straight into the visible view, with no fade.
            this.getDisplayedView().setImageBitmap(this.bitmaps.get(0));
        }

        if (this.bitmaps.size() == 2) {
            this.getOffScreenView().setImageBitmap(this.bitmaps.get(1));
            // Calling run directly starts the repeating cycle without waiting for the first delay.
            // A cycle started before the list was refilled is stopped first.
            this.handler.removeCallbacks(this.slideTimer);
            this.firstSlide = true;
            this.slideTimer.run();
        }
    }

    private ImageView getDisplayedView() {
        return this.imageSwitcher.getCurrentView() == this.firstImageView ? this.firstImageView : this.secondImageView;
    }

    /**
     * The view not being shown; new images are loaded here so the next switch fades them in.
     */
    private ImageView getOffScreenView() {
        return this.imageSwitcher.getCurrentView() == this.firstImageView ? this.secondImageView : this.firstImageView;
    }

    public void advance(boolean next) {
        // With fewer than two bitmaps only the index is reset and the display is left as it is.
        if (this.bitmaps.size() < 2) {
            this.currentIndex = 0;
        } else {
            this.currentIndex = next ? this.currentIndex + 1 : this.currentIndex - 1;
            if (this.currentIndex < 0) {
                // Example: with 3 bitmaps, going back from index 0 gives 2 and going forward from
                // 2 gives 0.
                this.currentIndex = this.bitmaps.size() - 1;
            } else if (this.currentIndex >= this.bitmaps.size()) {
                this.currentIndex = 0;
            }

            // With exactly two children, showNext and showPrevious both move to the other view;
            // the next flag changes only the index, not the animation.
            if (this.imageSwitcher.getCurrentView() == this.firstImageView) {
                this.secondImageView.setImageBitmap(this.bitmaps.get(this.currentIndex));
                this.imageSwitcher.showNext();
            } else {
                this.firstImageView.setImageBitmap(this.bitmaps.get(this.currentIndex));
                this.imageSwitcher.showPrevious();
            }

        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the cycle stopped when the view was detached.
        if (this.bitmaps.size() >= 2) {
            this.handler.removeCallbacks(this.slideTimer);
            // Removing first keeps a single timer running, since two copies would double the
            // advance rate; the full delay means reattaching does not change the slide at once.
            this.handler.postDelayed(this.slideTimer, 10000L);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The timer posts itself again, so it would keep the view and its bitmaps alive.
        this.handler.removeCallbacks(this.slideTimer);
        super.onDetachedFromWindow();
    }

    /**
     * Returns the observed field itself, so callers add bitmaps through it.
     */
    public List<Bitmap> getBitmapCollection() {
        return this.bitmaps;
    }

    @Override
    public void update(Observable observable, Object data) {
        // The observable and data are ignored; every notification re-checks the list size.
        this.onBitmapsChanged();
    }
}
