/*
 * Draws the input texture through a fragment shader read from resources and passes it the output
 * size in pixels through the texSize uniform. initProgram finds that uniform after building the
 * program. onDraw sets it before drawing one full quad.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.ShaderResourceLoader;
import jp.co.cyberagent.android.gpuimage.ShaderResources;

public class TextureSizeFilter extends ImageFilter {

    private int texSizeLocation;

    public TextureSizeFilter(Context context) {
        super(context);
        // Starts at -1, a location that OpenGL ES treats as one whose glUniform calls are silently
        // ignored. initProgram replaces it, but it stays -1 if the shader has no active texSize
        // uniform.
        this.texSizeLocation = -1;
        initProgram("attribute vec2 position;\n" +
                "attribute vec2 inputTextureCoordinate;\n" +
                "varying vec2 textureCoordinate;\n" +
                "void main() {\n" +
                "gl_Position = vec4( position , 0, 1);\n" +
                "textureCoordinate = inputTextureCoordinate;\n" +
                " }", ShaderResourceLoader.readShader(context, ShaderResources.TEXTURE_SIZE_FRAGMENT));
    }

    @Override
    public void onDraw(int cameraTexture, FloatBuffer textureBuffer, FloatBuffer vertexBuffer) {
        GLES20.glUseProgram(programId);
        setPreviewMode(true);
        // Casts to float so the shader receives the dimensions in pixels, for example (1080.0,
        // 1920.0) for a 1080 by 1920 output.
        GLES20.glUniform2f(texSizeLocation, (float) this.outputWidth, (float) this.outputHeight);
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
        this.texSizeLocation = GLES20.glGetUniformLocation(getProgram(), "texSize");
    }

}
