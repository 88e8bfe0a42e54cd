/*
 * Lets the user draw over a preview image with a pen or an eraser, then exports the drawing as a
 * bitmap and returns it to the caller. onCreate reads the "paint_mode" and "screen_rect" extras,
 * renders background bitmaps from shared AppUtils state, wires the toolbar buttons to onClick,
 * builds the pen and eraser panels and starts a banner ad load that a connectivity receiver
 * repeats. The pen and eraser panels share one bottom bar: opening one hides the other, and the
 * bar's height is animated between two dimension values. On confirm, a progress dialog is shown
 * and a background thread exports the drawing, stores it as the primary info, sets the result and
 * finishes. onDestroy undoes what onCreate set up: the receiver, the background bitmaps and the
 * shared preview bitmap.
 */
package com.media.zatashima.studio.drawing;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.controller.ExportDialogs;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.BaseActivity;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.utils.ScreenUtils;
import com.media.zatashima.studio.view.ColorPickerView;
import com.media.zatashima.studio.view.MaxHeightFrameLayout;
import com.media.zatashima.studio.view.SelectableTintDrawable;
import com.media.zatashima.studio.view.seekbar.control.DiscreteSeekBar;
import com.media.zatashima.studio.view.LoadingDialog;

import java.util.ArrayList;

public class DrawingActivity extends BaseActivity implements View.OnClickListener, PaintView.OnDrawListener {

    /**
     * Pen color used when paintMode is false, and the starting pen color in both modes; onCreate
     * sets it to a fixed ARGB color in paint mode and to the window_bg color otherwise.
     */
    private int fallbackColor;
    /**
     * Starting stroke width for both seek bars and the paint view; onCreate multiplies it by 4
     * when paintMode is false, so 15 becomes 60.
     */
    private int strokeSize = 15;
    private View dividerView;
    private PaintView paintView;
    private FrameLayout colorButton;
    private FrameLayout eraserButton;
    private LinearLayout penContainer;
    private LinearLayout eraserContainer;
    private LinearLayout bottomBar;
    private BroadcastReceiver connectivityReceiver;
    private LoadingDialog brushController;
    private Bitmap backgroundBitmap;
    private Bitmap backgroundBitmap2;
    /**
     * Read from the "paint_mode" extra; it picks the seek bar maximum (60 or 100), the color
     * source, whether the picker and second background are shown, and the stroke size multiplier.
     */
    private boolean paintMode = true;
    /**
     * Lets onResume run the opening panel reveal only once per activity instance.
     */
    private boolean firstResume = true;
    private ColorPickerView colorPicker;
    private TextView penSizeText;
    private TextView eraserSizeText;
    private DiscreteSeekBar penSizeSeekBar;
    private DiscreteSeekBar eraserSizeSeekBar;
    private View penColorView;

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.fade_out_long);
    }

    @Override
    public void onDrawChanged(int color, int size) {
    }

    /**
     * Looks up the pen panel, pads it on wide screens, and wires the color picker and pen size
     * seek bar to the paint view. It must run after paintView and penSizeText are assigned,
     * because setting the progress can fire the listener, which uses both.
     */
    private void setupPenPanel() {
        penContainer = findViewById(R.id.pen_container);

        int smallestWidth = getResources().getConfiguration().smallestScreenWidthDp;
        // On screens whose smallest width is at least 599 dp, each side is padded by 12.5% of the
        // screen width: a 1600 px wide screen gets 200 px of padding on the left and on the right.
        if (smallestWidth >= 599) {
            int horizontalPadding = (int) (getResources().getDisplayMetrics().widthPixels * 0.125f);
            penContainer.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        } else {
            penContainer.setPadding(0, 0, 0, 0);
        }

        colorPicker = findViewById(R.id.text_color_picker);
        // The touch point passed by the picker is ignored by onPenColorChanged; only the color is
        // used.
        colorPicker.setOnColorUpdated((color, touchPoint) -> onPenColorChanged(color, touchPoint));
        colorPicker.setVisibility(paintMode ? View.VISIBLE : View.GONE);

        penSizeSeekBar = findViewById(R.id.seekbar_pen_size);
        penSizeSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStartTrackingTouch(DiscreteSeekBar discreteSeekBar) {}
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar discreteSeekBar) {}
            @Override
            public void onProgressChanged(DiscreteSeekBar discreteSeekBar, int value, boolean fromUser) {
                paintView.setStrokeWidth(value);
                penSizeText.setText(getResources().getString(R.string.size) + ": " + value);
            }
            @Override
            public void onProgressSettled(DiscreteSeekBar discreteSeekBar) {}
        });

        penSizeSeekBar.setProgress(strokeSize);
        penSizeSeekBar.setMax(paintMode ? 60 : 100);
    }

    /**
     * Takes the top compound drawable (index 1 of getCompoundDrawables) of each of the five
     * toolbar labels, wraps it in a SelectableTintDrawable using the active color, and sets it
     * back as the top drawable. Each label must already have a top drawable in the layout.
     */
    private void tintToolbarIcons() {
        TextView colorBtnText = findViewById(R.id.btn_color_txt);
        TextView eraserBtnText = findViewById(R.id.btn_eraser_txt);
        TextView undoBtnText = findViewById(R.id.btn_undo_txt);
        TextView redoBtnText = findViewById(R.id.btn_redo_txt);
        TextView resetBtnText = findViewById(R.id.btn_reset_txt);

        int colorActive = getResources().getColor(R.color.active_color);
        Drawable colorDrawable = colorBtnText.getCompoundDrawables()[1];
        Drawable eraserDrawable = eraserBtnText.getCompoundDrawables()[1];
        Drawable undoDrawable = undoBtnText.getCompoundDrawables()[1];
        Drawable redoDrawable = redoBtnText.getCompoundDrawables()[1];
        Drawable resetDrawable = resetBtnText.getCompoundDrawables()[1];

        colorBtnText.setCompoundDrawablesWithIntrinsicBounds(null, new SelectableTintDrawable(colorDrawable, colorActive), null, null);
        eraserBtnText.setCompoundDrawablesWithIntrinsicBounds(null, new SelectableTintDrawable(eraserDrawable, colorActive), null, null);
        undoBtnText.setCompoundDrawablesWithIntrinsicBounds(null, new SelectableTintDrawable(undoDrawable, colorActive), null, null);
        redoBtnText.setCompoundDrawablesWithIntrinsicBounds(null, new SelectableTintDrawable(redoDrawable, colorActive), null, null);
        resetBtnText.setCompoundDrawablesWithIntrinsicBounds(null, new SelectableTintDrawable(resetDrawable, colorActive), null, null);
    }

    /**
     * Shows or hides the banner ad. The ads root is hidden when ads are off. Otherwise the ad view
     * is placed in its container, and a request is made only when the network is available;
     * without a network the ad view is hidden.
     */
    private void loadAd(boolean networkAvailable) {
        try {
            if (!AppUtils.showAds) {
                findViewById(R.id.ads_root).setVisibility(View.GONE);
            } else if (adView != null) {
                // Skip a reload within a second of the last successful load
                if (networkAvailable && System.currentTimeMillis() - lastAdLoadTime <= 1000) return;

                // Avoids starting a second request while one is still loading.
                if (adView.isLoading()) return;

                AdSize adSize = ScreenUtils.getBannerSize(this);
                MaxHeightFrameLayout container = findViewById(R.id.ads_container);
                // The ad view is attached to the container at the current banner size on every
                // call that gets past the checks above, even when no request follows.
                AppUtils.addAdToLayout(container, adView, adSize);

                if (networkAvailable) {
                    // The ad size is set only once, on the first load.
                    if (adView.getAdSize() == null) adView.setAdSize(adSize);
                    AppUtils.setAdUnitIdIfChanged(adView, AppUtils.getBannerAdUnitId(this, 0));
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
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
                                // Records the time of the last successful load for the one-second
                                // check at the top of this method.
                                lastAdLoadTime = System.currentTimeMillis();
                            }
                        }
                    });
                    AppUtils.handleAdLoad(this, this, adView);
                } else {
                    adView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Reveals the pen panel from the horizontal centre of the color button and sets the bar to the
     * panel-open height. For example, a button at screen x 100 that is 80 px wide gives cx = 100 +
     * 40 = 140. The location only holds once layout has run, which is why onResume posts this
     * call.
     */
    private void showInitialPanel() {
        int[] colorLoc = new int[2];
        colorButton.getLocationOnScreen(colorLoc);
        int cx = colorLoc[0] + colorButton.getWidth() / 2;

        AppUtils.revealViewAt(penContainer, cx);
        bottomBar.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height);
        bottomBar.requestLayout();
        dividerView.setVisibility(View.VISIBLE);
        onPanelShown();
    }

    /**
     * Opens or closes the pen panel. showInitialPanel sets the bar to minHeight while a panel is
     * open; closing passes (minHeight, maxHeight) and opening passes (maxHeight, minHeight). The
     * eraser panel uses the same heights.
     */
    private void togglePenPanel() {
        int maxHeight = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height_main_edit);
        int minHeight = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height);

        if (penContainer.getVisibility() == View.VISIBLE) {
            AppUtils.animateHeightWithListener(bottomBar, minHeight, maxHeight, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The container is hidden only when the animation ends, so the panel stays in
                    // view while the bar changes height.
                    penContainer.setVisibility(View.GONE);
                    if (dividerView != null) dividerView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            onPanelHidden();
        } else {
            int cx;
            // The pen is enabled with the pen bar's current size. The color comes from the picker
            // in paint mode and from fallbackColor otherwise, since the picker is hidden in that
            // mode.
            paintView.enablePen(penSizeSeekBar.getProgress(), paintMode ? colorPicker.getCurrentColor() : fallbackColor);
            // When switching over from the eraser, the bar already has its panel-open height, so
            // the eraser panel is just hidden and no height animation runs.
            if (eraserContainer.getVisibility() == View.VISIBLE) {
                eraserContainer.setVisibility(View.GONE);
            } else {
                AppUtils.animateHeightWithListener(bottomBar, maxHeight, minHeight, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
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
                onPanelShown();
            }

            // The reveal starts from the color button's centre on screen, the same way as in
            // showInitialPanel.
            int[] colorLoc = new int[2];
            colorButton.getLocationOnScreen(colorLoc);
            cx = colorLoc[0] + colorButton.getWidth() / 2;
            AppUtils.revealViewAt(penContainer, cx);
        }
        // The color button is marked selected in both branches; onClick then clears the eraser
        // button's selection.
        colorButton.setSelected(true);
    }

    private void onPanelHidden() {
    }

    private void onPanelShown() {
    }

    /**
     * Applies the picked color to the paint view and to the pen color swatch.
     */
    private void onPenColorChanged(int color, Point point) {
        paintView.setPaintColor(color);
        penColorView.setBackgroundColor(color);
    }

    /**
     * The progress dialog is shown on the UI thread first, and the export then runs on a new
     * thread so the UI thread stays free while the bitmap is produced and saved.
     */
    private void saveAndFinish() {
        brushController.show(false);
        new Thread(() -> saveBitmapResult()).start();
    }

    /**
     * Mirrors setupPenPanel for the eraser. It uses the same padding rule and starting size, and
     * sets the paint view's stroke width from the eraser bar.
     */
    private void setupEraserPanel() {
        eraserContainer = findViewById(R.id.eraser_container);

        int smallestWidth = getResources().getConfiguration().smallestScreenWidthDp;
        if (smallestWidth >= 599) {
            int horizontalPadding = (int) (getResources().getDisplayMetrics().widthPixels * 0.125f);
            eraserContainer.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        } else {
            eraserContainer.setPadding(0, 0, 0, 0);
        }

        eraserSizeSeekBar = findViewById(R.id.seekbar_eraser_size);
        eraserSizeSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStartTrackingTouch(DiscreteSeekBar discreteSeekBar) {}
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar discreteSeekBar) {}
            @Override
            public void onProgressChanged(DiscreteSeekBar discreteSeekBar, int value, boolean fromUser) {
                paintView.setStrokeWidth(value);
                eraserSizeText.setText(getResources().getString(R.string.size) + ": " + value);
            }
            @Override
            public void onProgressSettled(DiscreteSeekBar discreteSeekBar) {}
        });

        eraserSizeSeekBar.setProgress(strokeSize);
        eraserSizeSeekBar.setMax(paintMode ? 60 : 100);
    }

    /**
     * Mirrors togglePenPanel: it closes the eraser panel, or opens it and hides the pen panel. It
     * enables the eraser at the eraser bar's size, and the reveal starts from the eraser button's
     * centre.
     */
    private void toggleEraserPanel() {
        int maxHeight = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height_main_edit);
        int minHeight = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height);

        if (eraserContainer.getVisibility() == View.VISIBLE) {
            AppUtils.animateHeightWithListener(bottomBar, minHeight, maxHeight, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    eraserContainer.setVisibility(View.GONE);
                    if (dividerView != null) dividerView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            onPanelHidden();
        } else {
            int cx;
            // Only the size is passed, as the eraser has no color.
            paintView.enableEraser(eraserSizeSeekBar.getProgress());
            if (penContainer.getVisibility() == View.VISIBLE) {
                penContainer.setVisibility(View.GONE);
            } else {
                AppUtils.animateHeightWithListener(bottomBar, maxHeight, minHeight, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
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
                onPanelShown();
            }

            int[] eraserLoc = new int[2];
            eraserButton.getLocationOnScreen(eraserLoc);
            cx = eraserLoc[0] + eraserButton.getWidth() / 2;
            AppUtils.revealViewAt(eraserContainer, cx);
        }
        eraserButton.setSelected(true);
    }

    /**
     * Runs on the background thread started by saveAndFinish. When the export returns a bitmap, it
     * is saved under a file handle taken from the current time and published as the primary info,
     * and the result is RESULT_OK. When the export returns null, the result stays RESULT_CANCELED.
     * Either way the intent carries no extras, so the caller has to read the drawing from
     * AppUtils.
     */
    private void saveBitmapResult() {
        Intent intent = new Intent();
        float[] outSymmetries = new float[2];
        // outSymmetries is passed as an output array, but this method reads nothing from it
        // afterwards.
        Bitmap result = paintView.exportBitmap(false, outSymmetries);
        int resultCode = RESULT_CANCELED;
        if (result != null) {
            BitmapInfo info = new BitmapInfo(null);
            info.setFileHandler(System.currentTimeMillis());
            resultCode = RESULT_OK;
            info.saveBitmap(result, -1);
            AppUtils.setPrimaryInfo(info);
        }
        setResult(resultCode, intent);
        finish();
    }

    @Override
    public void onItemsChanged(ArrayList<PaintItem> items) {
        applyItems(items);
    }

    private void applyItems(ArrayList<PaintItem> items) {
    }

    @Override
    public void onDrawEnd() {
    }

    /**
     * Handles the action bar buttons. The bottom area and action bar are hidden first, so they
     * stay out of view during the save or the close transition. The cancel and close ids both end
     * with RESULT_CANCELED; the finish id saves first.
     */
    public void onActionBarClick(View view) {
        findViewById(R.id.main_bottom).setVisibility(View.INVISIBLE);
        findViewById(R.id.actionbar).setVisibility(View.INVISIBLE);

        int id = view.getId();
        if (id == R.id.cancelBtn || id == R.id.btn_close) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == R.id.finishBtn) {
            saveAndFinish();
        }
    }

    /**
     * Routes the toolbar taps. The color and eraser buttons toggle their panel and then clear the
     * other button's selection. Undo, redo, reset and unknown ids return early, so the selection
     * state stays as it was.
     */
    @Override
    public void onClick(View v) {
        FrameLayout otherButton;
        int id = v.getId();
        if (id == R.id.btn_color) {
            togglePenPanel();
            otherButton = eraserButton;
        } else if (id == R.id.btn_eraser) {
            toggleEraserPanel();
            otherButton = colorButton;
        } else if (id == R.id.btn_undo) {
            paintView.undo();
            return;
        } else if (id == R.id.btn_redo) {
            paintView.redo();
            return;
        } else if (id == R.id.btn_reset) {
            // Reset clears the drawing. If either panel is open, both containers are hidden at
            // once and the bar is animated back to its closed height, and the divider is hidden
            // when that animation ends.
            paintView.reset();
            int maxHeight = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height_main_edit);
            int minHeight = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height);

            if (penContainer.getVisibility() == View.VISIBLE || eraserContainer.getVisibility() == View.VISIBLE) {
                penContainer.setVisibility(View.GONE);
                eraserContainer.setVisibility(View.GONE);
                AppUtils.animateHeightWithListener(bottomBar, minHeight, maxHeight, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        if (dividerView != null) dividerView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
            }
            onPanelHidden();
            return;
        } else {
            return;
        }
        otherButton.setSelected(false);
    }

    /**
     * Sets up the screen. The order of steps matters: paintMode and strokeSize are set before the
     * panels read them, the size labels are found before setupPenPanel and setupEraserPanel can
     * trigger their listeners, and adView exists before loadAd, which does nothing when adView is
     * null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paint);

        // The mode defaults to paint mode when the extra is absent.
        paintMode = getIntent().getBooleanExtra("paint_mode", true);
        strokeSize *= paintMode ? 1 : 4;
        fallbackColor = paintMode ? Color.parseColor("#ff37fee1") : getResources().getColor(R.color.window_bg);
        dividerView = findViewById(R.id.divider);

        AppCompatImageView imgBg2 = findViewById(R.id.img_bg2);
        AppCompatImageView imgBg = findViewById(R.id.img_bg);
        // The primary background is drawn into img_bg through this alias.
        AppCompatImageView imgPreview = imgBg;
        paintView = findViewById(R.id.view_paint);
        paintView.setColor(Color.BLACK);
        paintView.setTextColor(Color.BLACK);
        paintView.setStrokeWidth(strokeSize);
        paintView.setOnDrawListener(this);
        penColorView = findViewById(R.id.pen_color);
        FrameLayout penColorBottom = findViewById(R.id.pen_color_bottom);
        paintView.setPaintColor(fallbackColor);
        penColorBottom.setVisibility(paintMode ? View.VISIBLE : View.GONE);

        // Renders the primary image as the background. When the render returns null, the image
        // view is left as it is.
        backgroundBitmap = AppUtils.renderBitmapTransformed(AppUtils.getPrimaryInfo(), true);
        if (backgroundBitmap != null) imgPreview.setImageBitmap(backgroundBitmap);
        // The secondary image is rendered and shown only in paint mode.
        if (paintMode) {
            backgroundBitmap2 = AppUtils.renderBitmapTransformed(AppUtils.getSecondaryInfo(), true);
            imgBg2.setImageBitmap(backgroundBitmap2);
        }

        // The shared preview bitmap is given to the paint view only while it exists and has not
        // been recycled.
        if (AppUtils.getPreviewBitmap() != null && !AppUtils.getPreviewBitmap().isRecycled())
            paintView.setBitmap(AppUtils.getPreviewBitmap());

        // The "screen_rect" extra must hold at least four floats, taken in RectF order: left, top,
        // right, bottom. It bounds the drawing area.
        float[] rect = getIntent().getFloatArrayExtra("screen_rect");
        paintView.setDrawRect(new RectF(rect[0], rect[1], rect[2], rect[3]));

        bottomBar = findViewById(R.id.bottom_bar);
        colorButton = findViewById(R.id.btn_color);
        colorButton.setOnClickListener(this);
        colorButton.setSelected(true);
        eraserButton = findViewById(R.id.btn_eraser);
        eraserButton.setOnClickListener(this);
        findViewById(R.id.btn_undo).setOnClickListener(this);
        findViewById(R.id.btn_redo).setOnClickListener(this);
        findViewById(R.id.btn_reset).setOnClickListener(this);
        penSizeText = findViewById(R.id.paint_size);
        eraserSizeText = findViewById(R.id.eraser_size);

        findViewById(R.id.cancelBtn).setOnClickListener(this::onActionBarClick);
        findViewById(R.id.finishBtn).setOnClickListener(this::onActionBarClick);

        // Progress dialog shown while saveAndFinish exports; onDestroy dismisses it if it is still
        // showing.
        brushController = new ExportDialogs(this).createNoDimProgressDialog(false, 1.0f);
        tintToolbarIcons();

        setupPenPanel();
        setupEraserPanel();

        adView = new AdView(this);
        boolean networkAvailable = AppUtils.isNetworkAvailable(this);
        loadAd(networkAvailable);

        IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Whenever the connectivity broadcast reports a network, another ad load is attempted;
        // loadAd's own checks limit repeated or overlapping requests.
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (AppUtils.isNetworkAvailable(context)) loadAd(AppUtils.showAds);
            }
        };
        registerReceiver(connectivityReceiver, connectivityFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed only if it is still showing when the activity goes away.
        if (brushController != null && brushController.isShowing()) brushController.dismiss();
        unregisterReceiver(connectivityReceiver);
        AppUtils.recycleBitmap(backgroundBitmap);
        AppUtils.recycleBitmap(backgroundBitmap2);
        AppUtils.clearPreviewBitmap();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (firstResume) {
            penContainer.post(() -> showInitialPanel());
            firstResume = false;
        }
    }
}
