/*
 * Carries a high-quality GIF export's settings from MediaExporter.generatePalette, which passes
 * this task to runner.loadBinary as its state listener. Its success callback runs the palette pass
 * over the saved PNG frames and hands itself to GifPaletteListener. That listener's success reads
 * these fields to run the final GIF pass, so the palette command always runs before the GIF
 * command.
 */
package com.media.zatashima.studio.utils;

import android.content.Context;
import android.widget.Toast;

import com.media.zatashima.studio.R;
import com.media.zatashima.studio.encoder.Encoder;
import com.media.zatashima.studio.ffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.media.zatashima.studio.ffmpeg.FFmpegRunner;
import com.media.zatashima.studio.ffmpeg.FFmpegStateListener;

class GifPaletteTask implements FFmpegStateListener {
    final Context context;
    final FFmpegRunner runner;
    final String outputPath;
    final float frameRate;
    final long startTime;
    final int frameCount;
    final int mode;
    final boolean highQuality;

    GifPaletteTask(Context context, FFmpegRunner runner, String outputPath, float frameRate, long startTime, int frameCount, boolean highQuality, int mode) {
        this.context = context;
        this.runner = runner;
        this.outputPath = outputPath;
        this.frameRate = frameRate;
        this.startTime = startTime;
        this.frameCount = frameCount;
        this.highQuality = highQuality;
        this.mode = mode;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onFailure() {
        Toast.makeText(context, R.string.error_pay, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSuccess() {
        // palettegen builds one palette from every img_NNNN.png frame, and reserve_transparent
        // keeps a slot for transparency; the result is written as palette.png next to the frames,
        // where encodeGifFromFrames reads it.
        String[] params = new String[]{
                Encoder.getAuthKey(context) + "",
                "-r", "1", "-y", "-i", AppUtils.tempOutputDir + "/img_%04d.png", "-threads", "8",
                "-vf", "palettegen=reserve_transparent=1",
                "-r", "1", AppUtils.tempOutputDir + "/palette.png"
        };

        // A command that is already running blocks this one, so the export is reported as failed
        // with the same toast as a load failure.
        try {
            runner.execute(params, new GifPaletteListener(this));
        } catch (FFmpegCommandAlreadyRunningException e) {
            AppUtils.logException(e);
            onFailure();
        }
    }
}
