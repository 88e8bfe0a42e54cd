/*
 * Turns milliseconds or seconds into mm:ss or h:mm:ss text, with hundredths where asked, and caps
 * the result at 99 hours.
 */
package com.media.zatashima.studio.video.utils;

public final class TimeFormat {
    /**
     * Below one second it shows hundredths, so 456 gives "00.45". Otherwise it drops the fraction,
     * so 65432 gives "01:05".
     */
    public static String formatTime(long msec) {
        if (msec <= 0) {
            return "00.00";
        }

        if (msec < 1000) {
            return "00." + String.format("%02d", (int) (msec / 10));
        }

        long seconds = msec / 1000;
        return formatDuration(seconds);
    }

    /**
     * Keeps hundredths: 3723450 ms gives 3723 s, 45 hundredths and 62 min, which formats as
     * "1:02:03.45".
     */
    public static String formatTimeWithMillis(long msec) {
        if (msec <= 0) {
            return "00.00";
        }

        if (msec < 1000) {
            return "00." + String.format("%02d", (int) (msec / 10));
        }

        long totalSec = msec / 1000;
        int millis = (int) ((msec % 1000) / 10);

        StringBuilder formatted;

        int totalMin = (int) totalSec / 60;
        if (totalMin < 60) {
            int sec = (int) totalSec % 60;
            formatted = new StringBuilder();
            formatted.append(String.format("%02d", totalMin)).append(":").append(String.format("%02d", sec));
        } else {
            int totalHr = totalMin / 60;
            if (totalHr > 99) {
                return "99:59:59.990";
            }

            int mins = totalMin % 60;
            formatted = new StringBuilder();
            // Hours are not zero-padded, unlike minutes and seconds.
            formatted.append(totalHr).append(":")
                    .append(String.format("%02d", mins)).append(":")
                    .append(String.format("%02d", (int) (totalSec - totalHr * 3600 - mins * 60)));
        }

        return formatted.append(".").append(
                String.format("%02d", millis)).toString();
    }

    /**
     * Takes seconds, not milliseconds: 125 gives "02:05" and 3725 gives "1:02:05"; zero or a
     * negative value gives "00:00".
     */
    public static String formatDuration(long totalSec) {
        if (totalSec <= 0) {
            return "00:00";
        }

        StringBuilder formatted;

        int totalMin = (int) totalSec / 60;
        if (totalMin < 60) {
            int sec = (int) totalSec % 60;
            formatted = new StringBuilder();
            formatted.append(String.format("%02d", totalMin)).append(":").append(String.format("%02d", sec));
        } else {
            int totalHr = totalMin / 60;
            // More than 99 hours returns this fixed string instead of three-digit hours.
            if (totalHr > 99) {
                return "99:59:59";
            }

            int mins = totalMin % 60;
            formatted = new StringBuilder();
            formatted.append(totalHr).append(":")
                    .append(String.format("%02d", mins)).append(":")
                    .append(String.format("%02d", (int) (totalSec - totalHr * 3600 - mins * 60)));
        }

        return formatted.toString();
    }
}
