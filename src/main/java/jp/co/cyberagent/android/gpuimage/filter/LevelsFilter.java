/*
 * Applies a per-channel levels adjustment on the GPU. Each RGB value is shifted by an input
 * minimum, divided by the input range, clamped to at most 1, raised to the power 1 / middle and
 * then mapped linearly into an output range, while alpha passes through. The five three-channel
 * settings are held in arrays and uploaded as vec3 uniforms on every onDraw. Their uniform
 * locations are found once in initProgram, after the program is built.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Levels adjustment.
 */
public class LevelsFilter extends ImageFilter {

    /**
     * Indexes 0, 1 and 2 are the red, green and blue components of each vec3 uniform. With these
     * defaults the input range and the output range are both 0 to 1, so only the middle value
     * changes the image.
     */
    private final float[] levelMinimum = new float[]{0.0f, 0.0f, 0.0f};
    /**
     * Used as the denominator of the exponent. A value of 0.5 gives pow(c, 2.0), so a channel of
     * 0.5 comes out as 0.25 and 1.0 stays 1.0. A middle of 1.0 would leave colours unchanged.
     */
    private final float[] levelMiddle = new float[]{0.5f, 0.5f, 0.5f};
    /**
     * The shader divides by levelMaximum minus levelMinimum per channel, so each maximum must
     * differ from its minimum.
     */
    private final float[] levelMaximum = new float[]{1.0f, 1.0f, 1.0f};
    private final float[] minOutput = new float[]{0.0f, 0.0f, 0.0f};
    private final float[] maxOutput = new float[]{1.0f, 1.0f, 1.0f};

    private int levelMinimumLocation;
    private int levelMiddleLocation;
    private int levelMaximumLocation;
    private int minOutputLocation;
    private int maxOutputLocation;

    public LevelsFilter(Context context) {
        super(context);
        initProgram(
                "attribute vec2 position;\n" +
                        "attribute vec2 inputTextureCoordinate;\n" +
                        "varying vec2 textureCoordinate;\n" +
                        "void main() {\n" +
                        "gl_Position = vec4( position , 0, 1);\n" +
                        "textureCoordinate = inputTextureCoordinate;\n" +
                        " }",
                " varying highp vec2 textureCoordinate;\n" +
                        " \n" +
                        " uniform sampler2D inputImageTexture;\n" +
                        " uniform mediump vec3 levelMinimum;\n" +
                        " uniform mediump vec3 levelMiddle;\n" +
                        " uniform mediump vec3 levelMaximum;\n" +
                        " uniform mediump vec3 minOutput;\n" +
                        " uniform mediump vec3 maxOutput;\n" +
                        " uniform lowp int isPreview;\n" +
                        " \n" +
                        " void main()\n" +
                        " {\n" +
                        "     mediump vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "    if(isPreview == 1 && textureColor.a == 0.0) discard;\n" +
                        "     \n" +
                        "     gl_FragColor = vec4( mix(minOutput, maxOutput, pow(min(max(textureColor.rgb -levelMinimum, vec3(0.0)) / (levelMaximum - levelMinimum  ), vec3(1.0)), 1.0 /levelMiddle)) , textureColor.a);\n" +
                        " }\n"
        );
    }

    @Override
    public void onDraw(int cameraTexture, FloatBuffer textureBuffer, FloatBuffer vertexBuffer) {
        GLES20.glUseProgram(programId);
        setPreviewMode(true);

        // Uniforms are sent after glUseProgram because they bind to the active program.
        // glUniform3f takes the three channels as separate floats.
        GLES20.glUniform3f(levelMinimumLocation, levelMinimum[0], levelMinimum[1], levelMinimum[2]);
        GLES20.glUniform3f(levelMiddleLocation, levelMiddle[0], levelMiddle[1], levelMiddle[2]);
        GLES20.glUniform3f(levelMaximumLocation, levelMaximum[0], levelMaximum[1], levelMaximum[2]);
        GLES20.glUniform3f(minOutputLocation, minOutput[0], minOutput[1], minOutput[2]);
        GLES20.glUniform3f(maxOutputLocation, maxOutput[0], maxOutput[1], maxOutput[2]);
        GLES20.glEnableVertexAttribArray(positionAttribLocation);
        GLES20.glEnableVertexAttribArray(textureCoordAttribLocation);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glUniform1i(inputTextureLocation, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, cameraTexture);
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionAttribLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(textureCoordAttribLocation, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    public void initProgram(String vss, String fss) {
        super.initProgram(vss, fss);
        // These names must match the uniform declarations in the fragment shader passed to the
        // constructor.
        levelMinimumLocation = GLES20.glGetUniformLocation(programId, "levelMinimum");
        levelMiddleLocation = GLES20.glGetUniformLocation(programId, "levelMiddle");
        levelMaximumLocation = GLES20.glGetUniformLocation(programId, "levelMaximum");
        minOutputLocation = GLES20.glGetUniformLocation(programId, "minOutput");
        maxOutputLocation = GLES20.glGetUniformLocation(programId, "maxOutput");
    }

}
