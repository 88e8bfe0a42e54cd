package com.media.zatashima.studio.ffmpeg;

/**
 * Told by FFmpegRunner.loadBinary whether the ffmpeg program can be run. onSuccess or onFailure
 * comes between onStart and onFinish, all on the main thread.
 */
public interface FFmpegStateListener {
    default void onStart() {
    }

    void onSuccess();

    void onFailure();

    default void onFinish() {
    }
}
