package com.media.zatashima.studio.utils;

import android.content.Context;

/**
 * Colour quantiser for one of MediaExporter's GIF render passes (each pass has its own class, so
 * the passes do not share state). See GifQuantizer for what AddFrame returns.
 */
public class FourthGifPartEncoder {
    private static GifQuantizer quantizer;

    public static void start(Context context, String tempPath, int width, int height, int quality, int delay,
                             boolean transparent, boolean flag) {
        quantizer = new GifQuantizer(transparent);
    }

    public static int AddFrame(int[] argb, byte[] colorMap, byte[] indexedPixels) {
        return quantizer.addFrame(argb, colorMap, indexedPixels);
    }

    public static void Close() {
        quantizer = null;
    }
}
