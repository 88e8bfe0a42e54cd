/*
 * Manages the hidden .gif_editor working directory under AppUtils.rootDir. clearCache creates the
 * directory when it is absent; otherwise it passes each entry's absolute path to
 * Compression.remove and logs how many milliseconds each call took. Exceptions are logged rather
 * than thrown.
 */
package com.media.zatashima.studio.utils;

import com.media.zatashima.studio.encoder.Compression;

import java.io.File;

public class FileHandler {

    public static final String GIF_EDITOR_DIR = AppUtils.rootDir + "/.gif_editor/";

    public static void clearCache() {
        try {
            File file = new File(GIF_EDITOR_DIR);
            AppUtils.logDebug("FileHandler", "FILE: " + file.exists());
            // A path that exists as a regular file also takes this branch; mkdirs then fails and
            // only that failure is logged.
            if (!(file.exists() && file.isDirectory())) {
                boolean created = file.mkdirs();
                if (!created) {
                    AppUtils.logDebug("FileHandler", "CREATION FAILED....");
                }
            } else {
                File[] list = file.listFiles();
                if(list != null) {
                    for(File f : list) {
                        long t1 = System.currentTimeMillis();
                        Compression.remove(f.getAbsolutePath());
                        long t2 = System.currentTimeMillis() - t1;
                        AppUtils.logDebug("TAG", t2+"");
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }
}
