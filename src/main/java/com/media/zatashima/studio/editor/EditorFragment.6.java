package com.media.zatashima.studio.editor;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.controller.ExportDialogs;
import com.media.zatashima.studio.controller.FrameLoader;
import com.media.zatashima.studio.decoration.StickerView;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.model.OptionItem;
import com.media.zatashima.studio.model.IndexedItem;
import com.media.zatashima.studio.adapter.EffectAdapter;
import com.media.zatashima.studio.adapter.FrameThumbnailAdapter;
import com.media.zatashima.studio.adapter.StickerPagerAdapter;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.utils.FilterFactory;
import com.media.zatashima.studio.view.AddTextView;
import com.media.zatashima.studio.view.GLAnimateWidget;
import com.media.zatashima.studio.view.FallbackTintDrawable;
import com.media.zatashima.studio.view.SelectableTintDrawable;
import com.media.zatashima.studio.view.ruler.ManualControlsWheel;
import com.media.zatashima.studio.view.seekbar.control.DiscreteSeekBar;
import com.media.zatashima.studio.view.seekbar.widgets.CrystalRangeSeekbar;
import java.util.ArrayList;
import java.util.List;

/**
 * Editor screen fragment. It receives view clicks, frame-loader callbacks and export-dialog value
 * changes, and owns the preview widget, the decoration views and every bottom control panel.
 */
public class EditorFragment extends BaseMenuFragment implements View.OnClickListener, FrameLoader.LoadListener, ExportDialogs.ValueChangeListener {

    /**
     * Default adjustment type. adjustmentType starts at this value and resetEditState always sets
     * it back to it.
     */
    public static final int EFFECT = 8192;

    // index of the top drawable in TextView.getCompoundDrawables()
    private static final int DRAWABLE_TOP = 1;

    private Bitmap cachedBitmap;

    /**
     * Used for two things: it is passed as is to the animation widget, and divided by 10 to choose
     * the speed wheel entry. For example, 250 gives 25.0, and the wheel selects the index nearest
     * to that.
     */
    private int duration;


    private RelativeLayout colorControlBar;
    private LinearLayout cropBar, bottomBar, framePanel, bottomPanel, emojiPanel, drawBar;
    private LinearLayout borderBar;

    private CrystalRangeSeekbar eraserRangeSeekbar;
    private CrystalRangeSeekbar frameRangeSeekbar;

    private RecyclerView frameList;

    private ImageView leftIcon, mainIcon;

    private ImageView frameIcon, backwardButton, editIcon, extraIcon;

    private TextView adjustLabel, frameStartText, endFrameText;

    private DiscreteSeekBar progressSeekBar;
    private ManualControlsWheel controlsWheel;

    private ArrayList<BitmapInfo> bitmapInfos;

    private AddTextView addTextView;// text
    private StickerView stickerView; //sticker view and brush drawing

    private GLAnimateWidget animateWidget;
    private ViewPager emojiPager; //ViewPager to switch between sticker list
    private StickerPagerAdapter emojiAdapter; //adapter for ViewPaper

    /**
     * When true, resetEditState animates the bottom bar open and lets fadeInListener finish the
     * job. When false, it shows the main toolbar at once.
     */
    private boolean animateOnReset = false;

    private View rootView;

    private GLAnimateWidget.Direction direction;
    private EffectAdapter effectAdapter;
    private FrameThumbnailAdapter frameAdapter;
    private List<OptionItem> effectItems = null;
    private List<IndexedItem> frameItems = null;
    private int adjustmentType = EFFECT;

    // decodes a frame drawable off the UI thread and hands it to the animation widget
    private class FrameBitmapLoadTask extends AsyncTask<String, Integer, String> {
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask makes the background
         * write visible on the UI thread, so no extra synchronisation is needed.
         */
        private Bitmap bitmap;
        private final int resId;

        public FrameBitmapLoadTask(int resId) {
            this.resId = resId;
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread. The result is null when the resource cannot be decoded.
            bitmap = BitmapFactory.decodeResource(EditorFragment.this.Z(), resId);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Bitmap decoded = bitmap;
            // A null or recycled bitmap never reaches the widget, because a recycled bitmap cannot
            // be drawn.
            if (decoded != null && !decoded.isRecycled()) {
                EditorFragment.this.animateWidget.setFrameBitmap(bitmap);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }


    /**
     * Reports the frame thumbnail chosen in the frame list. setupFramePanel routes it to
     * selectFrame.
     */
    public interface IndexCallback {
        void onIndexSelected(int index);
    }

    /**
     * Returns every edit to its starting state: crop, flips, rotation, stickers, seekbars, effect
     * and frame choice, speed, direction and the bottom bars. stickerView and drawBar may be null.
     * All the other fields used here must already be set.
     */
    private void resetEditState() {

        Resources res = Z();
        final int largerBarHeight = res.getDimensionPixelSize(R.dimen.bottom_bar_height_main_edit);
        final int smallerBarHeight = res.getDimensionPixelSize(R.dimen.bottom_bar_height);

        // Playback stops before any state is rewritten. The frame index and seek position are set
        // back to 0 only at the end.
        pausePlayback();

        for (BitmapInfo bitmapInfo : bitmapInfos) {
            // Each frame's crop becomes the full 0..1 rectangle on both axes, with no flip and no
            // rotation.
            bitmapInfo.setCropRect(0, 0, 1, 1);
            bitmapInfo.setFlipH(false);
            bitmapInfo.setFlipV(false);
            bitmapInfo.setDegree(0);
        }


        if (stickerView != null) {
            stickerView.clearStickers();
            stickerView.setDrawRect(animateWidget.getDrawRect());
        }

        if (animateWidget != null) {
            animateWidget.resetAll();
        }

        if (drawBar != null) {
            drawBar.setVisibility(View.INVISIBLE);
        }
        resetSeekbarB();
        resetSeekbarA();
        resetSeekbarD();
        resetSeekbarC();
        resetRemainingControls();

        // Only NO_EFFECT items end up selected. If the list has none, no effect stays highlighted.
        for (OptionItem item : effectItems) {
            item.setSelected(item.getType() == FilterFactory.FilterType.NO_EFFECT);
        }
        effectAdapter.n();


        // The frame with index 0 is selected, the same one setupFramePanel selects at first.
        for (IndexedItem item : frameItems) {
            item.setSelected(item.getIndex() == 0);
        }
        frameAdapter.n();

        adjustmentType = EFFECT;
        colorControlBar.setVisibility(View.GONE);
        adjustLabel.setText("");

        ViewGroup.LayoutParams lp = bottomPanel.getLayoutParams();
        // The panel keeps only the extra height of the main edit bar. For example, 120 px minus 56
        // px leaves 64 px.
        lp.height = largerBarHeight - smallerBarHeight;
        bottomPanel.requestLayout();

        controlsWheel.setSelectedItem(AppUtils.findNearestSizeIndex(duration / 10.0F));
        animateWidget.setDuration(duration);

        updateModeSelection(direction);
        animateWidget.setDirection(direction);
        // Clears the highlight on every bottom bar button, so no tool looks active after a reset.
        for (int i = 0; i < bottomBar.getChildCount(); i++) {
            bottomBar.getChildAt(i).setSelected(false);
        }

        // The bar grows from the smaller to the larger height. The listener takes over once the
        // animation ends.
        if (animateOnReset) {
            AppUtils.animateHeightWithListener(bottomBar, smallerBarHeight, largerBarHeight, fadeInListener);
        } else {
            showMainToolbar();
        }

        // Set last, so the first frame shows with the duration and direction that have just been
        // restored.
        animateWidget.setCurrentIndex(0);
        progressSeekBar.setProgress(0);
    }


    /**
     * Builds the sticker pager. A sticker picked in the adapter is loaded through
     * loadImageFromUri.
     */
    private void setupEmojiPanel() {

        RelativeLayout emojiContainer = emojiPanel.findViewById(R.id.emoji_container);
        emojiAdapter = new StickerPagerAdapter(x(), (uri, fileName) -> loadImageFromUri(uri, fileName), nightMode);
        emojiPager = emojiContainer.findViewById(R.id.emoji_viewpager);
        emojiPager.setAdapter(emojiAdapter);
        // Icons are set for tabs 0 to 2, so the adapter has at least three pages. With a limit of
        // 2 and exactly three pages, every page stays built whichever page is selected.
        emojiPager.setOffscreenPageLimit(2);
        emojiPager.c(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int index) {
                // Keeps the adapter's idea of the current page in step with the pager.
                emojiAdapter.setCurrentPage(index);
            }
        });

        TabLayout tabLayout = emojiContainer.findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(emojiPager);
        // Icons are set only after setupWithViewPager, because that call rebuilds the tabs from
        // the adapter and would discard icons set earlier.
        tabLayout.w(0).p(R.drawable.emoji_5);
        tabLayout.w(1).p(R.drawable.emoji_4);
        tabLayout.w(2).p(R.drawable.emoji_6);
    }

    /**
     * Always passes false, whatever the method name suggests. Any failure, including a host
     * activity that is not a StudioActivity, goes to AppUtils.handleException.
     */
    private void setStudioBarsEnabled() {
        try {
            if (x() != null) {
                ((StudioActivity) x()).setBarsEnabled(false);
            }
        } catch (Exception e) {
            AppUtils.handleException(e);
        }
    }

    /**
     * Does nothing without cropBar. Dragging only updates the two labels; the range is applied
     * once, when the drag ends.
     */
    private void setupEraserPanel() {

        if (cropBar != null) {
            eraserRangeSeekbar = cropBar.findViewById(R.id.eraser_rangeSeekbar);

            TextView colorSeekTextStart = cropBar.findViewById(R.id.text_start);
            TextView colorSeekTextEnd = cropBar.findViewById(R.id.text_end);
            eraserRangeSeekbar.setOnRangeSeekbarChangeListener((minValue, maxValue) -> setRemoveBgRange(colorSeekTextStart, colorSeekTextEnd, minValue, maxValue));
            eraserRangeSeekbar.setOnRangeSeekbarFinalValueListener((minValue, maxValue) -> applyRemoveBgRange(minValue, maxValue));
        }
    }

    /**
     * Replaces icons with tinted wrappers that switch to the active color when selected. Every
     * looked-up view must exist in rootView. Calling this twice wraps icons that are already
     * wrapped.
     */
    private void applyIconTint() {
        TextView mainEditText = rootView.findViewById(R.id.bottom_main_edit_txt);
        TextView adjustmentText = rootView.findViewById(R.id.bottom_adjustment_txt);
        TextView speedText = rootView.findViewById(R.id.bottom_speed_txt);
        TextView directionTxt = rootView.findViewById(R.id.bottom_direction_txt);
        TextView decorationTxt = rootView.findViewById(R.id.bottom_decoration_txt);
        TextView bottomEffectTxt = rootView.findViewById(R.id.bottom_effect_txt);
        TextView bottomFrameTxt = rootView.findViewById(R.id.bottom_frame_txt);
        ImageView decorationImgTxt = rootView.findViewById(R.id.decoration_image_txt);
        ImageView decorationCamTxt = rootView.findViewById(R.id.decoration_camera_txt);
        ImageView decorationStickerTxt = rootView.findViewById(R.id.decoration_sticker_txt);
        ImageView decorationTextTxt = rootView.findViewById(R.id.decoration_text_txt);
        TextView decorationDrawTxt = rootView.findViewById(R.id.decoration_draw_txt);
        TextView editTrimTxt = rootView.findViewById(R.id.bottom_edit_trim_txt);
        ImageView addGifTxt = rootView.findViewById(R.id.bottom_add_gif_txt);
        TextView colorTxt = rootView.findViewById(R.id.bottom_color_txt);
        ImageButton textCancel = rootView.findViewById(R.id.text_cancel_btn);
        ImageButton textDone = rootView.findViewById(R.id.text_done_btn);
        ImageView editColorBrightnessTxt = rootView.findViewById(R.id.bottom_color_brightness_txt);
        ImageView editColorContrastTxt = rootView.findViewById(R.id.bottom_color_contrast_txt);
        ImageView editColorExposureTxt = rootView.findViewById(R.id.bottom_color_exposure_txt);
        ImageView editColorHueTxt = rootView.findViewById(R.id.bottom_color_hue_txt);
        ImageView editColorSatTxt = rootView.findViewById(R.id.bottom_color_saturation_txt);
        ImageView editColorWhiteTxt = rootView.findViewById(R.id.bottom_color_white_b_txt);
        ImageView editColorResetTxt = rootView.findViewById(R.id.bottom_color_reset_txt);
        ImageView decorationResetTxt = rootView.findViewById(R.id.decoration_reset_txt);
        TextView bottomResetTxt = rootView.findViewById(R.id.bottom_reset_txt);
        TextView removeBgTxt = rootView.findViewById(R.id.edit_remove_bg_txt);

        ImageView drawingEditTxt = rootView.findViewById(R.id.drawing_edit_img);
        ImageView drawingDeleteTxt = rootView.findViewById(R.id.drawing_delete_img);
        ImageView adjustmentEditTxt = rootView.findViewById(R.id.adjust_edit_img);
        ImageView adjustmentResetTxt = rootView.findViewById(R.id.adjust_reset_img);
        ImageView eraserEditTxt = rootView.findViewById(R.id.eraser_edit_img);
        ImageView eraserDeleteTxt = rootView.findViewById(R.id.eraser_delete_img);

        ImageView manageEdit = rootView.findViewById(R.id.manage_edit_img);
        ImageView manageGif = rootView.findViewById(R.id.manage_gif_img);
        ImageView manageImage = rootView.findViewById(R.id.manage_image_img);
        ImageView manageLivePhoto = rootView.findViewById(R.id.manage_live_photo_img);
        ImageView manageVideo = rootView.findViewById(R.id.manage_video_img);
        ImageView manageCamera = rootView.findViewById(R.id.manage_camera_img);

        // Both colors are read once and shared by every wrapper below.
        final int selected = Z().getColor(R.color.active_color);
        final int unSelected = Z().getColor(R.color.bottom_normal_text);


        // getCompoundDrawables returns start, top, end, bottom. Setting the drawables again with
        // only a top icon removes any left, right or bottom drawable.
        Drawable textViewDrawableEdit = mainEditText.getCompoundDrawables()[DRAWABLE_TOP];
        SelectableTintDrawable tintedEditIcon = new SelectableTintDrawable(textViewDrawableEdit, selected);
        mainEditText.setCompoundDrawablesWithIntrinsicBounds(null, tintedEditIcon, null, null);
        Drawable textViewDrawable = mainEditText.getCompoundDrawables()[DRAWABLE_TOP];
        SelectableTintDrawable tintedIcon = new SelectableTintDrawable(textViewDrawable, selected);
        mainEditText.setCompoundDrawablesWithIntrinsicBounds(null, tintedIcon, null, null);
        Drawable textViewDrawableAdjust = adjustmentText.getCompoundDrawables()[DRAWABLE_TOP];
        SelectableTintDrawable tintedAdjustmentIcon = new SelectableTintDrawable(textViewDrawableAdjust, selected);
        adjustmentText.setCompoundDrawablesWithIntrinsicBounds(null, tintedAdjustmentIcon, null, null);

        Drawable textViewDrawableSpeed = speedText.getCompoundDrawables()[DRAWABLE_TOP];
        SelectableTintDrawable tintedSpeedIcon = new SelectableTintDrawable(textViewDrawableSpeed, selected);
        speedText.setCompoundDrawablesWithIntrinsicBounds(null, tintedSpeedIcon, null, null);

        Drawable textViewDrawableDirection = directionTxt.getCompoundDrawables()[DRAWABLE_TOP];
        SelectableTintDrawable tintedDirectionIcon = new SelectableTintDrawable(textViewDrawableDirection, selected);
        directionTxt.setCompoundDrawablesWithIntrinsicBounds(null, tintedDirectionIcon, null, null);

        Drawable textViewDrawableDecoration = decorationTxt.getCompoundDrawables()[DRAWABLE_TOP];
        SelectableTintDrawable tintedDecorationIcon = new SelectableTintDrawable(textViewDrawableDecoration, selected);
        decorationTxt.setCompoundDrawablesWithIntrinsicBounds(null, tintedDecorationIcon, null, null);

        Drawable textViewDrawableEffects = bottomEffectTxt.getCompoundDrawables()[DRAWABLE_TOP];
        SelectableTintDrawable tintedEffectsIcon = new SelectableTintDrawable(textViewDrawableEffects, selected);
        bottomEffectTxt.setCompoundDrawablesWithIntrinsicBounds(null, tintedEffectsIcon, null, null);

        Drawable textViewDrawableFrame = bottomFrameTxt.getCompoundDrawables()[DRAWABLE_TOP];
        SelectableTintDrawable tintedFrameIcon = new SelectableTintDrawable(textViewDrawableFrame, selected);
        bottomFrameTxt.setCompoundDrawablesWithIntrinsicBounds(null, tintedFrameIcon, null, null);

        Drawable textViewDrawablePaintDraw = decorationDrawTxt.getCompoundDrawables()[DRAWABLE_TOP];
        SelectableTintDrawable tintedPaintDrawIcon = new SelectableTintDrawable(textViewDrawablePaintDraw, selected);
        decorationDrawTxt.setCompoundDrawablesWithIntrinsicBounds(null, tintedPaintDrawIcon, null, null);

        Drawable textViewDrawableEditTrim = editTrimTxt.getCompoundDrawables()[DRAWABLE_TOP];
        SelectableTintDrawable tintedEditTrimIcon = new SelectableTintDrawable(textViewDrawableEditTrim, selected);
        editTrimTxt.setCompoundDrawablesWithIntrinsicBounds(null, tintedEditTrimIcon, null, null);

        Drawable textViewDrawableColor = colorTxt.getCompoundDrawables()[DRAWABLE_TOP];
        SelectableTintDrawable tintedColorIcon = new SelectableTintDrawable(textViewDrawableColor, selected);
        colorTxt.setCompoundDrawablesWithIntrinsicBounds(null, tintedColorIcon, null, null);

        Drawable textViewDrawableReset = bottomResetTxt.getCompoundDrawables()[DRAWABLE_TOP];
        SelectableTintDrawable tintedResetIcon = new SelectableTintDrawable(textViewDrawableReset, selected);
        bottomResetTxt.setCompoundDrawablesWithIntrinsicBounds(null, tintedResetIcon, null, null);

        Drawable textViewDrawableRemoveBg = removeBgTxt.getCompoundDrawables()[DRAWABLE_TOP];
        SelectableTintDrawable tintedRemoveBgIcon = new SelectableTintDrawable(textViewDrawableRemoveBg, selected);
        removeBgTxt.setCompoundDrawablesWithIntrinsicBounds(null, tintedRemoveBgIcon, null, null);

        // In night mode, icons use the fallback wrapper with both colors. Otherwise, most icons
        // use only the selected tint.
        if (nightMode) {
            Drawable d = mainIcon.getDrawable();
            mainIcon.setImageDrawable(new FallbackTintDrawable(d, selected, unSelected));
            leftIcon.setImageDrawable(new FallbackTintDrawable(leftIcon.getDrawable(), selected, unSelected));
            decorationImgTxt.setImageDrawable(new FallbackTintDrawable(decorationImgTxt.getDrawable(), selected, unSelected));
            decorationCamTxt.setImageDrawable(new FallbackTintDrawable(decorationCamTxt.getDrawable(), selected, unSelected));
            decorationStickerTxt.setImageDrawable(new FallbackTintDrawable(decorationStickerTxt.getDrawable(), selected, unSelected));
            decorationTextTxt.setImageDrawable(new FallbackTintDrawable(decorationTextTxt.getDrawable(), selected, unSelected));
            decorationResetTxt.setImageDrawable(new FallbackTintDrawable(decorationResetTxt.getDrawable(), selected, unSelected));
            addGifTxt.setImageDrawable(new FallbackTintDrawable(addGifTxt.getDrawable(), selected, unSelected));

            drawingEditTxt.setImageDrawable(new FallbackTintDrawable(drawingEditTxt.getDrawable(), selected, unSelected));
            drawingDeleteTxt.setImageDrawable(new FallbackTintDrawable(drawingDeleteTxt.getDrawable(), selected, unSelected));
            eraserEditTxt.setImageDrawable(new FallbackTintDrawable(eraserEditTxt.getDrawable(), selected, unSelected));
            eraserDeleteTxt.setImageDrawable(new FallbackTintDrawable(eraserDeleteTxt.getDrawable(), selected, unSelected));
            adjustmentEditTxt.setImageDrawable(new FallbackTintDrawable(adjustmentEditTxt.getDrawable(), selected, unSelected));
            adjustmentResetTxt.setImageDrawable(new FallbackTintDrawable(adjustmentResetTxt.getDrawable(), selected, unSelected));

            backwardButton.setImageDrawable(new FallbackTintDrawable(backwardButton.getDrawable(), selected, unSelected));
            editIcon.setImageDrawable(new FallbackTintDrawable(editIcon.getDrawable(), selected, unSelected));
            extraIcon.setImageDrawable(new FallbackTintDrawable(extraIcon.getDrawable(), selected, unSelected));

            editColorBrightnessTxt.setImageDrawable(new FallbackTintDrawable(editColorBrightnessTxt.getDrawable(), selected, unSelected));
            editColorContrastTxt.setImageDrawable(new FallbackTintDrawable(editColorContrastTxt.getDrawable(), selected, unSelected));
            editColorExposureTxt.setImageDrawable(new FallbackTintDrawable(editColorExposureTxt.getDrawable(), selected, unSelected));
            editColorHueTxt.setImageDrawable(new FallbackTintDrawable(editColorHueTxt.getDrawable(), selected, unSelected));
            editColorSatTxt.setImageDrawable(new FallbackTintDrawable(editColorSatTxt.getDrawable(), selected, unSelected));
            editColorWhiteTxt.setImageDrawable(new FallbackTintDrawable(editColorWhiteTxt.getDrawable(), selected, unSelected));
            editColorResetTxt.setImageDrawable(new FallbackTintDrawable(editColorResetTxt.getDrawable(), selected, unSelected));
            textCancel.setImageDrawable(new FallbackTintDrawable(textCancel.getDrawable(), selected, unSelected));
            textDone.setImageDrawable(new FallbackTintDrawable(textDone.getDrawable(), selected, unSelected));

        } else {
            editColorBrightnessTxt.setImageDrawable(new SelectableTintDrawable(editColorBrightnessTxt.getDrawable(), selected));
            editColorContrastTxt.setImageDrawable(new SelectableTintDrawable(editColorContrastTxt.getDrawable(), selected));
            editColorExposureTxt.setImageDrawable(new SelectableTintDrawable(editColorExposureTxt.getDrawable(), selected));
            editColorHueTxt.setImageDrawable(new SelectableTintDrawable(editColorHueTxt.getDrawable(), selected));
            editColorSatTxt.setImageDrawable(new SelectableTintDrawable(editColorSatTxt.getDrawable(), selected));
            editColorWhiteTxt.setImageDrawable(new SelectableTintDrawable(editColorWhiteTxt.getDrawable(), selected));
            editColorResetTxt.setImageDrawable(new SelectableTintDrawable(editColorResetTxt.getDrawable(), selected));

            decorationImgTxt.setImageDrawable(new SelectableTintDrawable(decorationImgTxt.getDrawable(), selected));
            decorationCamTxt.setImageDrawable(new FallbackTintDrawable(decorationCamTxt.getDrawable(), selected, unSelected));
            decorationStickerTxt.setImageDrawable(new SelectableTintDrawable(decorationStickerTxt.getDrawable(), selected));
            decorationTextTxt.setImageDrawable(new SelectableTintDrawable(decorationTextTxt.getDrawable(), selected));
            addGifTxt.setImageDrawable(new SelectableTintDrawable(addGifTxt.getDrawable(), selected));
            decorationResetTxt.setImageDrawable(new SelectableTintDrawable(decorationResetTxt.getDrawable(), selected));

            drawingEditTxt.setImageDrawable(new SelectableTintDrawable(drawingEditTxt.getDrawable(), selected));
            drawingDeleteTxt.setImageDrawable(new SelectableTintDrawable(drawingDeleteTxt.getDrawable(), selected));
            eraserEditTxt.setImageDrawable(new SelectableTintDrawable(eraserEditTxt.getDrawable(), selected));
            eraserDeleteTxt.setImageDrawable(new SelectableTintDrawable(eraserDeleteTxt.getDrawable(), selected));
            adjustmentEditTxt.setImageDrawable(new SelectableTintDrawable(adjustmentEditTxt.getDrawable(), selected));
            adjustmentResetTxt.setImageDrawable(new SelectableTintDrawable(adjustmentResetTxt.getDrawable(), selected));

            backwardButton.setImageDrawable(new SelectableTintDrawable(backwardButton.getDrawable(), selected));
            editIcon.setImageDrawable(new SelectableTintDrawable(editIcon.getDrawable(), selected));
            extraIcon.setImageDrawable(new SelectableTintDrawable(extraIcon.getDrawable(), selected));

            textCancel.setImageDrawable(new SelectableTintDrawable(textCancel.getDrawable(), selected));
            textDone.setImageDrawable(new SelectableTintDrawable(textDone.getDrawable(), selected));
        }

        // The manage icons get the two-color wrapper in both themes.
        manageEdit.setImageDrawable(new FallbackTintDrawable(manageEdit.getDrawable(), selected, unSelected));
        manageGif.setImageDrawable(new FallbackTintDrawable(manageGif.getDrawable(), selected, unSelected));
        manageImage.setImageDrawable(new FallbackTintDrawable(manageImage.getDrawable(), selected, unSelected));
        manageLivePhoto.setImageDrawable(new FallbackTintDrawable(manageLivePhoto.getDrawable(), selected, unSelected));
        manageVideo.setImageDrawable(new FallbackTintDrawable(manageVideo.getDrawable(), selected, unSelected));
        manageCamera.setImageDrawable(new FallbackTintDrawable(manageCamera.getDrawable(), selected, unSelected));
    }

    /**
     * Does nothing without framePanel. frameItems must be non-empty, because its first item is
     * read.
     */
    private void setupFramePanel() {

        if (framePanel != null) {
            frameList = framePanel.findViewById(R.id.frame_horizontal_recycler_view);
            frameRangeSeekbar = framePanel.findViewById(R.id.frame_rangeSeekbar);
            frameStartText = framePanel.findViewById(R.id.text_start);
            endFrameText = framePanel.findViewById(R.id.text_end);
            frameRangeSeekbar.setOnRangeSeekbarChangeListener((minValue, maxValue) -> setFrameRange(minValue, maxValue));
            // As with the eraser, dragging only updates the labels; the frame range is applied
            // when the drag ends.
            frameRangeSeekbar.setOnRangeSeekbarFinalValueListener((minValue, maxValue) -> applyFrameRange(minValue, maxValue));
            IndexCallback callback = index -> {
                selectFrame(index);
            };
            // Marked before the adapter is built, so the first bind already shows item 0 selected.
            frameItems.get(0).setSelected(true);
            frameAdapter = new FrameThumbnailAdapter(x(), nightMode, frameItems, callback);

            LinearLayoutManager layoutManager = new LinearLayoutManager(x(), LinearLayoutManager.HORIZONTAL, false);

            frameList.setLayoutManager(layoutManager);
            // Allowed because a change to the items never changes the list's own size in the
            // layout.
            frameList.setHasFixedSize(true);
            frameList.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            frameList.setAdapter(frameAdapter);

        }

    }

    /**
     * Matches DialogInterface.OnClickListener, so it can be passed as a method reference. The
     * dialog and button arguments are ignored.
     */
    private void onConfirmDiscard(DialogInterface dialog,
                                  int which) {
        saveImage();
    }

    /**
     * Save, redo and undo are always switched together. A failure, including a host that is not a
     * StudioActivity, goes to AppUtils.handleException.
     */
    private void setSaveUndoRedoEnabled(boolean enabled) {
        try {
            ((StudioActivity) x()).setMenuItemEnabled(R.id.action_save, enabled);
            ((StudioActivity) x()).setMenuItemEnabled(R.id.action_redo, enabled);
            ((StudioActivity) x()).setMenuItemEnabled(R.id.action_undo, enabled);
        } catch (Exception e) {
            AppUtils.handleException(e);
        }
    }

    /**
     * The camera entry is hidden only when borderBar exists and AppUtils reports the camera as
     * unavailable.
     */
    private void hideCameraOption() {
        if (borderBar != null && AppUtils.isCameraUnavailable(x()))
            borderBar.findViewById(R.id.manage_camera).setVisibility(View.GONE);
    }

}
