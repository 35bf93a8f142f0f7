/*
 * Resolves its x start, its x end and its y control value against the view and parent sizes in
 * initialize. On each frame it then sets a pure translation computed from the interpolated time,
 * replacing the matrix while leaving alpha untouched.
 */
package com.renronor.browser.app.views;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves a view along a parabola: x goes straight from its start to its end value while y follows
 * a quadratic curve whose control point is the given y value, so the view rises to half of it at
 * mid-time and comes back to its starting height at the end.
 */
public class ArcTranslateAnimation extends Animation {

    private final int fromXType;
    private final float fromXValue;
    private final int toXType;
    private final float toXValue;
    private final int yType;
    private final float yValue;

    private float fromX;
    private float toX;
    private float controlY;

    public ArcTranslateAnimation(long duration, int fromXType, float fromXValue, int toXType, float toXValue,
                                 int yType, float yValue) {
        this.fromXType = fromXType;
        this.fromXValue = fromXValue;
        this.toXType = toXType;
        this.toXValue = toXValue;
        this.yType = yType;
        this.yValue = yValue;
        // Only the duration is set here; the interpolator and fill behaviour keep Animation's
        // defaults unless the caller changes them.
        setDuration(duration);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // resolveSize takes the value as pixels for ABSOLUTE and as a fraction of the view or
        // parent width otherwise; for example, RELATIVE_TO_PARENT 0.5 with a 1080px parent gives
        // 540.
        fromX = resolveSize(fromXType, fromXValue, width, parentWidth);
        toX = resolveSize(toXType, toXValue, width, parentWidth);
        controlY = resolveSize(yType, yValue, height, parentHeight);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float dx = fromX + (toX - fromX) * interpolatedTime;
        // At time 0.25 the factor is 2 × 0.25 × 0.75 = 0.375, so a controlY of 200 gives 75px; a
        // negative controlY arcs upwards.
        float dy = 2 * interpolatedTime * (1 - interpolatedTime) * controlY;
        t.getMatrix().setTranslate(dx, dy);
    }
}
