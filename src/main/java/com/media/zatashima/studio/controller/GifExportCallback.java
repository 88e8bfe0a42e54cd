/*
 * Receives the result of loading the ffmpeg binary for a GIF export. On success it runs ffmpeg
 * with only an input file and hands the output to GifFrameRateListener. On failure, or if execute
 * throws, it shows a toast and ends the export through ExportController.finish().
 */
package com.media.zatashima.studio.controller;

import android.content.Context;
import android.widget.Toast;

import com.media.zatashima.studio.R;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.encoder.Encoder;
import com.media.zatashima.studio.ffmpeg.FFmpegRunner;
import com.media.zatashima.studio.ffmpeg.FFmpegStateListener;

class GifExportCallback implements FFmpegStateListener {
    final Context context;
    final String inputPath;
    final FFmpegRunner runner;
    /**
     * The end and start of the range in milliseconds, as passed to exportToGif.
     */
    final long endMs;
    final long startMs;
    final String outputPath;

    GifExportCallback(Context context, String input, FFmpegRunner runner, long endMs, long startMs, String output) {
        this.context = context;
        this.inputPath = input;
        this.runner = runner;
        this.endMs = endMs;
        this.startMs = startMs;
        this.outputPath = output;
    }

    @Override
    public void onSuccess() {
        // Probe the input so its frame rate can be read from the output.
        String[] cmd = new String[]{"" + Encoder.getAuthKey(StudioActivity.getInstance()), "-i", inputPath};
        try {
            runner.execute(cmd, new GifFrameRateListener(this));
        } catch (Exception e) {
            Toast.makeText(context, R.string.failure_save_as_video, Toast.LENGTH_LONG).show();
            ExportController.finish();
        }
    }


    /**
     * A failed binary load ends the export here, which dismisses the dialog and fires the stored
     * callback.
     */
    @Override
    public void onFailure() {
        Toast.makeText(context, R.string.failure_save_as_video, Toast.LENGTH_LONG).show();
        ExportController.finish();
    }

    @Override
    public void onFinish() {
    }
}
