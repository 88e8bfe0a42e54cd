/*
 * Draws the input texture together with five extra textures loaded from resources, using a
 * fragment shader that is also read from resources. initProgram compiles the program, looks up the
 * sampler uniforms inputImageTexture2 to inputImageTexture6 and a strength uniform, and loads the
 * five textures. onDraw binds the input to texture unit 0 and the extras to units 1 to 5 before
 * drawing one quad. destroy deletes the five textures and marks their slots empty with -1.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.ShaderResourceLoader;
import jp.co.cyberagent.android.gpuimage.TextureResources;
import jp.co.cyberagent.android.gpuimage.ShaderResources;

public class MultiTextureFilter extends ImageFilter {

    /**
     * Texture names for units 1 to 5. A value of -1 marks a slot that is not yet loaded or has
     * already been deleted.
     */
    private final int[] textures;
    private final int[] textureLocations;

    private int strengthLocation;

    public MultiTextureFilter(Context context) {
        super(context);
        // Both arrays are created before initProgram runs, because the override writes uniform
        // locations and texture names into them.
        this.textures = new int[]{-1, -1, -1, -1, -1};
        this.textureLocations = new int[]{-1, -1, -1, -1, -1};

        initProgram("attribute vec2 position;\n" +
                "attribute vec2 inputTextureCoordinate;\n" +
                "varying vec2 textureCoordinate;\n" +
                "void main() {\n" +
                "gl_Position = vec4( position , 0, 1);\n" +
                "textureCoordinate = inputTextureCoordinate;\n" +
                " }", ShaderResourceLoader.readShader(context, ShaderResources.MULTI_TEXTURE_FRAGMENT));
    }

    @Override
    public void destroy() {
        super.destroy();
        GLES20.glDeleteTextures(textures.length, textures, 0);
        for (int i = 0; i < textures.length; i++) {
            textures[i] = -1;
        }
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
        // Each extra texture goes to its own unit, and the matching sampler uniform is set to that
        // unit number. So textures[i] is read through inputImageTexture(i + 2) on unit i + 1.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glUniform1i(textureLocations[0], 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1]);
        GLES20.glUniform1i(textureLocations[1], 2);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[2]);
        GLES20.glUniform1i(textureLocations[2], 3);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[3]);
        GLES20.glUniform1i(textureLocations[3], 4);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[4]);
        GLES20.glUniform1i(textureLocations[4], 5);
        GLES20.glUniform1f(strengthLocation, 1.0f);
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionAttribLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(textureCoordAttribLocation, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Unbinds only the active unit, which at this point is unit 5.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    public void initProgram(String vss, String fss) {
        super.initProgram(vss, fss);
        for (int i = 0; i < this.textureLocations.length; i++) {
            // Index 0 maps to inputImageTexture2 and index 4 maps to inputImageTexture6.
            this.textureLocations[i] = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture" + (i + 2));
        }
        this.strengthLocation = GLES20.glGetUniformLocation(getProgram(), "strength");
        // The textures are loaded here, so the context field must already hold a value when the
        // constructor calls initProgram.
        textures[0] = ShaderResourceLoader.loadTexture(context, TextureResources.MULTI_TEXTURE_INPUT2);
        textures[1] = ShaderResourceLoader.loadTexture(context, TextureResources.MULTI_TEXTURE_INPUT3);
        textures[2] = ShaderResourceLoader.loadTexture(context, TextureResources.MULTI_TEXTURE_INPUT4);
        textures[3] = ShaderResourceLoader.loadTexture(context, TextureResources.MULTI_TEXTURE_INPUT5);
        textures[4] = ShaderResourceLoader.loadTexture(context, TextureResources.MULTI_TEXTURE_INPUT6);
    }
}
