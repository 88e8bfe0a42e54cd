/*
 * Immutable: all three components are final and set once by the constructor, which accepts any
 * float without range checks.
 */
package com.media.zatashima.studio.view;

/**
 * A colour as hue (0..360), saturation and lightness (0..100).
 */
public class ColorValue {

    public final float hue;
    public final float saturation;
    public final float lightness;

    public ColorValue(float hue, float saturation, float lightness) {
        this.hue = hue;
        this.saturation = saturation;
        this.lightness = lightness;
    }
}
