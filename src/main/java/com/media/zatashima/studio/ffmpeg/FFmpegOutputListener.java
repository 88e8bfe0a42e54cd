package com.media.zatashima.studio.ffmpeg;

/**
 * Follows one FFmpegRunner.execute call on the main thread: onStart, one onProgress per output
 * line, onSuccess or onFailure with the whole output, then onFinish.
 */
public interface FFmpegOutputListener {
    void onStart();

    void onProgress(String message);

    void onSuccess(String message);

    void onFailure(String message);

    void onFinish();
}
