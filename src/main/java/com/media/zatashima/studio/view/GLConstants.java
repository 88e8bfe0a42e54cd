package com.media.zatashima.studio.view;

/**
 * Shared vertex data of the renderer. Quads are triangle strips in the order top-left,
 * bottom-left, top-right, bottom-right.
 */
public final class GLConstants {
    /**
     * Whole texture, with t = 0 at the top row of the image.
     */
    public static final float[] TEXTURE_COORDS = {0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 0.0F, 1.0F, 1.0F};
    /**
     * Whole texture turned upside down: how a framebuffer texture is sampled after one pass.
     */
    public static final float[] FLIPPED_TEXTURE_COORDS = {0.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 0.0F};
    /**
     * The whole target in clip space.
     */
    public static final float[] FULL_VERTICES = {-1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F, -1.0F};

    private GLConstants() {
    }
}
