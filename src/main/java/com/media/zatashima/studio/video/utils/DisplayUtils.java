/*
 * Returns the screen width in pixels from the AppContext Context's display metrics.
 */
package com.media.zatashima.studio.video.utils;

public final class DisplayUtils {
    public static int getScreenWidth() {
        return AppContext.getContext().getResources().getDisplayMetrics().widthPixels;
    }
}
