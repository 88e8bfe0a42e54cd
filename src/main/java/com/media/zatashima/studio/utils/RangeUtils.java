/*
 * Clamps value into [min, max]: clamp(12, 0, 10) gives 10.
 */
package com.media.zatashima.studio.utils;

public final class RangeUtils {

    private RangeUtils() {
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
