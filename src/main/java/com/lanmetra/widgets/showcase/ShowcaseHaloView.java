/*
 * Draws two white circles centred on a rectangle given in window coordinates. Their size and
 * opacity scale with a progress value from 0 to 1, which animateIn and animateOut tween over 330
 * ms. Each tween starts from the current progress, so reversing midway continues from where the
 * halo is instead of jumping. Every frame, onDraw converts the target from window coordinates to
 * view coordinates using the view's own window position.
 */
package com.lanmetra.widgets.showcase;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a halo around the target of a showcase: the screen rectangle of the view the showcase
 * points at. The halo grows in and shrinks out with the dialog.
 */
public class ShowcaseHaloView extends View
{
    private static final long ANIMATION_DURATION = 330;

    /**
     * The target in window coordinates; nothing is drawn while it is null.
     */
    public Rect targetRect = null;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] location = new int[2];
    private float progress = 0f;

    public ShowcaseHaloView(Context context)
    {
        super(context);
    }

    public ShowcaseHaloView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void animateIn()
    {
        animateTo(1f);
    }

    public void animateOut()
    {
        animateTo(0f);
    }

    private void animateTo(float target)
    {
        // Starting from the current progress rather than from 0 or 1 lets a new call pick up from
        // an unfinished animation.
        ValueAnimator animator = ValueAnimator.ofFloat(progress, target);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Nothing is drawn before a target is set, or once progress has fallen to zero.
        if (targetRect == null || progress <= 0f)
        {
            return;
        }

        getLocationInWindow(location);
        float centerX = targetRect.exactCenterX() - location[0];
        float centerY = targetRect.exactCenterY() - location[1];
        // The radius is half the longer side; a 100 by 40 target gives 50.
        float radius = Math.max(targetRect.width(), targetRect.height()) / 2f;

        // a soft outer halo, then a bright disc on the target itself
        paint.setColor(Color.WHITE);
        // At progress 1 the outer ring has alpha 64 at twice the base radius, and the disc has
        // alpha 160 at the base radius. At 0.5 these become alpha 32 at 1.5 times the radius and
        // alpha 80 at half the radius.
        paint.setAlpha(Math.round(64 * progress));
        canvas.drawCircle(centerX, centerY, radius * (1f + progress), paint);
        paint.setAlpha(Math.round(160 * progress));
        canvas.drawCircle(centerX, centerY, radius * progress, paint);
    }
}
