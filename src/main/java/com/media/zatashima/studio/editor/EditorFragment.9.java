package com.media.zatashima.studio.editor;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.media.zatashima.studio.CropActivity;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.controller.ExportDialogs;
import com.media.zatashima.studio.controller.FrameLoader;
import com.media.zatashima.studio.decoration.Decoration;
import com.media.zatashima.studio.decoration.StickerView;
import com.media.zatashima.studio.drawing.DrawingActivity;
import com.media.zatashima.studio.historymanager.HistoryManager;
import com.media.zatashima.studio.history.model.AdjustmentRecord;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.view.AddTextView;
import com.media.zatashima.studio.view.GLAnimateWidget;
import com.media.zatashima.studio.view.ruler.ManualControlsWheel;
import com.media.zatashima.studio.view.seekbar.control.DiscreteSeekBar;
import java.util.ArrayList;

/**
 * Editor screen fragment. It routes bottom-bar and sub-menu clicks to the animation widget, the
 * sticker layer, the history log and the child editing activities.
 */
public class EditorFragment extends BaseMenuFragment implements View.OnClickListener, FrameLoader.LoadListener,
        ExportDialogs.ValueChangeListener {

    /**
     * Handles every sub-menu button. Undoable actions follow one pattern: if the newest history
     * entry is of another type, the state before the change is recorded first, then the new state.
     * Without that first entry, undo would have nothing to return to. All branches end at the
     * shared background refresh below, except the colour branches that return early; those call it
     * themselves.
     */
    @Override
    public void onSubMenuOnClick(View v) {
        // Heights of the expanded edit bar and the plain bottom bar. Their difference is the
        // height the bottom panel is animated between.
        int edit_height = Z().getDimensionPixelSize(R.dimen.bottom_bar_height_main_edit);
        int bottom_height = Z().getDimensionPixelSize(R.dimen.bottom_bar_height);

        int id = v.getId();
        if (id == R.id.direction_forward) {
            if (historyManager != null) {
                // Records the direction that was active before the switch, but only when the last
                // history entry is not already a direction. This way a run of direction taps adds
                // only one starting-state entry.
                if (historyManager.getCurrentType() != HistoryManager.ActionType.DIRECTION.getValue()) {
                    historyManager.insertDirection(animateWidget.getDirection().getValue());
                }
                historyManager.insertDirection(GLAnimateWidget.Direction.INCREASE.getValue());
            }
            updateModeSelection(GLAnimateWidget.Direction.INCREASE);
            animateWidget.setDirection(GLAnimateWidget.Direction.INCREASE);
        } else if (id == R.id.direction_backward) {
            if (historyManager != null) {
                if (historyManager.getCurrentType() != HistoryManager.ActionType.DIRECTION.getValue())
                    historyManager.insertDirection(animateWidget.getDirection().getValue());
                historyManager.insertDirection(GLAnimateWidget.Direction.DECREASE.getValue());
            }
            animateWidget.setDirection(GLAnimateWidget.Direction.DECREASE);
            updateModeSelection(GLAnimateWidget.Direction.DECREASE);
        } else if (id == R.id.direction_loop) {
            if (historyManager != null) {
                if (historyManager.getCurrentType() != HistoryManager.ActionType.DIRECTION.getValue()) {
                    historyManager.insertDirection(animateWidget.getDirection().getValue());
                }
                historyManager.insertDirection(GLAnimateWidget.Direction.LOOP.getValue());
            }
            animateWidget.setDirection(GLAnimateWidget.Direction.LOOP);
            updateModeSelection(GLAnimateWidget.Direction.LOOP);
        } else if (id == R.id.decoration_image) {
            pausePlayback();
            // Stickers are capped at 64 in total. The same cap guards the emoji, text and camera
            // branches.
            if (stickerView.getSize() < 64) {
                AppUtils.launchSingleImageSelector(x(), this, true, 0, 4368);
            } else {
                Toast.makeText(x(), Z().getString(R.string.maximum_number_of_sticker),
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.bottom_add_gif) {
            pausePlayback();
            // Animated GIF stickers have their own, lower cap of 6.
            if (stickerView.getNumberOfGIFSize() < 6) {
                AppUtils.launchSingleImageSelector(x(), this, true, 1, 4368);
            } else {
                Toast.makeText(x(), Z().getString(R.string.maximum_number_of_sticker),
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.decoration_sticker) {
            pausePlayback();
            if (stickerView.getSize() < 64) {
                showEmojiPanel();
            } else {
                Toast.makeText(x(), Z().getString(R.string.maximum_number_of_sticker),
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.decoration_text) {
            pausePlayback();
            // If stickers already exist, and no reset animation is pending, the bar shrinks from
            // the edit height to the bottom height. The sticker list is then rebuilt before the
            // text panel opens.
            if (!animateOnReset && stickerView.getStickList().size() > 0) {
                AppUtils.animateHeight(bottomBar, edit_height, bottom_height);
                setupStickerList();
            }
            if (stickerView.getSize() < 64) {
                showAddTextPanel();
            } else {
                Toast.makeText(x(), Z().getString(R.string.maximum_number_of_sticker),
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.decoration_camera) {
            pausePlayback();
            if (!animateOnReset && stickerView.getStickList().size() > 0) {
                AppUtils.animateHeight(bottomBar, edit_height, bottom_height);
                setupStickerList();
            }
            if (stickerView.getSize() < 64) {
                currentPath = AppUtils.launchImageCapture(x(), imagePickerLauncher);
            } else {
                Toast.makeText(x(), Z().getString(R.string.maximum_number_of_sticker),
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.decoration_reset) {
            if (stickerView.hasStickers()) {
                if (historyManager != null) {
                    // Text stickers count as sticker history too, so a run of either type does not
                    // get a second snapshot of the current stickers.
                    if (historyManager.getCurrentType() != HistoryManager.ActionType.STICKER.getValue() &&
                            historyManager.getCurrentType() != HistoryManager.ActionType.STICKER_TEXT.getValue()) {
                        String stickerData = stickerView.serializeStickers();
                        historyManager.insertSticker(stickerData);
                    }
                    // "NULL" is written as the sticker data for the cleared state.
                    historyManager.insertSticker("NULL");
                }
            }
            if (stickerView != null) {
                stickerView.clearStickers();
                // The cleared layer gets the current draw rect again so that new stickers line up
                // with the image.
                stickerView.setDrawRect(animateWidget.getDrawRect());
            }
            refreshAdapter();
        } else if (id == R.id.text_cancel_btn) {
            // Hides the keyboard through the text field's window when the field exists; otherwise
            // the soft input is toggled.
            InputMethodManager imm = (InputMethodManager) x().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (textInput != null)
                imm.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
            else
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            hideAddTextPanel();
            // Cancelling an edit of an existing text sticker puts it back at its original scale.
            // The field is then cleared so a later cancel cannot add it a second time.
            if (activeDecoration != null) {
                stickerView.addSticker(activeDecoration, activeDecoration.getTextInfo().originalScale, true);
                refreshAdapter();
                activeDecoration = null;
            }
        } else if (id == R.id.text_done_btn) {
            InputMethodManager imm = (InputMethodManager) x().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (textInput != null)
                imm.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
            else
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            if (addTextView != null) {
                // The text sticker is saved on its own high-priority thread. The panel is hidden
                // right away without waiting for the save to finish.
                Thread starter = new Thread(this::saveTextSticker);
                starter.setPriority(Thread.MAX_PRIORITY);
                starter.start();
                hideAddTextPanel();
            }
        } else if (id == R.id.bottom_color_brightness) {
            // adjustmentType codes: 8192 means no colour control is chosen; 8193 to 8198 mean
            // brightness, contrast, exposure, hue, saturation and white balance. Tapping the
            // control that is already active only refreshes the background and returns.
            if (adjustmentType == 8193) {
                updateControlBarBackground();
                return;
            }
            // 8192: no color control selected yet, so the control bar is opened
            if (adjustmentType == 8192) {
                colorControlBar.setVisibility(View.VISIBLE);
                // The bottom panel shrinks by the control bar's height so the seek bar fits. For
                // example, with an edit height of 200 px and a bottom height of 56 px, the panel
                // goes from 144 px to 144 px minus the bar height. Switching between two controls
                // leaves the height alone, because the bar is already open.
                AppUtils.animateHeight(bottomPanel, edit_height - bottom_height, (edit_height - bottom_height)
                        - Z().getDimensionPixelSize(R.dimen.color_control_bar_height));
            }
            adjustLabel.setText(f0(R.string.brightness));
            adjustmentType = 8193;
            updateToolSelection();
            // The seek bar shows the widget's current value for the chosen control, not the last
            // slider value.
            colorSeekBar.setProgress(animateWidget.getBrightnessValue());
        } else if (id == R.id.bottom_color_contrast) {
            if (adjustmentType == 8194) {
                updateControlBarBackground();
                return;
            }
            if (adjustmentType == 8192) {
                colorControlBar.setVisibility(View.VISIBLE);
                AppUtils.animateHeight(bottomPanel, edit_height - bottom_height, (edit_height - bottom_height)
                        - Z().getDimensionPixelSize(R.dimen.color_control_bar_height));
            }
            adjustLabel.setText(f0(R.string.contrast));
            adjustmentType = 8194;
            updateToolSelection();
            colorSeekBar.setProgress(animateWidget.getContrastValue());
        } else if (id == R.id.bottom_color_exposure) {
            if (adjustmentType == 8195) {
                updateControlBarBackground();
                return;
            }
            if (adjustmentType == 8192) {
                colorControlBar.setVisibility(View.VISIBLE);
                AppUtils.animateHeight(bottomPanel, edit_height - bottom_height, (edit_height - bottom_height)
                        - Z().getDimensionPixelSize(R.dimen.color_control_bar_height));
            }
            adjustLabel.setText(f0(R.string.exposure));
            adjustmentType = 8195;
            updateToolSelection();
            colorSeekBar.setProgress(animateWidget.getExposureValue());
        } else if (id == R.id.bottom_color_hue) {
            if (adjustmentType == 8196) {
                updateControlBarBackground();
                return;
            }
            if (adjustmentType == 8192) {
                colorControlBar.setVisibility(View.VISIBLE);
                AppUtils.animateHeight(bottomPanel, edit_height - bottom_height, (edit_height - bottom_height)
                        - Z().getDimensionPixelSize(R.dimen.color_control_bar_height));
            }
            adjustLabel.setText(f0(R.string.hue));
            adjustmentType = 8196;
            updateToolSelection();
            colorSeekBar.setProgress(animateWidget.getHueValue());
        } else if (id == R.id.bottom_color_saturation) {
            if (adjustmentType == 8197) {
                updateControlBarBackground();
                return;
            }
            if (adjustmentType == 8192) {
                colorControlBar.setVisibility(View.VISIBLE);
                AppUtils.animateHeight(bottomPanel, edit_height - bottom_height, (edit_height - bottom_height)
                        - Z().getDimensionPixelSize(R.dimen.color_control_bar_height));
            }
            adjustLabel.setText(f0(R.string.saturation));
            adjustmentType = 8197;
            updateToolSelection();
            colorSeekBar.setProgress(animateWidget.getSaturationValue());
        } else if (id == R.id.bottom_color_white_b) {
            if (adjustmentType == 8198) {
                updateControlBarBackground();
                return;
            }
            if (adjustmentType == 8192) {
                colorControlBar.setVisibility(View.VISIBLE);
                AppUtils.animateHeight(bottomPanel, edit_height - bottom_height, (edit_height - bottom_height)
                        - Z().getDimensionPixelSize(R.dimen.color_control_bar_height));
            }
            adjustLabel.setText(f0(R.string.white_balance));
            adjustmentType = 8198;
            updateToolSelection();
            colorSeekBar.setProgress(animateWidget.getWhiteBalanceValue());
        } else if (id == R.id.bottom_color_reset) {
            // Reset with no control chosen does nothing beyond the background refresh.
            if (adjustmentType == 8192) {
                updateControlBarBackground();
                return;
            }
            colorControlBar.setVisibility(View.GONE);
            // Reverses the earlier shrink and gives the panel back its full height.
            AppUtils.animateHeight(bottomPanel, (edit_height - bottom_height)
                            - Z().getDimensionPixelSize(R.dimen.color_control_bar_height),
                    edit_height - bottom_height);
            adjustLabel.setText("");
            adjustmentType = 8192;
            updateToolSelection();

            // The current values must be read before the async reset. After it, the widget would
            // report the defaults and the history entry would lose the old state.
            colorValues[0] = animateWidget.getBrightnessValue();
            colorValues[1] = animateWidget.getContrastValue();
            colorValues[2] = animateWidget.getExposureValue();
            colorValues[3] = animateWidget.getHueValue();
            colorValues[4] = animateWidget.getSaturationValue();
            colorValues[5] = animateWidget.getWhiteBalanceValue();

            animateWidget.resetFilterValuesAsync();

            //history manager for color reset
            if (historyManager != null) {
                if (historyManager.getCurrentType() != HistoryManager.ActionType.COLOR.getValue()) {
                    historyManager.insertColor(new int[]{colorValues[0], colorValues[1], colorValues[2],
                            colorValues[3], colorValues[4], colorValues[5]});
                }
                // Default colour state written to history: 50 for every control except hue, which
                // is 0. Order matches colorValues: brightness, contrast, exposure, hue,
                // saturation, white balance.
                historyManager.insertColor(50, 50, 50, 0, 50, 50);
            }

        } else if (id == R.id.eraser_edit) {
            pausePlayback();
            // The current frame and the rendered background-removal layer are handed over through
            // AppUtils. Only the draw rect is sent in the intent.
            AppUtils.setPrimaryInfo(bitmapInfos.get(animateWidget.getCurrentIndex()));
            BitmapInfo tmpInfo = animateWidget.getRemoveBgBitmapInfo();
            AppUtils.setPreviewBitmap(AppUtils.renderBitmapTransformed(tmpInfo, true));

            Intent intent = new Intent(x(), DrawingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("paint_mode", false);
            RectF drawRect = animateWidget.getDrawRect();
            intent.putExtra("screen_rect", new float[]{drawRect.left,
                    drawRect.top, drawRect.right, drawRect.bottom});
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // 4119 is the request code for eraser results from DrawingActivity; paint_mode false
            // selects the eraser there.
            x().startActivityForResult(intent, 4119);
            x().overridePendingTransition(R.anim.fade_in_long, 0);

        } else if (id == R.id.eraser_delete) {

            if (historyManager != null && gson != null) {
                // History is only written when a removal layer exists. The old entry keeps its
                // frame range and serialized info; the cleared entry spans every frame, 0 to size
                // - 1.
                if (animateWidget.getRemoveBgBitmapInfo() != null) {
                    if (historyManager.getCurrentType() != HistoryManager.ActionType.ERASER.getValue()) {
                        historyManager.insertEraser(animateWidget.getStartRemoveBgId(), animateWidget.getEndRemoveBgId()
                                , gson.toJson(animateWidget.getRemoveBgBitmapInfo()));
                    }
                    historyManager.insertEraser(0, (bitmapInfos.size() - 1), "NULL");
                }
            }
            animateWidget.setRemoveBgBitmap(null);
            resetSeekbarD();
        } else if (id == R.id.adjust_edit) {
            pausePlayback();
            BitmapInfo bitmapInfo = bitmapInfos.get(animateWidget.getCurrentIndex());
            // The crop screen previews the frame as it is rendered now, with its current
            // transform.
            AppUtils.setPreviewBitmap(renderBitmap(bitmapInfo));

            Intent intent = new Intent(x(), CropActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("flip_v", bitmapInfo.isFlipVertical());
            intent.putExtra("flip_h", bitmapInfo.isFlipHorizontal());
            RectF rect = bitmapInfo.getImageRect();
            intent.putExtra("image_rect", new float[]{rect.left, rect.top, rect.right, rect.bottom});
            intent.putExtra("degree", bitmapInfo.getDegree());
            x().startActivityForResult(intent, 4097);
            x().overridePendingTransition(R.anim.fade_in_long, 0);
            // Holds the transform from before the crop screen opens, so the values from before the
            // edit stay available once it returns.
            lastAdjustment = new AdjustmentRecord(rect.left, rect.top, rect.right, rect.bottom,
                    bitmapInfo.isFlipVertical(), bitmapInfo.isFlipHorizontal(), bitmapInfo.getDegree());
        } else if (id == R.id.adjust_delete) {
            // An empty list skips the reset, since the current index would have no frame to read.
            if (bitmapInfos != null && bitmapInfos.size() > 0) {
                BitmapInfo crop = bitmapInfos.get(animateWidget.getCurrentIndex());
                if (historyManager != null) {
                    RectF crop_src = crop.getImageRect();
                    if (historyManager.getCurrentType() != HistoryManager.ActionType.ADJUSTMENT.getValue()) {
                        historyManager.insertAdjustment((crop.isFlipHorizontal()) ? 1 : 0,
                                (crop.isFlipVertical()) ? 1 : 0, crop.getDegree(), crop_src.left, crop_src.top,
                                crop_src.right, crop_src.bottom);
                    }
                    // Records the reset state with the current flips, degree and rect, followed by
                    // the values 0, 0, 0, 1, 1.
                    historyManager.insertAdjustmentState((crop.isFlipHorizontal()) ? 1 : 0,
                            (crop.isFlipVertical()) ? 1 : 0, 0, 0, crop.getDegree()
                            , crop_src.left, crop_src.top, crop_src.right, crop_src.bottom
                            , 0, 0, 0, 1, 1);
                }
                // Every frame goes back to the full normalized rect (0,0)-(1,1), with no flip and
                // 0 degrees. The reset applies to all frames, not only the current one.
                for (BitmapInfo bmp : bitmapInfos) {
                    bmp.setImageRect(0, 0
                            , 1, 1);
                    bmp.setFlipHorizontal(false);
                    bmp.setFlipVertical(false);
                    bmp.setDegree(0);
                }
                BitmapInfo tmp = animateWidget.getDrawingBitmapInfo();
                // The drawing layer gets the same reset so it stays aligned with the frames.
                if (tmp != null) {
                    tmp.setImageRect(0, 0
                            , 1, 1);
                    tmp.setFlipHorizontal(false);
                    tmp.setFlipVertical(false);
                    tmp.setDegree(0);
                }
                animateWidget.refreshDrawRect(false);
                // The draw rect is recomputed after the reset, and the sticker layer follows it.
                stickerView.setDrawRect(animateWidget.getDrawRect());
            }
        } else if (id == R.id.drawing_edit) {
            pausePlayback();
            int index = animateWidget.getCurrentIndex();
            AppUtils.setPrimaryInfo(bitmapInfos.get(index));
            // The removal layer is passed to the drawing screen only when the current frame lies
            // within its start..end range, inclusive; otherwise null is passed.
            if (index >= animateWidget.getStartRemoveBgId() && index <= animateWidget.getEndRemoveBgId()) {
                AppUtils.setSecondaryInfo(animateWidget.getRemoveBgBitmapInfo());
            } else {
                AppUtils.setSecondaryInfo(null);
            }
            AppUtils.setPreviewBitmap(AppUtils.renderBitmapTransformed(
                    animateWidget.getDrawingBitmapInfo(), true));

            Intent intent = new Intent(x(), DrawingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("paint_mode", true);
            RectF drawRect = animateWidget.getDrawRect();
            intent.putExtra("screen_rect", new float[]{drawRect.left,
                    drawRect.top, drawRect.right, drawRect.bottom});
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // 4103 is the request code for drawing results; paint_mode true selects painting.
            x().startActivityForResult(intent, 4103);
            x().overridePendingTransition(R.anim.fade_in_long, 0);
        } else if (id == R.id.drawing_delete) {
            if (historyManager != null && gson != null) {
                if (animateWidget.getDrawingBitmapInfo() != null) {
                    if (historyManager.getCurrentType() != HistoryManager.ActionType.DRAWING.getValue()) {
                        historyManager.insertDrawing(animateWidget.getStartDrawingId(),
                                animateWidget.getEndDrawingId(), gson.toJson(animateWidget.getDrawingBitmapInfo()));
                    }
                    // Same pattern as the eraser: the cleared drawing entry covers all frames.
                    historyManager.insertDrawing(0, (bitmapInfos.size() - 1), "NULL");
                }
            }
            animateWidget.setDrawingBitmap(null);
            resetSeekbarC();
        } else if (id == R.id.manage_edit) {
            // Count label, e.g. "12/50 images" when 12 frames are loaded and frameSize is 50.
            String size = bitmapInfos.size() + "/" + AppUtils.frameSize + " " + f0(R.string.images);
            imageCountText.setText(size);
            editMenu.setVisibility(View.VISIBLE);
            Animation slideUp = AnimationUtils.loadAnimation(x(), R.anim.slide_up);
            slideUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The tip runs after the slide-up finishes. Any failure is logged so it cannot
                    // crash the editor.
                    try {
                        showLongPressTip();
                    } catch (Exception e) {
                        AppUtils.logException(e);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            View v2 = editMenu.findViewById(R.id.container);
            v2.startAnimation(slideUp);
            pausePlayback();
            LayoutAnimationController controller =
                    AnimationUtils.loadLayoutAnimation(x(), R.anim.recycle_animation);
            bottomRecycler.setLayoutAnimation(controller);
            bottomRecycler.scheduleLayoutAnimation();
            bottomRecycler.m1(0);
            ((StudioActivity) x()).P().k();
        } else if (id == R.id.manage_image) {
            // Remaining slots are frameSize minus the frames already loaded; the image picker may
            // return up to that many.
            if (AppUtils.frameSize - bitmapInfos.size() > 0) {
                pausePlayback();
                AppUtils.launchImageSelectorNoThumbnail(x(), this, (AppUtils.frameSize - bitmapInfos.size()),
                        1, true, true, false,
                        0, false);
            } else {
                Toast.makeText(x(), Z().getString(R.string.maximum_number_of_items_reached, AppUtils.frameSize),
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.manage_live_photo) {
            if (AppUtils.frameSize - bitmapInfos.size() > 0) {
                pausePlayback();
                // Live photos are picked one at a time, but still only while at least one slot is
                // free.
                AppUtils.launchImageSelectorNoThumbnail(x(), this, 1,
                        2, true, true, false,
                        2, false);
            } else {
                Toast.makeText(x(), Z().getString(R.string.maximum_number_of_items_reached, AppUtils.frameSize),
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.manage_gif) {
            if (AppUtils.frameSize - bitmapInfos.size() > 0) {
                pausePlayback();
                // GIFs are also picked one at a time under the same free-slot check.
                AppUtils.launchImageSelectorNoThumbnail(x(), this, 1,
                        2, true, false, false,
                        1, false);
            } else {
                Toast.makeText(x(), Z().getString(R.string.maximum_number_of_items_reached, AppUtils.frameSize),
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.manage_video) {
            if (AppUtils.frameSize - bitmapInfos.size() > 0) {
                pausePlayback();
                AppUtils.launchVideoSelector(x(), this, false);
            } else {
                Toast.makeText(x(), Z().getString(R.string.maximum_number_of_items_reached, AppUtils.frameSize),
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.manage_camera) {
            if (AppUtils.frameSize - bitmapInfos.size() > 0) {
                pausePlayback();
                AppUtils.launchCamera(x(), activityLauncher);
            } else {
                Toast.makeText(x(), Z().getString(R.string.maximum_number_of_items_reached, AppUtils.frameSize),
                        Toast.LENGTH_LONG).show();
            }
        }

        // Runs after every branch except the early returns in the colour controls, which call it
        // themselves.
        updateControlBarBackground();
    }

    public interface OnIndexSelectedListener {
        void onIndexSelected(int index);
    }

    private GLAnimateWidget animateWidget;
    private Gson gson;
    private HistoryManager historyManager;
    private StickerView stickerView;
    private int duration;
    private String currentPath;

    private ArrayList<BitmapInfo> bitmapInfos;

    private AddTextView addTextView;

    private LinearLayout bottomBar;
    private LinearLayout bottomPanel;
    private FrameLayout editMenu;
    private RelativeLayout colorControlBar;

    private ImageView forwardButton;
    private ImageView backwardButton;

    private LinearLayout emojiPanel;
    private LinearLayout effectLayout;
    private LinearLayout borderBar;
    private LinearLayout drawingToolbar;
    private FrameLayout brushTab;

    private RecyclerView bottomRecycler;
    private EditText textInput;
    private TextView imageCountText;

    private DiscreteSeekBar colorSeekBar;
    private ManualControlsWheel controlsWheel;
    private TextView adjustLabel;

    private FrameLayout brightnessButton;
    private FrameLayout contrastButton;

    private ActivityResultLauncher<Intent> imagePickerLauncher;
    private ActivityResultLauncher<Intent> activityLauncher;
    private AdjustmentRecord lastAdjustment;


    private boolean animateOnReset = false;
    private boolean isLoadingPreview = false;

    /**
     * Starts at 8192, meaning no colour control is chosen and the control bar is closed.
     */
    private int adjustmentType = 8192;

    private Decoration activeDecoration = null;

    /**
     * Colour values taken just before a reset, in the order brightness, contrast, exposure, hue,
     * saturation, white balance.
     */
    private final int[] colorValues = new int[6];
}
