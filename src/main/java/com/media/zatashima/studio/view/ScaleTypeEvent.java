package com.media.zatashima.studio.view;

import android.os.Handler;
import android.os.Looper;

/**
 * GL-thread work of setScaleType: switches the type with the given margin, re-measures, and
 * blends from the old type to the new one over 350 ms (transitionProgress 0 to 1).
 */
public final class ScaleTypeEvent implements Runnable {
    private final GLAnimateView view;
    private final ScaleType type;
    private final int margin;

    /**
     * tag: which event of the renderer; 1 is the only one.
     */
    public ScaleTypeEvent(GLAnimateView view, ScaleType type, int margin, byte tag) {
        this.view = view;
        this.type = type;
        this.margin = margin;
    }

    @Override
    public void run() {
        GLAnimateView v = view;
        v.scaleType = type;
        v.PanelAnimationDelay = margin;
        v.applyMargin(v.surfaceRect);
        v.updateBounds(true, true, true, true);
        v.transitionProgress = 0.0F;
        new Handler(Looper.getMainLooper()).post(new TimedAnimation(350L, animation -> {
            v.transitionProgress = animation.getAnimatedFraction();
            v.requestRender();
        }, v.bitmapRect));
    }
}
