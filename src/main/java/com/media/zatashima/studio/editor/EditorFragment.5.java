package com.media.zatashima.studio.editor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.adapter.EffectAdapter;
import com.media.zatashima.studio.adapter.FrameThumbnailAdapter;
import com.media.zatashima.studio.adapter.ItemTouchSupport;
import com.media.zatashima.studio.adapter.TextEditorPagerAdapter;
import com.media.zatashima.studio.adapter.ThumbnailAdapter;
import com.media.zatashima.studio.adapter.TimeRangeAdapter;
import com.media.zatashima.studio.controller.ExportDialogs;
import com.media.zatashima.studio.controller.FrameExtractor;
import com.media.zatashima.studio.controller.FrameLoader;
import com.media.zatashima.studio.controller.VideoSaveTask;
import com.media.zatashima.studio.decoration.Decoration;
import com.media.zatashima.studio.decoration.StickerView;
import com.media.zatashima.studio.historymanager.HistoryManager;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.model.IndexedItem;
import com.media.zatashima.studio.model.OptionItem;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.view.AddTextView;
import com.media.zatashima.studio.view.ExpandedImageView;
import com.media.zatashima.studio.view.GLAnimateWidget;
import com.media.zatashima.studio.view.LoadingDialog;
import com.media.zatashima.studio.view.ruler.ManualControlsWheel;
import com.media.zatashima.studio.view.seekbar.control.DiscreteSeekBar;
import com.media.zatashima.studio.view.seekbar.widgets.CrystalRangeSeekbar;
import com.nightonke.boommenu.BoomMenuButton;

import g.a.a.a.d_2;
import java.util.ArrayList;
import java.util.List;

/**
 * Editor screen for a frame sequence. It wires up the colour, effect, frame, text and drawing
 * panels and the image grid, and records each edit in HistoryManager.
 */
public class EditorFragment extends BaseMenuFragment implements View.OnClickListener, FrameLoader.LoadListener, ExportDialogs.ValueChangeListener {
    private HistoryManager historyManager;
    //widgets
    private GLAnimateWidget animateWidget;
    private ManualControlsWheel controlsWheel;
    private AddTextView addTextView;
    private StickerView stickerView;
    private ExpandedImageView expandedImage;
    private ImageView detailImage;
    private String currentPath;

    private View dimOverlay;
    private FrameLayout editContainer;

    private TimeRangeAdapter gridAdapter;
    private RecyclerView editGrid;

    // pane
    private LinearLayout addTextPanel;
    private LinearLayout emojiPanel;
    private LinearLayout drawingToolbar;
    private LinearLayout drawPanel;
    private LinearLayout bottomPanel;
    private LinearLayout bottomBar;

    // gif frame manager
    private FrameLoader bitmapAdapter;
    private d_2 frameAnimator;

    private ThumbnailAdapter effectRenderer;

    private DiscreteSeekBar colorSeekBar;
    private TextView progressValueText;
    private TextView maxValueText;
    private RelativeLayout colorControlBar;

    // icons & labels
    private ImageView editIcon;
    private ImageView mainIcon;
    private ImageView backgroundImage;
    private ImageView leftIcon;
    private ImageView undoButton;
    private ImageView redoButton;
    private ImageView removeItemButton;
    private TextView imageCountText;

    private DiscreteSeekBar progressSeekBar;
    private BoomMenuButton boomMenuButton;

    private int availableWidth;
    private List<OptionItem> effectItems = null;
    private List<IndexedItem> frameItems = null;
    private EffectAdapter effectAdapter;
    private FrameThumbnailAdapter frameAdapter;
    private RelativeLayout controlBar;
    private ScrollView decoMenu;
    private String historySnapshot;
    private boolean hasChanges = false;

    //effect
    private TextView adjustLabel;

    private RecyclerView effectList;
    private LinearLayout effectLayout;
    private  TextView effectTextStart;
    private TextView effectTextEnd;

    private Gson gson;
    private ViewPager viewPager = null;
    private TextEditorPagerAdapter decorationAdapter = null;
    private CrystalRangeSeekbar effectRangeSeekbar;
    //drawing
    private CrystalRangeSeekbar drawingRangeSeekbar;

    private Handler seekHandler;
    private LoadingDialog progressDialog;
    private int progressMax;
    private boolean wasPlaying = false;

    /**
     * 8192 matches none of the cases 8193 to 8198, so the colour seek bar does nothing until an
     * adjustment has been chosen.
     */
    private int adjustmentType = 8192;
    private Decoration activeDecoration = null;

    //color effect
    private FrameLayout colorLayout;
    /**
     * There is one slot per colour value, in this order: brightness, contrast, exposure, hue,
     * saturation, white balance. It holds the values from before a drag.
     */
    private final int[] colorValues = new int[]{0, 0, 0, 0, 0, 0};
    private FrameLayout brightnessButton;
    private FrameLayout contrastButton;
    private FrameLayout brushTab;
    private FrameLayout effectTab;
    private FrameLayout frameTab;
    private FrameLayout adjustTab;

    private FrameLayout editMenu;
    private ArrayList<BitmapInfo> bitmapInfos;
    private ArrayList<Uri> selectedUris;
    private int numberOfColumns = 4;

    /**
     * This decodes a drawable resource in the background and hands it to the widget on the UI
     * thread. The String parameters and result are unused.
     */
    private class BitmapLoadTask extends AsyncTask<String, Integer, String> {
        private final int resId;
        private Bitmap bitmap;

        public BitmapLoadTask(int id) {
            resId = id;
        }

        @Override
        protected String doInBackground(String... strings) {
            bitmap = BitmapFactory.decodeResource(getResources(), resId);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // A missing or already recycled bitmap is not applied.
            if (bitmap != null && !bitmap.isRecycled()) animateWidget.setFrameBitmap(bitmap);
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
     * Callback reporting the position picked in an effect list.
     */
    public interface OnIndexSelectedListener {
        void onIndexSelected(int position);
    }

    private void refreshAdapter() {
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
        updateDecoMenu();
    }

    private void initColorControls() {
        if (colorLayout != null) {
            adjustLabel = colorLayout.findViewById(R.id.color_name);
            colorControlBar = colorLayout.findViewById(R.id.color_controlbar);
            bottomPanel = colorLayout.findViewById(R.id.color_main_containter);
            // On screens whose smallest width is at least 599 dp, the control bar is inset by
            // 12.5% of the screen width on each side. For example, 1600 px wide gives 200 px per
            // side.
            if (getResources().getConfiguration().smallestScreenWidthDp >= 599) {
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                int padding = (int) (displayMetrics.widthPixels * 0.125F);
                colorControlBar.setPadding(padding, 0, padding, 0);
            } else {
                colorControlBar.setPadding(0, 0, 0, 0);
            }
            brightnessButton = colorLayout.findViewById(R.id.bottom_color_brightness);
            contrastButton = colorLayout.findViewById(R.id.bottom_color_contrast);
            brushTab = colorLayout.findViewById(R.id.bottom_color_exposure);
            effectTab = colorLayout.findViewById(R.id.bottom_color_hue);
            frameTab = colorLayout.findViewById(R.id.bottom_color_saturation);
            adjustTab = colorLayout.findViewById(R.id.bottom_color_white_b);
            colorSeekBar = colorLayout.findViewById(R.id.color_seekbar);
            colorSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar discreteSeekBar, int progress, boolean fromUser) {
                    // Only user drags change the image. Programmatic progress changes fall through
                    // without effect.
                    if (fromUser) {
                        switch (adjustmentType) {
                            case 8193: {
                                animateWidget.setBrightnessValue(progress);
                                break;
                            }
                            case 8194: {
                                animateWidget.setContrastValue(progress);
                                break;
                            }
                            case 8195: {
                                animateWidget.setExposureValue(progress);
                                break;
                            }
                            case 8196: {
                                animateWidget.setHueValue(progress);
                                break;
                            }
                            case 8197: {
                                animateWidget.setSaturationValue(progress);
                                break;
                            }
                            case 8198: {
                                animateWidget.setWhiteBalanceValue(progress);
                                break;
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar discreteSeekBar) {
                    // The playing state is saved before stopping, so the same state can be
                    // restored in onStopTrackingTouch.
                    wasPlaying = animateWidget.isPlaying();
                    animateWidget.stopPlayback();
                    // remember the values before the change for the history entry
                    colorValues[0] = animateWidget.getBrightnessValue();
                    colorValues[1] = animateWidget.getContrastValue();
                    colorValues[2] = animateWidget.getExposureValue();
                    colorValues[3] = animateWidget.getHueValue();
                    colorValues[4] = animateWidget.getSaturationValue();
                    colorValues[5] = animateWidget.getWhiteBalanceValue();
                }

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar discreteSeekBar) {
                    if (wasPlaying) animateWidget.startPlayback();
                    if (historyManager != null && animateWidget != null) {
                        // History is a sequence of undo states. The pre-drag values are pushed
                        // only when the last entry is not already a COLOR entry, so consecutive
                        // colour drags share one baseline instead of repeating it. The new values
                        // are always pushed after that.
                        if (historyManager.getCurrentType() != HistoryManager.ActionType.COLOR.getValue()) {
                            historyManager.insertColor(colorValues[0], colorValues[1], colorValues[2], colorValues[3], colorValues[4], colorValues[5]);
                        }

                        historyManager.insertColor(animateWidget.getBrightnessValue(),
                                animateWidget.getContrastValue(),
                                animateWidget.getExposureValue(),
                                animateWidget.getHueValue(),
                                animateWidget.getSaturationValue(),
                                animateWidget.getWhiteBalanceValue());
                    }
                }

                @Override
                public void onProgressSettled(DiscreteSeekBar discreteSeekBar) {

                }
            });
        }
    }

    private void selectFrame(int position) {
        // If no item was selected before, index 0 is recorded as the previous frame.
        int prevIndex = 0;
        // Afterwards exactly the item at position is selected, or none if position is out of
        // range. frameItems must be non-null.
        for (int i = 0; i < frameItems.size(); ++i) {
            IndexedItem item = frameItems.get(i);
            if (item.isSelected()) {
                prevIndex = i;
            }
            item.setSelected(i == position);
        }
        if (historyManager != null) {
            // Same history pattern as the colour controls. The previously selected frame is
            // recorded only when the last entry is not a FRAME entry, then the new selection is
            // recorded. The start and end frame indices are stored unchanged in both entries.
            if (historyManager.getCurrentType() != HistoryManager.ActionType.FRAME.getValue()) {
                historyManager.insertFrame(prevIndex, animateWidget.getStartFrameIdx(), animateWidget.getEndFrameIdx());
            }
            historyManager.insertFrame(position, animateWidget.getStartFrameIdx(), animateWidget.getEndFrameIdx());
        }

        frameAdapter.notifyDataSetChanged();
        // Position 0 means no overlay frame. Any other position decodes that item's resource off
        // the UI thread.
        if (position != 0) {
            new BitmapLoadTask(frameItems.get(position).getIndex()).execute();
        } else {
            animateWidget.setFrameBitmap(null);
        }
    }

    private void pausePlayback() {
        if (animateWidget != null) {
            animateWidget.stopPlayback();
            setPlayingState(animateWidget.isPlaying(), false);
        }
    }

    private void initTextControls() {
        if (controlBar != null) {
            progressValueText = controlBar.findViewById(R.id.text_count);
            maxValueText = controlBar.findViewById(R.id.text_total);
            progressSeekBar = controlBar.findViewById(R.id.control_seekbar);
            progressSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar discreteSeekBar, int progress, boolean fromUser) {
                    if (seekHandler != null && fromUser) {
                        // This debounces the seek bar. Pending messages are dropped and the
                        // progress value travels as the message's what field, so a drag that fires
                        // every few milliseconds only reaches handleFrameMessage for the value
                        // left standing 15 ms.
                        seekHandler.removeCallbacksAndMessages(null);
                        seekHandler.sendEmptyMessageDelayed(progress, 15);
                    }
                }

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar discreteSeekBar) {

                }

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar discreteSeekBar) {

                }

                @Override
                public void onProgressSettled(DiscreteSeekBar discreteSeekBar) {

                }
            });

            // The handler is created after the listener is attached. The listener checks
            // seekHandler for null, so it ignores progress until this point.
            seekHandler = new Handler(message -> handleFrameMessage(message));
        }
    }

    private void togglePlayback() {
        if (animateWidget != null) {
            if (animateWidget.isPlaying()) {
                animateWidget.stopPlayback();
            } else {
                animateWidget.startPlayback();
            }
            // The UI is updated from the widget's state after the toggle, not from the requested
            // state.
            setPlayingState(animateWidget.isPlaying(), true);
        }
    }

    private void updateCameraDecoration() {
        if (decoMenu != null) {
            // The camera option is hidden whenever AppUtils.isAlwaysFinishActivities returns true
            // for this context.
            decoMenu.findViewById(R.id.decoration_camera).setVisibility(AppUtils.isAlwaysFinishActivities(getContext()) ? View.GONE : View.VISIBLE);
        }
    }

    private void setSelectedDecoration(Decoration deco) {
        activeDecoration = deco;
        showAddTextPanel();
        // deco must be non-null and decorationAdapter must already exist.
        decorationAdapter.selectText(deco.getTextInfo());
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
        setupStickerList();
    }

    private void processInputBundle() {
        try {
            if (progressDialog != null && !progressDialog.isShowing()) progressDialog.show(false);
            Bundle bundle = getArguments();
            if (bundle != null) {
                // The list is copied, so later reassignment or changes to selectedUris do not
                // touch the list held in the arguments.
                selectedUris = (ArrayList<Uri>) bundle.getParcelableArrayList("selected_list").clone();
            }
            if (selectedUris == null || selectedUris.isEmpty()) {
                refreshMenu();
            }
            int inputType = bundle.getInt("input_type", 0);
            long startTime = bundle.getLong("video_start", 0L);
            long endTime = bundle.getLong("video_end", 0L);
            // Every value needed from the arguments is read before this point, because the bundle
            // is emptied here and later reads of it find no keys.
            bundle.clear();
            bitmapAdapter.setListener(this);
            // Input type 4360 extracts frames from the first URI between the start and end times.
            // Type 4358 runs VideoSaveTask on the first URI. Any other type goes straight to
            // addMediaItems. Both async paths report progress through onValueChanged.
            if (inputType == 4360) {
                new FrameExtractor(getContext(), selectedUris.get(0), startTime, endTime, bitmapInfos.size(), new FrameExtractor.ExtractCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(float progress) {
                        EditorFragment.this.onValueChanged(progress);
                    }

                    @Override
                    public void onResult(Bundle result, int limit) {
                        if (result != null) {
                            selectedUris = result.getParcelableArrayList("selected_list");
                            if (selectedUris == null || selectedUris.isEmpty()) {
                                Toast.makeText(getContext(), R.string.unsupported_files, Toast.LENGTH_LONG).show();
                                switchToMainScreen(false);
                                return;
                            }
                            // A result bundle without input_type falls back to 4360.
                            int inputType = result.getInt("input_type", 4360);
                            try {
                                // This spreads the limit across the extracted items; for example,
                                // limit 300 over 30 items gives 30, and 3.0 goes to
                                // findNearestSizeIndex. The size is never zero here because the
                                // empty case returned above. Any failure is only logged, the wheel
                                // keeps its current selection and loading continues.
                                int maxValue = limit / selectedUris.size();
                                controlsWheel.setSelectedItem(AppUtils.findNearestSizeIndex(maxValue / 10.0F));
                            } catch (Exception e) {
                                AppUtils.logException(e);
                            }
                            addMediaItems(inputType, 0, 0);
                        } else {
                            Toast.makeText(getContext(), R.string.unsupported_files, Toast.LENGTH_LONG).show();
                            switchToMainScreen(false);
                        }
                    }
                }).extract();
            } else if (inputType == 4358) {
                new VideoSaveTask(getContext(), bitmapInfos.size(), new VideoSaveTask.SaveListener() {
                    @Override
                    public void onProgress(float progress) {
                        EditorFragment.this.onValueChanged(progress);
                    }

                    @Override
                    public void onComplete(Bundle result) {
                        if (result != null) {
                            selectedUris = result.getParcelableArrayList("selected_list");
                            if (selectedUris == null || selectedUris.isEmpty()) {
                                Toast.makeText(getContext(), R.string.unsupported_files, Toast.LENGTH_LONG).show();
                                switchToMainScreen(false);
                                return;
                            }
                            int type = result.getInt("input_type", 4360);
                            addMediaItems(type, 0, 0);
                        } else {
                            Toast.makeText(getContext(), R.string.unsupported_files, Toast.LENGTH_LONG).show();
                            switchToMainScreen(false);
                        }
                    }
                }).execute(selectedUris.get(0));
            } else {
                addMediaItems(inputType, startTime, endTime);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
            Toast.makeText(getContext(), R.string.unsupported_files, Toast.LENGTH_LONG).show();
            refreshMenu();
        }
    }

    private void initDrawingControls() {
        if (drawPanel != null) {
            drawingRangeSeekbar = drawPanel.findViewById(R.id.drawing_rangeSeekbar);
            TextView startText = drawPanel.findViewById(R.id.text_start);
            TextView endText = drawPanel.findViewById(R.id.text_end);

            // Labels follow the thumbs while dragging; the drawing range itself is applied only
            // when the thumbs are released.
            drawingRangeSeekbar.setOnRangeSeekbarChangeListener((minValue, maxValue) -> setDrawingRangeLabels(startText, endText, minValue, maxValue));
            drawingRangeSeekbar.setOnRangeSeekbarFinalValueListener((minValue, maxValue) -> setDrawingRange(minValue, maxValue));
        }
    }

    // maps a seek bar progress onto an index in the frame list
    private int progressToFrameIndex(int progress) {
        // An empty or single-frame list always maps to index 0.
        if (bitmapInfos != null && bitmapInfos.size() > 1) {
            // The float cast avoids integer division. For example, with progressMax 100, 11 frames
            // and progress 50, the result is 0.5 × 10 = 5, and full progress maps to the last
            // index, 10.
            return (int) ((float) progress / progressMax * (bitmapInfos.size() - 1));
        }
        return 0;
    }

    private void initEditControls() {
        boomMenuButton = editMenu.findViewById(R.id.bmb);
        initBoomMenu();
        imageCountText = editMenu.findViewById(R.id.toolbar_total);
        editGrid = editMenu.findViewById(R.id.edit_gird);
        expandedImage = editMenu.findViewById(R.id.expanded_image);
        detailImage = editMenu.findViewById(R.id.zoom_image);
        dimOverlay = editMenu.findViewById(R.id.zoom_view_bg);
        editContainer = editMenu.findViewById(R.id.container);
        undoButton = editMenu.findViewById(R.id.sub_undo);
        redoButton = editMenu.findViewById(R.id.sub_redo);
        removeItemButton = editMenu.findViewById(R.id.sub_edit_remove_item);
        if (editGrid != null) {
            // The grid uses one more column than the number_of_row resource. removeImage reuses
            // this count for its padding choice.
            numberOfColumns = getResources().getInteger(R.integer.number_of_row) + 1;
            editGrid.setHasFixedSize(true);
            editGrid.setLayoutManager(new GridLayoutManager(getContext(), numberOfColumns));
            editGrid.setAdapter(effectRenderer);
            ItemTouchSupport.SwipeCallback callback = new ItemTouchSupport.SwipeCallback(effectRenderer);
            new ItemTouchHelper(callback).attachToRecyclerView(editGrid);
            editGrid.setNestedScrollingEnabled(false);
            // Each item animator duration is set to half of ANIMATION_DURATION.
            editGrid.getItemAnimator().A(AppUtils.ANIMATION_DURATION / 2);
            editGrid.getItemAnimator().w(AppUtils.ANIMATION_DURATION / 2);
            editGrid.getItemAnimator().x(AppUtils.ANIMATION_DURATION / 2);
            editGrid.getItemAnimator().z(AppUtils.ANIMATION_DURATION / 2);
            ThumbnailAdapter.OnItemActionListener listener = new ThumbnailAdapter.OnItemActionListener() {
                // list state before a move, for the history entry
                String snapshotBefore;

                @Override
                public void onItemRemoved(int position) {
                    removeImage(position);
                }

                @Override
                public void onItemClicked(int position, View view) {
                    // Positions outside the list, for example a click arriving after a removal,
                    // are ignored.
                    if (position >= 0 && position < bitmapInfos.size()) {
                        animatePreview(bitmapInfos.get(position), view, position);
                    }
                }

                @Override
                public void onMoveStarted() {
                    // A snapshot is taken only for a non-empty list. onMoveFinished skips history
                    // when snapshotBefore is null.
                    if (historyManager != null && gson != null && bitmapInfos.size() > 0) {
                        snapshotBefore = gson.toJson(bitmapInfos);
                    }
                }

                @Override
                public void onMoveFinished() {
                    // Reordering changes which frame each index means, so playback restarts at 0
                    // and every range and seek bar is rebuilt from the new order.
                    animateWidget.setCurrentIndex(0);
                    updateProgressMax(1, -1);
                    updateRangeSeekBar();
                    resetSeekbarB();
                    resetSeekbarA();
                    resetSeekbarC();
                    resetSeekbarD();
                    try {
                        editGrid.getAdapter().notifyDataSetChanged();
                        if (historyManager != null && gson != null && snapshotBefore != null) {
                            // A move records the pre-move list only when the last history entry is
                            // not a MANAGE entry, so a run of moves undoes step by step from one
                            // baseline.
                            if (historyManager.getCurrentType() != HistoryManager.ActionType.MANAGE.getValue()) {
                                historyManager.insertManage(snapshotBefore);
                            }
                            String json = gson.toJson(bitmapInfos);
                            historyManager.insertManage(json);
                        }
                        // Clearing the snapshot means the next move cannot reuse a stale baseline.
                        snapshotBefore = null;
                    } catch (Exception e) {
                        AppUtils.logException(e);
                    }
                }
            };
            effectRenderer.setOnItemActionListener(listener);
        }
    }

    private void notifyGridAdapter() {
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
    }

    private void removeImage(int position) {
        if (position >= 0 && position < bitmapInfos.size()) {
            // At least two images must remain, so removal is allowed only while more than two are
            // present; otherwise the user gets a toast.
            if (bitmapInfos.size() > 2) {
                if (historyManager != null && gson != null) {
                    // The list is serialised before removal so undo can restore it.
                    historySnapshot = gson.toJson(bitmapInfos);
                }
                BitmapInfo info = bitmapInfos.remove(position);
                RecyclerView.Adapter adapter = effectRenderer;
                if (adapter != null) {
                    adapter.v(position);
                    // The count refresh waits REMOVE_DELAY, leaving the removal animation started
                    // on the line above time to run.
                    editGrid.postDelayed(() -> notifyThumbnailCount(position), AppUtils.REMOVE_DELAY);
                }
                if (editGrid != null) {
                    // The bottom padding depends on whether the last grid row is full. With 4
                    // columns, 8 items take the big padding and 7 take the small.
                    int bottomPadding = getResources().getDimensionPixelOffset(bitmapInfos.size() % numberOfColumns == 0
                            ? R.dimen.sub_edit_list_big
                            : R.dimen.sub_edit_list_small);
                    editGrid.setPadding(0, 0, 0, bottomPadding);
                }
                animateWidget.reloadFrames();
                updateRangeSeekBar();
                resetSeekbarB();
                resetSeekbarA();
                resetSeekbarC();
                resetSeekbarD();
                updateProgressMax(1, bitmapInfos.size());
                if (gridAdapter != null) {
                    gridAdapter.setItemCount(bitmapInfos.size());
                }
                // Sticker indices are adjusted after the views have handled the removal, by
                // posting to the sticker view's queue.
                stickerView.post(() -> updateStickerIndex(position));
                try {
                    // The removed bitmap is recycled only after it has left both the list and the
                    // adapter.
                    info.recycle();
                    if (historyManager != null && gson != null && historySnapshot != null) {
                        // The snapshot taken before removal becomes the baseline unless the last
                        // history entry is already MANAGE. The post-removal list is pushed in both
                        // cases.
                        if (historyManager.getCurrentType() != HistoryManager.ActionType.MANAGE.getValue()) {
                            historyManager.insertManage(historySnapshot);
                        }
                        String json = gson.toJson(bitmapInfos);
                        historyManager.insertManage(json);
                    }
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
                historySnapshot = null;
                // For example, "5/" followed by MAX_IMAGES and the localised word for images.
                String countText = bitmapInfos.size() + "/" + AppUtils.MAX_IMAGES + " " + getString(R.string.images);
                imageCountText.setText(countText);
            } else {
                Toast.makeText(getContext(), R.string.minimum_number_of_images_in_gif, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void initEffectControls() {
        if (effectLayout != null) {
            effectList = effectLayout.findViewById(R.id.effect_horizontal_recycler_view);
            effectRangeSeekbar = effectLayout.findViewById(R.id.effect_rangeSeekbar);
            effectTextStart = effectLayout.findViewById(R.id.text_start);
            effectTextEnd = effectLayout.findViewById(R.id.text_end);

            // The range is updated live while dragging and applied once on release.
            effectRangeSeekbar.setOnRangeSeekbarChangeListener((minValue, maxValue) -> {
                updateEffectRange(minValue, maxValue);
            });
            effectRangeSeekbar.setOnRangeSeekbarFinalValueListener((minValue, maxValue) -> {
                applyEffectRange(minValue, maxValue);
            });

            OnIndexSelectedListener callback = position -> selectFilter(position);
            // effectItems must be non-null and non-empty. The first effect starts selected.
            effectItems.get(0).setSelected(true);
            effectAdapter = new EffectAdapter(getContext(), nightMode, effectItems, callback);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            effectList.setLayoutManager(layoutManager);
            effectList.setHasFixedSize(true);
            effectList.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            effectList.setAdapter(effectAdapter);
        }
    }
}
