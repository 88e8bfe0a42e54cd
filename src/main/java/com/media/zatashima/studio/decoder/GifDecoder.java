package com.media.zatashima.studio.decoder;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a GIF file with Glide's StandardGifDecoder. The size is known once decode has run:
 * getSelectMode is the width and getTempCounter the height.
 */
public class GifDecoder {
    private int width;
    private int height;

    public FrameIterator iterateFrames(String path) {
        return decode(path);
    }

    /**
     * An unreadable file gives an iterator with no frames.
     */
    public FrameIterator decode(String path) {
        StandardGifDecoder decoder = new StandardGifDecoder(new BitmapProvider());
        decoder.setDefaultBitmapConfig(Bitmap.Config.ARGB_8888);
        try (InputStream in = new FileInputStream(path)) {
            decoder.read(in, (int) new File(path).length());
        } catch (IOException e) {
            // No data: a header with no frames and size 0.
            decoder.read(new byte[0]);
        }
        width = decoder.getWidth();
        height = decoder.getHeight();
        return new FrameIterator(decoder);
    }

    public int getSelectMode() {
        return width;
    }

    public int getTempCounter() {
        return height;
    }

    /**
     * Every frame gets a fresh bitmap, so callers own and may recycle what they receive.
     */
    private static class BitmapProvider implements com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider {
        @NonNull
        @Override
        public Bitmap obtain(int width, int height, @NonNull Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(@NonNull Bitmap bitmap) {
        }

        @NonNull
        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(@NonNull byte[] bytes) {
        }

        @NonNull
        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(@NonNull int[] array) {
        }
    }
}
