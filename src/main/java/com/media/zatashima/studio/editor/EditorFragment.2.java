package com.media.zatashima.studio.editor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import c.b.a.k;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.adapter.EffectAdapter;
import com.media.zatashima.studio.adapter.FrameThumbnailAdapter;
import com.media.zatashima.studio.controller.ExportDialogs;
import com.media.zatashima.studio.controller.FrameLoader;
import com.media.zatashima.studio.decoration.StickerView;
import com.media.zatashima.studio.historymanager.HistoryManager;
import com.media.zatashima.studio.history.model.HistoryInfo;
import com.media.zatashima.studio.history.model.StickerInfo;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.model.IndexedItem;
import com.media.zatashima.studio.model.OptionItem;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.utils.FileHandler;
import com.media.zatashima.studio.video.widget.RangeSeekBarView;
import com.media.zatashima.studio.view.CustomImageView;
import com.media.zatashima.studio.view.GLAnimateWidget;
import com.media.zatashima.studio.view.ruler.ManualControlsWheel;
import com.media.zatashima.studio.view.seekbar.control.DiscreteSeekBar;
import com.media.zatashima.studio.view.seekbar.widgets.CrystalRangeSeekbar;

import g.a.a.a.d_2;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EditorFragment extends BaseMenuFragment implements View.OnClickListener, FrameLoader.LoadListener, ExportDialogs.ValueChangeListener {
    private Gson gson;
    private ImageView backwardButton;
    private LinearLayout bottomBar;
    private LinearLayout effectLayout;
    private TextView effectTextStart;
    private TextView effectTextEnd;
    private RecyclerView effectList;
    private EffectAdapter effectAdapter;
    private RecyclerView frameList;
    private FrameThumbnailAdapter frameAdapter;
    private LinearLayout drawingToolbar;
    private LinearLayout emojiPanel;
    private TextView startIndexText;
    private TextView countText;
    private GLAnimateWidget animateWidget;
    private StickerView stickerView;
    private DiscreteSeekBar progressSeekBar;
    private DiscreteSeekBar colorSeekBar;
    private ManualControlsWheel controlsWheel;
    private RangeSeekBarView rangeSeekBar;
    private CrystalRangeSeekbar effectRangeSeekbar;
    private CrystalRangeSeekbar frameRangeSeekbar;
    private CrystalRangeSeekbar drawingRangeSeekbar;
    private ViewPager viewPager = null, emojiPager;
    private List<OptionItem> effectItems = null;
    private List<IndexedItem> frameItems = null;
    private ImageView leftIcon;
    private ArrayList<BitmapInfo> bitmapInfos;
    /**
     * 8192 matches none of the cases 8193–8198, so by default a color undo leaves the seek bar as
     * it is.
     */
    private int adjustmentType = 8192;

    private d_2 effectProcessor;
    private int availableWidth;
    private HistoryManager historyManager;

    /**
     * Decodes a drawable on a background thread and hands it to the widget on the main thread.
     */
    private class BitmapLoadTask extends AsyncTask<String, Integer, String> {
        private Bitmap bitmap;
        private final int resId;

        public BitmapLoadTask(int resId) {
            this.resId = resId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            bitmap = BitmapFactory.decodeResource(Z(), resId);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Decoding can yield null, and a recycled bitmap must not reach the widget.
            if (bitmap != null && !bitmap.isRecycled()) {
                animateWidget.setFrameBitmap(bitmap);
            }
        }
    }

    public interface OnIndexSelectedListener {
        void onIndexSelected(int index);
    }

    private void updateThumbnails() {
        if (drawingToolbar != null) {
            drawingToolbar.removeAllViews();
            // Screens at least 599 dp wide show 15 thumbnails, others 10.
            int itemCount = Z().getConfiguration().smallestScreenWidthDp >= 599 ? 15 : 10;
            // Integer division: 1080 px over 10 slots gives 108 px each. Any remainder pixels are
            // left unused.
            int width = availableWidth / itemCount;

            for (int i = 0; i < itemCount; i++) {
                // Picks evenly spaced frames by truncating size / itemCount * i. With 25 frames
                // and 10 slots, the step is 2.5, giving indices 0, 2, 5, 7, 10 … 22. The index
                // stays below size because i never reaches itemCount. Fewer frames than slots
                // repeats frames, and an empty list throws here.
                BitmapInfo info = bitmapInfos.get((int) (((float) bitmapInfos.size() / itemCount) * i));
                String path = info != null ? info.getThumbnailPath() : null;
                CustomImageView itemView = new CustomImageView(x());
                itemView.setScaleType(CustomImageView.ScaleType.CENTER_CROP);
                c.b.a.i.w(x()).y(path).U().U(R.drawable.empty_item_bg).O(R.drawable.ic_error_outline_white).k(DiskCacheStrategy.RESULT).I(75).E().F().W(k.NORMAL).u(AppUtils.thumbnailSize, AppUtils.thumbnailSize).o(itemView);
                drawingToolbar.addView(itemView, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
    }

    /**
     * Re-applies one history record, chosen by historyInfo.type, to the widget and its controls.
     * Any failure, such as malformed JSON or an index outside the item lists, is caught below and
     * shown as a toast instead of propagating.
     */
    private void applyHistoryInfo(HistoryInfo historyInfo, boolean isRedo) {
        if (historyInfo == null) {
            return;
        }

        try {
            if (bitmapInfos == null || bitmapInfos.size() <= 0 || animateWidget == null) {
                return;
            }

            // Playback is paused before any state changes.
            pausePlayback();

            String actionTag = null;
            switch (historyInfo.type) {
                case 0:
                    actionTag = f0(R.string.undoall);
                    resetEditState();
                    break;
                case 2:
                    actionTag = f0(R.string.adjustment);
                    // Integer.MIN_VALUE marks an unset field. A flip applies only when the stored
                    // value is exactly 1.
                    boolean flipH = historyInfo.isFlipH != Integer.MIN_VALUE && historyInfo.isFlipH == 1;
                    boolean flipV = historyInfo.isFlipV != Integer.MIN_VALUE && historyInfo.isFlipV == 1;
                    // Float.MIN_VALUE marks an unset float field; it is the smallest positive
                    // float, not the most negative. Unset crop edges fall back to the full 0..1
                    // rectangle, and unset rotation to 0.
                    float left = Float.compare(historyInfo.cropLeft, Float.MIN_VALUE) != 0 ? historyInfo.cropLeft : 0f;
                    float top = Float.compare(historyInfo.cropTop, Float.MIN_VALUE) != 0 ? historyInfo.cropTop : 0f;
                    float right = Float.compare(historyInfo.cropRight, Float.MIN_VALUE) != 0 ? historyInfo.cropRight : 1f;
                    float bottom = Float.compare(historyInfo.cropBottom, Float.MIN_VALUE) != 0 ? historyInfo.cropBottom : 1f;
                    float rotation = Float.compare(historyInfo.degree, Float.MIN_VALUE) != 0 ? historyInfo.degree : 0f;
                    applyBitmapSettings(rotation, left, top, right, bottom, flipH, flipV);
                    break;
                case 3:
                    actionTag = f0(R.string.color);
                    // An unset color field keeps the widget's current value, so a record changes
                    // only the fields it holds.
                    int brightness = historyInfo.brightness != Integer.MIN_VALUE ? historyInfo.brightness : animateWidget.getBrightnessValue();
                    int contrast = historyInfo.contrast != Integer.MIN_VALUE ? historyInfo.contrast : animateWidget.getContrastValue();
                    int exposure = historyInfo.exposure != Integer.MIN_VALUE ? historyInfo.exposure : animateWidget.getExposureValue();
                    int hue = historyInfo.hue != Integer.MIN_VALUE ? historyInfo.hue : animateWidget.getHueValue();
                    int saturation = historyInfo.saturation != Integer.MIN_VALUE ? historyInfo.saturation : animateWidget.getSaturationValue();
                    int whiteBalance = historyInfo.whiteBalance != Integer.MIN_VALUE ? historyInfo.whiteBalance : animateWidget.getWhiteBalanceValue();
                    animateWidget.setColorValue(brightness, contrast, exposure, hue, saturation, whiteBalance);
                    // The seek bar shows the value of the currently selected adjustment
                    switch (adjustmentType) {
                        case 8193:
                            colorSeekBar.setProgress(brightness);
                            break;
                        case 8194:
                            colorSeekBar.setProgress(contrast);
                            break;
                        case 8195:
                            colorSeekBar.setProgress(exposure);
                            break;
                        case 8196:
                            colorSeekBar.setProgress(hue);
                            break;
                        case 8197:
                            colorSeekBar.setProgress(saturation);
                            break;
                        case 8198:
                            colorSeekBar.setProgress(whiteBalance);
                            break;
                    }
                    break;
                case 4:
                case 5:
                    if (!TextUtils.isEmpty(historyInfo.stickerStr)) {
                        actionTag = f0(R.string.decoration);

                        // The literal "NULL" records that all stickers were removed. The early
                        // return also skips the undo/redo text at the end.
                        if ("NULL".equals(historyInfo.stickerStr)) {
                            if (stickerView != null) {
                                stickerView.clearStickers();
                                stickerView.setDrawRect(animateWidget.getDrawRect());
                            }
                            refreshAdapter();
                            return;
                        }

                        final StickerInfo[] stickerInfos = gson.fromJson(historyInfo.stickerStr, StickerInfo[].class);
                        // Only stickers not already on the view are rebuilt. Image stickers load
                        // through StickerLoadTask, and text stickers are built on a new thread.
                        ArrayList<StickerInfo> stickerInfoArrayList = stickerView.getMissingStickerInfos(stickerInfos);
                        if (!stickerInfoArrayList.isEmpty()) {
                            for (final StickerInfo sticker : stickerInfoArrayList) {
                                if (TextUtils.isEmpty(sticker.textInfoStr)) {
                                    (new StickerLoadTask(sticker.path, sticker.handler, false)).execute();
                                } else {
                                    new Thread(() -> addStickerFromInfo(sticker)).start();
                                }
                            }
                        }

                    }
                    break;
                case 6:
                    if (historyInfo.direction != Integer.MIN_VALUE) {
                        actionTag = f0(R.string.bottom_direction);
                        GLAnimateWidget.Direction direction = GLAnimateWidget.Direction.INCREASE;
                        // Any value other than 0, 1 or 2 leaves the INCREASE default.
                        switch (historyInfo.direction) {
                            case 0:
                                direction = GLAnimateWidget.Direction.INCREASE;
                                break;
                            case 1:
                                direction = GLAnimateWidget.Direction.DECREASE;
                                break;
                            case 2:
                                direction = GLAnimateWidget.Direction.LOOP;
                                break;
                        }
                        animateWidget.setDirection(direction);
                        updateModeSelection(direction);
                    }
                    break;
                case 7:
                    if (historyInfo.drawingStart != Integer.MIN_VALUE && historyInfo.drawingEnd != Integer.MIN_VALUE) {
                        actionTag = f0(R.string.drawing);
                        // History stores 0-based frame indices, while the range controls work
                        // 1-based, so both ends are shifted by one. A stored range 0..9 becomes
                        // 1..10.
                        drawingRangeSeekbar.W(1).T(bitmapInfos.size()).U(historyInfo.drawingStart + 1).R(historyInfo.drawingEnd + 1).d();
                    }

                    if (!TextUtils.isEmpty(historyInfo.drawingStr)) {
                        // The range branch above may already have set the tag, and it is kept.
                        if (actionTag == null) {
                            actionTag = f0(R.string.drawing);
                        }
                        // "NULL" clears the drawing layer; any other text is a serialized
                        // BitmapInfo.
                        if ("NULL".equals(historyInfo.drawingStr)) {
                            animateWidget.setDrawingBitmap(null);
                        } else {
                            BitmapInfo drawingBitmap = gson.fromJson(historyInfo.drawingStr, BitmapInfo.class);
                            animateWidget.setDrawingBitmap(drawingBitmap);
                        }
                    }
                    break;
                case 9:
                    if (historyInfo.eraserStart != Integer.MIN_VALUE && historyInfo.eraserEnd != Integer.MIN_VALUE) {
                        actionTag = f0(R.string.draw_eraser);
                        effectRangeSeekbar.W(1).T(bitmapInfos.size()).U(historyInfo.eraserStart + 1).R(historyInfo.eraserEnd + 1).d();
                    }

                    if (!TextUtils.isEmpty(historyInfo.eraserStr)) {
                        if (actionTag == null) {
                            actionTag = f0(R.string.draw_eraser);
                        }
                        if ("NULL".equals(historyInfo.eraserStr)) {
                            animateWidget.setRemoveBgBitmap(null);
                        } else {
                            BitmapInfo eraserBitmap = gson.fromJson(historyInfo.eraserStr, BitmapInfo.class);
                            animateWidget.setRemoveBgBitmap(eraserBitmap);
                        }
                    }
                    break;
                case 8:
                    actionTag = f0(R.string.effect);
                    int effectIndex = 0;
                    int startEffectIndex = 0;
                    // Unset fields default to the first effect over the whole clip, 0..size-1.
                    int endEffectIndex = bitmapInfos.size() - 1;

                    if (historyInfo.effectId != Integer.MIN_VALUE) {
                        effectIndex = historyInfo.effectId;
                    }
                    if (historyInfo.effectStart != Integer.MIN_VALUE) {
                        startEffectIndex = historyInfo.effectStart;
                    }
                    if (historyInfo.effectEnd != Integer.MIN_VALUE) {
                        endEffectIndex = historyInfo.effectEnd;
                    }

                    for (int i = 0; i < effectItems.size(); i++) {
                        effectItems.get(i).setSelected(i == effectIndex);
                    }
                    effectAdapter.n();
                    // effectIndex must be a valid position in effectItems, or this throws into the
                    // catch below.
                    OptionItem item = effectItems.get(effectIndex);
                    animateWidget.setFilter(item.getType());

                    effectList.m1(effectIndex);
                    effectRangeSeekbar.W(1).T(bitmapInfos.size()).U(startEffectIndex + 1).R(endEffectIndex + 1).d();
                    break;
                case 10:
                    actionTag = f0(R.string.frame);
                    int frameIndex = 0;
                    int startFrameIndex = 0;
                    int endFrameIndex = bitmapInfos.size() - 1;

                    if (historyInfo.frameId != Integer.MIN_VALUE) {
                        frameIndex = historyInfo.frameId;
                    }
                    if (historyInfo.frameStart != Integer.MIN_VALUE) {
                        startFrameIndex = historyInfo.frameStart;
                    }
                    if (historyInfo.frameEnd != Integer.MIN_VALUE) {
                        endFrameIndex = historyInfo.frameEnd;
                    }

                    for (int i = 0; i < frameItems.size(); i++) {
                        frameItems.get(i).setSelected(i == frameIndex);
                    }
                    frameAdapter.n();

                    // Frame index 0 means no frame. Any other frame is decoded off the main thread
                    // by BitmapLoadTask.
                    if (frameIndex != 0) {
                        (new BitmapLoadTask(frameItems.get(frameIndex).getIndex())).execute();
                    } else {
                        animateWidget.setFrameBitmap(null);
                    }

                    frameList.m1(frameIndex);
                    frameRangeSeekbar.W(1).T(bitmapInfos.size()).U(startFrameIndex + 1).R(endFrameIndex + 1).d();
                    break;
                case 11:
                    if (historyInfo.speed != Integer.MIN_VALUE) {
                        actionTag = f0(R.string.speed);
                        // Speed is stored times ten, so a stored 15 looks up the nearest entry for
                        // 1.5.
                        int index = AppUtils.findNearestSizeIndex(historyInfo.speed / 10f);
                        controlsWheel.setSelectedItem(index);
                    }
                    break;
                case 12:
                    if (historyInfo.trimStart != Integer.MIN_VALUE && historyInfo.trimEnd != Integer.MIN_VALUE) {
                        actionTag = f0(R.string.trim_action);
                        animateWidget.setIndexRangeAsync(historyInfo.trimStart, historyInfo.trimEnd);
                        animateWidget.requestRefreshAsync();
                        // The progress bar is 1-based, so stored trim indices 4..20 become
                        // 4+1..20+1.
                        int min = historyInfo.trimStart + 1;
                        int max = historyInfo.trimEnd + 1;
                        updateProgressMax(min, max);
                        progressSeekBar.setMin(min);
                        progressSeekBar.setMax(max);
                        rangeSeekBar.v(0, progressForPosition(historyInfo.trimStart));
                        rangeSeekBar.v(1, progressForPosition(historyInfo.trimEnd));
                        countText.setText(String.valueOf(historyInfo.trimStart));
                        startIndexText.setText(String.valueOf(historyInfo.trimEnd));
                    }
                    break;
                case 14:
                    actionTag = f0(R.string.redoall);
                    break;
                case 1:
                    if (!TextUtils.isEmpty(historyInfo.manageStr)) {
                        // This local array shadows the field; the field is reached through
                        // this.bitmapInfos below.
                        BitmapInfo[] bitmapInfos = gson.fromJson(historyInfo.manageStr, BitmapInfo[].class);
                        if (bitmapInfos.length > 0) {
                            actionTag = f0(R.string.manage);
                            animateWidget.setForcePause(true);
                            for (int i = 0; i < bitmapInfos.length; i++) {
                                // Entries whose file handler matches a loaded BitmapInfo reuse
                                // that loaded object. The freshly deserialized copy is released,
                                // so only one instance per file stays alive.
                                BitmapInfo oldBitmapInfo = findBitmapInfoById(bitmapInfos[i].getFileHandler());
                                if (oldBitmapInfo != null) {
                                    bitmapInfos[i].release();
                                    bitmapInfos[i] = oldBitmapInfo;
                                }
                            }
                            // The field's list object is refilled in the new order rather than
                            // replaced.
                            this.bitmapInfos.clear();
                            this.bitmapInfos.addAll(Arrays.asList(bitmapInfos));
                            animateWidget.requestRefreshAsync();
                            // resetPlayback runs on the main thread 150 ms after the asynchronous
                            // refresh has been requested.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> resetPlayback(), 150);
                        }
                    }
                    break;
            }

            if (!TextUtils.isEmpty(actionTag)) {
                // Undo-all and redo-all show their label alone. Every other action is prefixed
                // with Undo or Redo.
                if (historyInfo.type != 0 && historyInfo.type != 14) {
                    showHistoryText(f0(isRedo ? R.string.redo : R.string.undo) + " | " + actionTag);
                } else {
                    showHistoryText(actionTag);
                }
            }
        } catch (Exception e) {
            Toast.makeText(x(), R.string.error_pay, Toast.LENGTH_LONG).show();
            AppUtils.logException(e);
        }
    }

    private void updateEffectRange(Number start, Number end) {
        if (animateWidget == null || effectTextStart == null || effectTextEnd == null) {
            return;
        }

        effectTextStart.setText(String.valueOf(start));
        effectTextEnd.setText(String.valueOf(end));

        // The displayed values are 1-based and the widget takes 0-based indices, so a start of 1
        // becomes index 0.
        animateWidget.setStartEffectIdx(start.intValue() - 1);
        animateWidget.setEndEffectIdx(end.intValue() - 1);
        animateWidget.refreshEffectRange();
    }

    /**
     * Clears cached and temporary files, then reloads the input after a minimum pause.
     */
    private void refreshAfterMinDelay(final long startTime) {
        try {
            FileHandler.clearCache();
            AppUtils.clearVideoDir();
            AppUtils.clearThumbnailDir();
            AppUtils.clearTempDir();
            AppUtils.clearTempOutputDir();
        } catch (Exception e) {
            AppUtils.logException(e);
        } finally {
            // The clip starts no sooner than 450 ms after startTime, whatever the cleanup costs.
            // If cleanup took 120 ms, the delay is 330 ms. If it took more than 450 ms, the delay
            // is negative and the post runs at once. This runs in finally, so processInputBundle
            // is posted even when cleanup throws.
            long delay = 450 - (System.currentTimeMillis() - startTime);
            new Handler(x().getMainLooper()).postDelayed(() -> processInputBundle(), delay);
        }
    }

}
