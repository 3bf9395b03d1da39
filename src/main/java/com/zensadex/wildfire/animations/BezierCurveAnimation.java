package com.zensadex.wildfire.animations;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves a view from one offset to another along a quadratic Bezier curve instead of a straight
 * line. The offsets are fractions of the parent's size, in the order TranslateAnimation takes
 * them. The control point lies half the travel distance to the left of the straight path, so the
 * view swings out in an arc.
 */
public class BezierCurveAnimation extends Animation {

    private final float fromXValue, toXValue, fromYValue, toYValue;
    private float startX, startY, controlX, controlY, endX, endY;

    public BezierCurveAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta) {
        fromXValue = fromXDelta;
        toXValue = toXDelta;
        fromYValue = fromYDelta;
        toYValue = toYDelta;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        startX = resolveSize(RELATIVE_TO_PARENT, fromXValue, width, parentWidth);
        endX = resolveSize(RELATIVE_TO_PARENT, toXValue, width, parentWidth);
        startY = resolveSize(RELATIVE_TO_PARENT, fromYValue, height, parentHeight);
        endY = resolveSize(RELATIVE_TO_PARENT, toYValue, height, parentHeight);

        float dx = endX - startX;
        float dy = endY - startY;
        controlX = (startX + endX) / 2 + dy / 2;
        controlY = (startY + endY) / 2 - dx / 2;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float u = 1 - interpolatedTime;
        float x = u * u * startX + 2 * u * interpolatedTime * controlX + interpolatedTime * interpolatedTime * endX;
        float y = u * u * startY + 2 * u * interpolatedTime * controlY + interpolatedTime * interpolatedTime * endY;
        t.getMatrix().setTranslate(x, y);
    }
}
