package com.media.zatashima.studio.view;

import com.bumptech.glide.request.target.DrawableImageViewTarget;

/**
 * Glide target that puts the loaded image into a BackgroundImageView.
 */
public class GlideImageTarget extends DrawableImageViewTarget {

    public GlideImageTarget(BackgroundImageView view) {
        super(view);
    }
}
