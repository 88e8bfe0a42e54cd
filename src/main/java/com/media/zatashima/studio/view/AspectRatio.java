package com.media.zatashima.studio.view;

/**
 * Aspect ratio of the drawing area; applyAspectRatio switches on the ordinal, RATIO_FREE uses the
 * whole surface.
 */
public enum AspectRatio {
    RATIO_9_16,
    RATIO_3_4,
    RATIO_1_1,
    RATIO_FREE,
    RATIO_3_2,
    RATIO_4_3,
    RATIO_16_9,
    RATIO_2_3,
    RATIO_4_5,
    RATIO_5_3,
    RATIO_5_4,
    RATIO_2_1,
    RATIO_1_91_1,
    RATIO_2_7_1,
    RATIO_21_9,
    RATIO_3_1;

    public final int id = ordinal();
}
