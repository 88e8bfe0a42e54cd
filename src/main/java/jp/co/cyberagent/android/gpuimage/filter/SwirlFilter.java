/*
 * Twists the image around a fixed centre on the GPU. The fragment shader measures each texture
 * coordinate's distance from center. Within radius, it rotates the coordinate about center by an
 * angle that grows toward the centre before sampling; outside radius, it samples unchanged. The
 * centre, radius and angle are constants, uploaded on every onDraw to uniform locations found in
 * initProgram.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Swirl distortion that rotates the image around a center point within a radius
 */
public class SwirlFilter extends ImageFilter {

    private int angleLocation;
    private int radiusLocation;
    private int centerLocation;

    /**
     * Radius and center are in texture coordinates, so with the centre at (0.5, 0.5) a radius of
     * 0.5 reaches the middle of each edge. On a non-square frame the swirl region is stretched
     * along with the frame.
     */
    private final float radius = 0.5f;
    private final float angle = 1.f;
    private final PointF center = new PointF(0.5f, 0.5f);

    public SwirlFilter(Context context) {
        super(context);
        // The rotation is theta = percent * percent * angle * 8, where percent = (radius - dist) /
        // radius. Example: a dist of 0.25 gives a percent of 0.5 and theta = 0.25 * 1 * 8 = 2
        // radians. At dist 0, theta is 8 radians, and at dist equal to radius it is 0, so the edge
        // joins the unrotated area smoothly.
        initProgram("attribute vec2 position;\n" +
                "attribute vec2 inputTextureCoordinate;\n" +
                "varying vec2 textureCoordinate;\n" +
                "void main() {\n" +
                "gl_Position = vec4( position , 0, 1);\n" +
                "textureCoordinate = inputTextureCoordinate;\n" +
                " }", "varying highp vec2 textureCoordinate;\n" +
                "\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "\n" +
                "uniform highp vec2 center;\n" +
                "uniform highp float radius;\n" +
                "uniform highp float angle;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "highp vec2 textureCoordinateToUse = textureCoordinate;\n" +
                "highp float dist = distance(center, textureCoordinate);\n" +
                "if (dist < radius)\n" +
                "{\n" +
                "textureCoordinateToUse -= center;\n" +
                "highp float percent = (radius - dist) / radius;\n" +
                "highp float theta = percent * percent * angle * 8.0;\n" +
                "highp float s = sin(theta);\n" +
                "highp float c = cos(theta);\n" +
                "textureCoordinateToUse = vec2(dot(textureCoordinateToUse, vec2(c, -s)), dot(textureCoordinateToUse, vec2(s, c)));\n" +
                "textureCoordinateToUse += center;\n" +
                "}\n" +
                "\n" +
                "gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse );\n" +
                "\n" +
                "}\n");
    }

    @Override
    public void initProgram(String vss, String fss) {
        super.initProgram(vss, fss);
        angleLocation = GLES20.glGetUniformLocation(programId, "angle");
        radiusLocation = GLES20.glGetUniformLocation(programId, "radius");
        centerLocation = GLES20.glGetUniformLocation(programId, "center");
    }

    @Override
    public void onDraw(int cameraTexture, FloatBuffer textureBuffer, FloatBuffer vertexBuffer) {
        GLES20.glUseProgram(programId);
        setPreviewMode(true);

        // Uploaded after glUseProgram because uniforms apply to the program in use.
        GLES20.glUniform1f(angleLocation, angle);
        GLES20.glUniform1f(radiusLocation, radius);
        GLES20.glUniform2f(centerLocation, center.x, center.y);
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

}
