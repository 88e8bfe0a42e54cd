package com.media.zatashima.studio.utils;

import android.animation.ValueAnimator;
import android.content.res.TypedArray;
import android.graphics.Paint;

import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.view.GLHelper;

import java.util.List;

/**
 * Small helpers shared by the custom views.
 */
public final class Utils {

    public static final String TAG = "GifStudio";

    /**
     * Side (px) of the square the renderer's background blur renders into; GLAnimateView lowers
     * it for small surfaces (fewer pixels than blurPixelLimit).
     */
    public static int blurSize = 400;
    public static int blurPixelLimit = 790000;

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

    // Geometry and animation helpers of the renderer (GLHelper).

    public static boolean isValidBounds(float[] bounds) {
        return GLHelper.isValidBounds(bounds);
    }

    public static boolean isInvalidIndex(List<?> list, int index) {
        return GLHelper.isInvalidIndex(list, index);
    }

    public static float[] fitSize(float width, float height, float maxWidth, float maxHeight) {
        return GLHelper.fitSize(width, height, maxWidth, maxHeight);
    }

    public static float[] getContentSize(float width, float height, List<BitmapInfo> frames) {
        return GLHelper.getContentSize(width, height, frames);
    }

    public static void interpolate(float progress, float[] from, float[] to, float[] out) {
        GLHelper.interpolate(progress, from, to, out);
    }

    public static void animateValue(int from, int to, long duration, ValueAnimator.AnimatorUpdateListener listener,
                                    Runnable endAction) {
        GLHelper.animateValue(from, to, duration, listener, endAction);
    }
}
