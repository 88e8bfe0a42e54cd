/*
 * Carries a video export's settings from MediaExporter.encodeImagesToVideo, which derives the
 * frame rate and crf from the requested delay and quality and passes this task to
 * runner.loadBinary. Once the binary is ready, it starts the command that encodes the numbered
 * JPEG frames into an H.264 file at outputPath. ImagesVideoListener reads these fields for
 * progress, the share dialog and the timing log.
 */
package com.media.zatashima.studio.utils;

import android.content.Context;
import android.widget.Toast;

import com.media.zatashima.studio.R;
import com.media.zatashima.studio.encoder.Encoder;
import com.media.zatashima.studio.ffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.media.zatashima.studio.ffmpeg.FFmpegRunner;
import com.media.zatashima.studio.ffmpeg.FFmpegStateListener;

class VideoFromImagesTask implements FFmpegStateListener {
    final float frameRate;
    final FFmpegRunner runner;
    final int crf;
    final int width;
    final int height;
    final String outputPath;
    final Context context;
    final int quality;
    final long startTime;
    final int frameCount;

    VideoFromImagesTask(Context context, float frameRate, int width, int height, int crf, String outputPath, FFmpegRunner runner, int quality, int frameCount, long startTime) {
        this.context = context;
        this.frameRate = frameRate;
        this.width = width;
        this.height = height;
        this.crf = crf;
        this.outputPath = outputPath;
        this.runner = runner;
        this.quality = quality;
        this.startTime = startTime;
        this.frameCount = frameCount;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onFailure() {
        Toast.makeText(context, R.string.failure_save_as_video, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSuccess() {
        // The frames are read as an image2 sequence at frameRate per second. The scale filter
        // rounds each side down to an even number, which yuv420p needs, so 721x405 is encoded as
        // 720x404.
        String[] params = new String[]{
                Encoder.getAuthKey(context) + "",
                "-y", "-f", "image2", "-r", frameRate + "", "-s", width + "x" + height,
                "-c:v", "mjpeg",
                "-i", AppUtils.tempOutputDir + "/img_%04d.jpg",
                "-c:v", "libx264", "-crf", crf + "", "-profile:v", "baseline", "-pix_fmt", "yuv420p",
                "-vf", "scale=trunc(iw/2)*2:trunc(ih/2)*2",
                "-b:v", "500K",
                "-threads", "8",
                outputPath
        };

        // If another command is already running, the video is reported as failed with the same
        // toast.
        try {
            runner.execute(params, new ImagesVideoListener(this));
        } catch (FFmpegCommandAlreadyRunningException e) {
            AppUtils.logException(e);
            onFailure();
        }
    }
}
