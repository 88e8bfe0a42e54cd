/*
 * Each draw blurs along a single axis, so a two-dimensional blur needs one vertical and one
 * horizontal instance run in turn. The step is derived from the output size on every draw, so it
 * follows setOutputSize.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.filter.ImageFilter;

/**
 * One direction of the background blur: a 9-tap Gaussian along x (horizontal) or y (vertical),
 * with taps two output pixels apart.
 */
public class BlurFilter extends ImageFilter {

    /**
     * The nine weights sum to about 1.0 (0.227027 plus twice 0.386486), so overall brightness is
     * kept.
     */
    private static final String FRAGMENT = "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform vec2 texelStep;\n" +
            "void main() {\n" +
            "    vec4 sum = texture2D(inputImageTexture, textureCoordinate) * 0.227027;\n" +
            "    sum += texture2D(inputImageTexture, textureCoordinate + texelStep) * 0.1945946;\n" +
            "    sum += texture2D(inputImageTexture, textureCoordinate - texelStep) * 0.1945946;\n" +
            "    sum += texture2D(inputImageTexture, textureCoordinate + texelStep * 2.0) * 0.1216216;\n" +
            "    sum += texture2D(inputImageTexture, textureCoordinate - texelStep * 2.0) * 0.1216216;\n" +
            "    sum += texture2D(inputImageTexture, textureCoordinate + texelStep * 3.0) * 0.054054;\n" +
            "    sum += texture2D(inputImageTexture, textureCoordinate - texelStep * 3.0) * 0.054054;\n" +
            "    sum += texture2D(inputImageTexture, textureCoordinate + texelStep * 4.0) * 0.016216;\n" +
            "    sum += texture2D(inputImageTexture, textureCoordinate - texelStep * 4.0) * 0.016216;\n" +
            "    gl_FragColor = sum;\n" +
            "}";

    private final boolean vertical;
    private int texelStepLocation;

    public BlurFilter(Context context, boolean vertical) {
        super(context);
        this.vertical = vertical;
        initProgram(VERTEX_SHADER, FRAGMENT);
    }

    @Override
    public void initProgram(String vss, String fss) {
        super.initProgram(vss, fss);
        texelStepLocation = GLES20.glGetUniformLocation(programId, "texelStep");
    }

    @Override
    public void onDraw(int cameraTexture, FloatBuffer textureBuffer, FloatBuffer vertexBuffer) {
        GLES20.glUseProgram(programId);
        // Taps are two pixels apart in the output: with outputWidth 400 the step is 0.005 and the
        // outermost taps sit 8 pixels from the centre. Math.max avoids dividing by zero before a
        // size is set.
        float step = 2.0F / Math.max(1, vertical ? outputHeight : outputWidth);
        // Only the blurred axis gets a non-zero component.
        GLES20.glUniform2f(texelStepLocation, vertical ? 0.0F : step, vertical ? step : 0.0F);
        drawQuad(cameraTexture, textureBuffer, vertexBuffer);
    }
}
