/*
 * Scales each colour channel's distance from mid-grey 0.5 by a contrast factor on the GPU.
 * onPrepareDraw turns an integer progress value into that factor. onDraw uploads it to the
 * contrast uniform, whose location initProgram looked up, and then draws a full quad from the
 * given texture. The factor stays at 1.0, which leaves colours unchanged, until onPrepareDraw is
 * first called.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Changes the contrast of the image
 */
public class ContrastFilter extends ImageFilter {

    private float contrast = 1.0f;

    private int contrastLocation;

    public ContrastFilter(Context context) {
        super(context);
        initProgram("attribute vec2 position;\n" +
                "attribute vec2 inputTextureCoordinate;\n" +
                "varying vec2 textureCoordinate;\n" +
                "void main() {\n" +
                "gl_Position = vec4( position , 0, 1);\n" +
                "textureCoordinate = inputTextureCoordinate;\n" +
                " }", "varying highp vec2 textureCoordinate;\n" +
                " \n" +
                " uniform sampler2D inputImageTexture;\n" +
                " uniform lowp float contrast;\n" +
                " uniform lowp int isPreview;\n" +
                " \n" +
                " void main()\n" +
                " {\n" +
                "     lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "     if(isPreview == 1 && textureColor.a == 0.0) discard;\n" +
                "     \n" +
                "     gl_FragColor = vec4(((textureColor.rgb - vec3(0.5)) * contrast + vec3(0.5)), textureColor.w);\n" +
                " }");
    }

    @Override
    public void onPrepareDraw(int progress) {
        super.onPrepareDraw(progress);
        // Maps progress linearly, with 50 as neutral: 0 gives 0.0 (every pixel becomes grey 0.5),
        // 50 gives 1.0 and 100 gives 2.0.
        contrast = progress / 50f;
    }

    @Override
    public void onDraw(int cameraTexture, FloatBuffer textureBuffer, FloatBuffer vertexBuffer) {
        GLES20.glUseProgram(programId);
        setPreviewMode(true);

        // Set after glUseProgram because glUniform applies to the program in use. Example with
        // contrast 2.0: a channel of 0.7 becomes (0.7 - 0.5) * 2 + 0.5 = 0.9.
        GLES20.glUniform1f(contrastLocation, contrast);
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
    public float getAspectRatio() {
        return super.getAspectRatio();
    }

    @Override
    public void initProgram(String vss, String fss) {
        super.initProgram(vss, fss);
        // Runs after super.initProgram so that programId refers to the newly built program.
        contrastLocation = GLES20.glGetUniformLocation(programId, "contrast");
    }
}
