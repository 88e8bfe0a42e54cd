/*
 * Holds one static Context for the process; getContext returns null until setContext has been
 * called.
 */
package com.media.zatashima.studio.video.utils;

import android.content.Context;

public class AppContext {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        AppContext.context = context;
    }
}
