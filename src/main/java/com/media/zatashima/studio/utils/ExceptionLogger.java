package com.media.zatashima.studio.utils;

/**
 * Logging entry for views that swallow their own drawing and layout errors.
 */
public class ExceptionLogger {

    public static void logException(Throwable e) {
        AppUtils.logException(e);
    }
}
