/*
 * Abstract seek bar for picking a color. Subclasses report hue, saturation and lightness, and read
 * or write the color either as a packed ARGB int or as a ColorValue.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

public abstract class ColorPickerBase extends AppCompatSeekBar {

    /**
     * Shared color state for subclasses, starting with the component values 0, 100 and 50.
     */
    protected ColorValue hslColor = new ColorValue(0.0f, 100.0f, 50.0f);

    public ColorPickerBase (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract float getHue();
    public abstract float getSaturation();
    public abstract float getLightness();

    public abstract int getColor();

    public abstract void setColor(int argb);

    public abstract void setColor(ColorValue color);
}
