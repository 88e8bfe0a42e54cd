package com.media.zatashima.studio.model;

import android.graphics.Bitmap;

/**
 * Keeps a live bitmap for a BitmapInfo until release() frees it.
 */
public class BitmapHolder {
    private Bitmap bitmap;

    public BitmapHolder(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void release() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }
}
