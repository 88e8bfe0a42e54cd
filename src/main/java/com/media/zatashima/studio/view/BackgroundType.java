package com.media.zatashima.studio.view;

/**
 * Background behind the frames. order: below 4 no colour, 4 one colour, above 4 two colours,
 * from 12 a pattern image. style is how the colours are laid out (0 top to bottom, 1 left to
 * right, 2 from the centre out, 3 start colour only).
 */
public enum BackgroundType {
    TRANSPARENT(0, 0),
    BLUR(1, 0),
    BLUR_EXTERNAL(2, 0),
    COLOR(4, 3),
    GRADIENT_VERTICAL(5, 0),
    GRADIENT_HORIZONTAL(6, 1),
    GRADIENT_RADIAL(7, 2),
    PATTERN(12, 0);

    public final int order;
    public final int style;

    BackgroundType(int order, int style) {
        this.order = order;
        this.style = style;
    }
}
