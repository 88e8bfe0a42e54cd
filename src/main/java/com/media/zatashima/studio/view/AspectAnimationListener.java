/*
 * Each animator tick turns one fraction into every interpolated value and writes them into the
 * view from a single queued GL-thread event, then asks for a redraw. The constructor only stores
 * start values, deltas and three scratch holders; nothing is computed there. current,
 * backgroundStep and frameStep are rewritten on each tick, so anything else reading them sees the
 * latest step.
 */
package com.media.zatashima.studio.view;

import android.animation.ValueAnimator;
import android.graphics.RectF;

/**
 * One step of the aspect-ratio animation: the drawing area moves from one rect to the other, and
 * the corner, shape, background and frame bounds follow by the same fraction. The bounds are
 * applied on the GL thread.
 */
public final class AspectAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    private final GLAnimateView view;
    private final RectF from;
    private final RectF to;
    private final RectF current;
    private final float cornerWidth;
    private final float cornerWidthDelta;
    private final float cornerHeight;
    private final float cornerHeightDelta;
    private final float shapeWidth;
    private final float shapeWidthDelta;
    private final float shapeHeight;
    private final float shapeHeightDelta;
    private final float[] oldBackground;
    private final float[] newBackground;
    private final float[] backgroundStep;
    private final float[] oldFrame;
    private final float[] newFrame;
    private final float[] frameStep;

    public AspectAnimationListener(GLAnimateView view, RectF from, RectF to, RectF current, float cornerWidth,
                                   float cornerWidthDelta, float cornerHeight, float cornerHeightDelta,
                                   float shapeWidth, float shapeWidthDelta, float shapeHeight, float shapeHeightDelta,
                                   float[] oldBackground, float[] newBackground, float[] backgroundStep,
                                   float[] oldFrame, float[] newFrame, float[] frameStep) {
        this.view = view;
        this.from = from;
        this.to = to;
        this.current = current;
        this.cornerWidth = cornerWidth;
        this.cornerWidthDelta = cornerWidthDelta;
        this.cornerHeight = cornerHeight;
        this.cornerHeightDelta = cornerHeightDelta;
        this.shapeWidth = shapeWidth;
        this.shapeWidthDelta = shapeWidthDelta;
        this.shapeHeight = shapeHeight;
        this.shapeHeightDelta = shapeHeightDelta;
        this.oldBackground = oldBackground;
        this.newBackground = newBackground;
        this.backgroundStep = backgroundStep;
        this.oldFrame = oldFrame;
        this.newFrame = newFrame;
        this.frameStep = frameStep;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Read here, on the animator's thread, and captured as a local so the queued event uses
        // this tick's value even if it runs later.
        float f = animation.getAnimatedFraction();
        GLAnimateView v = view;
        v.queueEvent(() -> {
            // Each edge moves linearly: with from.left 0, to.left 200 and f 0.25 the left edge is
            // 50; f 1 gives exactly the target rect.
            current.set(from.left + (to.left - from.left) * f, from.top + (to.top - from.top) * f,
                    from.right + (to.right - from.right) * f, from.bottom + (to.bottom - from.bottom) * f);
            // current goes through applyMargin before the copy, so surfaceRect receives current as
            // it stands after that call.
            v.applyMargin(current);
            v.surfaceRect.set(current);
            // Start plus delta times f: with cornerWidth 10, delta 30 and f 0.5 the value is 25;
            // at f 1 it reaches start plus delta.
            v.cornerWidth = cornerWidth + cornerWidthDelta * f;
            v.cornerHeight = cornerHeight + cornerHeightDelta * f;
            v.shapeWidth = shapeWidth + shapeWidthDelta * f;
            v.shapeHeight = shapeHeight + shapeHeightDelta * f;
            // The step arrays are filled in place and then handed to the view, so no array is
            // allocated per tick.
            GLHelper.interpolate(f, oldBackground, newBackground, backgroundStep);
            v.setBackgroundBounds(backgroundStep);
            GLHelper.interpolate(f, oldFrame, newFrame, frameStep);
            v.setFrameBounds(frameStep);
        });
        v.requestRender();
    }
}
