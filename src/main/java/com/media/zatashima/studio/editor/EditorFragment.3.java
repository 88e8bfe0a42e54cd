package com.media.zatashima.studio.editor;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.preference.PreferenceManager;

import com.media.zatashima.studio.R;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.adapter.EffectAdapter;
import com.media.zatashima.studio.adapter.ThumbnailAdapter;
import com.media.zatashima.studio.controller.ExportDialogs;
import com.media.zatashima.studio.controller.FrameLoader;
import com.media.zatashima.studio.controller.GifDownloader;
import com.media.zatashima.studio.decoration.StickerView;
import com.media.zatashima.studio.historymanager.HistoryManager;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.model.IndexedItem;
import com.media.zatashima.studio.model.OptionItem;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.utils.FileHandler;
import com.media.zatashima.studio.utils.FilterFactory;
import com.media.zatashima.studio.utils.ImageUtils;
import com.media.zatashima.studio.view.AddTextView;
import com.media.zatashima.studio.view.ExpandedImageView;
import com.media.zatashima.studio.view.GLAnimateWidget;
import com.media.zatashima.studio.view.ruler.ManualControlsWheel;
import com.nightonke.boommenu.BoomMenuButton;

import g.a.a.a.d_2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EditorFragment extends BaseMenuFragment
        implements View.OnClickListener,
        FrameLoader.LoadListener,
        ExportDialogs.ValueChangeListener {

    private ExpandedImageView expandedImage;
    private ExportDialogs bottomToolController;
    private boolean animateOnReset = false;
    private ManualControlsWheel controlsWheel;
    private FrameLoader bitmapAdapter;
    private ScrollView decoMenu;
    private ImageView detailImage;
    private GLAnimateWidget animateWidget;
    private ThumbnailAdapter effectRenderer;
    private LinearLayout mainButtons;
    private LinearLayout bottomBar;
    private FrameLayout cropTab;
    private FrameLayout adjustPanel;
    private LinearLayout cropBar;
    private LinearLayout framePanel;
    private LinearLayout borderBar;
    private LinearLayout effectLayout;
    private LinearLayout drawPanel;
    private FrameLayout colorLayout;
    private LinearLayout drawBar;
    private LinearLayout adjustMenu;
    private FrameLayout editMenu;
    private FrameLayout editContainer;
    private ImageView adjustThumb;
    private ImageView leftIcon;
    private ImageView mainIcon;
    private ImageView editIcon;
    private ImageView backgroundImage;
    private View dimOverlay;
    private AddTextView addTextView;
    private BoomMenuButton boomMenuButton;
    private ImageView backwardButton;
    private StickerView stickerView;
    private boolean isAnimating = false;
    private boolean isLoadingPreview = false;
    private Bitmap cachedBitmap;
    private String cachedPath;
    private List<OptionItem> effectItems = null;
    private List<IndexedItem> frameItems = null;
    private LinearLayout emojiPanel;
    private boolean emojiShowing = false;
    private HistoryManager historyManager;
    private EffectAdapter effectAdapter;
    private d_2 effectProcessor;
    private boolean hasChanges = false;
    private boolean isSaving = false;
    private ArrayList<BitmapInfo> bitmapInfos;
    private Runnable pendingBackAction;

    private void animatePreview(BitmapInfo info, View targetView, int position) {
        Drawable resource = ((ImageView) targetView.findViewById(R.id.thumbnail)).getDrawable();
        expandedImage.setImageDrawable(resource);
        Rect globalRect = new Rect();
        Rect containerRect = new Rect();
        Point offset = new Point();
        targetView.getGlobalVisibleRect(globalRect);
        editContainer.getGlobalVisibleRect(containerRect, offset);
        // Both rects are moved into editContainer's coordinates, which the content position
        // properties of expandedImage use.
        globalRect.offset(-offset.x, -offset.y);
        containerRect.offset(-offset.x, -offset.y);
        int headerHeight = getResources().getDimensionPixelSize(R.dimen.sub_header_height);
        // Treats the thumbnail as square. A thumbnail cut off by scrolling has a visible rect that
        // is not square, so the lost extent is added back on the cut side: upward when the rect
        // touches the header, downward otherwise. A gap of 2px or less counts as rounding.
        int extraSpace = Math.abs(globalRect.width() - globalRect.height());
        if (extraSpace > 2) {
            if (globalRect.top <= headerHeight + 1) {
                globalRect.top -= extraSpace;
            } else {
                globalRect.bottom += extraSpace;
            }
        }
        containerRect.top += headerHeight;
        int startWidth = globalRect.width();
        int startHeight = globalRect.height();
        int startX = globalRect.left;
        int startY = globalRect.top;
        int targetWidth = containerRect.width();
        int targetHeight = containerRect.height();
        float imageAspectRatio = (float) resource.getBounds().width() / resource.getBounds().height();
        int finalWidth;
        int finalHeight;
        // Fit-center inside the area below the header. A 1080x1500 area with a 4:3 image has ratio
        // 0.72 < 1.33, so width stays 1080 and height becomes 1080 / 1.333 + 0.5 = 810.
        if ((float) targetWidth / targetHeight > imageAspectRatio) {
            finalHeight = targetHeight;
            finalWidth = (int) ((float) targetHeight * imageAspectRatio + 0.5f);
        } else {
            finalWidth = targetWidth;
            finalHeight = (int) ((float) targetWidth / imageAspectRatio + 0.5f);
        }
        expandedImage.setContentWidth(startWidth);
        expandedImage.setContentHeight(startHeight);
        expandedImage.setContentX(startX);
        expandedImage.setContentY(startY);
        AnimatorSet expandAnimator = new AnimatorSet();
        expandAnimator.playTogether(
                ObjectAnimator.ofInt(expandedImage, "contentWidth", finalWidth),
                ObjectAnimator.ofInt(expandedImage, "contentHeight", finalHeight),
                ObjectAnimator.ofInt(expandedImage, "contentX", (targetWidth - finalWidth) / 2),
                ObjectAnimator.ofInt(expandedImage, "contentY", headerHeight + (targetHeight - finalHeight) / 2),
                ObjectAnimator.ofFloat(dimOverlay, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(boomMenuButton, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(backgroundImage, "alpha", 0f, 1f)
        );
        expandAnimator.setDuration(350L);
        expandAnimator.setInterpolator(new OvershootInterpolator(1.25f));
        expandAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                targetView.setVisibility(View.INVISIBLE);
                expandedImage.setVisibility(View.VISIBLE);
                backgroundImage.setVisibility(View.VISIBLE);
                dimOverlay.setVisibility(View.VISIBLE);
                mainIcon.setVisibility(View.GONE);
                editIcon.setVisibility(View.GONE);
                boomMenuButton.setVisibility(View.GONE);
                // The animation end and the background render can finish in either order.
                // Whichever comes last swaps expandedImage for detailImage. Both callbacks run on
                // the main thread, so the two flags are not raced.
                isAnimating = true;
                isLoadingPreview = true;

                new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        return AppUtils.renderBitmapTransformed(info, false);
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        super.onPostExecute(result);
                        if (result != null && !result.isRecycled()) {
                            detailImage.setImageBitmap(result);
                            cachedBitmap = result;
                            if (effectProcessor != null) {
                                effectProcessor.v();
                            }
                            effectProcessor = null;
                            effectProcessor = new d_2(detailImage);
                            // If the animation is still running, onAnimationEnd makes the swap
                            // instead.
                            if (!isAnimating) {
                                detailImage.setVisibility(View.VISIBLE);
                                expandedImage.setVisibility(View.GONE);
                            }
                        }
                        isLoadingPreview = false;
                    }
                }.execute();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimating = false;
                // If the bitmap is still rendering, onPostExecute makes the swap instead.
                if (!isLoadingPreview) {
                    detailImage.setVisibility(View.VISIBLE);
                    expandedImage.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        expandAnimator.start();
        // Animates the preview back into the tapped thumbnail
        pendingBackAction = () -> animateExpandImage(startWidth, startHeight, startX, startY, targetView, position);
    }

    private Bitmap renderBitmap(BitmapInfo info) {
        int width = animateWidget.getSurfaceWidth();
        int height = animateWidget.getSurfaceHeight();
        // maxPixels values below 500 fall back to 250000. The budget passed on is 1.25 times that,
        // so 312500 for the fallback.
        int maxPixels = AppUtils.maxPixels >= 500 ? AppUtils.maxPixels : 250000;
        float ratio = AppUtils.computeScaleFactor(width, height, (int) ((float) maxPixels * 1.25f));
        width = (int) ((float) width * ratio);
        height = (int) ((float) height * ratio);
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        Bitmap bitmap = AppUtils.renderBitmap(info);
        Matrix matrix = new Matrix();
        RectF src = new RectF(0.0F, 0.0F, (float) bitmap.getWidth(), (float) bitmap.getHeight());
        RectF dst = new RectF(0.0f, 0.0f, (float) width, (float) height);
        RectF mapped = new RectF();
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        matrix.mapRect(mapped, src);
        canvas.drawBitmap(bitmap, matrix, paint);
        AppUtils.recycleBitmap(bitmap);
        int idx = animateWidget.getCurrentIndex();
        // Each overlay is drawn only while the current frame index lies inside its inclusive
        // range. It is scaled with fit-center onto the same target as the frame.
        if (idx >= animateWidget.getStartRemoveBgId() && idx <= animateWidget.getEndRemoveBgId()) {
            Bitmap removeBg = AppUtils.renderBitmap(animateWidget.getRemoveBgBitmapInfo());
            if (removeBg != null && !removeBg.isRecycled()) {
                matrix.reset();
                matrix.setRectToRect(new RectF(0, 0, removeBg.getWidth(), removeBg.getHeight()), dst, Matrix.ScaleToFit.CENTER);
                canvas.drawBitmap(removeBg, matrix, paint);
                AppUtils.recycleBitmap(removeBg);
            }
        }

        if (idx >= animateWidget.getStartDrawingId() && idx <= animateWidget.getEndDrawingId()) {
            Bitmap drawing = AppUtils.renderBitmap(animateWidget.getDrawingBitmapInfo());
            if (drawing != null && !drawing.isRecycled()) {
                matrix.reset();
                matrix.setRectToRect(new RectF(0, 0, drawing.getWidth(), drawing.getHeight()), dst, Matrix.ScaleToFit.CENTER);
                canvas.drawBitmap(drawing, matrix, paint);
                AppUtils.recycleBitmap(drawing);
            }
        }
        // Detaches the canvas before its bitmap is recycled a few lines below.
        canvas.setBitmap(null);
        float outW = mapped.width();
        float outH = mapped.height();
        int fmtW = (int) outW;
        int fmtH = (int) outH;
        Bitmap fmt = Bitmap.createBitmap(fmtW, fmtH, Bitmap.Config.ARGB_8888);
        Canvas fct = new Canvas(fmt);
        // The output is cropped to the fit-center rect of the source frame, so dx and dy are zero
        // or negative and trim the letterbox bars. A 2:1 frame on a 1000x1000 surface maps to
        // 1000x500, giving dy = (500 - 1000) / 2 = -250, which drops 250 rows above and below.
        int dx = (int) (((float) fmt.getWidth() - (float) output.getWidth()) / 2.0F);
        int dy = (int) (((float) fmt.getHeight() - (float) output.getHeight()) / 2.0F);
        fct.drawBitmap(output, dx, dy, paint);
        AppUtils.recycleBitmap(output);
        fct.setBitmap(null);
        return fmt;
    }

    private void transformRect(BitmapInfo src, BitmapInfo dst) {
        RectF srcRect = new RectF(0.0F, 0.0F, src.getImageWidth(), src.getImageHeight());
        RectF dstRect = new RectF(0.0F, 0.0F, dst.getImageWidth(), dst.getImageHeight());
        Matrix matrix = new Matrix();
        matrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.CENTER);
        // The crop rect is kept as fractions of the image size. It is scaled to src pixels, mapped
        // with the same fit-center used for the image, and normalised against dst. With src
        // 200x100, dst 100x100 and a full crop (0,0,1,1), the pixels (0,0,200,100) map to
        // (0,25,100,75), giving (0,0.25,1,0.75).
        float l1 = src.getCropRect().left * src.getImageWidth();
        float t1 = src.getCropRect().top * src.getImageHeight();
        float r1 = src.getCropRect().right * src.getImageWidth();
        float b1 = src.getCropRect().bottom * src.getImageHeight();
        RectF rect = new RectF(l1, t1, r1, b1);
        matrix.mapRect(rect);
        dst.setCropRect(rect.left / dst.getImageWidth(), rect.top / dst.getImageHeight(),
                rect.right / dst.getImageWidth(), rect.bottom / dst.getImageHeight());
    }

    private void applyEffectRange(Number start, Number end) {
        if (historyManager != null && animateWidget != null) {
            int idx = findSelectedFilter();
            // When the last history entry is not an effect, the current filter and range are
            // stored first as a baseline, so undo can return to the state before this change.
            if (historyManager.getCurrentType() != HistoryManager.ActionType.EFFECT.getCode()) {
                historyManager.insertEffect(idx, animateWidget.getStartEffectIdx(), animateWidget.getEndEffectIdx());
            }
            // Both ends are stored one lower than they arrive.
            historyManager.insertEffect(idx, start.intValue() - 1, end.intValue() - 1);
        }
    }

    private void onFirstPickResult(ActivityResult result) {
        // The result is routed through onActivityResult under its own code, so one handler serves
        // both pickers.
        this.onActivityResult(4369, result.getResultCode(), result.getData());
    }

    private boolean hasEnoughSpace() {
        if (!AppUtils.hasFreeSpace(FileHandler.GIF_EDITOR_DIR,
                (long) ((float) (bitmapAdapter.getTotal() * AppUtils.maxPixels) * 2.25F))) {
            Toast.makeText(getActivity(), R.string.not_enough_space, 1).show();
            // With no frames loaded there is nothing to edit, so the main screen is shown again.
            if (bitmapInfos == null || bitmapInfos.size() <= 0) {
                switchToMainScreen(false);
            }
            return false;
        }
        return true;
    }

    private void showMainToolbar() {
        if (bottomBar != null) {
            for (int i = 0; i < bottomBar.getChildCount(); i++) {
                View child = bottomBar.getChildAt(i);
                if (child != null) {
                    child.setSelected(false);
                }
            }
        }
        ((StudioActivity) getActivity()).getBarController().resetBars();

        // Any panel may still be unset, so each one is checked before it is hidden.
        if (mainButtons != null) mainButtons.setVisibility(View.VISIBLE);
        if (cropTab != null) cropTab.setVisibility(View.GONE);
        if (adjustPanel != null) adjustPanel.setVisibility(View.GONE);
        if (decoMenu != null) decoMenu.setVisibility(View.GONE);
        if (effectLayout != null) effectLayout.setVisibility(View.GONE);
        if (framePanel != null) framePanel.setVisibility(View.GONE);
        if (editMenu != null) editMenu.setVisibility(View.GONE);
        if (drawBar != null) drawBar.setVisibility(View.GONE);
        if (colorLayout != null) colorLayout.setVisibility(View.GONE);
        if (drawPanel != null) drawPanel.setVisibility(View.GONE);
        if (adjustMenu != null) adjustMenu.setVisibility(View.GONE);
        if (cropBar != null) cropBar.setVisibility(View.GONE);
        if (borderBar != null) borderBar.setVisibility(View.GONE);
        // The next reset runs without animation unless this flag is set again.
        animateOnReset = false;
    }

    private void loadRewardFilters() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        long lastEarned = prefs.getLong("latest_reward_filter_time", 0L);
        // 432000000 ms is 5 days. The reward filters stay available for that long after the last
        // reward was earned.
        if (System.currentTimeMillis() - lastEarned <= 432000000L) {
            List<OptionItem> filters = FilterFactory.buildFilterList(getActivity());
            effectAdapter.updateItems(filters);
        }
    }

    private void onSecondPickResult(ActivityResult result) {
        this.onActivityResult(4370, result.getResultCode(), result.getData());
    }

    private com.nightonke.boommenu.c.g_2.b_2 createBoomButtonBuilder(
            String text,
            int icon,
            int textColor,
            int bgColor) {

        Resources res = getResources();
        // The icon is drawn at 75% of the dimension size.
        int iconSize = (int) (0.75f * res.getDimensionPixelSize(R.dimen.boom_menu_icon_size));
        int buttonHeight = res.getDimensionPixelSize(R.dimen.boom_menu_height);

        // The icon is centred in a square as tall as the button. The text area starts at twice the
        // icon size.
        int iconOffset = (buttonHeight - iconSize) / 2;
        Rect iconRect = new Rect(iconOffset, iconOffset, iconOffset + iconSize, iconOffset + iconSize);

        // The shorter screen side is used, so buttons get the same width in portrait and
        // landscape. A 1080px side with dialog_width 80 gives 864px.
        int screenWidth = Math.min(
                res.getDisplayMetrics().widthPixels,
                res.getDisplayMetrics().heightPixels
        );
        float widthRatio = res.getInteger(R.integer.dialog_width) / 100.0f;
        int buttonWidth = (int) (screenWidth * widthRatio);

        Rect piecePlace = new Rect(2 * iconSize, 0, buttonWidth, buttonHeight);

        return (com.nightonke.boommenu.c.g_2.b_2)
                ((com.nightonke.boommenu.c.g_2.b_2)
                        ((com.nightonke.boommenu.c.g_2.b_2)
                                ((com.nightonke.boommenu.c.g_2.b_2)
                                        ((com.nightonke.boommenu.c.g_2.b_2)
                                                ((com.nightonke.boommenu.c.g_2.b_2)
                                                        ((com.nightonke.boommenu.c.g_2.b_2)
                                                                new com.nightonke.boommenu.c.g_2.b_2()
                                                                        .h(icon)
                                                                        .n(text)
                                                                        .g(textColor)
                                                                        .c(bgColor)
                                                                        .m(1))
                                                                .r(Typeface.create("sans-serif-regular", Typeface.NORMAL)))
                                                        .t(buttonHeight)
                                                        .u(buttonWidth)
                                                        .o(19))
                                                .p(piecePlace))
                                        .q((int) (res.getInteger(R.integer.bommenu_text_size) * 0.9F)))
                                .d(iconRect))
                        .k(0);
    }

    private void saveImage() {
        // Playback pauses even when a guard below ends the save early.
        pausePlayback();
        if (isSaving || animateWidget == null || bottomToolController == null) {
            return;
        }

        // Only one of the two panels is closed. The emoji panel takes precedence.
        if (emojiShowing) {
            hideEmojiPanel();
        } else if (hasChanges) {
            hideAddTextPanel();
        }

        // 78643200 bytes is 75 MiB and is the lower limit. The limit grows with maxResolution
        // above 200. A value of 400 asks for 150 MiB.
        long requiredBytes = Math.max((long) (AppUtils.maxResolution * 78643200L / 200.0F), 78643200L);
        if (!AppUtils.hasFreeSpace(AppUtils.savePath, requiredBytes)) {
            Toast.makeText(getActivity(), R.string.not_enough_space, Toast.LENGTH_LONG).show();
            return;
        }
        // Disabled only after the space check passes, so a rejected save leaves the buttons
        // usable.
        setSaveUndoRedoEnabled(false);
        int[] size = AppUtils.computeOutputSize(bitmapInfos,
                animateWidget.getSurfaceWidth(),
                animateWidget.getSurfaceHeight(), true);
        // INCREASE maps to 1, DECREASE to -1, and any other direction to 0.
        int resizeMode = 0;
        if (animateWidget.getDirection() == GLAnimateWidget.Direction.INCREASE) {
            resizeMode = 1;
        } else if (animateWidget.getDirection() == GLAnimateWidget.Direction.DECREASE) {
            resizeMode = -1;
        }
        Bitmap drawingBitmap = AppUtils.renderBitmapTransformed(animateWidget.getDrawingBitmapInfo(), true);
        Bitmap removeBgBitmap = AppUtils.renderBitmapTransformed(animateWidget.getRemoveBgBitmapInfo(), true);
        if (stickerView != null) {
            // Stickers are reset before the save dialog opens.
            stickerView.resetStickers();
        }
        float[] adjustValues = new float[]{
                animateWidget.getBrightnessRealValue(),
                animateWidget.getContrastRealValue(),
                animateWidget.getExposureRealValue(),
                animateWidget.getHueRealValue(),
                animateWidget.getSaturationRealValue(),
                animateWidget.getWhiteBalanceRealValue()
        };
        bottomToolController.showSaveDialog(getActivity(), (di, index) -> {
            onDialogConfirm(di, index);
        }, bitmapInfos,
                animateWidget.getStartIdx(),
                animateWidget.getEndIdx(),
                null,
                animateWidget.getFrameBitmap(),
                drawingBitmap,
                removeBgBitmap,
                getFrameRange(),
                getEffectRange(),
                getDrawingRange(),
                getRemoveBgRange(),
                bitmapInfos,
                size,
                controlsWheel.getCurrentProgress(),
                resizeMode,
                adjustValues, false);
    }

    private void onUpgradeClick(View view) {
        ((StudioActivity) getActivity()).showRewardedAd(() -> {
            loadRewardFilters();
        }, "latest_reward_filter_time");
    }

    private void notifyThumbnailCount(int start) {
        try {
            if (effectRenderer == null || bitmapInfos == null) {
                return;
            }
            int count = bitmapInfos.size() - start;
            // Only refreshes when more than one item lies at or after start.
            if (count > 1) {
                effectRenderer.notifyItemRangeChanged(start, count, "UPDATE_COUNT_PAYLOAD");
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    private void setToolsEnabled(boolean enabled) {
        if (bottomBar != null) {
            for (int i = 0; i < bottomBar.getChildCount(); i++) {
                View child = bottomBar.getChildAt(i);
                if (child != null) {
                    child.setEnabled(enabled);
                }
            }
        }
    }

    private int findSelectedFilter() {
        // Returns 0 when nothing is selected as well, which cannot be told apart from the first
        // item being selected. effectItems must be set.
        for (int i = 0; i < effectItems.size(); i++) {
            if (effectItems.get(i).isSelected()) {
                return i;
            }
        }
        return 0;
    }

    private void selectFilter(int position) {
        if (effectItems == null || bitmapInfos == null
                || effectAdapter == null || animateWidget == null
                || getActivity() == null) {
            return;
        }
        // The upgrade entry is never selectable. It only offers unlocking, and that needs a
        // network connection.
        if (effectItems.get(position).getType() == FilterFactory.FilterType.UPGRADE_TO_PRO) {
            if (AppUtils.isNetworkAvailable(getActivity())) {
                bottomToolController.showUnlockFilterDialog(view -> {
                    onUpgradeClick(view);
                });
            } else {
                Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        int idx = 0;
        for (int x = 0; x < effectItems.size(); x++) {
            OptionItem item = effectItems.get(x);
            // Records the previously selected index before the loop clears it, for the baseline
            // history entry below.
            if (item.isSelected()) {
                idx = x;
            }
            item.setSelected(x == position);
        }
        effectAdapter.notifyDataSetChanged();
        if (historyManager != null && animateWidget != null) {
            if (historyManager.getCurrentType() != HistoryManager.ActionType.EFFECT.getCode()) {
                historyManager.insertEffect(idx, animateWidget.getStartEffectIdx(), animateWidget.getEndEffectIdx());
            }
            historyManager.insertEffect(position, animateWidget.getStartEffectIdx(), animateWidget.getEndEffectIdx());
        }
        OptionItem selectedItem = effectItems.get(position);
        animateWidget.setFilter(selectedItem.getType());
    }

    private void updateStickerIndex(int index) {
        try {
            if (stickerView != null) {
                stickerView.setDrawRect(animateWidget.getDrawRect());
                stickerView.resizeStickers(index, bitmapInfos.size());
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    private int findSelectedTool() {
        // As with findSelectedFilter, 0 also means nothing is selected. frameItems must be set.
        for (int i = 0; i < frameItems.size(); i++) {
            if (frameItems.get(i).isSelected()) {
                return i;
            }
        }
        return 0;
    }

    private void loadDownloadedFile(String fileName) {
        // A null name or a file that no longer exists is reported as a failed download.
        if (fileName == null || !new File(fileName).exists()) {
            Toast.makeText(getActivity(), R.string.download_failed, Toast.LENGTH_LONG).show();
            return;
        }
        new StickerLoadTask(fileName, -1L, true).execute();
        hideEmojiPanel();
    }

    private void refreshStickerView() {
        if (stickerView != null) {
            stickerView.invalidate();
        }
    }

    private Point getDrawingRange() {
        return new Point(animateWidget.getStartDrawingId(), animateWidget.getEndDrawingId());
    }

    private void loadImageFromUri(Uri uri, String folderName) {
        // A null folder means the uri is a local pick resolved to a path. Otherwise the uri is
        // downloaded first and continues in loadDownloadedFile.
        if (folderName == null) {
            new StickerLoadTask(ImageUtils.getPathFromUri(getActivity().getContentResolver(), uri), -1L, true).execute();
            hideEmojiPanel();
            return;
        }
        new GifDownloader(bottomToolController, uri.toString(), true, folderName, path -> {
            loadDownloadedFile(path);
        }).start();
    }
}
