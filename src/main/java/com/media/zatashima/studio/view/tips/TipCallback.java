package com.media.zatashima.studio.view.tips;

/**
 * Told when a tip opens and closes; byButton is true only when its button closed it.
 */
public interface TipCallback {
    void onTipOpened(Object tip);

    void onTipClosed(Object tip, boolean byButton);
}
