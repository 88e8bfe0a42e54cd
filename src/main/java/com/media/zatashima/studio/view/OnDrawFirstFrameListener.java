package com.media.zatashima.studio.view;

/**
 * Told once, on the GL thread, after the first full frame has been drawn.
 */
public interface OnDrawFirstFrameListener {
    void onReady();
}
