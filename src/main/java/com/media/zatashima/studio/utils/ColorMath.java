package com.media.zatashima.studio.utils;

public final class ColorMath {

    private ColorMath() {
    }

    /**
     * from blended towards to by fraction (0 gives from, 1 gives to).
     */
    public static int interpolate(int from, float fraction, int to) {
        return ColorMixer.mix(from, fraction, to);
    }
}
