/*
 * Handles the zoom-in animation. At the start it hides the tapped cell and the bottom bar, shows
 * the overlay, sets both busy flags and starts ZoomImageLoader. At the end it clears isAnimating
 * and swaps in the full-size zoomImage only if loading has already finished; otherwise
 * ZoomImageLoader.onPostExecute makes the swap, so it happens once, after whichever finishes last.
 */
package com.media.zatashima.studio;

import android.animation.Animator;
import android.view.View;

import com.media.zatashima.studio.model.MediaFile;

class ZoomAnimatorListener implements Animator.AnimatorListener {
    final View view;
    final MediaFile item;
    final ImageSelectorActivity activity;

    ZoomAnimatorListener(ImageSelectorActivity activity, View image, MediaFile item) {
        this.activity = activity;
        view = image;
        this.item = item;
    }


    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        activity.isAnimating = false;
        if (!activity.isLoading) {
            activity.zoomImage.setVisibility(View.VISIBLE);
            activity.zoomView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }


    @Override
    public void onAnimationStart(Animator animation) {
        view.setVisibility(View.INVISIBLE);
        activity.zoomView.setVisibility(View.VISIBLE);
        activity.zoomViewBg.setVisibility(View.VISIBLE);
        activity.zoomContainer.setVisibility(View.VISIBLE);
        activity.bottomBar.setVisibility(View.INVISIBLE);
        activity.isAnimating = true;
        activity.isLoading = true;
        new ZoomImageLoader(this).execute(new Void[0]);
    }
}
