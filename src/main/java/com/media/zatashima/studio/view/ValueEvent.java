/*
 * Applies one new setting to a GLAnimateView when run. The byte tag chooses the type the value is
 * cast to, the field it is stored in and the view methods that then refresh the view; any other
 * tag does nothing. Each case needs a value of the type it casts to.
 */
package com.media.zatashima.studio.view;

import com.media.zatashima.studio.utils.FilterFactory;

/**
 * GL-thread work for a new value: 18 aspect ratio (animated), 19 direction, 20 frame effect,
 * 21 overlay frame (its type, with the bitmap already stored).
 */
public final class ValueEvent implements Runnable {
    private final GLAnimateView view;
    private final Object value;
    private final byte tag;

    public ValueEvent(GLAnimateView view, Object value, byte tag) {
        this.view = view;
        this.value = value;
        this.tag = tag;
    }

    @Override
    public void run() {
        GLAnimateView v = view;
        switch (tag) {
            case 18: {
                // The previous ratio is kept so applyAspectRatio can go from it to the new one.
                AspectRatio old = v.aspectRatio;
                v.aspectRatio = (AspectRatio) value;
                v.applyAspectRatio(old, true);
                break;
            }
            case 19: {
                // The frame on screen stays on screen in the new order.
                int current = v.getCurrentIndex();
                v.direction = (GLAnimateView.Direction) value;
                v.rebuildIndexes(true);
                v.clampPositions();
                v.showIndex(current);
                break;
            }
            case 20: {
                EffectType type = (EffectType) value;
                v.effectType = type;
                if (v.hasEffectFilters()) {
                    // Slot 1 of the effect filter list holds the frame effect. The replaced filter
                    // is destroyed, and the new one is sized only once squareSize is known (above
                    // 0).
                    GLFilter old = v.effectFilters.filters.set(1, FilterFactory.create(v.getContext(), type));
                    old.destroy();
                    if (v.squareSize > 0) {
                        v.effectFilters.setSize(v.squareSize, v.squareSize);
                    }
                }
                v.resetAndRender();
                break;
            }
            case 21:
                v.frameType = (FrameType) value;
                v.loadFrameTexture();
                v.updateBounds(false, false, false, true);
                v.resetAndRender();
                break;
            default:
                break;
        }
    }
}
