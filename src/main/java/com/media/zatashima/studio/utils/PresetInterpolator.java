package com.media.zatashima.studio.utils;

import android.view.animation.Interpolator;

/**
 * Interpolators chosen by a preset number. Preset 4 is a pulse: the animated value jumps to the
 * target and eases back to where it started (RulerSeekBar squeezes its scaleY to 0 and lets it
 * grow back to full height).
 */
public final class PresetInterpolator implements Interpolator {

    public final byte preset;

    public PresetInterpolator(byte preset) {
        this.preset = preset;
    }

    @Override
    public float getInterpolation(float t) {
        switch (preset) {
            case 4:
                return 1f - t * t * (3f - 2f * t);
            default:
                return t;
        }
    }
}
