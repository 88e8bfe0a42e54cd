/*
 * Decodes the tapped image at full size in the background while a progress dialog shows, then puts
 * it in zoomImage with a PhotoViewAttacher for pinch zoom. The attacher's matrix listener shows
 * the top bar only near scale 1, and a tap fades the bar in or out. Results go into the activity's
 * fields, which its zoom-out later releases.
 */
package com.media.zatashima.studio;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.media.zatashima.studio.utils.ImageUtils;
import com.media.zatashima.studio.view.LoadingDialog;

import uk.co.senab.photoview.PhotoViewAttacher;

class ZoomImageLoader extends AsyncTask<Void, Void, Bitmap> {
    final ZoomAnimatorListener listener;
    private LoadingDialog loadingDialog;
    private long startTime;

    ZoomImageLoader(ZoomAnimatorListener listener) {
        this.listener = listener;
    }


    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    private void onZoomChanged(RectF zoomRect) {
        // The top bar shows only while zoomAttacher.getScale() is within 0.1 of 1.0.
        listener.activity.zoomTopBar.setVisibility(Math.abs(listener.activity.zoomAttacher.getScale() - 1.0f) <= 0.1f ? View.VISIBLE : View.GONE);
    }

    /**
     * Fades the bar out if it is visible and in otherwise. The bar is made visible first so that a
     * fade-in can be seen, and ZoomFadeListener hides it after a fade-out.
     */
    private void toggleTopBarFade(View v, float x, float y) {
        boolean isVisible = listener.activity.zoomTopBar.getVisibility() == View.VISIBLE;
        float maxVal = 1.0f;
        float minVal = 0.0f;
        if (!isVisible) {
            maxVal = 0.0f;
            minVal = 1.0f;
        }
        listener.activity.zoomTopBar.setVisibility(0);
        AlphaAnimation a = new AlphaAnimation(maxVal, minVal);
        a.setDuration(listener.activity.getResources().getInteger(R.integer.short_animation_close));
        a.setAnimationListener(new ZoomFadeListener(this, isVisible));
        listener.activity.zoomTopBar.startAnimation(a);
    }


    @Override
    protected Bitmap doInBackground(Void... voids) {
        // The pixel budget is maxHeight times maxWidth from the activity.
        return ImageUtils.getBitmapFromPath(listener.item.getPath(), listener.activity.maxHeight * listener.activity.maxWidth, false);
    }


    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        if (bitmap != null && !bitmap.isRecycled()) {
            listener.activity.zoomImage.setImageBitmap(bitmap);
            listener.activity.zoomBitmap = bitmap;
            // Any attacher left from an earlier image is cleaned up before a new one is bound to
            // zoomImage.
            if (listener.activity.zoomAttacher != null) {
                listener.activity.zoomAttacher.cleanup();
            }
            listener.activity.zoomAttacher = null;
            listener.activity.zoomAttacher = new PhotoViewAttacher(listener.activity.zoomImage);
            listener.activity.zoomAttacher.setOnMatrixChangeListener(rect -> onZoomChanged(rect));
            listener.activity.zoomAttacher.setOnViewTapListener((view, x, y) -> toggleTopBarFade(view, x, y));
            // If the zoom-in animation has already ended, the swap to zoomImage happens here;
            // otherwise ZoomAnimatorListener makes it.
            if (!listener.activity.isAnimating) {
                listener.activity.zoomImage.setVisibility(View.VISIBLE);
                listener.activity.zoomView.setVisibility(View.GONE);
            }
        }
        // Cleared even when decoding failed, so back presses work again.
        listener.activity.isLoading = false;
        if (loadingDialog != null && loadingDialog.isShowing()) {
            // If 250 ms have not yet passed, the dialog is dismissed a full 250 ms later, so a 100
            // ms load closes it at about 350 ms.
            if (System.currentTimeMillis() - startTime > 250) {
                loadingDialog.dismiss();
            } else {
                new Handler().postDelayed(() -> dismissLoadingDialog(), 250);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        loadingDialog = listener.activity.optionMenuController.createNoDimProgressDialog(false, 1.0f);
        loadingDialog.show(false);
        startTime = System.currentTimeMillis();
    }
}
