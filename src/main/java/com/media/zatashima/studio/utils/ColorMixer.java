package com.media.zatashima.studio.utils;

import androidx.core.graphics.ColorUtils;

public final class ColorMixer {

    private ColorMixer() {
    }

    /**
     * from blended towards to by ratio (0 gives from, 1 gives to), channel by channel.
     */
    public static int mix(int from, float ratio, int to) {
        return ColorUtils.blendARGB(from, to, ratio);
    }
}
