package com.media.zatashima.studio.view;

/**
 * How a frame fills the content rect: fitted whole inside it, or cropped to fill it.
 */
public enum ScaleType {
    FIT_CENTER,
    CROP_CENTER
}
