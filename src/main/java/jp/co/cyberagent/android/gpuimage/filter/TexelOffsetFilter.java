/*
 * Draws the input texture through a fragment shader read from resources. It gives the shader the
 * size of one input texel in texture coordinates and a fixed strength of 2.0. initProgram looks up
 * the singleStepOffset and strength uniforms after building the program. onDraw sets both uniforms
 * and draws one full quad.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.ShaderResourceLoader;
import jp.co.cyberagent.android.gpuimage.ShaderResources;

public class TexelOffsetFilter extends ImageFilter {

    private int singleStepOffsetLocation;
    private int strengthLocation;

    public TexelOffsetFilter(Context context) {
        super(context);

        initProgram("attribute vec2 position;\n" +
                "attribute vec2 inputTextureCoordinate;\n" +
                "varying vec2 textureCoordinate;\n" +
                "void main() {\n" +
                "gl_Position = vec4( position , 0, 1);\n" +
                "textureCoordinate = inputTextureCoordinate;\n" +
                " }", ShaderResourceLoader.readShader(context, ShaderResources.TEXEL_OFFSET_FRAGMENT));
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public void onDraw(int cameraTexture, FloatBuffer textureBuffer, FloatBuffer vertexBuffer) {
        GLES20.glUseProgram(programId);
        setPreviewMode(true);
        GLES20.glEnableVertexAttribArray(positionAttribLocation);
        GLES20.glEnableVertexAttribArray(textureCoordAttribLocation);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Unit 0 carries the input image. The sampler uniform is set to the unit index, not to the
        // texture name.
        GLES20.glUniform1i(inputTextureLocation, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, cameraTexture);
        GLES20.glUniform1f(strengthLocation, 2.0f);
        // One texel step is 1 divided by the input size on each axis, so a 720 by 1280 input gives
        // about (0.001389, 0.000781). A zero width or height would make that component infinite
        // under float division.
        GLES20.glUniform2fv(singleStepOffsetLocation, 1, FloatBuffer.wrap(new float[]{1.0f / this.inputWidth, 1.0f / inputHeight}));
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
        this.singleStepOffsetLocation = GLES20.glGetUniformLocation(programId, "singleStepOffset");
        // Looked up after super.initProgram so that both locations belong to the newly built
        // program.
        this.strengthLocation = GLES20.glGetUniformLocation(programId, "strength");
    }

}
