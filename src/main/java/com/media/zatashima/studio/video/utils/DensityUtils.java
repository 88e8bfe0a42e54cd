/*
 * Converts dp to pixels using the display density of the AppContext Context.
 */
package com.media.zatashima.studio.video.utils;

import android.util.DisplayMetrics;

public class DensityUtils {
    /**
     * Converts dps units to pixels.
     */
    public static int dpToPx(int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.625 gives
        // 26.75, which becomes 26.
        return (int) (dp * getDisplayMetrics3().density + 0.5f);
    }

    public static DisplayMetrics getDisplayMetrics3() {
        return AppContext.getContext().getResources().getDisplayMetrics();
    }
}
