/*
 * Inverts the colour channels of a texture on the GPU. The constructor compiles a pass-through
 * vertex shader and a fragment shader that outputs 1 minus each RGB value while keeping alpha.
 * onDraw then draws one full quad that samples the given texture. It calls glUseProgram first,
 * because uniforms and attributes apply only to the program in use.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Invert filter  反转滤镜
 */
public class ColorInvertFilter extends ImageFilter {

    public ColorInvertFilter(Context context) {
        super(context);
        // Example: a texel of (0.2, 0.6, 1.0, 0.5) comes out as (0.8, 0.4, 0.0, 0.5). When the
        // isPreview uniform is 1, texels whose alpha is exactly 0 are discarded instead of drawn.
        initProgram("attribute vec2 position;\n" +
                "attribute vec2 inputTextureCoordinate;\n" +
                "varying vec2 textureCoordinate;\n" +
                "void main() {\n" +
                "gl_Position = vec4( position , 0, 1);\n" +
                "textureCoordinate = inputTextureCoordinate;\n" +
                " }", "varying highp vec2 textureCoordinate;\n" +
                "\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform lowp int isPreview;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    if(isPreview == 1 && textureColor.a == 0.0) discard;\n" +
                "    \n" +
                "    gl_FragColor = vec4((1.0 - textureColor.rgb), textureColor.w);\n" +
                "}");
    }

    @Override
    public void onDraw(int cameraTexture, FloatBuffer textureBuffer, FloatBuffer vertexBuffer) {
        GLES20.glUseProgram(programId);
        setPreviewMode(true);

        GLES20.glEnableVertexAttribArray(positionAttribLocation);
        GLES20.glEnableVertexAttribArray(textureCoordAttribLocation);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glUniform1i(inputTextureLocation, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, cameraTexture);
        // Rewinds the buffer because glVertexAttribPointer reads from the buffer's current
        // position. Each vertex is two tightly packed floats.
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionAttribLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(textureCoordAttribLocation, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        // A triangle strip of four vertices forms the two triangles of one quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

}
