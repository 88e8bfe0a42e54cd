/*
 * Reads the input's frame rate from the probe's ffmpeg log and then starts the palette pass.
 * onProgress keeps the most recent "fps" value it sees, with 30.0 as the default. onFinish turns
 * that rate into a frame count and an output rate capped at 50, along with the multiplier that
 * records the cap. The palette pass starts from onFinish, not onSuccess, so it runs whatever the
 * probe's exit status.
 */
package com.media.zatashima.studio.controller;

import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.ffmpeg.FFmpegOutputListener;

class GifFrameRateListener implements FFmpegOutputListener {
    final GifExportCallback outer;
    String frameRate;

    GifFrameRateListener(GifExportCallback outer) {
        this.outer = outer;
        // Used when no log line mentions fps.
        frameRate = "30.0";
    }

    @Override
    public void onProgress(String message) {
        if (message == null)
            return;

        AppUtils.logDebug("TAG2", message);
        if (message.contains("fps")) {
            // Splits a stream line on commas and keeps only the digits and dots of the first piece
            // that contains "fps". A later matching line overwrites the value. For example,
            // "Video: h264, yuv420p, 1280x720, 29.97 fps, 29.97 tbr" gives "29.97".
            String[] array = message.toLowerCase().trim().split(",");
            for (String s : array) {
                if (s.contains("fps")) {
                    frameRate = s.replaceAll("[^0-9.]+", "");
                    break;
                }
            }

            AppUtils.logDebug("TAG", "frame rate: " + frameRate);
        }
    }

    @Override
    public void onFinish() {
        float rate;
        // A value that can't be parsed, such as an empty string, falls back to 30.
        try {
            rate = Float.parseFloat(frameRate);
        } catch (Exception e) {
            AppUtils.logException(e);
            rate = 30.0f;
        }
        long endTime = outer.endMs;
        long startTime = outer.startMs;
        // The count uses the rate before the cap. For a range of 0 to 4000 ms at 29.97 fps, 119.88
        // is truncated to 119 frames.
        int frameCount = (int) ((endTime - startTime) * rate / 1000);
        float multiplier = 1.0f;
        // Output frame rate is capped at 50 fps.
        if (rate > 50.0f) {
            // At 60 fps the multiplier is 1.2 and the rate becomes 50. encodeGif stretches -t by
            // 1.2 so the frames read at 50 fps still fit in the range.
            multiplier = rate / 50.0f;
            rate = 50.0f;
        }
        ExportController.generatePalette(outer.context, outer.inputPath, outer.outputPath, startTime, endTime, frameCount, rate, multiplier);
    }

    @Override
    public void onFailure(String message) {
    }
    @Override
    public void onSuccess(String message) {

    }

    @Override
    public void onStart() {

    }
}
