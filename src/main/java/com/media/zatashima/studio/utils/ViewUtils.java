/*
 * Each createPaint call returns a new anti-aliased Paint from Utils; TAG repeats Utils' tag.
 */
package com.media.zatashima.studio.utils;

import android.graphics.Paint;

public final class ViewUtils {

    public static final String TAG = Utils.TAG;

    private ViewUtils() {
    }

    public static Paint createPaint() {
        return Utils.newPaint();
    }
}
