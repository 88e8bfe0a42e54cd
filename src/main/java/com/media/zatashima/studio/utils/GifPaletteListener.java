/*
 * Receives output from the palette command that GifPaletteTask starts. Progress lines are only
 * logged, success starts the second FFmpeg pass through MediaExporter.encodeGifFromFrames with the
 * settings the task carries, and failure shows a long toast.
 */
package com.media.zatashima.studio.utils;

import android.widget.Toast;

import com.media.zatashima.studio.R;
import com.media.zatashima.studio.ffmpeg.FFmpegOutputListener;

class GifPaletteListener implements FFmpegOutputListener {
    final GifPaletteTask task;

    GifPaletteListener(GifPaletteTask task) {
        this.task = task;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onProgress(String message) {
        AppUtils.logDebug("TAG2", message);
    }

    @Override
    public void onSuccess(String message) {
        // The palette file now exists, so the saved frames can be encoded with it.
        MediaExporter.encodeGifFromFrames(task.context, task.outputPath, task.frameRate, task.startTime, task.frameCount, task.highQuality, task.mode);
    }

    @Override
    public void onFailure(String message) {
        Toast.makeText(task.context, R.string.error_pay, Toast.LENGTH_LONG).show();
    }
}
