package com.media.zatashima.studio.controller;

import android.content.Context;
import android.widget.Toast;

import com.media.zatashima.studio.R;
import com.media.zatashima.studio.encoder.Encoder;
import com.media.zatashima.studio.ffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.ffmpeg.FFmpegRunner;
import com.media.zatashima.studio.ffmpeg.FFmpegStateListener;

/**
 * Starts the video encode after the FFmpeg binary loads. Output is handled by VideoExportListener.
 */
class VideoExportCallback implements FFmpegStateListener {
    final float rate;
    final String inputPath;
    final String outputPath;
    final FFmpegRunner runner;
    final Context context;
    final int frameCount;

    VideoExportCallback(float r, String input, String output, FFmpegRunner r2, Context ctx, int fc) {
        this.rate = r;
        this.inputPath = input;
        this.outputPath = output;
        this.runner = r2;
        this.context = ctx;
        this.frameCount = fc;
    }

    @Override
    public void onSuccess() {
        // The scale filter rounds each dimension down to even, as yuv420p needs, so 721x481
        // becomes 720x480. -r before -i sets the input rate, which the output keeps. (An fps filter
        // after that input makes stock ffmpeg hold the last GIF frame for its old delay again.)
        String[] command = {"" + Encoder.getAuthKey(StudioActivity.getInstance()), "-y", "-r", "" + rate,
                "-i", inputPath, "-c:v", "libx264", "-crf", "20", "-profile:v", "baseline", "-pix_fmt", "yuv420p",
                "-vf", "scale=trunc(iw/2)*2:trunc(ih/2)*2", "-b:v", "500K", outputPath};
        try {
            runner.execute(command
                    , new VideoExportListener(this));
        } catch (FFmpegCommandAlreadyRunningException e) {
            onFailure();
        }
    }



    @Override
    public void onFailure() {
        Toast.makeText(context, R.string.failure_save_as_video, Toast.LENGTH_LONG).show();
        ExportController.finish();
    }

    @Override
    public void onFinish() {

    }

}
