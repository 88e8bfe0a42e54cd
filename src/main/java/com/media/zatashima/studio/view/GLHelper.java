package com.media.zatashima.studio.view;

import android.animation.ValueAnimator;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;

import com.media.zatashima.studio.model.BitmapInfo;

import java.util.List;

/**
 * GL and geometry helpers of the renderer. Everything but setupTexture is plain Java; Utils's
 * renderer helpers (fitSize, getContentSize, interpolate, ...) hand over to these.
 */
public final class GLHelper {
    private GLHelper() {
    }

    /**
     * Linear filtering and edge clamping for the texture bound to GL_TEXTURE_2D.
     */
    public static void setupTexture() {
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * A pixel rect (left, top, width, height) of a surface as clip-space strip vertices: top-left,
     * bottom-left, top-right, bottom-right. Example: {0, 0, 540, 960} on 1080x1920 gives x from -1
     * to 0 and y from 1 to 0.
     */
    public static float[] toVertices(float left, float top, float width, float height, int surfaceWidth,
                                     int surfaceHeight) {
        float x0 = left / surfaceWidth * 2.0F - 1.0F;
        float x1 = (left + width) / surfaceWidth * 2.0F - 1.0F;
        float y0 = 1.0F - top / surfaceHeight * 2.0F;
        float y1 = 1.0F - (top + height) / surfaceHeight * 2.0F;
        return new float[]{x0, y0, x0, y1, x1, y0, x1, y1};
    }

    /**
     * Left, top, width, height with a positive size.
     */
    public static boolean isValidBounds(float[] bounds) {
        return bounds != null && bounds.length >= 4 && bounds[2] > 0.0F && bounds[3] > 0.0F;
    }

    public static boolean isInvalidIndex(List<?> list, int index) {
        return list == null || index < 0 || index >= list.size();
    }

    /**
     * Largest size with the proportions of width x height that fits maxWidth x maxHeight.
     */
    public static float[] fitSize(float width, float height, float maxWidth, float maxHeight) {
        float scale = Math.min(maxWidth / width, maxHeight / height);
        return new float[]{width * scale, height * scale};
    }

    /**
     * Size that holds every frame, each (cropped and rotated) fitted into width x height.
     */
    public static float[] getContentSize(float width, float height, List<BitmapInfo> frames) {
        float contentWidth = 0.0F;
        float contentHeight = 0.0F;
        for (BitmapInfo info : frames) {
            float[] fitted = fitSize(info.getCroppedWidth(), info.getCroppedHeight(), width, height);
            contentWidth = Math.max(contentWidth, fitted[0]);
            contentHeight = Math.max(contentHeight, fitted[1]);
        }
        return new float[]{contentWidth, contentHeight};
    }

    /**
     * out = from + (to - from) * progress, element by element.
     */
    public static void interpolate(float progress, float[] from, float[] to, float[] out) {
        for (int i = 0; i < out.length; i++) {
            out[i] = from[i] + (to[i] - from[i]) * progress;
        }
    }

    /**
     * Animates an int from one value to another on the main thread; endAction runs at the end.
     */
    public static void animateValue(int from, int to, long duration, ValueAnimator.AnimatorUpdateListener listener,
                                    Runnable endAction) {
        new Handler(Looper.getMainLooper()).post(new TimedAnimation(ValueAnimator.ofInt(from, to), duration,
                listener, endAction));
    }
}
