package com.media.zatashima.studio.view;

/**
 * Told when the overlay frame is set or removed, on the calling thread.
 */
public interface OnFrameBitmapInfoUpdatedListener {
    void onFrameBitmapInfoUpdated(boolean removed);
}
