/*
 * Builds its shader pair when constructed and caches each attribute and uniform location it adds.
 * Each onDraw then samples the frame on texture unit 0 and the drawing, eraser and shape layers on
 * units 1 to 3, and draws one four-vertex strip. Layer textures, coordinate buffers, centres,
 * scales, rotation and corner values are plain state, set between draws through the public fields,
 * setDrawing and setValues; onDraw reads them as they stand at that moment. Every method calls
 * GLES20, so each must run where the GL context is current.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.filter.ImageFilter;

/**
 * Draws the frame with its layers: the eraser (remove-background) mask clears the frame where it
 * is opaque, the drawing goes over it, the shape mask keeps only what lies inside the shape, and
 * the corners are rounded. A texture id of -1 leaves that layer out. Overlay coordinates are
 * mirrored and turned about their centre by the scale (negative for a flip) and the frame's
 * rotation.
 */
public class LayerFilter extends ImageFilter {

    /**
     * Passes position straight through as clip space with z 0 and w 1, and forwards each of the
     * four coordinate sets unchanged, so every layer can be sampled with its own mapping of the
     * quad.
     */
    private static final String VERTEX = "attribute vec2 position;\n" +
            "attribute vec2 inputTextureCoordinate;\n" +
            "attribute vec2 drawingTextureCoordinate;\n" +
            "attribute vec2 eraserTextureCoordinate;\n" +
            "attribute vec2 shapeTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 drawingCoordinate;\n" +
            "varying vec2 eraserCoordinate;\n" +
            "varying vec2 shapeCoordinate;\n" +
            "void main() {\n" +
            "gl_Position = vec4(position, 0, 1);\n" +
            "textureCoordinate = inputTextureCoordinate;\n" +
            "drawingCoordinate = drawingTextureCoordinate;\n" +
            "eraserCoordinate = eraserTextureCoordinate;\n" +
            "shapeCoordinate = shapeTextureCoordinate;\n" +
            "}";
    /**
     * overlay scales the offset from centre and then turns it: with scale (-1, 1), centre (0.5,
     * 0.5) and rotation 0, the point (0.2, 0.5) maps to (0.8, 0.5). layerColor gives transparent
     * black outside 0..1, so turned overlays add nothing past their own edges. The drawing goes
     * over as premultiplied colour. The corner term is a rounded-box distance: half-extents 0.5
     * and 0.5, radius 50 and roundness 1 give r = 0.25; at p = (0.5, 0.5), q = (0.25, 0.25) and
     * dist is about 0.104, so that pixel's colour becomes zero and it is discarded.
     */
    private static final String FRAGMENT = "precision highp float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 drawingCoordinate;\n" +
            "varying vec2 eraserCoordinate;\n" +
            "varying vec2 shapeCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D drawingTexture;\n" +
            "uniform sampler2D eraserTexture;\n" +
            "uniform sampler2D shapeTexture;\n" +
            "uniform int hasDrawing;\n" +
            "uniform int hasEraser;\n" +
            "uniform int hasShape;\n" +
            "uniform vec2 drawingCenter;\n" +
            "uniform vec2 drawingScale;\n" +
            "uniform vec2 eraserCenter;\n" +
            "uniform vec2 eraserScale;\n" +
            "uniform float rotation;\n" +
            "uniform vec4 corner;\n" +
            "uniform vec4 cornerFrame;\n" +
            "vec2 overlay(vec2 coordinate, vec2 center, vec2 scale) {\n" +
            "    vec2 d = (coordinate - center) * scale;\n" +
            "    float c = cos(rotation);\n" +
            "    float s = sin(rotation);\n" +
            "    return center + vec2(c * d.x - s * d.y, s * d.x + c * d.y);\n" +
            "}\n" +
            "vec4 layerColor(sampler2D map, vec2 coordinate) {\n" +
            "    if (coordinate.x < 0.0 || coordinate.y < 0.0 || coordinate.x > 1.0 || coordinate.y > 1.0) return vec4(0.0);\n" +
            "    return texture2D(map, coordinate);\n" +
            "}\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    if (hasEraser == 1) color *= 1.0 - layerColor(eraserTexture, overlay(eraserCoordinate, eraserCenter, eraserScale)).a;\n" +
            "    if (hasDrawing == 1) {\n" +
            "        vec4 drawing = layerColor(drawingTexture, overlay(drawingCoordinate, drawingCenter, drawingScale));\n" +
            "        color = drawing + color * (1.0 - drawing.a);\n" +
            "    }\n" +
            "    if (hasShape == 1) color *= texture2D(shapeTexture, shapeCoordinate).a;\n" +
            "    if (corner.x > 0.0 && corner.y > 0.0 && corner.z > 0.0) {\n" +
            "        vec2 p = abs((textureCoordinate - cornerFrame.xy) * cornerFrame.zw);\n" +
            "        float r = min(corner.y, corner.z) * clamp(corner.x / 100.0, 0.0, 1.0) * corner.w;\n" +
            "        vec2 q = p - corner.yz + vec2(r);\n" +
            "        float dist = length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - r;\n" +
            "        color *= 1.0 - smoothstep(-0.002, 0.002, dist);\n" +
            "    }\n" +
            "    if (color.a == 0.0) discard;\n" +
            "    gl_FragColor = color;\n" +
            "}";

    /**
     * Texture id of the eraser mask, or -1 for none; with -1, bindLayer binds 0 and sets hasEraser
     * to 0.
     */
    public int eraserTexture = -1;
    /**
     * Four vec2 for the strip; null makes onDraw use the frame's own texture buffer.
     */
    public FloatBuffer eraserTextureCoords;
    /**
     * Point, in eraser texture coordinates, about which the mask is scaled and turned.
     */
    public final float[] eraserCenter = {0.5F, 0.5F};
    /**
     * Factor on each axis for the offset from eraserCenter; -1 on one axis mirrors the mask.
     */
    public final float[] eraserScale = {1.0F, 1.0F};
    /**
     * Shape mask id, or -1 for none; its alpha multiplies the colour, and it is neither scaled nor
     * turned.
     */
    public int shapeTexture = -1;
    public FloatBuffer shapeTextureCoords;
    /**
     * Rotation of the frame in degrees; overlays turn with it.
     */
    public float rotation;
    private int drawingTexture = -1;
    private FloatBuffer drawingTextureCoords;
    private final float[] drawingCenter = {0.5F, 0.5F};
    private final float[] drawingScale = {1.0F, 1.0F};
    /**
     * 0 radius, 1 and 2 half-extents, 3 roundness, 4 and 5 centre, 6 and 7 aspect factors.
     */
    private final float[] cornerValues = new float[8];
    /**
     * Cached by initProgram so that onDraw does no lookups; the inherited fields hold the
     * locations for position, input coordinate and input sampler.
     */
    private int drawingCoordLocation;
    private int eraserCoordLocation;
    private int shapeCoordLocation;
    private int drawingTextureLocation;
    private int eraserTextureLocation;
    private int shapeTextureLocation;
    private int hasDrawingLocation;
    private int hasEraserLocation;
    private int hasShapeLocation;
    private int drawingCenterLocation;
    private int drawingScaleLocation;
    private int eraserCenterLocation;
    private int eraserScaleLocation;
    private int rotationLocation;
    private int cornerLocation;
    private int cornerFrameLocation;

    /**
     * initProgram makes GL calls, so the filter has to be built on the GL thread.
     */
    public LayerFilter(Context context) {
        super(context);
        initProgram(VERTEX, FRAGMENT);
    }

    @Override
    public void initProgram(String vss, String fss) {
        // programId is read only after the base call has built the program.
        super.initProgram(vss, fss);
        drawingCoordLocation = GLES20.glGetAttribLocation(programId, "drawingTextureCoordinate");
        eraserCoordLocation = GLES20.glGetAttribLocation(programId, "eraserTextureCoordinate");
        shapeCoordLocation = GLES20.glGetAttribLocation(programId, "shapeTextureCoordinate");
        drawingTextureLocation = GLES20.glGetUniformLocation(programId, "drawingTexture");
        eraserTextureLocation = GLES20.glGetUniformLocation(programId, "eraserTexture");
        shapeTextureLocation = GLES20.glGetUniformLocation(programId, "shapeTexture");
        hasDrawingLocation = GLES20.glGetUniformLocation(programId, "hasDrawing");
        hasEraserLocation = GLES20.glGetUniformLocation(programId, "hasEraser");
        hasShapeLocation = GLES20.glGetUniformLocation(programId, "hasShape");
        drawingCenterLocation = GLES20.glGetUniformLocation(programId, "drawingCenter");
        drawingScaleLocation = GLES20.glGetUniformLocation(programId, "drawingScale");
        eraserCenterLocation = GLES20.glGetUniformLocation(programId, "eraserCenter");
        eraserScaleLocation = GLES20.glGetUniformLocation(programId, "eraserScale");
        rotationLocation = GLES20.glGetUniformLocation(programId, "rotation");
        cornerLocation = GLES20.glGetUniformLocation(programId, "corner");
        cornerFrameLocation = GLES20.glGetUniformLocation(programId, "cornerFrame");
    }

    /**
     * Copies the first two entries of center and scale into the filter's own arrays, so the caller
     * may reuse its arrays; each needs at least two entries. A texture of -1 drops the layer, and
     * null coords fall back to the frame's.
     */
    public void setDrawing(int texture, FloatBuffer textureCoords, float[] center, float[] scale) {
        drawingTexture = texture;
        drawingTextureCoords = textureCoords;
        System.arraycopy(center, 0, drawingCenter, 0, 2);
        System.arraycopy(scale, 0, drawingScale, 0, 2);
    }

    @Override
    public void setValues(float[] values) {
        // Copies exactly eight floats in the order of cornerValues: a shorter array throws, and a
        // longer one is cut. The shader skips the corner unless the radius and both half-extents
        // are above 0.
        System.arraycopy(values, 0, cornerValues, 0, cornerValues.length);
    }

    @Override
    public void onDraw(int cameraTexture, FloatBuffer textureBuffer, FloatBuffer vertexBuffer) {
        GLES20.glUseProgram(programId);
        GLES20.glEnableVertexAttribArray(positionAttribLocation);
        GLES20.glEnableVertexAttribArray(textureCoordAttribLocation);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glUniform1i(inputTextureLocation, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, cameraTexture);
        // Each layer gets its own unit so it never shares unit 0 with the frame. The frame's
        // coordinates stand in when a layer has none, so bindLayer never gets a null buffer.
        bindLayer(GLES20.GL_TEXTURE1, 1, drawingTexture, drawingTextureLocation, hasDrawingLocation,
                drawingCoordLocation, drawingTextureCoords != null ? drawingTextureCoords : textureBuffer);
        bindLayer(GLES20.GL_TEXTURE2, 2, eraserTexture, eraserTextureLocation, hasEraserLocation,
                eraserCoordLocation, eraserTextureCoords != null ? eraserTextureCoords : textureBuffer);
        bindLayer(GLES20.GL_TEXTURE3, 3, shapeTexture, shapeTextureLocation, hasShapeLocation,
                shapeCoordLocation, shapeTextureCoords != null ? shapeTextureCoords : textureBuffer);
        GLES20.glUniform2f(drawingCenterLocation, drawingCenter[0], drawingCenter[1]);
        GLES20.glUniform2f(drawingScaleLocation, drawingScale[0], drawingScale[1]);
        GLES20.glUniform2f(eraserCenterLocation, eraserCenter[0], eraserCenter[1]);
        GLES20.glUniform2f(eraserScaleLocation, eraserScale[0], eraserScale[1]);
        // Degrees become radians for the shader's cos and sin: 90 becomes about 1.5708.
        GLES20.glUniform1f(rotationLocation, (float) Math.toRadians(rotation));
        float[] c = cornerValues;
        // Entries 0 to 3 go to corner, and 4 to 7 go to cornerFrame, the centre and aspect factors
        // used to measure each pixel's offset.
        GLES20.glUniform4f(cornerLocation, c[0], c[1], c[2], c[3]);
        GLES20.glUniform4f(cornerFrameLocation, c[4], c[5], c[6], c[7]);
        // Rewound because glVertexAttribPointer reads a client buffer from its current position.
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionAttribLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(textureCoordAttribLocation, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        // Four vertices in strip order make the quad, so vertexBuffer must hold eight floats.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Sets the sampler and the coordinate attribute whether or not the layer is present, so coords
     * must not be null; only the flag, 0 when texture is -1, makes the shader skip the layer.
     */
    private static void bindLayer(int unit, int index, int texture, int samplerLocation, int flagLocation,
                                  int coordLocation, FloatBuffer coords) {
        GLES20.glActiveTexture(unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture == -1 ? 0 : texture);
        GLES20.glUniform1i(samplerLocation, index);
        GLES20.glUniform1i(flagLocation, texture == -1 ? 0 : 1);
        GLES20.glEnableVertexAttribArray(coordLocation);
        coords.position(0);
        GLES20.glVertexAttribPointer(coordLocation, 2, GLES20.GL_FLOAT, false, 0, coords);
    }
}
