/*
 * Decoration subtype that adds no state and passes its constructor arguments straight to
 * Decoration.
 */
package com.media.zatashima.studio.decoration;

import android.graphics.Bitmap;

public class GifDecoration extends Decoration {

    public GifDecoration(Bitmap bitmap, String filePath, int startIdx, int endIdx) {
        super(bitmap, filePath, startIdx, endIdx);
    }
}
