package com.media.zatashima.studio.utils;

import com.media.zatashima.studio.controller.ExportController;

/**
 * Drives the export progress dialog held by ExportController.
 */
public class Control {

    public static void update(String message) {
        ExportController.update(message);
    }

    public static void finish() {
        ExportController.finish();
    }
}
