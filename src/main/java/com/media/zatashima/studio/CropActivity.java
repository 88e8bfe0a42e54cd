/*
 * Hosts a crop editor over a preview bitmap. It reads a fractional crop rectangle, flip flags and
 * a rotation from the launching intent and applies them to CropImageView. On finish it returns the
 * edited rectangle, flips and degree as RESULT_OK extras. The bottom bar switches between an
 * aspect-ratio panel and a rotate/flip panel, animating its height between two dimension values
 * and keeping the divider and button selection in step. Reset restores the state recorded at
 * setup. A banner ad loads in onCreate and reloads on connectivity broadcasts, throttled by
 * lastAdLoadTime.
 */
package com.media.zatashima.studio;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.utils.ScreenUtils;
import com.media.zatashima.studio.view.TwoColorTintDrawable;
import com.media.zatashima.studio.view.MaxHeightFrameLayout;
import com.media.zatashima.studio.view.SelectableTintDrawable;
import com.media.zatashima.studio.view.crop.CropImageView;

public class CropActivity extends BaseActivity {
    private CropImageView cropImageView;
    private Bitmap sourceBitmap;

    private LinearLayout cropOptionsContainer;
    private LinearLayout rotateOptionsContainer;
    private LinearLayout bottomBar;
    private FrameLayout cropButton;
    private FrameLayout rotateButton;
    /**
     * Ids of the five aspect-ratio buttons; selectAspectButton clears all of them before selecting
     * one.
     */
    private int[] aspectButtonIds;
    /**
     * Remembered so that reopening the crop panel highlights the last chosen ratio; reset puts it
     * back to crop_free.
     */
    private int selectedAspectId = R.id.crop_free;
    /**
     * Pixel rectangle built from the launch extras; reset reapplies it, so nothing may change it
     * after setupCropImage.
     */
    private Rect initialCropRect;
    private float initialDegree = 0f;
    private boolean initialFlipHorizontal = false;
    private boolean initialFlipVertical = false;
    private View divider;
    private BroadcastReceiver connectivityReceiver;
    /**
     * Bar height while an options panel is open; bottomBarHeightMainEdit is the collapsed height,
     * and the open and close animations run between the two.
     */
    private int bottomBarHeight;
    private int bottomBarHeightMainEdit;
    /**
     * Cleared on the first onResume so the crop panel reveal plays once, not on every return to
     * the activity.
     */
    private boolean pendingEntryAnimation = true;

    /**
     * Crop-finished callback set in onActionBarClick. It writes the rectangle as four floats in
     * left, top, right, bottom order under image_rect, the same key and order setupCropImage
     * reads, then finishes.
     */
    private void returnCropResult(RectF resultRect, RectF imageRect, boolean flipH, boolean flipV, float degree) {
        setResult(RESULT_OK, new Intent()
                .putExtra("image_rect", new float[]{resultRect.left, resultRect.top, resultRect.right, resultRect.bottom})
                .putExtra("flip_v", flipV).putExtra("flip_h", flipH)
                .putExtra("degree", degree));
        finish();
    }

    /**
     * Run once, posted from onResume, so the views have been laid out and getLocationOnScreen and
     * getWidth give real values. It reveals the crop options centred on the crop button: a button
     * at x 200 that is 120 wide gives 260. It sets the bar straight to its open height without
     * animating.
     */
    private void showCropPanel() {
        View cropButton = findViewById(R.id.btn_crop);
        int[] location = new int[2];
        cropButton.getLocationOnScreen(location);
        AppUtils.revealViewAt(cropOptionsContainer, location[0] + cropButton.getWidth() / 2);
        bottomBar.getLayoutParams().height = bottomBarHeight;
        bottomBar.requestLayout();
        divider.setVisibility(View.VISIBLE);
        // Reapplies the highlight to the remembered ratio button.
        selectAspectButton(selectedAspectId);
    }

    private void setupCropImage() {
        cropImageView = findViewById(R.id.cropImageView);
        sourceBitmap = AppUtils.getPreviewBitmap();
        // Without a usable preview the activity finishes; onCreate still runs its remaining steps
        // after this returns.
        if (sourceBitmap == null || sourceBitmap.isRecycled()) {
            finish();
            return;
        }

        cropImageView.setImageBitmap(sourceBitmap);

        // The extra must be present and hold at least four floats, read as fractions of the bitmap
        // size: left 0.25 on a bitmap 800 pixels wide gives 200. The int casts truncate toward
        // zero.
        float[] imageRect = getIntent().getFloatArrayExtra("image_rect");
        float left = imageRect[0], top = imageRect[1], right = imageRect[2], bottom = imageRect[3];
        initialFlipHorizontal = getIntent().getBooleanExtra("flip_h", false);
        initialFlipVertical = getIntent().getBooleanExtra("flip_v", false);
        initialDegree = getIntent().getFloatExtra("degree", 0f);
        initialCropRect = new Rect(
                (int) (left * sourceBitmap.getWidth()),
                (int) (top * sourceBitmap.getHeight()),
                (int) (right * sourceBitmap.getWidth()),
                (int) (bottom * sourceBitmap.getHeight())
        );

        cropImageView.setScaleType(CropImageView.ScaleType.FIT_CENTER);
        cropImageView.setCropShape(CropImageView.CropShape.RECTANGLE);
        cropImageView.setGuidelines(CropImageView.Guidelines.ON_TOUCH);
        // A 1:1 ratio that is not fixed leaves the crop free, matching the crop_free button
        // selected by default.
        cropImageView.setAspectRatio(1, 1);
        cropImageView.setFixedAspectRatio(false);
        cropImageView.setMultiTouchEnabled(false);
        cropImageView.setShowCropOverlay(true);
        cropImageView.setShowProgressBar(false);
        cropImageView.setAutoZoomEnabled(true);
        cropImageView.setMaxZoom(4);
        // The degree is truncated to whole degrees, so 90.7 becomes 90.
        cropImageView.setRotatedDegrees((int) initialDegree);
        cropImageView.setFlippedHorizontally(initialFlipHorizontal);
        cropImageView.setFlippedVertically(initialFlipVertical);
        // The crop rectangle is applied after rotation and flips, the same order reset uses.
        cropImageView.setCropRect(initialCropRect);
    }

    /**
     * Wraps the top drawable of each text button, index 1 of getCompoundDrawables, in a
     * SelectableTintDrawable with the active colour. The four flip and rotate icons get a
     * TwoColorTintDrawable with both colours in the dark theme, and a SelectableTintDrawable
     * otherwise.
     */
    private void tintBottomIcons() {
        TextView cropButtonText = findViewById(R.id.btn_crop_txt);
        TextView rotateButtonText = findViewById(R.id.btn_rotate_txt);
        TextView resetButtonText = findViewById(R.id.btn_reset_txt);
        ImageView cropFlipH = findViewById(R.id.crop_flip_h_txt);
        ImageView cropFlipV = findViewById(R.id.crop_flip_v_txt);
        ImageView rotateLeft = findViewById(R.id.crop_rotate_ccw_txt);
        ImageView rotateRight = findViewById(R.id.crop_rotate_cw_txt);

        int activeColor = getResources().getColor(R.color.active_color);
        int normalColor = getResources().getColor(R.color.bottom_normal_text);

        cropButtonText.setCompoundDrawablesWithIntrinsicBounds(
                null,
                new SelectableTintDrawable(cropButtonText.getCompoundDrawables()[1], activeColor),
                null,
                null
        );

        rotateButtonText.setCompoundDrawablesWithIntrinsicBounds(
                null,
                new SelectableTintDrawable(rotateButtonText.getCompoundDrawables()[1], activeColor),
                null,
                null
        );

        resetButtonText.setCompoundDrawablesWithIntrinsicBounds(
                null,
                new SelectableTintDrawable(resetButtonText.getCompoundDrawables()[1], activeColor),
                null,
                null
        );

        if (isDarkTheme) {
            rotateRight.setImageDrawable(new TwoColorTintDrawable(rotateRight.getDrawable(), activeColor, normalColor));
            rotateLeft.setImageDrawable(new TwoColorTintDrawable(rotateLeft.getDrawable(), activeColor, normalColor));
            cropFlipV.setImageDrawable(new TwoColorTintDrawable(cropFlipV.getDrawable(), activeColor, normalColor));
            cropFlipH.setImageDrawable(new TwoColorTintDrawable(cropFlipH.getDrawable(), activeColor, normalColor));
        } else {
            rotateRight.setImageDrawable(new SelectableTintDrawable(rotateRight.getDrawable(), activeColor));
            rotateLeft.setImageDrawable(new SelectableTintDrawable(rotateLeft.getDrawable(), activeColor));
            cropFlipV.setImageDrawable(new SelectableTintDrawable(cropFlipV.getDrawable(), activeColor));
            cropFlipH.setImageDrawable(new SelectableTintDrawable(cropFlipH.getDrawable(), activeColor));
        }
    }

    /**
     * Called with the current connectivity from onCreate and from the connectivity receiver.
     * Exceptions from the ad calls are logged and swallowed so they cannot end the editor.
     */
    private void refreshAd(boolean isNetAvailable) {
        try {
            // With ads turned off the whole ads_root is hidden and adView is not touched.
            if (AppUtils.showAds) {
                if (adView != null) {
                    // When offline the one-second throttle is skipped. When online, a reload needs
                    // more than 1000 ms since lastAdLoadTime, which the onAdLoaded callback below sets.
                    if ((!isNetAvailable || System.currentTimeMillis() - lastAdLoadTime > 1000)
                            && !adView.isLoading()) {
                        AdSize adSize = ScreenUtils.getBannerSize(this);
                        // The view is placed in ads_container each time the throttle lets a
                        // refresh through, online or offline.
                        AppUtils.addAdToLayout((MaxHeightFrameLayout) findViewById(R.id.ads_container), adView, adSize);
                        if (isNetAvailable) {
                            // The ad size is set only when the view has none yet, so later
                            // refreshes keep the first size.
                            if (adView.getAdSize() == null)
                                adView.setAdSize(adSize);

                            String adUnitId = AppUtils.getBannerAdUnitId(this, 0);
                            AppUtils.setAdUnitIdIfChanged(adView, adUnitId);
                            AdRequest adRequest = new AdRequest.Builder().build();
                            adView.loadAd(adRequest);
                            // On failure the banner is hidden so no empty slot shows; on success
                            // it is made visible again.
                            adView.setAdListener(new AdListener() {
                                @Override
                                public void onAdFailedToLoad(LoadAdError loadAdError) {
                                    super.onAdFailedToLoad(loadAdError);
                                    if (adView != null) adView.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAdLoaded() {
                                    super.onAdLoaded();
                                    if (adView != null) {
                                        adView.setVisibility(View.VISIBLE);
                                        lastAdLoadTime = System.currentTimeMillis();
                                    }
                                }
                            });
                            AppUtils.handleAdLoad(this, this, adView);
                        } else {
                            // Offline the banner is hidden but stays in the layout for a later
                            // refresh.
                            adView.setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                findViewById(R.id.ads_root).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Every id passed must name a view in crop_layout, since the findViewById results are used
     * without a null check.
     */
    private void selectAspectButton(int viewId) {
        for (int id : aspectButtonIds) {
            findViewById(id).setSelected(false);
        }
        findViewById(viewId).setSelected(true);
        selectedAspectId = viewId;
    }

    /**
     * Every exit path, including the early ones in onCreate and setupCropImage, gets the long
     * fade-out transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.fade_out_long);
    }

    /**
     * Both bars are hidden first, whatever the button. Cancel and close both return
     * RESULT_CANCELED. For finish, the listener is set before getCropResult so that
     * returnCropResult receives the result, sets RESULT_OK and closes the activity.
     */
    public void onActionBarClick(View view) {
        findViewById(R.id.main_bottom).setVisibility(View.INVISIBLE);
        findViewById(R.id.actionbar).setVisibility(View.INVISIBLE);
        int id = view.getId();

        if (id == R.id.cancelBtn) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == R.id.btn_close) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == R.id.finishBtn) {
            cropImageView.setOnCropFinishedListener(
                    this::returnCropResult
            );
            cropImageView.getCropResult();
        }
    }

    /**
     * Toggles the crop and rotate panels and handles reset. Opening a panel while the other is
     * open swaps them at once, since the bar is already at its open height. Opening from the
     * collapsed state animates the bar from bottomBarHeightMainEdit to bottomBarHeight and shows
     * the divider at the start. Closing animates back and hides the panel and divider only when
     * the animation ends, so the panel does not vanish while the bar is still tall.
     */
    public void onBottomBarOnClick(View view) {
        int viewId = view.getId();

        if (viewId == R.id.btn_crop) {
            if (cropOptionsContainer.getVisibility() != View.VISIBLE) {
                if (rotateOptionsContainer.getVisibility() == View.VISIBLE) {
                    rotateOptionsContainer.setVisibility(View.GONE);
                } else {
                    AppUtils.animateHeightWithListener(bottomBar, bottomBarHeightMainEdit, bottomBarHeight, new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            if (divider != null)
                                divider.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                }

                int[] location = new int[2];
                view.getLocationOnScreen(location);
                // The reveal is centred on the tapped button, as in showCropPanel.
                AppUtils.revealViewAt(cropOptionsContainer, location[0] + view.getWidth() / 2);
                view.setSelected(true);
                selectAspectButton(selectedAspectId);
            }
            else {
                // Tapping the crop button while its panel is open closes the panel.
                view.setSelected(false);
                AppUtils.animateHeightWithListener(bottomBar, bottomBarHeight, bottomBarHeightMainEdit, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        cropOptionsContainer.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
            }
            // The rotate button is cleared in both cases, so at most one of the two buttons stays
            // selected.
            rotateButton.setSelected(false);

        } else if (viewId == R.id.btn_rotate) {
            // Same flow as the crop branch, except that no aspect button is highlighted again.
            if (rotateOptionsContainer.getVisibility() != View.VISIBLE) {
                if (cropOptionsContainer.getVisibility() == View.VISIBLE) {
                    cropOptionsContainer.setVisibility(View.GONE);
                } else {
                    AppUtils.animateHeightWithListener(bottomBar, bottomBarHeightMainEdit, bottomBarHeight, new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            if (divider != null)
                                divider.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                }

                int[] location = new int[2];
                view.getLocationOnScreen(location);
                AppUtils.revealViewAt(rotateOptionsContainer, location[0] + view.getWidth() / 2);
                view.setSelected(true);
            }
            else {
                view.setSelected(false);
                AppUtils.animateHeightWithListener(bottomBar, bottomBarHeight, bottomBarHeightMainEdit, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        rotateOptionsContainer.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
            }
            cropButton.setSelected(false);

        } else if (viewId == R.id.btn_reset) {
            // The bar is collapsed only if a panel is open; in either case the aspect and image
            // state go back to their initial values.
            if (cropOptionsContainer.getVisibility() == View.VISIBLE || rotateOptionsContainer.getVisibility() == View.VISIBLE) {
                cropButton.setSelected(false);
                rotateButton.setSelected(false);
                AppUtils.animateHeightWithListener(bottomBar, bottomBarHeight, bottomBarHeightMainEdit, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        cropOptionsContainer.setVisibility(View.GONE);
                        rotateOptionsContainer.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
            }
            selectedAspectId = R.id.crop_free;
            selectAspectButton(R.id.crop_free);

            // Refresh image
            cropImageView.setAutoZoomEnabled(false);
            Bitmap bitmap2 = cropImageView.getBitmap();
            cropImageView.setImageBitmap(null);
            cropImageView.setImageBitmap(bitmap2);
            // Passes the initial degree minus the current rotation: a current 90 and an initial 0
            // pass -90.
            cropImageView.setRotatedDegrees((int) (-cropImageView.getRotatedDegrees() + initialDegree));
            cropImageView.setFlippedHorizontally(initialFlipHorizontal);
            cropImageView.setFlippedVertically(initialFlipVertical);
            cropImageView.setCropRect(initialCropRect);
            // The same free 1:1 setting as setupCropImage, matching the crop_free button selected
            // above.
            cropImageView.setAspectRatio(1, 1);
            cropImageView.setFixedAspectRatio(false);
            cropImageView.setAutoZoomEnabled(true);
        }
    }

    /**
     * Views are looked up before tintBottomIcons and setupCropImage, which use them. The crop
     * button starts selected because onResume opens the crop panel.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without an intent there are no crop extras to read.
        if (intent == null) {
            finish();
            return;
        }
        setContentView(R.layout.crop_layout);
        divider = findViewById(R.id.divider);
        cropOptionsContainer = findViewById(R.id.crop_container);
        rotateOptionsContainer = findViewById(R.id.rotate_container);
        bottomBar = findViewById(R.id.bottom_bar);

        cropButton = findViewById(R.id.btn_crop);
        rotateButton = findViewById(R.id.btn_rotate);

        aspectButtonIds = new int[]{
                R.id.crop_1_1,
                R.id.crop_3_4,
                R.id.crop_free,
                R.id.crop_3_2,
                R.id.crop_16_9
        };

        bottomBarHeightMainEdit = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height_main_edit);
        bottomBarHeight = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height);

        findViewById(R.id.cancelBtn).setOnClickListener(this::onActionBarClick);
        findViewById(R.id.finishBtn).setOnClickListener(this::onActionBarClick);

        tintBottomIcons();
        setupCropImage();
        cropButton.setSelected(true);

        // Banner ad
        adView = new AdView(this);
        // The first load uses the connectivity state at creation.
        refreshAd(AppUtils.isNetworkAvailable(this));
        // Later connectivity broadcasts refresh the ad only when the network is available, passing
        // AppUtils.showAds as the flag.
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (AppUtils.isNetworkAvailable(context)) {
                    refreshAd(AppUtils.showAds);
                }
            }
        };
        // Unregistered in onDestroy.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (connectivityReceiver != null)
            unregisterReceiver(connectivityReceiver);
        // The bitmap is detached from the view before it is recycled, so the view never draws a
        // recycled bitmap.
        cropImageView.setImageBitmap(null);
        AppUtils.recycleBitmap(sourceBitmap);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting waits until the container is laid out, so the reveal can measure the crop
        // button.
        if (pendingEntryAnimation) {
            cropOptionsContainer.post(() -> showCropPanel());
            pendingEntryAnimation = false;
        }
    }

    /**
     * Aspect buttons set a ratio and fix it, except crop_free, which releases it with the same 1:1
     * default as setup. Flip and rotate act on the image and leave the aspect selection unchanged;
     * rotation goes in 90-degree steps, negative for counter-clockwise.
     */
    public void onSubBottomBarOnClick(View view) {
        int id = view.getId();

        if (id == R.id.crop_1_1) {
            selectAspectButton(view.getId());
            cropImageView.setAspectRatio(1, 1);
            cropImageView.setFixedAspectRatio(true);

        } else if (id == R.id.crop_3_4) {
            selectAspectButton(view.getId());
            cropImageView.setAspectRatio(3, 4);
            cropImageView.setFixedAspectRatio(true);

        } else if (id == R.id.crop_free) {
            selectAspectButton(view.getId());
            cropImageView.setAspectRatio(1, 1);
            cropImageView.setFixedAspectRatio(false);

        } else if (id == R.id.crop_3_2) {
            selectAspectButton(view.getId());
            cropImageView.setAspectRatio(3, 2);
            cropImageView.setFixedAspectRatio(true);

        } else if (id == R.id.crop_16_9) {
            selectAspectButton(view.getId());
            cropImageView.setAspectRatio(16, 9);
            cropImageView.setFixedAspectRatio(true);

        } else if (id == R.id.crop_flip_h) {
            cropImageView.flipImageHorizontally();

        } else if (id == R.id.crop_flip_v) {
            cropImageView.flipImageVertically();

        } else if (id == R.id.crop_rotate_ccw) {
            cropImageView.rotateImage(-90);

        } else if (id == R.id.crop_rotate_cw) {
            cropImageView.rotateImage(90);
        }
    }
}
