/*
 * Copies one file to another path with a single FileChannel transfer, and skips the copy when both
 * paths match ignoring case. Any failure is logged and swallowed, so callers get neither a result
 * nor an exception.
 */
package com.media.zatashima.studio.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class FileCopier {

    public static void copyFile(String from, String to) {
        if(from.equalsIgnoreCase(to)) {
            return;
        }

        try (FileInputStream fromFileStream = new FileInputStream(from);
             FileOutputStream toFileStream = new FileOutputStream(to)) {

            FileChannel fromChannel = fromFileStream.getChannel();
            FileChannel toChannel = toFileStream.getChannel();
            fromChannel.transferTo(0, fromChannel.size(), toChannel);

            fromFileStream.close();
            toFileStream.close();

        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }
}
