package com.media.zatashima.studio.view;

/**
 * Told, on the GL thread, the index of each frame drawn.
 */
public interface OnFrameUpdateListener {
    void onFrame(int frameIndex);
}
