/*
 * An image view built on BaseImageView that makes one ThumbnailTarget bound to itself when created
 * and returns that same instance on every getGlideTarget call.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.util.AttributeSet;

public class ThumbnailBgImageView extends BaseImageView {

    public final ThumbnailTarget glideTarget = new ThumbnailTarget(this);

    public ThumbnailBgImageView(Context context) {
        this(context, null);
    }

    public ThumbnailBgImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThumbnailTarget getGlideTarget() {
        return glideTarget;
    }
}
