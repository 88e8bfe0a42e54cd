package com.media.zatashima.studio.view;

import com.media.zatashima.studio.utils.FilterFactory;

/**
 * What a renderer filter does: one frame effect per FilterFactory.FilterType (of), or one of the
 * renderer's own passes. Instances are unique, so they compare with ==.
 */
public final class EffectType {
    private static final EffectType[] EFFECTS = new EffectType[FilterFactory.FilterType.values().length];

    public static final EffectType NO_EFFECT = of(FilterFactory.FilterType.NO_EFFECT);
    public static final EffectType COLORS_ADJUSTMENT = new EffectType(null);
    public static final EffectType BLUR_V = new EffectType(null);
    public static final EffectType BLUR_H = new EffectType(null);
    public static final EffectType BG_COLOR = new EffectType(null);

    /**
     * The frame effect, null for the renderer's own passes.
     */
    public final FilterFactory.FilterType filterType;

    private EffectType(FilterFactory.FilterType filterType) {
        this.filterType = filterType;
    }

    public static synchronized EffectType of(FilterFactory.FilterType filterType) {
        int index = filterType.ordinal();
        if (EFFECTS[index] == null) {
            EFFECTS[index] = new EffectType(filterType);
        }
        return EFFECTS[index];
    }
}
