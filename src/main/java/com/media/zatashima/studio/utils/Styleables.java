package com.media.zatashima.studio.utils;

import com.media.zatashima.studio.R;

/**
 * Attribute arrays of the custom seek bars (res/values/attrs.xml).
 */
public final class Styleables {

    public static final int[] rulerSeekBar = R.styleable.rulerSeekBar;
    public static final int[] ColorPickerSeekBar = R.styleable.ColorPickerSeekBar;

    private Styleables() {
    }
}
