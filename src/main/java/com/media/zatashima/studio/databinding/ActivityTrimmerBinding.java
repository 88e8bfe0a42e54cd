/*
 * Holds three views of the trimmer layout as final fields: the ad container, the banner root and
 * the VideoTrimmerView. The subclass finds them by id and passes them to this constructor, which
 * sends bindingComponent, root and localFieldCount to ViewDataBinding unchanged.
 */
package com.media.zatashima.studio.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.media.zatashima.studio.video.view.VideoTrimmerView;
import com.media.zatashima.studio.view.MaxHeightFrameLayout;

/**
 * Binding of R.layout.activity_trimmer: the views TrimmerActivity uses, by id.
 */
public abstract class ActivityTrimmerBinding extends ViewDataBinding {
    public final MaxHeightFrameLayout adsContainer;
    public final View bannerRoot;
    public final VideoTrimmerView trimmerView;

    protected ActivityTrimmerBinding(Object bindingComponent, View root, int localFieldCount,
                                     MaxHeightFrameLayout adsContainer, View bannerRoot, VideoTrimmerView trimmerView) {
        super(bindingComponent, root, localFieldCount);
        this.adsContainer = adsContainer;
        this.bannerRoot = bannerRoot;
        this.trimmerView = trimmerView;
    }
}
