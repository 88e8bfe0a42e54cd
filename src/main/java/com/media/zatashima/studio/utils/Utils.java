package com.media.zatashima.studio.utils;

import android.content.res.TypedArray;
import android.graphics.Paint;

/**
 * Small helpers shared by the custom views.
 */
public final class Utils {

    public static final String TAG = "GifStudio";

    private Utils() {
    }

    public static Paint newPaint() {
        return new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public static void recycle(TypedArray a) {
        if (a != null) {
            a.recycle();
        }
    }
}
