package com.media.zatashima.studio.view;

import com.bumptech.glide.request.target.DrawableImageViewTarget;

/**
 * Glide target that puts the loaded thumbnail into a ThumbnailBgImageView.
 */
public class ThumbnailTarget extends DrawableImageViewTarget {

    public ThumbnailTarget(ThumbnailBgImageView view) {
        super(view);
    }
}
