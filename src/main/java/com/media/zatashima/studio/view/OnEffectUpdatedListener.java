package com.media.zatashima.studio.view;

/**
 * Told when the frame effect is set (removed is true for NO_EFFECT), on the calling thread.
 */
public interface OnEffectUpdatedListener {
    void onEffectUpdated(boolean removed);
}
