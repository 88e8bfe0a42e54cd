/*
 * Draws the input texture through a fragment shader read from resources and passes it a single
 * offset uniform scaled by the frame's aspect ratio. initProgram finds the u_offset uniform after
 * building the program. onDraw sets that uniform and draws one full quad.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.ShaderResourceLoader;
import jp.co.cyberagent.android.gpuimage.ShaderResources;

public class OffsetFilter extends ImageFilter {

    private int offsetLocation;

    public OffsetFilter(Context context) {
        super(context);
        initProgram("attribute vec2 position;\n" +
                "attribute vec2 inputTextureCoordinate;\n" +
                "varying vec2 textureCoordinate;\n" +
                "void main() {\n" +
                "gl_Position = vec4( position , 0, 1);\n" +
                "textureCoordinate = inputTextureCoordinate;\n" +
                " }", ShaderResourceLoader.readShader(context, ShaderResources.OFFSET_FRAGMENT));
    }

    @Override
    public void onDraw(int cameraTexture, FloatBuffer textureBuffer, FloatBuffer vertexBuffer) {
        GLES20.glUseProgram(programId);
        setPreviewMode(true);

        // The offset is 0.01 times width over height. The float multiplication happens first, so
        // the division is done in floating point. Example: a 1920 by 1080 frame gives 0.01 * 1920
        // / 1080 ≈ 0.0178.
        GLES20.glUniform1f(offsetLocation, 0.01f * frameWidth / frameHeight);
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
        // Looked up after super.initProgram so that the location belongs to the new program.
        offsetLocation = GLES20.glGetUniformLocation(getProgram(), "u_offset");
    }
}
