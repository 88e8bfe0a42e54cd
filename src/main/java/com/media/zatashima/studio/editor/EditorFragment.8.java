package com.media.zatashima.studio.editor;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.c_2;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.historymanager.HistoryManager;
import com.media.zatashima.studio.controller.ExportDialogs;
import com.media.zatashima.studio.controller.FrameLoader;
import com.media.zatashima.studio.decoration.StickerView;
import com.media.zatashima.studio.decoration.Decoration;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.model.OptionItem;
import com.media.zatashima.studio.model.IndexedItem;
import com.media.zatashima.studio.adapter.StickerPagerAdapter;
import com.media.zatashima.studio.adapter.ThumbnailAdapter;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.utils.FilterFactory;
import com.media.zatashima.studio.video.m.TimeFormat;
import com.media.zatashima.studio.view.ExpandedImageView;
import com.media.zatashima.studio.view.GLAnimateWidget;
import com.media.zatashima.studio.view.LoadingDialog;
import com.media.zatashima.studio.view.tip.TipDialogs;
import com.media.zatashima.studio.view.ruler.ManualControlsWheel;
import com.media.zatashima.studio.view.seekbar.control.DiscreteSeekBar;

import g.a.a.a.d_2;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Editor screen for the loaded frames. animateOnReset records whether the bottom bar is in its
 * expanded state; each panel button checks it so that only the first panel opened animates the bar
 * open.
 */
public class EditorFragment extends BaseMenuFragment implements View.OnClickListener, FrameLoader.LoadListener, ExportDialogs.ValueChangeListener {
    private boolean animateOnReset = false;
    private boolean wasPlaying = false;
    private boolean isAnimating = false;
    private boolean isLoadingPreview = false;
    private boolean emojiShowing = false;
    private boolean hasChanges = false;
    private boolean isSaving = false;
    private boolean isRemoveRequested = false;

    private View rootView;
    private FrameLayout editMenu;
    private RelativeLayout controlBar;
    private ExpandedImageView expandedImage;
    private LinearLayout bottomBar;
    private LinearLayout mainButtons;
    private LinearLayout borderBar;
    private LinearLayout drawBar;
    private LinearLayout cropBar;
    private LinearLayout adjustMenu;
    private LinearLayout drawPanel;
    private LinearLayout effectLayout;
    private FrameLayout colorLayout;
    private LinearLayout framePanel;
    private LinearLayout emojiPanel;
    private ScrollView decoMenu;
    private ViewPager emojiPager;
    private StickerView stickerView;
    private StickerPagerAdapter emojiAdapter;
    private FrameLayout adjustPanel;
    private FrameLayout cropTab;
    private FrameLayout frameTab;
    private DiscreteSeekBar colorSeekBar;
    private ImageView backwardButton;
    private ImageView extraIcon;
    private ImageView leftIcon;
    private ImageView adjustThumb;
    private TextView durationText;
    private ManualControlsWheel controlsWheel;
    private LinearLayout drawingToolbar;
    private ViewPager viewPager = null;
    private GLAnimateWidget animateWidget;
    private d_2 effectProcessor;

    private FrameLoader bitmapAdapter;
    private RecyclerView effectList;
    private RecyclerView frameList;
    private RecyclerView bottomRecycler;
    private HistoryManager historyManager;
    private Gson gson;
    private ThumbnailAdapter effectRenderer;
    private ExportDialogs bottomToolController;
    private List<OptionItem> effectItems = null;
    private List<IndexedItem> frameItems = null;
    private long lastTapTime = 0L;
    private LoadingDialog progressDialog;
    private Decoration activeDecoration = null;
    private c_2<Intent> imagePickerLauncher;
    private c_2<Intent> activityLauncher;
    private Runnable pendingBackAction;

    private ArrayList<BitmapInfo> bitmapInfos;
    private ArrayList<Uri> selectedUris;
    private ArrayList<Integer> failedIndices;

    private String cachedPath;
    private String currentPath;

    /**
     * Linear scan that returns the first entry whose file handler equals taskId, or null when none
     * matches. It must not be called after K0, which sets bitmapInfos to null.
     */
    public BitmapInfo findBitmapInfoById(long taskId) {
        for (BitmapInfo info : bitmapInfos) {
            if (info.getFileHandler() == taskId) return info;
        }
        return null;
    }

    public interface OnIndexSelectedListener {
        void onIndexSelected(int index);
    }

    @Override
    public void onValueChanged(float value) {
        // Progress reports are dropped unless the dialog is on screen. The cast truncates, so 42.9
        // is shown as "42% ...".
        if (progressDialog != null && progressDialog.isShowing()) {
            String message = (int) value + "% " + Z().getString(com.media.zatashima.studio.R.string.processing_msg);
            progressDialog.updateMessage(message);
        }
    }

    @Override
    public void K0() {
        super.K0();
        TipDialogs.dismiss(x());

        // Release decoration
        if (activeDecoration != null) activeDecoration.release();
        activeDecoration = null;

        // Release sticker and pager
        stickerView.release();
        // The pager is detached from its adapter before the adapter is released, so the pager
        // cannot ask a released adapter for pages.
        emojiPager.setAdapter(null);
        emojiAdapter.release();

        // Release RecyclerViews
        effectList.setAdapter(null);
        bottomRecycler.setAdapter(null);
        frameList.setAdapter(null);

        // Clean up views
        drawingToolbar.removeAllViews();
        bitmapAdapter.release();
        bitmapAdapter = null;
        frameItems.clear();
        frameItems = null;
        effectItems.clear();
        effectItems = null;

        animateWidget.setVisibility(View.GONE);
        animateWidget.release();
        animateWidget = null;

        if (effectRenderer != null) {
            effectRenderer.freeze();
            effectRenderer.recycle();
            effectRenderer = null;
        }

        // Entries may be null, so each one is checked before release. The list is then cleared and
        // dropped.
        for (BitmapInfo bitmapInfo : bitmapInfos) {
            if (bitmapInfo != null) bitmapInfo.release();
        }
        bitmapInfos.clear();
        bitmapInfos = null;
        // These two lists are null-checked because they may never have been assigned, for example
        // when no decode has completed.
        if (selectedUris != null) selectedUris.clear();
        selectedUris = null;
        if (failedIndices != null) failedIndices.clear();
        failedIndices = null;

        // Nullify minor UI fields
        leftIcon = null;
        adjustPanel = null;
        cropTab = null;
        editMenu = null;
        rootView = null;
        adjustThumb = null;
        backwardButton = null;
        extraIcon = null;
        controlsWheel = null;
        if (effectRenderer != null) effectRenderer = null;

        // Remaining cleanup runs on a worker thread so teardown does not block the UI thread.
        new Thread(() -> {
            releaseResources();
        }).start();
        c.b.a.i.i(x()).h();
    }

    @Override
    public void onDecodeCompleted(ArrayList<Integer> errorIndices) {
        AppUtils.logDebug("TAG", "onDecodeCompleted");
        // This keeps the caller's list object, so the sort below also reorders the caller's list.
        failedIndices = errorIndices;
        if (!errorIndices.isEmpty()) {
            // Indices are sorted ascending and removed from the highest down, so each removal
            // leaves the positions still to be removed unchanged. For example, with failures [3,
            // 1] in five items, index 3 is removed and then index 1.
            Collections.sort(failedIndices);
            for (int i = failedIndices.size() - 1; i >= 0; i--) {
                bitmapInfos.remove(failedIndices.get(i).intValue());
            }

            // If every frame failed to decode there is nothing left to edit, so the editor returns
            // to the main screen.
            if (bitmapInfos.size() <= 0) {
                switchToMainScreen(false);
            }

            Toast.makeText(x(), com.media.zatashima.studio.R.string.unsupported_files, Toast.LENGTH_LONG).show();
        }

        if (bitmapInfos.size() > 0) {
            reloadPlayback(false);
        }

        if (historyManager != null && gson != null) {
            // A pending cachedPath is recorded first unless the newest history entry is already a
            // MANAGE entry. The current frame list is then stored as a MANAGE entry in JSON form.
            if (cachedPath != null && historyManager.getCurrentType() != HistoryManager.ActionType.MANAGE.getCode()) {
                historyManager.insertManage(cachedPath);
            }
            String json = gson.toJson(bitmapInfos);
            historyManager.insertManage(json);
        }
        // Cleared so a later decode cannot record the same path again.
        cachedPath = null;
        // The progress dialog is dismissed here only when no animateListener is set.
        if (animateListener == null) {
            if (progressDialog != null) progressDialog.dismiss();
        }
    }

    @Override
    public void onActionBarClick(View view) {
        int id = view.getId();
        if (id == com.media.zatashima.studio.R.id.edit_cancel) {
            AppUtils.hideKeyboard(x());
            isMenuEnabled();
        } else if (id == com.media.zatashima.studio.R.id.toolbar_cancel) {
            refreshMenu();
        } else if (id == com.media.zatashima.studio.R.id.toolbar_apply) {
            saveImage();
        } else if (id == com.media.zatashima.studio.R.id.sub_redo) {
            // Undo and redo share one timestamp, so any tap within 500 ms of the previous accepted
            // undo or redo is ignored, whichever button it was. The second argument is true for
            // redo and false for undo.
            if (historyManager != null && System.currentTimeMillis() - lastTapTime >= 500) {
                lastTapTime = System.currentTimeMillis();
                applyHistoryInfo(historyManager.getRedoInfo(), true);
            }
        } else if (id == com.media.zatashima.studio.R.id.sub_undo) {
            if (historyManager != null && System.currentTimeMillis() - lastTapTime >= 500) {
                lastTapTime = System.currentTimeMillis();
                applyHistoryInfo(historyManager.getUndoInfo(), false);
            }
        } else if (id == com.media.zatashima.studio.R.id.sub_edit_remove_item) {
            if (pendingBackAction != null) {
                // The flag is set before the pending action runs so that the action can tell it
                // was triggered as a removal.
                isRemoveRequested = true;
                pendingBackAction.run();
            }
        }
    }

    @Override
    public void onBottomBarOnClick(View view) {
        // Exceptions from any panel toggle are logged rather than allowed to propagate out of the
        // click handler.
        try {
            int topHeight = Z().getDimensionPixelSize(com.media.zatashima.studio.R.dimen.bottom_bar_height_main_edit);
            int bottomHeight = Z().getDimensionPixelSize(com.media.zatashima.studio.R.dimen.bottom_bar_height);
            int id = view.getId();
            if (id == com.media.zatashima.studio.R.id.bottom_main_edit) {
                // Every panel follows the same pattern. On opening, the bar grows from topHeight
                // to bottomHeight only if it is not already expanded. The panel is then revealed
                // from the horizontal centre of the tapped button in screen coordinates. On
                // closing, the bar shrinks back only if animateOnReset is set.
                if (borderBar.getVisibility() != View.VISIBLE) {
                    if (!animateOnReset) {
                        AppUtils.animateHeightWithListener(bottomBar, topHeight, bottomHeight, fadeOutListener);
                    }
                    showMainToolbar();

                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    int centerX = location[0] + view.getWidth() / 2;
                    AppUtils.revealViewAt(borderBar, centerX);
                    view.setSelected(true);

                    animateOnReset = true;
                } else {
                    if (animateOnReset) {
                        AppUtils.animateHeightWithListener(bottomBar, bottomHeight, topHeight, fadeInListener);
                    } else {
                        showMainToolbar();
                    }
                    view.setSelected(false);
                }
            } else if (id == com.media.zatashima.studio.R.id.bottom_adjustment) {
                if (adjustMenu.getVisibility() != View.VISIBLE) {
                    if (!animateOnReset) {
                        AppUtils.animateHeightWithListener(bottomBar, topHeight, bottomHeight, fadeOutListener);
                    }
                    showMainToolbar();

                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    int centerX = location[0] + view.getWidth() / 2;
                    AppUtils.revealViewAt(adjustMenu, centerX);
                    view.setSelected(true);

                    animateOnReset = true;
                } else {
                    if (animateOnReset) {
                        AppUtils.animateHeightWithListener(bottomBar, bottomHeight, topHeight, fadeInListener);
                    } else {
                        showMainToolbar();
                    }
                    view.setSelected(false);
                }
            } else if (id == com.media.zatashima.studio.R.id.bottom_trim) {
                if (drawBar.getVisibility() != View.VISIBLE) {
                    if (!animateOnReset) {
                        AppUtils.animateHeightWithListener(bottomBar, topHeight, bottomHeight, fadeOutListener);
                    }
                    showMainToolbar();

                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    int centerX = location[0] + view.getWidth() / 2;
                    AppUtils.revealViewAt(drawBar, centerX);
                    view.setSelected(true);

                    animateOnReset = true;
                } else {
                    if (animateOnReset) {
                        AppUtils.animateHeightWithListener(bottomBar, bottomHeight, topHeight, fadeInListener);
                    } else {
                        showMainToolbar();
                    }
                    view.setSelected(false);
                }
            } else if (id == com.media.zatashima.studio.R.id.bottom_speed) {
                if (cropTab.getVisibility() != View.VISIBLE) {
                    if (!animateOnReset) {
                        AppUtils.animateHeightWithListener(bottomBar, topHeight, bottomHeight, fadeOutListener);
                    }
                    showMainToolbar();

                    // The wheel index is looked up from the frame duration divided by 10. For
                    // example, 100 ms per frame looks up 10.0.
                    int index = AppUtils.findNearestSizeIndex(animateWidget.getDuration() / 10.0f);
                    controlsWheel.setSelectedItem(index);

                    if (controlsWheel != null) controlsWheel.postDelayed(() -> invalidateSpeedWheel(), 150);
                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    int centerX = location[0] + view.getWidth() / 2;
                    AppUtils.revealViewAt(cropTab, centerX);
                    view.setSelected(true);

                    int endIdx = animateWidget.getEndIdx();
                    int startIdx = animateWidget.getStartIdx();
                    // Total playback time is the frame duration times the frame span, doubled for
                    // LOOP because it plays forward and back. For example, 50 ms with LOOP over
                    // frames 0 to 10 gives 50 × 2 × 10 = 1000 ms.
                    int duration = animateWidget.getDuration() *
                            (animateWidget.getDirection() == GLAnimateWidget.Direction.LOOP ? 2 : 1) *
                            (endIdx - startIdx);
                    String durationStr = TimeFormat.formatTime(duration);
                    durationText.setText(f0(com.media.zatashima.studio.R.string.duration) +
                            " " + durationStr + " - " + animateWidget.getDuration() + "ms(" +
                            String.format("%.2f", 100f / controlsWheel.getCurrentProgress()) + "f/s)");

                    animateOnReset = true;
                } else {
                    if (animateOnReset) {
                        AppUtils.animateHeightWithListener(bottomBar, bottomHeight, topHeight, fadeInListener);
                    } else {
                        showMainToolbar();
                    }
                    view.setSelected(false);
                }
            } else if (id == com.media.zatashima.studio.R.id.bottom_direction) {
                if (adjustPanel.getVisibility() != View.VISIBLE) {
                    if (!animateOnReset) {
                        AppUtils.animateHeightWithListener(bottomBar, topHeight, bottomHeight, fadeOutListener);
                    }
                    showMainToolbar();

                    updateModeSelection(animateWidget.getDirection());

                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    int centerX = location[0] + view.getWidth() / 2;
                    AppUtils.revealViewAt(adjustPanel, centerX);
                    view.setSelected(true);

                    animateOnReset = true;
                } else {
                    if (animateOnReset) {
                        AppUtils.animateHeightWithListener(bottomBar, bottomHeight, topHeight, fadeInListener);
                    } else {
                        showMainToolbar();
                    }
                    view.setSelected(false);
                }
            } else if (id == com.media.zatashima.studio.R.id.bottom_color) {
                if (colorLayout.getVisibility() != View.VISIBLE) {
                    if (!animateOnReset) {
                        AppUtils.animateHeightWithListener(bottomBar, topHeight, bottomHeight, fadeOutListener);
                    }
                    showMainToolbar();

                    updateToolSelection();

                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    int centerX = location[0] + view.getWidth() / 2;
                    AppUtils.revealViewAt(colorLayout, centerX);
                    view.setSelected(true);

                    animateOnReset = true;
                } else {
                    if (animateOnReset) {
                        AppUtils.animateHeightWithListener(bottomBar, bottomHeight, topHeight, fadeInListener);
                    } else {
                        showMainToolbar();
                    }
                    view.setSelected(false);
                }
            } else if (id == com.media.zatashima.studio.R.id.bottom_decoration) {
                if (decoMenu.getVisibility() != View.VISIBLE) {
                    if (!animateOnReset) {
                        AppUtils.animateHeightWithListener(bottomBar, topHeight, bottomHeight, fadeOutListener);
                    }
                    showMainToolbar();

                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    int centerX = location[0] + view.getWidth() / 2;
                    AppUtils.revealViewAt(decoMenu, centerX);
                    setupStickerList();
                    view.setSelected(true);

                    animateOnReset = true;
                } else {
                    if (animateOnReset) {
                        AppUtils.animateHeightWithListener(bottomBar, bottomHeight, topHeight, fadeInListener);
                    } else {
                        showMainToolbar();
                    }
                    view.setSelected(false);
                }
            } else if (id == com.media.zatashima.studio.R.id.decoration_draw) {
                if (drawPanel.getVisibility() != View.VISIBLE) {
                    if (!animateOnReset) {
                        AppUtils.animateHeightWithListener(bottomBar, topHeight, bottomHeight, fadeOutListener);
                    }
                    showMainToolbar();

                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    int centerX = location[0] + view.getWidth() / 2;
                    AppUtils.revealViewAt(drawPanel, centerX);

                    animateWidget.getDrawingBitmapInfo();

                    view.setSelected(true);

                    animateOnReset = true;
                } else {
                    if (animateOnReset) {
                        AppUtils.animateHeightWithListener(bottomBar, bottomHeight, topHeight, fadeInListener);
                    } else {
                        showMainToolbar();
                    }
                    view.setSelected(false);
                }
            } else if (id == com.media.zatashima.studio.R.id.edit_remove_bg) {
                if (cropBar.getVisibility() != View.VISIBLE) {
                    if (!animateOnReset) {
                        AppUtils.animateHeightWithListener(bottomBar, topHeight, bottomHeight, fadeOutListener);
                    }
                    showMainToolbar();

                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    int centerX = location[0] + view.getWidth() / 2;
                    AppUtils.revealViewAt(cropBar, centerX);
                    view.setSelected(true);

                    animateOnReset = true;
                } else {
                    if (animateOnReset) {
                        AppUtils.animateHeightWithListener(bottomBar, bottomHeight, topHeight, fadeInListener);
                    } else {
                        showMainToolbar();
                    }
                    view.setSelected(false);
                }
            } else if (id == com.media.zatashima.studio.R.id.bottom_effect) {
                if (effectLayout.getVisibility() != View.VISIBLE) {
                    if (!animateOnReset) {
                        AppUtils.animateHeightWithListener(bottomBar, topHeight, bottomHeight, fadeOutListener);
                    }
                    showMainToolbar();

                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    int centerX = location[0] + view.getWidth() / 2;
                    AppUtils.revealViewAt(effectLayout, centerX);

                    effectList.m1(findSelectedFilter());
                    animateOnReset = true;
                    view.setSelected(true);
                } else {
                    if (animateOnReset) {
                        AppUtils.animateHeightWithListener(bottomBar, bottomHeight, topHeight, fadeInListener);
                    } else {
                        showMainToolbar();
                    }
                    view.setSelected(false);
                }
            } else if (id == com.media.zatashima.studio.R.id.bottom_frame) {
                if (framePanel.getVisibility() != View.VISIBLE) {
                    if (!animateOnReset) {
                        AppUtils.animateHeightWithListener(bottomBar, topHeight, bottomHeight, fadeOutListener);
                    }
                    showMainToolbar();

                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    int centerX = location[0] + view.getWidth() / 2;
                    AppUtils.revealViewAt(framePanel, centerX);

                    frameList.m1(findSelectedTool());
                    animateOnReset = true;
                    view.setSelected(true);
                } else {
                    if (animateOnReset) {
                        AppUtils.animateHeightWithListener(bottomBar, bottomHeight, topHeight, fadeInListener);
                    } else {
                        showMainToolbar();
                    }
                    view.setSelected(false);
                }
            } else if (id == com.media.zatashima.studio.R.id.bottom_reset) {
                // Reset clears all history and then records the current frame list as the only
                // MANAGE entry, giving undo a new starting point.
                if (historyManager != null)
                    historyManager.resetAll();
                if (historyManager != null && gson != null) {
                    String json = gson.toJson(bitmapInfos);
                    historyManager.insertManage(json);
                    showHistoryText(f0(com.media.zatashima.studio.R.string.reset_new));
                }
                // Cleared so the next decode does not record a path that belongs to the state
                // before the reset.
                cachedPath = null;
                resetEditState();
            }
            // This runs after every id, including ids that match no branch.
            updateControlBarBackground();
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored while hasChanges is set. Because && binds tighter than ||, a tap closes
        // the panel when the edit menu is visible or when the emoji panel is showing. Otherwise it
        // toggles playback.
        if (hasChanges) return;
        if (editMenu != null && editMenu.getVisibility() == View.VISIBLE || emojiShowing) {
            isMenuEnabled();
        } else {
            togglePlayback();
        }
    }

    @Override
    public void refreshMenu() {
        ((StudioActivity) x()).P().k();
        switchToMainScreen(true);
    }

    // Handles a back press: closes the open panel or asks whether to save before leaving.
    @Override
    public boolean isMenuEnabled() {
        if (isSaving || isAnimating) return true;
        if (emojiShowing) {
            hideEmojiPanel();
            return true;
        }
        if (hasChanges) {
            hideAddTextPanel();
            return true;
        }
        if (editMenu != null && editMenu.getVisibility() == View.VISIBLE) {
            if (pendingBackAction != null) {
                // The pending action is posted rather than run directly, so it executes after this
                // handler returns.
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(pendingBackAction);
            } else {
                TipDialogs.dismiss(x());
                Animation slideDownAnimation = AnimationUtils.loadAnimation(x(), com.media.zatashima.studio.R.anim.slide_down);
                slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The activity may already be gone when the animation starts.
                        if (x() != null) ((StudioActivity) x()).P().B();
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // editMenu may have been set to null by K0 before the animation ends.
                        if (editMenu != null) {
                            editMenu.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                View container = editMenu.findViewById(com.media.zatashima.studio.R.id.container);
                container.startAnimation(slideDownAnimation);
            }
        } else {
            // Playback is paused before the save-before-exit prompt is shown.
            pausePlayback();
            DialogInterface.OnClickListener cancelListener = (dialog, which) -> onConfirmDiscard(dialog, which);
            DialogInterface.OnClickListener okListener = (dialog, which) -> onDiscardConfirmed(dialog, which);
            String message = Z().getString(com.media.zatashima.studio.R.string.save_before_exit);
            androidx.appcompat.app.b_2 dialog = bottomToolController.buildConfirmDialog(message, cancelListener, okListener).a();
            AppUtils.styleDialog(x(), dialog);
        }
        return true;
    }

    @Override
    public boolean R0(MenuItem item) {
        return true;
    }

    @Override
    public void c1(View view, Bundle savedInstanceState) {
        super.c1(view, savedInstanceState);
        // The start time is taken here on the UI thread, so the minimum delay is measured from
        // view creation and not from when the worker thread starts.
        long startTime = System.currentTimeMillis();
        new Thread(() -> refreshAfterMinDelay(startTime)).start();
    }

    @Override
    protected void initViews() {
        super.initViews();
        imagePickerLauncher = D1(new androidx.activity.result.f.c_2(), this::onFirstPickResult);

        activityLauncher = D1(new androidx.activity.result.f.c_2(), this::onSecondPickResult);
    }

    @Override
    public void Y0() {
        super.Y0();
        animateWidget.requestRefreshAsync();
    }

    @Override
    public void T0() {
        super.T0();
        // A failure while pausing is logged so it cannot escape this lifecycle callback.
        try {
            if (animateWidget.isPlaying()) {
                pausePlayback();
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public void a1() {
        super.a1();
        animateWidget.onResume();
    }

    @Override
    public void b1() {
        super.b1();
        animateWidget.onPause();
    }

    public FilterFactory.FilterType getEffectFilterType() {
        GLAnimateWidget widget = this.animateWidget;
        // Returns NO_EFFECT once the widget has been released, for example after K0.
        if (widget == null) return FilterFactory.FilterType.NO_EFFECT;

        return widget.getEffectFilterType();
    }

    public Bitmap getStickerBitmap(int width, int height, int color) {
        // Returns null when no sticker view is set.
        if (stickerView == null) return null;

        return stickerView.renderThumbnail(width, height, color);
    }

    @Override
    public void V0(Menu menu) {
        // Each menu item uses a custom action view, so clicks are handled by listeners on those
        // views and not through the item-selection callback.
        LinearLayout menuItem1View = (LinearLayout) menu.findItem(com.media.zatashima.studio.R.id.action_save).getActionView();
        menuItem1View.setOnClickListener(this::prevFrame);
        LinearLayout menuItem2View = (LinearLayout) menu.findItem(com.media.zatashima.studio.R.id.action_undo).getActionView();
        menuItem2View.setOnClickListener(this::onPrevFrameClick);
        LinearLayout menuItem3View = (LinearLayout) menu.findItem(com.media.zatashima.studio.R.id.action_redo).getActionView();
        menuItem3View.setOnClickListener(this::onNextFrameClick);
    }
}
