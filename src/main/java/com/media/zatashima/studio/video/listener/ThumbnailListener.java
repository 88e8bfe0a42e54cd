/*
 * Delivers a video thumbnail with its duration and offset, or reports that there are no
 * thumbnails.
 */
package com.media.zatashima.studio.video.listener;

import android.graphics.Bitmap;
import android.net.Uri;

public interface ThumbnailListener {
    void onThumbnailReady(Uri uri, long duration, long offset, Bitmap thumb);
    void onEmpty();
}
