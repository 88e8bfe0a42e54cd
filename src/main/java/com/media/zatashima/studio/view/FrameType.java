package com.media.zatashima.studio.view;

/**
 * How the overlay frame sits in its bounds: stretched over them, or fitted and pushed to one side.
 */
public enum FrameType {
    FULL,
    LEFT,
    TOP,
    RIGHT,
    BOTTOM
}
