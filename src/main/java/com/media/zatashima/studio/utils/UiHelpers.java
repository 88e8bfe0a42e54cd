/*
 * Forwards to Utils, so paints are anti-aliased and recycling skips a null TypedArray; TAG is
 * Utils' tag.
 */
package com.media.zatashima.studio.utils;

import android.content.res.TypedArray;
import android.graphics.Paint;

public final class UiHelpers {

    public static final String TAG = Utils.TAG;

    private UiHelpers() {
    }

    public static Paint newPaint() {
        return Utils.newPaint();
    }

    public static void recycle(TypedArray a) {
        Utils.recycle(a);
    }
}
