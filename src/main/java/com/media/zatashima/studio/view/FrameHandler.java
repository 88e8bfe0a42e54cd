package com.media.zatashima.studio.view;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Playback clock: message 264 draws the next frame and comes back after the frame duration while
 * the view is playing.
 */
public final class FrameHandler extends Handler {
    private final GLAnimateView view;

    /**
     * tag: which handler of the renderer; 0 is the only one.
     */
    public FrameHandler(GLAnimateView view, Looper looper, byte tag) {
        super(looper);
        this.view = view;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 264 && view.playing) {
            view.requestRender();
            sendEmptyMessageDelayed(264, view.speed);
        }
    }
}
