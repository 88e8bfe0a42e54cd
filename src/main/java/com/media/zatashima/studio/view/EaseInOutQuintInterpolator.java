/*
 * Evaluates a quintic ease-in-out curve on p = |t - 1|; tracing it, t = 0 gives 1, t = 0.5 gives
 * 0.5, t = 1 gives 0.
 */
package com.media.zatashima.studio.view;

import android.view.animation.Interpolator;

public class EaseInOutQuintInterpolator implements Interpolator {

    public float getInterpolation(float t) {
        float postT = Math.abs(t - 1);
        if (postT < 0.5f) return 0.5f * (postT *= 2) * postT * postT * postT * postT;

        return 0.5f * (postT = (postT - 0.5f) * 2 - 1) * postT * postT * postT * postT + 1;
    }
}
