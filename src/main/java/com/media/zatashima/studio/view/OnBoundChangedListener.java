package com.media.zatashima.studio.view;

/**
 * Marks the view GLAnimateView hands the background bound and guide lines to: a StickerView, whose
 * guide fields it fills in setBackgroundBounds.
 */
public interface OnBoundChangedListener {
}
