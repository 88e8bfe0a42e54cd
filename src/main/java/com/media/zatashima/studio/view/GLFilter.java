package com.media.zatashima.studio.view;

import java.nio.FloatBuffer;

/**
 * What the renderer asks of a filter: sizes, the frame's transform, the animation position and a
 * draw of a textured quad. The hooks for values a filter does not use do nothing.
 * jp.co.cyberagent.android.gpuimage.filter.ImageFilter is the GL implementation.
 */
public abstract class GLFilter {
    /**
     * Size of the region sampled from the input texture, in pixels. The renderer writes these
     * before each draw.
     */
    public float inputWidth;
    public float inputHeight;
    /**
     * Size of the target drawn into, in pixels.
     */
    public int outputWidth;
    public int outputHeight;
    /**
     * Position of the frame in the effect range and the range length.
     */
    protected int frameIndex;
    protected int frameTotal;
    protected final float[] transformMatrix = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    public abstract void draw(int texture, FloatBuffer textureBuffer, FloatBuffer vertexBuffer);

    public abstract void destroy();

    public void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    /**
     * 4x4 matrix (flip and rotation of the frame); used by filters whose vertex shader takes it.
     */
    public void setTransformMatrix(float[] matrix) {
        System.arraycopy(matrix, 0, transformMatrix, 0, 16);
    }

    public void setFramePosition(int index, int total) {
        frameIndex = index;
        frameTotal = total;
    }

    /**
     * Strength from 0 to 100 set before a draw; 50 leaves a filter that uses it neutral.
     */
    public void onPrepareDraw(int progress) {
    }

    /**
     * Colour adjustment slider values; only the adjustment filter uses them.
     */
    public void setAdjustments(int brightness, int contrast, int exposure, int hue, int saturation, int whiteBalance) {
    }

    public float[] getAdjustmentValues() {
        return null;
    }

    /**
     * Filter-specific values (background bounds, layer corner data).
     */
    public void setValues(float[] values) {
    }

    /**
     * Background colours.
     */
    public void setColors(int startColor, int endColor, int style, int mode) {
    }
}
