/*
 * Finishes the top bar's tap fade. After a fade-out, when the bar was visible, it hides the bar;
 * after a fade-in the bar stays visible.
 */
package com.media.zatashima.studio;

import android.view.View;
import android.view.animation.Animation;

class ZoomFadeListener implements Animation.AnimationListener {
    final boolean wasVisible;
    final ZoomImageLoader loader;

    ZoomFadeListener(ZoomImageLoader loader, boolean wasVisible) {
        this.loader = loader;
        this.wasVisible = wasVisible;
    }


    @Override
    public void onAnimationEnd(Animation animation) {
        if (wasVisible) {
            loader.listener.activity.zoomTopBar.setVisibility(View.GONE);
        }
    }


    @Override
    public void onAnimationRepeat(Animation animation) {
    }


    @Override
    public void onAnimationStart(Animation animation) {
    }
}
