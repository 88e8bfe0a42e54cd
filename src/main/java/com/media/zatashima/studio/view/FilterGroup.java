package com.media.zatashima.studio.view;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;
/**
 * Filters applied in turn, each into its own framebuffer of setSize's size. The animation
 * position (frameOffset within frameRange) is handed to every filter before it draws. Each pass
 * turns the image upside down, so outputTextureCoords is set to match the number of passes.
 */
public class FilterGroup {
    public final LinkedList<GLFilter> filters = new LinkedList<>();
    public final FloatBuffer outputTextureCoords = newBuffer(GLConstants.TEXTURE_COORDS);
    public int frameOffset;
    public int frameRange;
    /**
     * Strength handed to each filter's onPrepareDraw; 100 is full strength.
     */
    public int strength = 100;
    private final FloatBuffer vertices = newBuffer(GLConstants.FULL_VERTICES);
    private final FloatBuffer passTextureCoords = newBuffer(GLConstants.TEXTURE_COORDS);
    private int[] frameBuffers = new int[0];
    private int[] frameTextures = new int[0];

    private static FloatBuffer newBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public void addFilter(GLFilter filter) {
        filters.add(filter);
    }

    public GLFilter getFirstFilter() {
        return filters.getFirst();
    }

    /**
     * (Re)creates one framebuffer per filter. Needs the GL thread.
     */
    public void setSize(int width, int height) {
        deleteFrameBuffers();
        int count = filters.size();
        frameBuffers = new int[count];
        frameTextures = new int[count];
        GLES20.glGenFramebuffers(count, frameBuffers, 0);
        GLES20.glGenTextures(count, frameTextures, 0);
        for (int i = 0; i < count; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTextures[i]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE, null);
            GLHelper.setupTexture();
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                    frameTextures[i], 0);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        for (GLFilter filter : filters) {
            filter.setOutputSize(width, height);
        }
    }

    /**
     * Runs the filters over the texture and returns the texture holding the result. With
     * skipEffect only the first filter (the adjustments) runs. The viewport must already match
     * setSize's size.
     */
    public int render(int texture, FloatBuffer textureCoords, boolean skipEffect) {
        int passes = skipEffect ? Math.min(1, filters.size()) : filters.size();
        passes = Math.min(passes, frameBuffers.length);
        FloatBuffer coords = textureCoords;
        for (int i = 0; i < passes; i++) {
            GLFilter filter = filters.get(i);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[i]);
            GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            filter.setFramePosition(frameOffset, frameRange);
            filter.onPrepareDraw(strength);
            filter.draw(texture, coords, vertices);
            texture = frameTextures[i];
            coords = passTextureCoords;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        outputTextureCoords.put(passes % 2 == 1 ? GLConstants.FLIPPED_TEXTURE_COORDS : GLConstants.TEXTURE_COORDS)
                .position(0);
        return texture;
    }

    private void deleteFrameBuffers() {
        if (frameBuffers.length > 0) {
            GLES20.glDeleteFramebuffers(frameBuffers.length, frameBuffers, 0);
            GLES20.glDeleteTextures(frameTextures.length, frameTextures, 0);
        }
        frameBuffers = new int[0];
        frameTextures = new int[0];
    }

    public void destroy() {
        deleteFrameBuffers();
        for (GLFilter filter : filters) {
            filter.destroy();
        }
    }
}
