package com.media.zatashima.studio.view;

/**
 * Told when the drawing layer is set or removed, on the calling thread.
 */
public interface OnDrawingBitmapInfoUpdatedListener {
    void onDrawingBitmapInfoUpdated(boolean removed);
}
