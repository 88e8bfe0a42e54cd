/*
 * Rounds a float with Math.round: 2.5 gives 3, -2.5 gives -2.
 */
package com.media.zatashima.studio.utils;

public final class NumberUtils {

    private NumberUtils() {
    }

    public static int roundToInt(float value) {
        return Math.round(value);
    }
}
