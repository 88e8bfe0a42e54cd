/*
 * Builds rectangular left-to-right gradient drawables with a one-pixel gray border and a fixed
 * intrinsic size.
 */
package com.media.zatashima.studio.view;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class DrawableFactory {

    /**
     * The width and height set here become the drawable's intrinsic size, which layouts using
     * wrap_content will measure.
     */
    private static Drawable buildGradient(int[] colors, int width, int height){

        GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, colors
        );

        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setStroke(1, Color.parseColor("#a5a5a5"));

        gradientDrawable.setSize(width, height);

        return gradientDrawable;

    }

    /**
     * The left stop is fully transparent, so an opaque red colorRight gives a swatch fading from
     * nothing at the left edge to solid red at the right.
     */
    public static final Drawable createBorderedGradient(int width, int height, int colorRight){

        return buildGradient(
                new int[]{
                        Color.parseColor("#00000000"),
                        colorRight
                }, width, height
        );
    }
}
