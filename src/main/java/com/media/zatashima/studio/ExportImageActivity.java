/*
 * Turns one GIF into separately saved still images. onCreate takes the first Uri in the
 * "selected_list" extra and resolves it to a path. LoadGifFramesTask then decodes every frame,
 * writes a JPEG thumbnail of each to the temp directory and fills allItems, which goes to the grid
 * when the task ends. Picks go into the single selectedItems list that both the grid and the
 * footer adapters hold, and each selection path keeps the select-all checkbox, the "n/total" label
 * and the done button in step. Tapping a thumbnail zooms it to full screen and leaves a close
 * action for the back key. Done runs SaveGifFramesTask, which decodes the GIF again, saves the
 * chosen frames and shows ImageResultFragment, while a banner ad reloads on connectivity
 * broadcasts.
 */
package com.media.zatashima.studio;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.OvershootInterpolator;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.media.zatashima.studio.adapter.ExportImageAdapter;
import com.media.zatashima.studio.adapter.SelectedImageAdapter;
import com.media.zatashima.studio.controller.ExportDialogs;
import com.media.zatashima.studio.controller.RemoteConfigManager;
import com.media.zatashima.studio.decoder.FrameIterator;
import com.media.zatashima.studio.decoder.GifDecoder;
import com.media.zatashima.studio.editor.ImageResultFragment;
import com.media.zatashima.studio.model.SelectableItem;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.utils.ScreenUtils;
import com.media.zatashima.studio.view.ExpandedImageView;
import com.media.zatashima.studio.view.LoadingDialog;
import com.media.zatashima.studio.view.MaxHeightFrameLayout;

import uk.co.senab.photoview.PhotoViewAttacher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

/**
 * The activity is itself the select-all checkbox listener. Every code path that calls setChecked
 * detaches it first, because onCheckedChanged clears selectedItems and rebuilds it.
 */
@SuppressLint("NonConstantResourceId")
public class ExportImageActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    private ImageView doneButton;
    private ExportImageAdapter folderAdapter;
    private RecyclerView folderList;
    private View rootView;
    private AppCompatCheckBox selectAllCheckBox;

    /**
     * Holds one entry per frame that passes the size check. LoadGifFramesTask fills it off the
     * main thread, and the grid adapter only gets it after the sort in onPostExecute.
     */
    private List<SelectableItem> allItems;
    /**
     * The same list instance is passed to both adapters, so after any change here those adapters
     * must be notified.
     */
    private List<SelectableItem> selectedItems;
    /**
     * Frame count reported by GifDrawable, used as the progress denominator and in the "n/total"
     * label. It counts skipped frames too, so it can be larger than allItems.size().
     */
    private int totalCount;
    private ExportDialogs dialogController;
    private RecyclerView footerList;
    private SelectedImageAdapter footerAdapter;

    private LoadGifFramesTask loadTask;
    private LoadingDialog progressDialog;
    private View bottomBar;
    /**
     * Path resolved from the launch Uri and read by both background tasks.
     */
    private String gifPath;

    private View zoomContainer;
    private ExpandedImageView zoomView;
    private ImageView zoomImage;

    /**
     * Set by animateZoomIn to a lambda that reverses that zoom, and cleared when the zoom-out
     * ends. While it is non-null, back closes the zoom instead of leaving.
     */
    private Runnable pendingCloseAction;

    /**
     * Both flags make back presses be ignored. They also decide which view swaps zoomView for
     * zoomImage: whichever of the zoom animation and the frame load finishes second does the swap.
     */
    private boolean isZoomLoading = false;
    private boolean isZoomAnimating = false;
    private FrameLayout bottomListContainer;
    /**
     * Adds pinch zoom to zoomImage. It is created only once a full-size frame has loaded, and it
     * is cleaned up at zoom-out.
     */
    private PhotoViewAttacher zoomAttacher;
    private View zoomBackground;
    /**
     * The full-size frame on show. It is recycled at the end of animateZoomOut, after zoomImage
     * has dropped it.
     */
    private Bitmap zoomBitmap;
    /**
     * Set in onCreate to 1.5 times the screen size. The product of width and height is the pixel
     * budget for a zoomed frame.
     */
    private int maxImageWidth;
    private int maxImageHeight;
    private LoadingDialog adLoadingDialog; //dialog shown while the zoomed frame is loading
    private BroadcastReceiver connectivityReceiver;
    private View zoomTopBar;

    /**
     * Callback that SelectedImageAdapter calls when an entry is removed from the footer. The grid
     * adapter deselects the item, and the checkbox is re-synced: it is checked only when every
     * loaded frame is still selected.
     */
    private void removeSelectedItem(@NonNull SelectableItem item) {
        if (folderAdapter != null)
            folderAdapter.deselectItem(item);

        // Without detaching the listener, this setChecked would run onCheckedChanged and rebuild
        // the whole selection.
        selectAllCheckBox.setOnCheckedChangeListener(null);
        selectAllCheckBox.setChecked(selectedItems.size() == allItems.size());
        selectAllCheckBox.setOnCheckedChangeListener(this);
        updateDoneState();
    }

    /**
     * Each click on done starts a new SaveGifFramesTask for the current path. The task reads
     * selectedItems from its background thread.
     */
    private void saveSelectedImages(View v) {
        SaveGifFramesTask saveFramesTask = new SaveGifFramesTask(gifPath);
        saveFramesTask.execute();
    }

    /**
     * Reverses animateZoomIn. It animates zoomView's content rect back to the thumbnail's rect and
     * fades the background out, using the values that pendingCloseAction captured.
     */
    private void animateZoomOut(final int startWidth, final int startHeight, final int sx, final int sy, final View startView) {
        // Stays true until onAnimationEnd, so back presses during the 350 ms are ignored.
        isZoomAnimating = true;

        AnimatorSet currentAnimatorSet = new AnimatorSet();
        // Animate the four positioning/sizing properties in parallel, back to their
        // original values.
        currentAnimatorSet.playTogether(
                ObjectAnimator.ofInt(zoomView, "contentWidth", startWidth),
                ObjectAnimator.ofInt(zoomView, "contentHeight", startHeight),
                ObjectAnimator.ofInt(zoomView, "contentX", sx),
                ObjectAnimator.ofInt(zoomView, "contentY", sy),
                ObjectAnimator.ofFloat(zoomBackground, "alpha", 1f, 0f)
        );
        currentAnimatorSet.setDuration(350);
        // The overshoot tension here is 1.15, a little softer than the 1.25 used when zooming in.
        currentAnimatorSet.setInterpolator(new OvershootInterpolator(1.15f));
        currentAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The pinch-zoomable zoomImage is hidden and zoomView is shown again, because only
                // zoomView is driven by the animated content properties. zoomView still holds the
                // thumbnail drawable from animateZoomIn.
                try {
                    bottomBar.setVisibility(View.VISIBLE);
                    zoomAttacher.setScale(1f);

                    zoomView.setVisibility(View.VISIBLE);
                    zoomImage.setVisibility(View.GONE);
                    zoomContainer.setVisibility(View.GONE);
                    zoomBackground.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    // The grid thumbnail was made invisible when the zoom began. It is shown again
                    // here, and then both zoom views drop their images.
                    startView.setVisibility(View.VISIBLE);

                    zoomView.setVisibility(View.GONE);
                    zoomBackground.setVisibility(View.GONE);
                    zoomView.setImageDrawable(null);
                    zoomView.setImageBitmap(null);
                    zoomImage.setImageDrawable(null);
                    zoomImage.setImageBitmap(null);
                } catch (Exception e) {
                    AppUtils.logException(e);
                }

                if (zoomAttacher != null)
                    zoomAttacher.cleanup();
                zoomAttacher = null;

                // Recycling happens only after zoomImage has been cleared, so the bitmap is no
                // longer attached to a view.
                if (zoomBitmap != null && !zoomBitmap.isRecycled())
                    zoomBitmap.recycle();
                zoomBitmap = null;
                // With the close action cleared, the next back press leaves the activity.
                pendingCloseAction = null;

                isZoomAnimating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        currentAnimatorSet.start();

    }

    /**
     * Shows the banner ad container and, when {@code reload} is set, requests a new ad.
     */
    private void refreshAdView(boolean reload) {
        try {

            if (!AppUtils.showAds) {
                adView.setVisibility(View.GONE);
                return;
            }
            if (adView == null)
                return;

            // A reload is skipped when the last successful load was at most 1000 ms ago.
            // lastAdLoadTime is updated only in onAdLoaded, so failed loads do not start this
            // wait.
            if (reload && System.currentTimeMillis() - lastAdLoadTime <= 1000)
                return;

            // An ad request that is still in flight is not repeated.
            if (adView.isLoading())
                return;

            //get ad size from adView
            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, ScreenUtils.getScreenWidthDp(this));
            // Any computed size that fails these checks falls back to
            // ScreenUtils.getBannerSize; otherwise it is passed through getBigBannerSize.
            if (adSize == null || adSize == AdSize.INVALID || adSize.getWidth() == 0 || adSize.getHeight() == 0) {
                adSize = ScreenUtils.getBannerSize(this);
            } else {
                adSize = ScreenUtils.getBigBannerSize(this, adSize);
            }

            //add to layout
            MaxHeightFrameLayout adsContainerLayout = findViewById(R.id.ads_container);
            AppUtils.addAdToLayout(adsContainerLayout, adView, adSize);

            //load ad or just hide the container
            if (reload) {
                // The size is set only when the view has none yet, so later reloads keep the first
                // size.
                if (adView.getAdSize() == null)
                    adView.setAdSize(adSize);
                AppUtils.setAdUnitIdIfChanged(adView, AppUtils.getBannerAdUnitId(this, 2));
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                // On success the ad is shown and the time is recorded for the 1000 ms check. On
                // failure the ad is hidden.
                adView.setAdListener(new AdListener() {

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        if (adView != null) {
                            adView.setVisibility(View.VISIBLE);
                            lastAdLoadTime = System.currentTimeMillis();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        if (adView != null) {
                            adView.setVisibility(View.GONE);
                        }
                    }
                });
                AppUtils.handleAdLoad(this, this, adView);
            } else {
                // Without a reload the container is still laid out, but the ad view is hidden.
                adView.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * The done button is enabled only when at least one frame is selected. The footer container's
     * measured height is checked so its height animation runs only when the state changes. For
     * example, going from 0 to 1 selected expands it to selected_image_recycleview_height, 1 to 2
     * does nothing, and 1 to 0 collapses it to 0.
     */
    private void updateDoneState() {
        boolean enabled = (selectedItems.size() > 0);

        doneButton.setEnabled(enabled);
        doneButton.setClickable(enabled);
        selectAllCheckBox.setText(selectedItems.size() + "/" + totalCount);

        if (enabled) {
            doneButton.setAlpha(1f);

            if (bottomListContainer.getMeasuredHeight() == 0)
                AppUtils.animateHeight(bottomListContainer, 0, getResources().getDimensionPixelSize(R.dimen.selected_image_recycleview_height));

        } else {
            doneButton.setAlpha(.25f);

            if (bottomListContainer.getMeasuredHeight() > 0)
                AppUtils.animateHeight(bottomListContainer, getResources().getDimensionPixelSize(R.dimen.selected_image_recycleview_height), 0);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void animateZoomIn(final View sourceView, SelectableItem item) {

        final ImageView thumb1View = sourceView.findViewById(R.id.picture);
        Drawable sourceThumbDrawable = thumb1View.getDrawable();

        zoomView.setImageDrawable(sourceThumbDrawable);

        // Calculate the starting and ending bounds for the zoomed-in image.
        Rect startBounds = new Rect();
        Rect finalBounds = new Rect();
        Point globalOffset = new Point();

        // The start bounds are the global visible rectangle of the thumbnail,
        // and the final bounds are the global visible rectangle of the container
        // view. Also set the container view's offset as the origin for the
        // bounds, since that's the origin for the positioning animation
        // properties (X, Y).
        sourceView.getGlobalVisibleRect(startBounds);
        rootView.getGlobalVisibleRect(finalBounds, globalOffset);
        // Both rects are moved into rootView's coordinates, which are the coordinates the content
        // X and Y properties use.
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        //workaround for a partly hidden thumbnail: extend its bounds away from the action bar
        int diff = Math.abs(startBounds.width() - startBounds.height());
        // When the visible rect's sides differ by more than 2 px, the difference is added to its
        // height. It goes upward if the rect starts within the action bar height plus 1, and
        // downward otherwise. For example, a 200×150 visible rect whose top is below that line
        // becomes 200×200 by extending its bottom by 50.
        if (diff > 2) {
            int bottomAdvance = getResources().getDimensionPixelOffset(R.dimen.actionbar_height) + 1;
            if (startBounds.top <= bottomAdvance)
                startBounds.top -= diff;
            else
                startBounds.bottom += diff;
        }

        // Place the zoomed-in view over the thumbnail; it is shown when the animation begins.
        zoomView.setContentWidth(startBounds.width());
        zoomView.setContentHeight(startBounds.height());
        zoomView.setContentX(startBounds.left);
        zoomView.setContentY(startBounds.top);
        final int sx = startBounds.left;
        final int sy = startBounds.top;
        final int startWidth = startBounds.width();
        final int startHeight = startBounds.height();
        final int destinationWidth = finalBounds.width();
        final int destinationHeight = finalBounds.height();
        // The aspect ratio comes from the drawable's bounds, not from the thumbnail view, so the
        // end rect matches the image itself.
        final float drawableRatio = (float) sourceThumbDrawable.getBounds().width() / sourceThumbDrawable.getBounds().height();
        int endHeight1;
        int endWidth1;

        // This is a fit-inside choice. For example, in a 1080×1920 container (ratio 0.5625), a
        // drawable of ratio 0.5 takes the first branch and becomes 960×1920. A drawable of ratio
        // 1.0 takes the else branch and becomes 1080×1080. The +0.5 rounds to the nearest pixel.
        if (((float) destinationWidth / (float) destinationHeight) > drawableRatio) {
            // extend height
            endWidth1 = (int) ((float) destinationHeight * drawableRatio + 0.5f);
            endHeight1 = destinationHeight;
        } else {
            // extend width
            endHeight1 = (int) ((float) destinationWidth / drawableRatio + 0.5f);
            endWidth1 = destinationWidth;
        }

        // Center the zoomed-in image inside the container view.
        final int destinationX = (destinationWidth - endWidth1) / 2;
        // Centering offsets. The 1080×1080 case above gives X 0 and Y (1920-1080)/2 = 420, and the
        // 960×1920 case gives X 60 and Y 0.
        final int destinationY = (destinationHeight - endHeight1) / 2;

        // Animate the content size and position together with the background fade-in.
        final int actualEndWidth = endWidth1;
        final int actualEndHeight = endHeight1;

        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofInt(zoomView, "contentWidth", actualEndWidth),
                ObjectAnimator.ofInt(zoomView, "contentHeight", actualEndHeight),
                ObjectAnimator.ofInt(zoomView, "contentX", destinationX),
                ObjectAnimator.ofInt(zoomView, "contentY", destinationY),
                ObjectAnimator.ofFloat(zoomBackground, "alpha", 0f, 1f)
        );
        set.setDuration(350);
        // Uses the same 350 ms as the zoom-out, with a stronger overshoot of 1.25.
        set.setInterpolator(new OvershootInterpolator(1.25f));
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Hiding the source thumbnail makes the image look as if it lifts out of the grid.
                // Both flags are set before the load starts, so back is ignored until each flag is
                // cleared.
                sourceView.setVisibility(View.INVISIBLE);
                zoomView.setVisibility(View.VISIBLE);
                zoomBackground.setVisibility(View.VISIBLE);
                zoomContainer.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.INVISIBLE);

                isZoomAnimating = true;
                isZoomLoading = true;

                // Load the full-size frame in the background while the animation runs
                new AsyncTask<Void, Void, Bitmap>() {
                    private long startTime;


                    @Override
                    protected Bitmap doInBackground(Void... voids) {

                        try {
                            Bitmap bitmap = new GifDrawable(item.getPath()).seekToFrameAndGet(item.getId());

                            // Uses the same size check as the load and save tasks. A rejected
                            // frame is recycled and null is returned, so onPostExecute installs no
                            // bitmap and no attacher.
                            if (bitmap == null || bitmap.getHeight() <= 10 || bitmap.getWidth() < 10) {
                                if (bitmap != null && !bitmap.isRecycled())
                                    bitmap.recycle();
                                return null;
                            }

                            // A factor other than 1 produces a rescaled copy rounded to whole
                            // pixels, and the decoded original is recycled. For example, a factor
                            // of 0.5 on 1000×801 gives 500×401, since 400.5 plus 0.5 truncates to
                            // 401.
                            float scale1 = AppUtils.computeScaleFactor(bitmap.getWidth(), bitmap.getHeight(), maxImageHeight * maxImageWidth);

                            int targetWidthPadding = 0;
                            int targetHeightPadding = 0;

                            if (scale1 != 1f) {
                                targetWidthPadding = (int) (((float) bitmap.getWidth() * scale1) + 0.5f);
                                targetHeightPadding = (int) (((float) bitmap.getHeight() * scale1) + 0.5f);
                            }


                            if (targetHeightPadding != 0 && targetWidthPadding != 0) {
                                Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, targetWidthPadding, targetHeightPadding, true);
                                AppUtils.recycleBitmap(bitmap);
                                bitmap = bitmap2;
                            }

                            return bitmap;

                        } catch (IOException e) {

                            return null;
                        }

                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        // The bitmap is kept in zoomBitmap so animateZoomOut can recycle it. Any
                        // earlier attacher is cleaned up before a new one wraps zoomImage. Matrix
                        // changes update the top bar, and taps fade it in or out.
                        if (bitmap != null && !bitmap.isRecycled()) {
                            zoomImage.setImageBitmap(bitmap);
                            zoomBitmap = bitmap;

                            if (zoomAttacher != null)
                                zoomAttacher.cleanup();
                            zoomAttacher = null;

                            zoomAttacher = new PhotoViewAttacher(zoomImage);
                            zoomAttacher.setOnMatrixChangeListener(f -> updateZoomVisibility(f));
                            zoomAttacher.setOnViewTapListener((v, alpha, scale) -> onZoomChanged(v, alpha, scale));

                            // If the zoom animation has already ended, this is the later of the
                            // two events, so the swap to zoomImage happens here.
                            if (!isZoomAnimating) {
                                zoomImage.setVisibility(View.VISIBLE); //force show zoomImage
                                zoomView.setVisibility(View.GONE); //force hide zoomView
                            }
                        }

                        isZoomLoading = false;

                        // The dialog stays up at least 250 ms from onPreExecute. A load that took
                        // 100 ms schedules the close 150 ms later, and one that took 300 ms closes
                        // it at once.
                        if (adLoadingDialog != null && adLoadingDialog.isShown()) {
                            long processTime = System.currentTimeMillis() - startTime;

                            if (processTime > 250) {
                                adLoadingDialog.close();
                            } else {
                                new Handler().postDelayed(() -> dismissLoadingDialog(), 250 - processTime);
                            }
                        }

                    }

                    private void dismissLoadingDialog() {
                        if (adLoadingDialog != null)
                            adLoadingDialog.close();

                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // A new dialog is created for each zoom and stored in the field, so the
                        // delayed close reaches the current one.
                        adLoadingDialog = dialogController.createNoDimProgressDialog(false, 1f);
                        adLoadingDialog.show(false);
                        startTime = System.currentTimeMillis();
                    }

                    private void updateZoomVisibility(RectF rectF) {
                        // The top bar is shown only while getScale() is within 0.1 of 1: for example,
                        // 1.08 keeps it and 1.2 hides it.
                        zoomTopBar.setVisibility(Math.abs(zoomAttacher.getScale() - 1) <= 0.1f ? View.VISIBLE : View.GONE);
                    }

                    // Fades the top bar in or out on each tap, for the short_animation_close
                    // duration. The bar is made visible first so a fade-in can be seen, and it is
                    // set to GONE only when a fade-out ends.
                    private void onZoomChanged(View v, float alpha, float scale) {
                        boolean visible = zoomTopBar.getVisibility() == View.VISIBLE;
                        final float to = visible ? 0 : 1f;
                        float from = visible ? 1f : 0f;

                        zoomTopBar.setVisibility(View.VISIBLE);
                        // Fade the top bar out if it was visible, otherwise fade it in
                        Animation anim = new AlphaAnimation(from, to);
                        anim.setDuration(getResources().getInteger(R.integer.short_animation_close));
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                if (visible)
                                    zoomTopBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });


                        zoomTopBar.startAnimation(anim);
                    }

                }.execute();

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // If the frame is still loading, the swap is left to onPostExecute.
                isZoomAnimating = false;

                if (!isZoomLoading) {
                    zoomImage.setVisibility(View.VISIBLE);
                    zoomView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        set.start();

        final int finalSx = sx;
        final int finalSy = sy;
        final int finalStartWidth = startWidth;
        final int finalStartHeight = startHeight;
        // Captures the thumbnail's start rect and its view, so the close action can animate back
        // to that exact spot. onBackPressed posts it.
        this.pendingCloseAction = () -> animateZoomOut(finalStartWidth, finalStartHeight, finalSx, finalSy, sourceView);

    }

    /**
     * Looks up the views and sets up the frame grid, the footer list, the ad view and the
     * connectivity receiver. Both adapters get the selectedItems list created here. Must run
     * before setListeners, which uses folderAdapter and selectAllCheckBox.
     */
    public void initViews() {
        rootView = findViewById(R.id.root_view);

        zoomView = findViewById(R.id.zoom_view);
        zoomView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        zoomImage = findViewById(R.id.zoom_image);

        zoomBackground = findViewById(R.id.zoom_view_bg);
        zoomContainer = findViewById(R.id.zoom_container);

        doneButton = findViewById(R.id.done_text);
        // Starts in the same dimmed, disabled state that updateDoneState gives an empty selection.
        doneButton.setAlpha(0.25f);
        doneButton.setEnabled(false);
        doneButton.setClickable(false);

        zoomTopBar = findViewById(R.id.zoom_top_bar);

        selectAllCheckBox = findViewById(R.id.checkbox_all);
        // Enabled only when LoadGifFramesTask finishes, so select-all cannot act on a half-filled
        // allItems.
        selectAllCheckBox.setEnabled(false);

        bottomListContainer = findViewById(R.id.bottom_list_container);

        //Frame grid
        int gridColumn = getResources().getInteger(R.integer.number_of_row);

        folderList = findViewById(R.id.folder_list);

        GridLayoutManager layoutManager = new GridLayoutManager(this, gridColumn);
        folderList.setLayoutManager(layoutManager);
        folderList.setHasFixedSize(true);
        folderList.setNestedScrollingEnabled(false);

        folderList.getItemAnimator().setAddDuration(AppUtils.animDuration);
        folderList.getItemAnimator().setChangeDuration(AppUtils.animDuration);
        folderList.getItemAnimator().setMoveDuration(AppUtils.animDuration);

        // allItems starts empty here and is filled later by the load task.
        this.selectedItems = new ArrayList<>();
        this.allItems = new ArrayList<>();
        this.folderAdapter = new ExportImageAdapter(this, selectedItems);

        bottomBar = findViewById(R.id.bottombar);

        folderList.setAdapter(folderAdapter);
        // The bar gets a divider or an elevation only while the grid is scrolled away from its
        // top. Below API 21 this is done by swapping background drawables, and from 21 on with
        // elevation plus theme shadow colors.
        folderList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (bottomBar != null) {

                    if (Build.VERSION.SDK_INT < 21) {
                        if (recyclerView.canScrollVertically(-1))
                            bottomBar.setBackgroundResource(R.drawable.actionbar_bg_divider);
                        else
                            bottomBar.setBackgroundResource(R.drawable.actionbar_bg_no_divider);
                    } else {
                        bottomBar.setBackgroundColor(getResources().getColor(R.color.window_bg));
                        bottomBar.setElevation(recyclerView.canScrollVertically(-1) ? getResources().getDimensionPixelOffset(R.dimen.elevation) : 0);
                        AppUtils.applyShadowColors(ExportImageActivity.this, isDarkTheme, bottomBar);
                    }
                }

            }
        });

        //Bottom thumbnail list adapter
        footerList = findViewById(R.id.recycle_footer);
        footerList.setVisibility(View.GONE);
        footerList.setVisibility(View.VISIBLE);

        LinearLayoutManager layoutBottomManager = new LinearLayoutManager(this);
        layoutBottomManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        footerList.setLayoutManager(layoutBottomManager);

        footerList.setHasFixedSize(true);

        footerList.getItemAnimator().setAddDuration(AppUtils.animDuration);
        footerList.getItemAnimator().setChangeDuration(AppUtils.animDuration);
        footerList.getItemAnimator().setMoveDuration(AppUtils.animDuration);

        // When a footer entry is removed, removeSelectedItem runs so the grid and the checkbox
        // stay in step.
        footerAdapter = new SelectedImageAdapter(this, selectedItems, this::removeSelectedItem);
        footerList.setAdapter(footerAdapter);

        //Ads
        adView = new AdView(this);
        // The first refresh requests an ad only when the network is up. Otherwise the ad view is
        // hidden.
        refreshAdView(AppUtils.isNetworkAvailable(this));

        // Each connectivity broadcast that finds the network up reloads the ad when ads are
        // enabled. The 1000 ms check in refreshAdView limits how often this happens.
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (AppUtils.isNetworkAvailable(context)) {
                    refreshAdView(AppUtils.showAds);
                }
            }
        };

        //Network monitor
        registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

    }

    /**
     * Wires the select-all checkbox, the grid's selection and click callbacks, and the done
     * button. Each grid selection change re-syncs the checkbox with its listener detached,
     * refreshes the done state and updates the footer.
     */
    public void setListeners() {
        selectAllCheckBox.setOnCheckedChangeListener(this);
        folderAdapter.setSelectionListener(new ExportImageAdapter.ExportSelectionListener() {

            @Override
            public void onSelectionChanged(List<SelectableItem> items, int position, boolean isAdded) {
                selectAllCheckBox.setOnCheckedChangeListener(null);
                selectAllCheckBox.setChecked(selectedItems.size() == allItems.size());
                selectAllCheckBox.setOnCheckedChangeListener(ExportImageActivity.this);
                updateDoneState();

                if (footerAdapter != null) {
                    if (isAdded) {
                        // A new footer entry is scrolled into view. A removal also rebinds every
                        // later row, because their positions move up by one.
                        footerAdapter.notifyItemInserted(position);

                        if (footerList != null)
                            footerList.scrollToPosition(position);
                    } else {
                        footerAdapter.notifyItemRemoved(position);
                        // The rows after it move up one, so their numbers are bound again.
                        footerAdapter.notifyItemRangeChanged(position, footerAdapter.getItemCount() - position);
                    }
                }
            }

            @Override
            public void onItemClick(View v, SelectableItem item, int position) {
                // A tap on a grid thumbnail opens it in the zoom view.
                animateZoomIn(v, item);
            }
        });

        doneButton.setOnClickListener((View v) -> saveSelectedImages(v));
    }


    /**
     * Empties the selection and asks the grid adapter to deselect every item. The checkbox is
     * unchecked with its listener detached, so onCheckedChanged does not rebuild anything. Any
     * exception is logged and not rethrown.
     */
    public void clearAllImages(View v) {
        try {
            selectAllCheckBox.setOnCheckedChangeListener(null);
            selectAllCheckBox.setChecked(false);

            if (selectedItems != null)
                selectedItems.clear();

            if (footerAdapter != null)
                footerAdapter.notifyDataSetChanged();

            if (folderAdapter != null) {
                folderAdapter.deselectAll();
            }

            selectAllCheckBox.setOnCheckedChangeListener(this);
            updateDoneState();
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // No enter animation plays; the closing screen slides out with down_out.
        overridePendingTransition(0, R.anim.down_out);
    }

    @Override
    public void onBackPressed() {
        //Ignore back presses while the zoom view is animating or loading
        if (isZoomAnimating || isZoomLoading)
            return;

        // When a frame is zoomed, back runs its close animation instead of leaving. The action is
        // posted to the main looper rather than called directly.
        if (pendingCloseAction != null) {

            new Handler(getMainLooper()).post(pendingCloseAction);

        } else {
            super.onBackPressed();
        }
    }

    /**
     * Runs only for user taps, since every setChecked in code detaches this listener. Checking it
     * selects every loaded frame in allItems order, and unchecking empties the selection and marks
     * each item unselected. Both adapters are refreshed as a whole.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


        selectedItems.clear();
        if (isChecked) {
            for (SelectableItem item : allItems) {
                item.setSelected(true);
                selectedItems.add(item);
            }
            folderAdapter.notifyDataSetChanged();
            footerAdapter.notifyDataSetChanged();

            updateDoneState();
        } else {
            footerAdapter.notifyDataSetChanged();
            updateDoneState();
            for (SelectableItem item : allItems)
                item.setSelected(false);
            folderAdapter.notifyDataSetChanged();
        }
        selectAllCheckBox.setText(selectedItems.size() + "/" + totalCount);

    }

    /**
     * The close button finishes at once, even with a frame zoomed. The back button goes through
     * onBackPressed, so an open zoom is closed first.
     */
    public void onClose(View v) {
        if (v.getId() == R.id.btn_close) {
            finish();
        } else if (v.getId() == R.id.btn_back) {
            onBackPressed();
        }
    }

    /**
     * The progress dialog is shown before anything else and is closed by LoadGifFramesTask. Views
     * and listeners are set up before the task starts, because its onPostExecute fills the grid
     * adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.export_image_activity);

        this.dialogController = new ExportDialogs(this);
        this.progressDialog = dialogController.createProgressDialog(true, 1f);
        this.progressDialog.show(false);

        initViews();
        setListeners();

        // For example, a 1080×1920 display gives 1620×2880, a budget of about 4.67 million pixels
        // per zoomed frame.
        maxImageWidth = (int) ((float) getResources().getDisplayMetrics().widthPixels * 1.5f);
        maxImageHeight = (int) ((float) getResources().getDisplayMetrics().heightPixels * 1.5f);

        if (this.getIntent() != null) {
            Bundle bundle = getIntent().getExtras();

            // Only the first Uri in the list is used.
            List<Uri> origLst = bundle.getParcelableArrayList("selected_list");

            gifPath = AppUtils.getRealPathFromUri(this, origLst.get(0));
        }

        if (gifPath == null) {
            finish();
        }

        this.loadTask = new LoadGifFramesTask();
        // The path is passed as the task argument, but the task also reads the gifPath field.
        loadTask.execute(gifPath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The load loop checks isCancelled before each frame, so cancelling stops it at the next
        // frame. AsyncTask then calls onCancelled instead of onPostExecute.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        folderList.setAdapter(null);

        if (connectivityReceiver != null)
            unregisterReceiver(connectivityReceiver);

        // Frees Glide's bitmap pool and memory cache, which presumably hold the grid thumbnails.
        Glide.get(this).getBitmapPool().clearMemory();
        Glide.get(this).clearMemory();

        if (footerList != null)
            footerList.setAdapter(null);

        if (folderList != null)
            folderList.setAdapter(null);

        zoomView = null;

        // Resets the grid adapter's cache; its effect lives in ExportImageAdapter.
        folderAdapter.resetCache();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Decodes the whole GIF again with GifDecoder and saves each selected frame at its decoded
     * size through saveBitmapToPictures. Each saved file is scanned into the media store, and its
     * file Uri is collected. Frames are matched by their running index, which equals the id the
     * load task gave each item, because both tasks count skipped frames too.
     */
    private class SaveGifFramesTask extends AsyncTask<Integer, Integer, ArrayList<Uri>> {
        private final String gifPath;

        public SaveGifFramesTask(String inputFilePath) {
            this.gifPath = inputFilePath;
        }

        @Override
        protected ArrayList<Uri> doInBackground(Integer... params) {

            // The ids are copied once before decoding starts.
            List<Integer> criticalSelectedFrameId = new ArrayList<>();

            for (SelectableItem selectableItem : selectedItems)
                criticalSelectedFrameId.add(selectableItem.getId());

            ArrayList<Uri> listUri = new ArrayList<>();

            int processedFrameCount = 0;
            int totalFrameCount = selectedItems.size();

            GifDecoder gifDecoder = new GifDecoder();
            FrameIterator frameIterator = gifDecoder.iterateFrames(gifPath);
            AppUtils.selectMode = gifDecoder.getSelectMode();
            AppUtils.tempCounter = gifDecoder.getTempCounter();

            int currentFrameId = 0;

            while (frameIterator.hasNext()) {
                Bitmap bitmap = frameIterator.nextFrame().bitmap;

                if (criticalSelectedFrameId.contains(currentFrameId)) {

                    // Selected frames that fail the size check are skipped and not counted. In
                    // that case progress stays below 100 until the final publishProgress(100).
                    if (bitmap == null || bitmap.getHeight() <= 10 || bitmap.getWidth() < 10) {
                        AppUtils.recycleBitmap(bitmap);
                        currentFrameId++;
                        continue;
                    }

                    processedFrameCount++;

                    // The name is a timestamp plus the 1-based frame number, so frame id 0 ends in
                    // "_1".
                    String resultPath = AppUtils.saveBitmapToPictures(bitmap, AppUtils.getTimestampString() + "_" + (currentFrameId + 1));

                    AppUtils.recycleBitmap(bitmap);

                    // For example, with 4 frames selected, the third one saved reports 3 / 4 × 100
                    // = 75.
                    int currentProgress = (int) ((float) processedFrameCount / totalFrameCount * 100);
                    publishProgress(currentProgress);

                    // A failed save still advances progress, but no Uri is returned for it.
                    if (resultPath != null) {
                        AppUtils.scanMediaFile(ExportImageActivity.this, resultPath);
                        listUri.add(Uri.fromFile(new File(resultPath)));
                    }

                } else {
                    AppUtils.recycleBitmap(bitmap);
                }

                currentFrameId++;
            }

            frameIterator.close();

            publishProgress(100);
            return listUri;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            String processingProgress = "% " + getResources().getString(R.string.processing_msg);
            if (progressDialog != null && progressDialog.isShown())
                progressDialog.setMessage(progress[0] + (!progress[0].toString().trim().matches("[0-9]+") ? "" : processingProgress));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is forced to show with ads only when the selection has at least the
            // remote config's ad frame count and AppUtils.isWithinChance accepts the remote value
            // for "gif_to_images_save_dialog_show_ads", which defaults to 0.
            boolean forceShow = selectedItems.size() >= RemoteConfigManager.getInstance().getAdFrameCount() && AppUtils.isWithinChance(RemoteConfigManager.getInstance().getLong("gif_to_images_save_dialog_show_ads", 0L));

            progressDialog.show(forceShow);
        }

        @Override
        protected void onPostExecute(ArrayList<Uri> listResult) {
            super.onPostExecute(listResult);
            // The Uris are copied into the static AppUtils.selectedUris, replacing any earlier
            // list, before ImageResultFragment is shown. If that fails, a toast names the Pictures
            // directory instead. The progress dialog is closed in either case.
            if (listResult != null) {
                try {
                    if (AppUtils.selectedUris != null && AppUtils.selectedUris.size() > 0) {
                        AppUtils.selectedUris.clear();
                        AppUtils.selectedUris = null;
                    }
                    AppUtils.selectedUris = (ArrayList<Uri>) listResult.clone();
                    listResult.clear();

                    new ImageResultFragment().show(getSupportFragmentManager().beginTransaction(), null);
                } catch (Exception e) {
                    AppUtils.logException(e);
                    Toast.makeText(ExportImageActivity.this, getString(R.string.saved_in_ps, Environment.DIRECTORY_PICTURES), Toast.LENGTH_LONG).show();
                }
            }

            if (progressDialog != null && progressDialog.isShown()) {
                progressDialog.close();
            }

        }
    }

    /**
     * Clears the temp directory and takes the frame count from GifDrawable. It then decodes each
     * frame with GifDecoder, draws it scaled onto AppUtils.backgroundColor and saves it as a JPEG
     * thumbnail in the temp directory. A SelectableItem with the frame's index is added for each
     * saved frame. If an exception occurs, the frames added so far are still shown, because
     * onPostExecute still runs.
     */
    private class LoadGifFramesTask extends AsyncTask<String, Integer, Void> {

        public LoadGifFramesTask() {
        }

        @Override
        protected Void doInBackground(String... params) {
            AppUtils.clearImageTempDir();
            String mGifPath = params[0];

            try {
                GifDrawable gifDrawable = new GifDrawable(gifPath);

                FrameIterator frameIterator = new GifDecoder().iterateFrames(gifPath);
                totalCount = gifDrawable.getNumberOfFrames();
                gifDrawable.recycle();
                int currentFrame = 0;
                while (!isCancelled() && frameIterator.hasNext()) {
                    Bitmap bitmap = frameIterator.nextFrame().bitmap;

                    //Skip frames decoded with a size of 10px or less
                    if (bitmap == null || bitmap.getHeight() <= 10 || bitmap.getWidth() < 10) {
                        if (bitmap != null && !bitmap.isRecycled())
                            bitmap.recycle();
                        currentFrame++;

                        // Skipped frames still advance the index and the progress, so later frames
                        // keep their true GIF index as their id.
                        publishProgress((int) ((float) currentFrame / totalCount * 100));

                        continue;
                    }


                    int targetWidthPadding = bitmap.getWidth();
                    int targetHeightPadding = bitmap.getHeight();

                    //scale the frame down to thumbnail size
                    float scale1 = AppUtils.computeScaleFactor(bitmap.getWidth(), bitmap.getHeight(), (int) (AppUtils.gridItemSize * AppUtils.gridItemSize * 0.75f));

                    if (scale1 != 1f) {
                        targetWidthPadding = (int) (((float) bitmap.getWidth() * scale1) + 0.5f);
                        targetHeightPadding = (int) (((float) bitmap.getHeight() * scale1) + 0.5f);
                    }

                    Matrix scaleMatrix = new Matrix();

                    scaleMatrix.postScale(scale1, scale1, 0.5f, 0.5f);

                    // The canvas is filled with the background color first, because JPEG keeps no
                    // alpha. Without the fill, transparent areas would be saved in whatever color
                    // the encoder gives them.
                    Bitmap resultBitmap = Bitmap.createBitmap(targetWidthPadding, targetHeightPadding, Bitmap.Config.ARGB_8888);
                    Canvas tempCanvas = new Canvas(resultBitmap);
                    tempCanvas.drawColor(AppUtils.backgroundColor);
                    tempCanvas.drawBitmap(bitmap, scaleMatrix, null);
                    AppUtils.recycleBitmap(bitmap);

                    // The thumbnail file is named after the current time in milliseconds.
                    String resultPath = saveBitmap(resultBitmap, System.currentTimeMillis());
                    AppUtils.recycleBitmap(resultBitmap);

                    // The id is the frame's GIF index, which both the zoom decoder and
                    // SaveGifFramesTask use to find the frame again.
                    SelectableItem item = new SelectableItem(currentFrame, resultPath, mGifPath);

                    allItems.add(item);

                    currentFrame++;

                    publishProgress((int) ((float) currentFrame / totalCount * 100));
                }
                frameIterator.close();
            } catch (Exception e) {
                AppUtils.logException(e);
                return null;
            }

            publishProgress(100);

            return null;
        }


        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            String processingProgress = "% " + getResources().getString(R.string.processing_msg);
            if (progressDialog != null && progressDialog.isShown()) {
                progressDialog.setMessage(progress[0] + (!progress[0].toString().trim().matches("[0-9]+") ? "" : processingProgress));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Items are ordered by SelectableItem's natural ordering before the grid sees them.
            Collections.sort(allItems);

            if (progressDialog != null && progressDialog.isShown()) {
                progressDialog.close();
            }

            if (folderAdapter != null && folderList != null) {

                LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(ExportImageActivity.this, R.anim.recycle_animation);

                // The grid's layout animation is set just before its items are supplied.
                folderList.setLayoutAnimation(controller);
                folderAdapter.setItems(allItems);

                selectAllCheckBox.setText(selectedItems.size() + "/" + totalCount);
                selectAllCheckBox.setEnabled(true);
            }

        }

        /**
         * Writes the bitmap as a JPEG at quality 80 to imageTempDir/<id>.jpg, creating the
         * directory when needed. An IOException is ignored, and the path is returned whether or
         * not the write succeeded.
         */
        public String saveBitmap(Bitmap bitmap, long id) {

            String tempDir = AppUtils.imageTempDir;
            File dirFile = new File(tempDir);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }

            File outputFile = new File(dirFile, id + ".jpg");
            try (FileOutputStream fOut = new FileOutputStream(outputFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
                fOut.flush();
                fOut.close();
            } catch (IOException e) {
                //ignore this
            }

            return outputFile.getAbsolutePath();
        }
    }


}
