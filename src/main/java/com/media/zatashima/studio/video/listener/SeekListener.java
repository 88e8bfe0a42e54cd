/*
 * Reports a seek position as a time, an x coordinate and a percentage.
 */
package com.media.zatashima.studio.video.listener;

public interface SeekListener {
    void onProgressChanged(int time, int x, float percent);
}
