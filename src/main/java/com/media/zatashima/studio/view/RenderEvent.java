/*
 * Runs one renderer job on the GL thread, picked by the tag given at construction, by calling into
 * GLAnimateView's state and loaders. Reload jobs rebuild the frame order and clamp positions, then
 * call reload, which refreshes the bounds before any texture. The other jobs load one layer or
 * push the colour adjustments, then redraw. Unknown tags do nothing.
 */
package com.media.zatashima.studio.view;

/**
 * GL-thread work queued by GLAnimateView's setters; the tag tells which.
 * 0: free the GL objects (onPause, release). 1, 4, 6, 8, 12, 13, 14: colour adjustments changed.
 * 2: reload the textures of the current state. 3: outside blur image changed. 5: drawing layer
 * changed. 11: full reset (order, bounds, textures). 15: eraser layer changed. 16: shape changed.
 */
public final class RenderEvent implements Runnable {
    private final GLAnimateView view;
    private final byte tag;

    public RenderEvent(GLAnimateView view, byte tag) {
        this.view = view;
        this.tag = tag;
    }

    @Override
    public void run() {
        GLAnimateView v = view;
        switch (tag) {
            case 0:
                // Textures go first, then each filter that exists; the null checks cover filters
                // that were never created.
                v.deleteTextures();
                if (v.effectFilters != null) {
                    v.effectFilters.destroy();
                }
                if (v.blurFilters != null) {
                    v.blurFilters.destroy();
                }
                if (v.frameFilter != null) {
                    v.frameFilter.destroy();
                }
                if (v.layerFilter != null) {
                    v.layerFilter.destroy();
                }
                if (v.backgroundFilter != null) {
                    v.backgroundFilter.destroy();
                }
                break;
            case 1:
            case 4:
            case 6:
            case 8:
            case 12:
            case 13:
            case 14:
                if (v.hasEffectFilters()) {
                    // autoPlay holds the six adjustment values in the order setAdjustments takes
                    // them. They are pushed only when effect filters exist, but the redraw happens
                    // either way.
                    int[] values = v.autoPlay;
                    v.effectFilters.getFirstFilter().setAdjustments(values[0], values[1], values[2], values[3],
                            values[4], values[5]);
                }
                v.resetAndRender();
                break;
            case 2:
                // Same path as tag 11, except that rebuildIndexes gets false and the job ends in
                // resetAndRender instead of a plain render and a size notice.
                v.rebuildIndexes(false);
                v.clampPositions();
                reload(v);
                v.resetAndRender();
                break;
            case 3:
                v.loadBlurBackgroundTexture();
                // BLUR_EXTERNAL only when a blur image is set, otherwise TRANSPARENT; the two
                // colour fields are passed through as they are.
                v.applyBackground(v.blurBackgroundInfo != null ? BackgroundType.BLUR_EXTERNAL : BackgroundType.TRANSPARENT,
                        v.getFirstComponent, v.startColor);
                break;
            case 5:
                v.loadDrawingTexture();
                v.resetAndRender();
                break;
            case 11:
                v.rebuildIndexes(true);
                v.clampPositions();
                reload(v);
                v.requestRender();
                v.notifySizeChanged();
                break;
            case 15:
                v.loadEraserTexture();
                v.resetAndRender();
                break;
            case 16:
                // Shape bounds are updated before the shape texture is loaded.
                v.updateBounds(false, true, false, false);
                v.loadShapeTexture();
                v.resetAndRender();
                break;
            default:
                break;
        }
    }

    /**
     * Bounds first, then every layer texture, as onSurfaceChanged does.
     */
    private static void reload(GLAnimateView v) {
        // Skips everything until the surface has a width and there is at least one frame; the
        // caller's render still follows.
        if (v.screenWidth <= 0 || v.frames == null || v.frames.isEmpty()) {
            return;
        }
        v.updateBounds(true, true, true, true);
        v.loadFrameTexture();
        v.loadDrawingTexture();
        v.loadEraserTexture();
        v.loadBlurBackgroundTexture();
        v.loadPatternTexture();
        v.loadShapeTexture();
    }
}
