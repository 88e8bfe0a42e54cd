/*
 * Turns each step of an int margin animation into GL-thread work. The margin goes into
 * PanelAnimationDelay and insets surfaceRect through applyMargin. The corner and shape sizes move
 * from their start values by fraction times delta, and updateBounds refreshes the bounds.
 */
package com.media.zatashima.studio.view;

import android.animation.ValueAnimator;

/**
 * One step of the margin animation: the animated margin insets the drawing area and the corner
 * and shape sizes follow by the same fraction. Applied on the GL thread.
 */
public final class MarginAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    private final GLAnimateView view;
    private final float cornerWidth;
    private final float cornerWidthDelta;
    private final float cornerHeight;
    private final float cornerHeightDelta;
    private final float shapeWidth;
    private final float shapeWidthDelta;
    private final float shapeHeight;
    private final float shapeHeightDelta;

    public MarginAnimationListener(GLAnimateView view, float cornerWidth, float cornerWidthDelta, float cornerHeight,
                                   float cornerHeightDelta, float shapeWidth, float shapeWidthDelta, float shapeHeight,
                                   float shapeHeightDelta) {
        this.view = view;
        this.cornerWidth = cornerWidth;
        this.cornerWidthDelta = cornerWidthDelta;
        this.cornerHeight = cornerHeight;
        this.cornerHeightDelta = cornerHeightDelta;
        this.shapeWidth = shapeWidth;
        this.shapeWidthDelta = shapeWidthDelta;
        this.shapeHeight = shapeHeight;
        this.shapeHeightDelta = shapeHeightDelta;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Value and fraction are read here, on the animator's thread, and captured, because the
        // queued lambda runs later on the GL thread; the value is an Integer since the animator
        // comes from ValueAnimator.ofInt.
        int margin = (Integer) animation.getAnimatedValue();
        float f = animation.getAnimatedFraction();
        GLAnimateView v = view;
        v.queueEvent(() -> {
            v.PanelAnimationDelay = margin;
            v.applyMargin(v.surfaceRect);
            // Example: width 100 with delta -20 at fraction 0.5 gives 90.
            v.cornerWidth = cornerWidth + cornerWidthDelta * f;
            v.cornerHeight = cornerHeight + cornerHeightDelta * f;
            v.shapeWidth = shapeWidth + shapeWidthDelta * f;
            v.shapeHeight = shapeHeight + shapeHeightDelta * f;
            v.updateBounds(false, false, true, true);
        });
        v.requestRender();
    }
}
