/*
 * Stores the background state through setValues and setColors, which touch no GL state, and
 * uploads it as uniforms on every onDraw before drawing a single quad. GL calls happen only in the
 * constructor (through initProgram) and in onDraw, so those need a current GL context.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.filter.ImageFilter;

/**
 * Draws the background over its bounds. Mode 0 draws nothing (transparent), 1 and 2 draw the
 * texture (pattern, outside blur image, or the blurred frame), -1 draws the colours: one colour,
 * or two laid out by style (0 top to bottom, 1 left to right, 2 from the centre out; 3 is one
 * colour, the start colour).
 */
public class BackgroundFilter extends ImageFilter {

    /**
     * The fragment's position is normalised to 0..1 with y flipped so the top edge is 0, matching
     * the top-left origin of bounds; local is that position inside bounds, clamped so pixels
     * outside the bounds take the nearest edge's colour. The radial factor scales distance from
     * the centre by the square root of two, so a corner (distance 0.7071) gets t 1. Colours leave
     * premultiplied: rgb is multiplied by alpha.
     */
    private static final String FRAGMENT = "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform int mode;\n" +
            "uniform int style;\n" +
            "uniform vec4 startColor;\n" +
            "uniform vec4 endColor;\n" +
            "uniform vec4 bounds;\n" +
            "uniform vec2 surfaceSize;\n" +
            "void main() {\n" +
            "    if (mode == 0) discard;\n" +
            "    if (mode > 0) {\n" +
            "        gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "        return;\n" +
            "    }\n" +
            "    vec2 position = vec2(gl_FragCoord.x / surfaceSize.x, 1.0 - gl_FragCoord.y / surfaceSize.y);\n" +
            "    vec2 local = clamp((position - bounds.xy) / bounds.zw, 0.0, 1.0);\n" +
            "    float t = style == 0 ? local.y : (style == 1 ? local.x : (style == 2 ? clamp(distance(local, vec2(0.5)) * 1.4142135, 0.0, 1.0) : 0.0));\n" +
            "    vec4 color = mix(startColor, endColor, t);\n" +
            "    gl_FragColor = vec4(color.rgb * color.a, color.a);\n" +
            "}";

    /**
     * Defaults to the whole surface until setValues is called.
     */
    private final float[] bounds = {0.0F, 0.0F, 1.0F, 1.0F};
    private int startColor;
    private int endColor;
    private int style;
    private int mode;
    private int modeLocation;
    private int styleLocation;
    private int startColorLocation;
    private int endColorLocation;
    private int boundsLocation;
    private int surfaceSizeLocation;

    public BackgroundFilter(Context context) {
        super(context);
        initProgram(VERTEX_SHADER, FRAGMENT);
    }

    @Override
    public void initProgram(String vss, String fss) {
        super.initProgram(vss, fss);
        modeLocation = GLES20.glGetUniformLocation(programId, "mode");
        styleLocation = GLES20.glGetUniformLocation(programId, "style");
        startColorLocation = GLES20.glGetUniformLocation(programId, "startColor");
        endColorLocation = GLES20.glGetUniformLocation(programId, "endColor");
        boundsLocation = GLES20.glGetUniformLocation(programId, "bounds");
        surfaceSizeLocation = GLES20.glGetUniformLocation(programId, "surfaceSize");
    }

    /**
     * Normalized left, top, width, height of the background on the surface.
     */
    @Override
    public void setValues(float[] values) {
        // Only the first four entries are copied; a shorter array throws.
        System.arraycopy(values, 0, bounds, 0, 4);
    }

    @Override
    public void setColors(int startColor, int endColor, int style, int mode) {
        this.startColor = startColor;
        this.endColor = endColor;
        this.style = style;
        this.mode = mode;
    }

    @Override
    public void onDraw(int cameraTexture, FloatBuffer textureBuffer, FloatBuffer vertexBuffer) {
        GLES20.glUseProgram(programId);
        GLES20.glUniform1i(modeLocation, mode);
        GLES20.glUniform1i(styleLocation, style);
        setColor(startColorLocation, startColor);
        setColor(endColorLocation, endColor);
        // Width and height are floored at 0.0001 because the shader divides by them; a zero-size
        // bound gives a tiny, finite area instead.
        GLES20.glUniform4f(boundsLocation, bounds[0], bounds[1], Math.max(bounds[2], 0.0001F),
                Math.max(bounds[3], 0.0001F));
        // At least 1 so the shader's division by surfaceSize stays finite while the output size is
        // still zero.
        GLES20.glUniform2f(surfaceSizeLocation, Math.max(1, outputWidth), Math.max(1, outputHeight));
        drawQuad(cameraTexture, textureBuffer, vertexBuffer);
    }

    /**
     * Splits an ARGB int into 0..1 floats: 0x80FF0000 gives red 1, green 0, blue 0, alpha about
     * 0.502.
     */
    private static void setColor(int location, int color) {
        GLES20.glUniform4f(location, Color.red(color) / 255.0F, Color.green(color) / 255.0F,
                Color.blue(color) / 255.0F, Color.alpha(color) / 255.0F);
    }
}
