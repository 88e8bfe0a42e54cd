/*
 * Exposes three generated R.styleable arrays as public constants; each field refers to the same
 * array object as R.styleable, not to a copy.
 */
package com.media.zatashima.studio.utils;

import com.media.zatashima.studio.R;

/**
 * Attribute arrays of the custom views (res/values/attrs.xml).
 */
public final class Styleable {

    public static final int[] BackgroundImageView = R.styleable.BackgroundImageView;
    public static final int[] CircleBackgroundImageButton = R.styleable.CircleBackgroundImageButton;
    public static final int[] HomeLargeItemView = R.styleable.HomeLargeItemView;

    private Styleable() {
    }
}
