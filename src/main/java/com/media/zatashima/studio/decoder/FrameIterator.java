package com.media.zatashima.studio.decoder;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;

/**
 * Hands out a GIF's frames in order, each composed at the GIF's full width and height.
 */
public class FrameIterator {
    private final StandardGifDecoder decoder;
    private int index = 0;

    FrameIterator(StandardGifDecoder decoder) {
        this.decoder = decoder;
    }

    public boolean hasNext() {
        return index < decoder.getFrameCount();
    }

    /**
     * The bitmap is null when the frame cannot be decoded.
     */
    public Frame nextFrame() {
        decoder.advance();
        Frame frame = new Frame();
        index++;
        frame.bitmap = decoder.getNextFrame();
        return frame;
    }

    public void close() {
        decoder.clear();
    }

    public static class Frame {
        public Bitmap bitmap;
    }
}
