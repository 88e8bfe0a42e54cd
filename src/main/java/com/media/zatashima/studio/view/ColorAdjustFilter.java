/*
 * Slider values go through toRealValues into a stored array, and each onDraw converts that array
 * into the shader's uniform units before drawing one quad with the transform matrix.
 * setAdjustments and getAdjustmentValues touch no GL state; the constructor and onDraw need a
 * current GL context.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.filter.ImageFilter;

/**
 * First pass of the effect group: turns and flips the frame by the transform matrix and applies
 * the six colour adjustments with GPUImage's formulas (brightness, contrast, exposure, hue,
 * saturation, white balance).
 */
public class ColorAdjustFilter extends ImageFilter {

    /**
     * The transform is applied to the vertex positions while texture coordinates pass through, so
     * rotating or flipping moves the quad, not the sampling.
     */
    private static final String VERTEX = "attribute vec2 position;\n" +
            "attribute vec2 inputTextureCoordinate;\n" +
            "uniform mat4 transformMatrix;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "gl_Position = transformMatrix * vec4(position, 0, 1);\n" +
            "textureCoordinate = inputTextureCoordinate;\n" +
            "}";
    /**
     * Colour is un-premultiplied first (alpha floored at 0.0001 to avoid division by zero) and
     * premultiplied again at the end, so the adjustments act on straight colour. Steps run in a
     * fixed order, each clamped to 0..1: brightness, contrast, exposure, hue rotation in YIQ
     * space, saturation against luminance, then white balance as a blend towards an overlay with
     * the warm filter. In preview mode fully transparent texels are discarded.
     */
    private static final String FRAGMENT = "precision highp float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform lowp int isPreview;\n" +
            "uniform float brightness;\n" +
            "uniform float contrast;\n" +
            "uniform float exposure;\n" +
            "uniform float hueAdjust;\n" +
            "uniform float saturation;\n" +
            "uniform float temperature;\n" +
            "const vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n" +
            "const mat3 RGBtoYIQ = mat3(0.299, 0.587, 0.114, 0.596, -0.274, -0.322, 0.212, -0.523, 0.311);\n" +
            "const mat3 YIQtoRGB = mat3(1.0, 0.956, 0.621, 1.0, -0.272, -0.647, 1.0, -1.105, 1.702);\n" +
            "const vec3 warmFilter = vec3(0.93, 0.54, 0.0);\n" +
            "void main() {\n" +
            "    vec4 source = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    if (isPreview == 1 && source.a == 0.0) discard;\n" +
            "    vec3 color = source.rgb / max(source.a, 0.0001);\n" +
            "    color = clamp(color + vec3(brightness), 0.0, 1.0);\n" +
            "    color = clamp((color - vec3(0.5)) * contrast + vec3(0.5), 0.0, 1.0);\n" +
            "    color = clamp(color * pow(2.0, exposure), 0.0, 1.0);\n" +
            "    vec3 yiq = color * RGBtoYIQ;\n" +
            "    float hue = atan(yiq.b, yiq.g) - hueAdjust;\n" +
            "    float chroma = sqrt(yiq.g * yiq.g + yiq.b * yiq.b);\n" +
            "    color = clamp(vec3(yiq.r, chroma * cos(hue), chroma * sin(hue)) * YIQtoRGB, 0.0, 1.0);\n" +
            "    color = mix(vec3(dot(color, luminanceWeighting)), color, saturation);\n" +
            "    vec3 processed = vec3(color.r < 0.5 ? 2.0 * color.r * warmFilter.r : 1.0 - 2.0 * (1.0 - color.r) * (1.0 - warmFilter.r),\n" +
            "                          color.g < 0.5 ? 2.0 * color.g * warmFilter.g : 1.0 - 2.0 * (1.0 - color.g) * (1.0 - warmFilter.g),\n" +
            "                          color.b < 0.5 ? 2.0 * color.b * warmFilter.b : 1.0 - 2.0 * (1.0 - color.b) * (1.0 - warmFilter.b));\n" +
            "    color = clamp(mix(color, processed, temperature), 0.0, 1.0);\n" +
            "    gl_FragColor = vec4(color * source.a, source.a);\n" +
            "}";

    /**
     * Starts at the neutral slider positions; the array is reused, never replaced.
     */
    private final float[] values = toRealValues(new int[]{50, 50, 50, 0, 50, 50});
    private int transformMatrixLocation;
    private int brightnessLocation;
    private int contrastLocation;
    private int exposureLocation;
    private int hueLocation;
    private int saturationLocation;
    private int temperatureLocation;

    public ColorAdjustFilter(Context context) {
        super(context);
        initProgram(VERTEX, FRAGMENT);
    }

    /**
     * Slider values 0..100 (neutral 50, hue 0) as the values GPUImage's filters take: brightness
     * -0.5..0.5, contrast 0..2, exposure -2..2, hue 0..360 degrees, saturation 0..2, white balance
     * 2500..7500 K. Example: {50, 50, 50, 0, 50, 50} gives {0, 1, 0, 0, 1, 5000}.
     */
    public static float[] toRealValues(int[] adjustments) {
        // Order is brightness, contrast, exposure, hue, saturation, white balance. Example: {75,
        // 100, 0, 50, 50, 0} gives {0.25, 2, -2, 180, 1, 2500}. There is no range check, so inputs
        // outside 0..100 map beyond the stated ranges.
        return new float[]{(adjustments[0] - 50) / 100.0F, adjustments[1] / 50.0F, (adjustments[2] - 50) / 25.0F,
                adjustments[3] * 3.6F, adjustments[4] / 50.0F, 5000.0F + (adjustments[5] - 50) * 50.0F};
    }

    @Override
    public void initProgram(String vss, String fss) {
        super.initProgram(vss, fss);
        transformMatrixLocation = GLES20.glGetUniformLocation(programId, "transformMatrix");
        brightnessLocation = GLES20.glGetUniformLocation(programId, "brightness");
        contrastLocation = GLES20.glGetUniformLocation(programId, "contrast");
        exposureLocation = GLES20.glGetUniformLocation(programId, "exposure");
        hueLocation = GLES20.glGetUniformLocation(programId, "hueAdjust");
        saturationLocation = GLES20.glGetUniformLocation(programId, "saturation");
        temperatureLocation = GLES20.glGetUniformLocation(programId, "temperature");
    }

    @Override
    public void setAdjustments(int brightness, int contrast, int exposure, int hue, int saturation, int whiteBalance) {
        float[] real = toRealValues(new int[]{brightness, contrast, exposure, hue, saturation, whiteBalance});
        // Copied into the existing array, so values stays the same object that onDraw reads.
        System.arraycopy(real, 0, values, 0, values.length);
    }

    @Override
    public float[] getAdjustmentValues() {
        // A copy, so callers cannot change the stored values.
        return values.clone();
    }

    @Override
    public void onDraw(int cameraTexture, FloatBuffer textureBuffer, FloatBuffer vertexBuffer) {
        GLES20.glUseProgram(programId);
        setPreviewMode(false);
        // Matrix from setTransformMatrix, identity unless set.
        GLES20.glUniformMatrix4fv(transformMatrixLocation, 1, false, transformMatrix, 0);
        GLES20.glUniform1f(brightnessLocation, values[0]);
        GLES20.glUniform1f(contrastLocation, values[1]);
        GLES20.glUniform1f(exposureLocation, values[2]);
        // Degrees to radians, as GPUImageHueFilter does.
        GLES20.glUniform1f(hueLocation, (float) Math.toRadians(values[3] % 360.0F));
        GLES20.glUniform1f(saturationLocation, values[4]);
        // GPUImageWhiteBalanceFilter's mapping: below 5000 K the scale is 0.0004 per K, above 0.00006.
        float temperature = values[5];
        // Example: 2500 K gives 0.0004 × -2500 = -1.0, 7500 K gives 0.00006 × 2500 = 0.15, 5000 K
        // gives 0; the shader uses this as the blend amount towards the warm overlay, so negative
        // values push away from it.
        GLES20.glUniform1f(temperatureLocation, temperature < 5000.0F ? 0.0004F * (temperature - 5000.0F)
                : 0.00006F * (temperature - 5000.0F));
        drawQuad(cameraTexture, textureBuffer, vertexBuffer);
    }
}
