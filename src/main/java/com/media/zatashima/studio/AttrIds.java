/*
 * Gathers the styleable attribute arrays of four custom views as constants, so code can reach them
 * under these names; the private constructor prevents instances.
 */
package com.media.zatashima.studio;

/**
 * Attribute arrays of the custom views (res/values/attrs.xml).
 */
public final class AttrIds {

    public static final int[] maxHeightFrameLayout = R.styleable.MaxHeightFrameLayout;
    public static final int[] maxHeightLinearLayout = R.styleable.MaxHeightLinearLayout;
    public static final int[] myTextView = R.styleable.MyTextView;
    public static final int[] MANUAL_CONTROLS_WHEEL = R.styleable.ManualControlsWheel;

    private AttrIds() {
    }
}
