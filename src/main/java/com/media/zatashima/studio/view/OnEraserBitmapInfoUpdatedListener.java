package com.media.zatashima.studio.view;

/**
 * Told when the remove-background (eraser) layer is set or removed, on the calling thread.
 */
public interface OnEraserBitmapInfoUpdatedListener {
    void onEraserBitmapInfoUpdated(boolean removed);
}
