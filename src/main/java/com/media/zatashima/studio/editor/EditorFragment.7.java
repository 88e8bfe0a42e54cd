package com.media.zatashima.studio.editor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.media.zatashima.studio.R;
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
import com.media.zatashima.studio.utils.FileHandler;
import com.media.zatashima.studio.utils.FilterFactory;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.video.widget.RangeSeekBarView;
import com.media.zatashima.studio.video.l.RangeSeekBarListener;
import com.media.zatashima.studio.video.m.TimeFormat;
import com.media.zatashima.studio.view.AddTextView;
import com.media.zatashima.studio.view.CusHorizontalScrollView;
import com.media.zatashima.studio.view.GLAnimateWidget;
import com.media.zatashima.studio.view.LoadingDialog;
import com.media.zatashima.studio.view.ruler.ManualControlsWheel;
import com.media.zatashima.studio.view.seekbar.control.DiscreteSeekBar;
import com.media.zatashima.studio.view.tip.TipCallback;
import com.media.zatashima.studio.view.tip.TipDialogs;
import com.nightonke.boommenu.BoomMenuButton;

import g.a.a.a.d_2;
import java.util.ArrayList;
import java.util.List;

/**
 * Editor screen. It holds the animated frame preview, the sticker layer and the sub-menu panels,
 * and records speed and trim changes in a HistoryManager so they can be undone.
 */
public class EditorFragment extends BaseMenuFragment implements View.OnClickListener, FrameLoader.LoadListener,
        ExportDialogs.ValueChangeListener {

    private GLAnimateWidget animateWidget;
    private FrameLoader bitmapAdapter;
    private StickerPagerAdapter emojiAdapter;
    private ArrayList<BitmapInfo> bitmapInfos;
    private ThumbnailAdapter effectRenderer;
    private LoadingDialog progressDialog;
    private ExportDialogs bottomToolController;
    private StickerView stickerView;
    private View rootView;
    private ImageView lockIcon;
    private ImageView adjustThumb, backwardButton, extraIcon;
    private BoomMenuButton boomMenuButton;

    private boolean wasPlaying = false;
    private List<OptionItem> effectItems = null;
    private List<IndexedItem> frameItems = null;

    private LinearLayout mainButtons, bottomBar, addTextPanel, emojiPanel;
    private CusHorizontalScrollView mainButtonScroll;
    private FrameLayout editMenu, cropTab, adjustPanel,
            brushTab, brightnessButton, contrastButton, colorLayout;
    private LinearLayout drawPanel, adjustMenu, effectLayout, cropBar, eraserMenu, timeLine, manageMenu;
    private ScrollView decoMenu;
    private LinearLayout framePanel;
    private RelativeLayout controlBar;
    private EditText textInput;
    private TextView progressValueText, maxValueText, endIndexText, countText, startIndexText, durationText;
    private ManualControlsWheel controlsWheel;
    private DiscreteSeekBar progressSeekBar;
    private RangeSeekBarView rangeSeekBar;
    private d_2 effectProcessor;
    private boolean emojiShowing = false;

    private int savedEndIdx, savedStartIdx, savedDuration, availableWidth;
    private String currentPath;
    private AddTextView addTextView;

    private ActivityResultLauncher<Intent> activityLauncher;

    private Gson gson;
    private HistoryManager historyManager;
    private TextView historyText;
    private boolean hasChanges = false;

    private ViewPager viewPager = null;

    public interface OnIndexSelectedListener {
        void onIndexSelected(int index);
    }

    /**
     * Keeps the sticker layer's draw rect matching the preview whenever the widget's size changes.
     */
    private final GLAnimateWidget.SizeChangeListener drawRectListener = new GLAnimateWidget.SizeChangeListener() {
        @Override
        public void onSizeChanged() {
            // With no frames loaded there is no draw rect to forward, so the sticker view keeps
            // its old one.
            if (stickerView == null || bitmapInfos.size() <= 0) return;

            stickerView.setDrawRect(animateWidget.getDrawRect());
        }
    };

    /**
     * Opening the text panel stops playback and counts as an edit, even if no text is added later.
     */
    private void showAddTextPanel() {
        animateWidget.stopPlayback();
        hasChanges = true;

        viewPager.setCurrentItem(1);
        addTextPanel.setVisibility(View.VISIBLE);
        final RelativeLayout container = addTextPanel.findViewById(R.id.add_text_container);
        final Animation slideUp = AnimationUtils.loadAnimation(x(), R.anim.slide_up);
        slideUp.setAnimationListener(new Animation.AnimationListener() {
            private void showKeyboard() {
                try {
                    textInput.requestFocus();
                    InputMethodManager imm = (InputMethodManager) x().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(textInput, InputMethodManager.SHOW_FORCED);

                    textInput.setCursorVisible(true);
                    textInput.setBackgroundResource(R.drawable.add_text_bg_dark);
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (textInput != null) {
                    // The keyboard is requested 250 ms after the slide-up ends, so it never opens
                    // over a panel that is still moving.
                    textInput.postDelayed(this::showKeyboard, 250);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        container.startAnimation(slideUp);
        ((StudioActivity) x()).P().k();
    }

    private void setupSpeedMenu() {
        // On a 1200 px wide screen this is 150 px of padding on each side. It is applied only when
        // the smallest width is at least 599 dp.
        int widthPixels = (int) (Z().getDisplayMetrics().widthPixels * 0.125f);
        if (Z().getConfiguration().smallestScreenWidthDp >= 599) {
            cropTab.setPadding(widthPixels, 0, widthPixels, 0);
        }

        controlsWheel = cropTab.findViewById(R.id.speed_seekbar);
        countText = cropTab.findViewById(R.id.text_count);

        if (controlsWheel != null) {
            controlsWheel.setValues(AppUtils.sizeSteps);
            controlsWheel.setLinesCountBetweenMainDividerLines(4);
            controlsWheel.setOnProgressChangeListener(new ManualControlsWheel.ProgressListener() {

                @Override
                public void onScrollStart(float f) {
                    wasPlaying = animateWidget.isPlaying();
                    animateWidget.stopPlayback();
                    // Captured before any change, so onScrollEnd can record the speed that was in
                    // effect before the drag.
                    savedDuration = animateWidget.getDuration();
                }

                @Override
                public void onProgressChanged(float f) {
                    // The wheel value is in tens of milliseconds per frame. For f = 5 this gives
                    // 50 ms, and 100 / f gives 20 f/s, the same as 1000 / 50. The int cast drops
                    // fractions: f = 4.37 shows 43.7 ms but stores 43.
                    final float frameDuration = 10.0f * f;
                    animateWidget.setDuration((int) frameDuration);
                    final int endIdx = animateWidget.getEndIdx();
                    final int startIdx = animateWidget.getStartIdx();
                    final GLAnimateWidget.Direction direction = animateWidget.getDirection();
                    // a loop plays the range forward and back, so it takes twice as long
                    long totalDuration = (long) ((direction == GLAnimateWidget.Direction.LOOP ? 2 : 1)
                            * frameDuration * (endIdx - startIdx));
                    final String duration = TimeFormat.formatTime(totalDuration);

                    countText.setText(f0(R.string.duration) + ' ' + duration + " - " + frameDuration + "ms(" +
                            String.format("%.2f", 100 / f) + "f/s)");
                }

                @Override
                public void onScrollEnd(float f) {
                    // Playback resumes only if it was running when the scroll started.
                    if (wasPlaying)
                        animateWidget.startPlayback();

                    // Without a history manager the speed change still applies but is not
                    // recorded.
                    if (historyManager == null || animateWidget == null) return;
                    // keep the value from before the change when the last entry is of another kind
                    if (historyManager.getCurrentType() != HistoryManager.ActionType.SPEED.getId()) {
                        // Two entries are written on the first speed change after another kind of
                        // action: the old duration, then the new one. Later speed drags add only
                        // the new value.
                        historyManager.insertSpeed(savedDuration);
                    }
                    historyManager.insertSpeed(animateWidget.getDuration());
                }

            });

        }
    }

    private void onDiscardConfirmed(DialogInterface dialogInterface, int i) {
        if (x() == null) return;
        refreshMenu();
    }

    private void updateOptionsMenu() {
        // Undo is offered only once the history manager reports it is ready, not merely when it
        // exists.
        boolean canUndo = historyManager != null && gson != null && historyManager.isReady();
        ((StudioActivity) x()).setupEditActionBar(canUndo);
    }

    private void setupStickerListeners() {
        if (stickerView != null) {
            stickerView.setOnEditText(this::setSelectedDecoration);
            stickerView.setOnReoder(this::notifyAdapterChanged);

            stickerView.setOnMoveListener(new StickerView.OnMoveListener() {
                @Override
                public void onMoveStart() {
                    // Playback pauses while a sticker is dragged and resumes afterwards only if it
                    // was running before.
                    wasPlaying = animateWidget.isPlaying();
                    animateWidget.stopPlayback();
                }

                @Override
                public void onMoveEnd() {
                    if (wasPlaying)
                        animateWidget.startPlayback();
                }
            });
        }
    }

    private void showLongPressTip() {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(x());
        // The tip keeps appearing until it is closed with z2 true, which is the only case that
        // stores the flag.
        boolean isShow = sharedPreferences.getBoolean("EDIT_LONG_PRESS", false);
        if (!isShow) {
            TipDialogs.prepare(x());
            TipDialogs.showTip(x(), R.string.long_press_reoder, R.string.ok, new TipCallback() {
                @Override
                public void onTipOpened(Object o) {
                    if (boomMenuButton != null)
                        boomMenuButton.setVisibility(View.GONE);
                }

                @Override
                public void onTipClosed(Object o, boolean z2) {
                    boomMenuButton.setVisibility(View.VISIBLE);
                    if (z2) {
                        SharedPreferences.Editor edit = sharedPreferences.edit();
                        edit.putBoolean("EDIT_LONG_PRESS", true);
                        edit.apply();
                    }
                }
            });
        }
    }

    private void setupTrimMenu() {
        if (cropBar != null) {
            timeLine = cropBar.findViewById(R.id.time_line);
            startIndexText = cropBar.findViewById(R.id.text_count);
            endIndexText = (TextView) cropBar.findViewById(R.id.text_total);

            rangeSeekBar = (RangeSeekBarView) cropBar.findViewById(R.id.trim_layout);
            rangeSeekBar.addListener(new RangeSeekBarListener() {
                @Override
                public void onCursorDown(RangeSeekBarView rangeSeekBarView, int thumbIndex, float progress) {
                    // Frame indices are 0-based. The texts and the progress seek bar bounds use
                    // index + 1, so the user sees 1-based numbers.
                    int index = progressToFrameIndex((int) progress);
                    if (progressSeekBar != null) {
                        if (thumbIndex == 0) {
                            startIndexText.setText(String.valueOf(index + 1));
                            progressSeekBar.setMin(index + 1);
                            animateWidget.setStartIdx(index);
                        } else {
                            progressSeekBar.setMax(index + 1);
                            animateWidget.setEndIdx(index);
                            endIndexText.setText(String.valueOf(index + 1));
                        }
                    }

                    animateWidget.rebuildSequenceAsync();
                    // Passes -1 for the bound whose thumb did not move.
                    updateProgressMax(thumbIndex == 0 ? index + 1 : -1, thumbIndex == 1 ? index + 1 : -1);
                    if (wasPlaying)
                        animateWidget.startPlayback();
                }

                @Override
                public void onCursorMove(RangeSeekBarView rangeSeekBarView, int thumbIndex, float progress) {
                    wasPlaying = animateWidget.isPlaying();
                    animateWidget.stopPlayback();

                    // These indices are what onRangeChanged records as the range before the
                    // change.
                    savedEndIdx = animateWidget.getEndIdx();
                    savedStartIdx = animateWidget.getStartIdx();
                }

                @Override
                public void onCursorUp(RangeSeekBarView rangeSeekBarView, int thumbIndex, float progress) {
                    int index = progressToFrameIndex((int) progress);
                    if (thumbIndex == 0) {
                        progressValueText.setText(String.valueOf(index + 1));
                        startIndexText.setText(String.valueOf(index + 1));
                    } else {
                        maxValueText.setText(String.valueOf(index + 1));
                        endIndexText.setText(String.valueOf(index + 1));
                    }
                }

                @Override
                public void onRangeChanged(RangeSeekBarView rangeSeekBarView, int thumbIndex, float progress) {
                    if (historyManager == null || animateWidget == null) return;

                    // keep the range from before the change when the last entry is of another kind
                    if (historyManager.getCurrentType() != HistoryManager.ActionType.TRIM.getId()) {
                        historyManager.insertTrim(savedStartIdx, savedEndIdx);
                    }
                    historyManager.insertTrim(animateWidget.getStartIdx(), animateWidget.getEndIdx());
                }

                @Override
                public void onRangeFinished(RangeSeekBarView rangeSeekBarView, int thumbIndex, float progress) {
                }
            });
        }
    }

    private void invalidateSpeedWheel() {
        if (controlsWheel != null) {
            controlsWheel.invalidate();
        }
    }

    private void showEmojiPanel() {
        animateWidget.stopPlayback();
        emojiShowing = true;
        // Sticker clicks stay disabled until the slide-up finishes, so taps on a panel that is
        // still moving are ignored.
        emojiAdapter.setClickEnabled(false);
        emojiPanel.setVisibility(View.VISIBLE);
        emojiAdapter.onPause();
        final RelativeLayout container = emojiPanel.findViewById(R.id.emoji_container);
        final Animation slideUp = AnimationUtils.loadAnimation(x(), R.anim.slide_up);
        slideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (emojiAdapter != null) {
                    emojiAdapter.setClickEnabled(true);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        container.startAnimation(slideUp);
        ((StudioActivity) x()).P().k();
    }

    private void showHistoryText(String str) {
        if (historyText != null) {
            // Cancels a fade that is still running, so quick repeated calls restart the timing
            // with the new text.
            historyText.clearAnimation();
            historyText.setText(str);
            historyText.setVisibility(View.VISIBLE);

            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setDuration(100L);
            // The text stays fully visible for 462 ms, then fades over 100 ms and is hidden at
            // about 562 ms.
            alphaAnimation.setStartOffset(500L - 38L);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (historyText != null)
                        historyText.setVisibility(View.GONE);
                }
            });
            historyText.startAnimation(alphaAnimation);
        }
    }

    private void restoreSticker(Decoration sticker) {
        try {
            // The sticker view is sized to the current surface before the sticker is added, so
            // placement uses the preview's present size.
            stickerView.setViewSize(animateWidget.getSurfaceWidth(), animateWidget.getSurfaceHeight());
            // Restored at the original scale stored in its text info, not at a default size.
            stickerView.addSticker(sticker, sticker.getTextInfo().originalScale, true);
            refreshAdapter();
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    private void releaseResources() {
        if (historyManager != null) {
            // History is destroyed here, so undo is not available after release.
            historyManager.destroy();
        }
        AppUtils.clearThumbnailDir();
        FileHandler.clearCache();
    }

    private void switchToMainScreen(boolean z) {
        ((StudioActivity) x()).setHackFrameVisible(true);
        // The progress dialog is dismissed before the fragment is replaced so it does not stay on
        // screen.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        Bundle bundle = new Bundle();
        // The spinner index goes to the next fragment under "current_screen".
        bundle.putInt("current_screen", ((StudioActivity) x()).getSpinnerIndex());
        ((StudioActivity) x()).loadFragment(((StudioActivity) x()).getCurrentMode(), bundle);
        ((StudioActivity) x()).hideHackFrame(0, false);
    }

    @Override
    public void D0(Bundle bundle) {
        super.D0(bundle);
        ((StudioActivity) x()).setAdVisible(AppUtils.showAds);
        Q1(true);
    }

    @Override
    public void G0(Menu menu, MenuInflater menuInflater) {
        super.G0(menu, menuInflater);
        ((StudioActivity) x()).setupEditActionBar(historyManager != null && gson != null);
    }

    @Override
    public View H0(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        bottomToolController = ((StudioActivity) x()).getMenuController();
        bitmapInfos = new ArrayList<>();
        bitmapAdapter = new FrameLoader(x(), bitmapInfos);
        bitmapAdapter.setProgressListener(this);

        effectRenderer = new ThumbnailAdapter(x(), bitmapInfos);
        effectItems = FilterFactory.buildFilterList(x());
        frameItems = AppUtils.getFrameItems();

        rootView = layoutInflater.inflate(R.layout.edit_fragment, null);
        lockIcon = rootView.findViewById(R.id.controlBtn);
        lockIcon.setOnClickListener(this);

        animateWidget = rootView.findViewById(R.id.gl_animate);
        animateWidget.setOnDrawFinishFirstFrame(animateListener);
        animateWidget.setOnClickListener(this);

        // Drawing starts disabled. bitmapInfos is empty at this point, and the same list object is
        // also given to FrameLoader and ThumbnailAdapter.
        animateWidget.setAllowDraw(false);
        animateWidget.setAdapter(bitmapInfos);

        cropTab = rootView.findViewById(R.id.sub_menu_speed);
        adjustPanel = rootView.findViewById(R.id.sub_menu_direction);
        editMenu = rootView.findViewById(R.id.sub_menu_edit);
        decoMenu = rootView.findViewById(R.id.sub_menu_deco);

        adjustThumb = rootView.findViewById(R.id.direction_forward);
        backwardButton = rootView.findViewById(R.id.direction_backward);
        extraIcon = rootView.findViewById(R.id.direction_loop);

        effectLayout = rootView.findViewById(R.id.sub_menu_effect);
        framePanel = rootView.findViewById(R.id.sub_menu_frame);
        mainButtons = rootView.findViewById(R.id.main_buttons);
        mainButtonScroll = rootView.findViewById(R.id.main_btn_scroll);
        bottomBar = rootView.findViewById(R.id.main_bottom_container);
        stickerView = rootView.findViewById(R.id.sticker_container);
        emojiPanel = rootView.findViewById(R.id.emoji_root);
        addTextPanel = rootView.findViewById(R.id.add_text_root);
        addTextView = rootView.findViewById(R.id.add_text_overlay);
        controlBar = rootView.findViewById(R.id.control_bar);
        cropBar = rootView.findViewById(R.id.sub_menu_trim);
        colorLayout = rootView.findViewById(R.id.sub_menu_color);
        drawPanel = rootView.findViewById(R.id.sub_drawing_menu);
        adjustMenu = rootView.findViewById(R.id.sub_adjust_menu);
        eraserMenu = rootView.findViewById(R.id.sub_eraser_menu);
        manageMenu = rootView.findViewById(R.id.sub_manage_menu);

        progressDialog = bottomToolController.getProgressDialog();
        progressDialog.updateMessage(Z().getString(R.string.processing_msg));

        animateWidget.setOnSizeChange(drawRectListener);

        // 48 dp at density 3.0 is 144 px, so a 1080 px wide screen leaves an availableWidth of 936
        // px.
        float export_LOGO = 48; // dp
        int export_LOGO_DP = (int) (export_LOGO * x().getResources().getDisplayMetrics().density);
        availableWidth = x().getResources().getDisplayMetrics().widthPixels - export_LOGO_DP;

        // Must exist before the setup calls below. The speed and trim listeners skip recording
        // when it is null.
        historyManager = new HistoryManager();
        gson = new Gson();
        historyText = rootView.findViewById(R.id.history_txt);

        // These setup calls use the views looked up above, so they must run after every
        // findViewById.
        layoutToolbarItems();
        initToolbar();
        hideCameraOption();
        setupSpeedMenu();
        setupStickerListeners();
        initEffectControls();
        setupFramePanel();
        setupEmojiPanel();
        initAddTextPanel();
        initTextControls();
        setupTrimMenu();
        initColorControls();
        initDrawingControls();
        setupEraserPanel();
        updateCameraDecoration();
        applyIconTint();
        AppUtils.logDebug("TAG", "Edit-CreateView");
        return rootView;
    }

    /**
     * Lays out the decoration menu for the current sticker count. Requires stickerView to be set.
     */
    public void updateDecoMenu() {
        final ListView list_deco = decoMenu.findViewById(R.id.list_deco);
        final LinearLayout top_bar = decoMenu.findViewById(R.id.top_bar);
        final LinearLayout deco_main = decoMenu.findViewById(R.id.deco_main);

        LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams) list_deco.getLayoutParams();
        LinearLayout.LayoutParams topParams = (LinearLayout.LayoutParams) top_bar.getLayoutParams();
        FrameLayout.LayoutParams mainParams = (FrameLayout.LayoutParams) deco_main.getLayoutParams();

        final int itemCount = stickerView.getStickList().size();

        decoMenu.setScrollbarFadingEnabled(true);
        // With no stickers the top bar takes the main bar height and no background, the list is
        // hidden, and the content is centred vertically.
        if (itemCount == 0) {
            topParams.height = Z().getDimensionPixelSize(R.dimen.bottom_bar_height_main);

            top_bar.setLayoutParams(topParams);
            top_bar.setBackgroundResource(0);

            list_deco.setVisibility(View.GONE);

            mainParams.gravity = Gravity.CENTER_VERTICAL;
            deco_main.setLayoutParams(mainParams);
        } else {
            topParams.height = Z().getDimensionPixelOffset(R.dimen.decoration_item_height);

            top_bar.setBackgroundResource(R.drawable.decoration_sub_menu_bg);
            top_bar.setLayoutParams(topParams);

            list_deco.setVisibility(View.VISIBLE);

            mainParams.gravity = 0;
            deco_main.setLayoutParams(mainParams);

            if (itemCount > 1) {
                // The list is as tall as all its rows, for example 3 × item height for three
                // stickers. The scrollbar stays visible from two items on, and with one item the
                // list height is left as it was.
                listParams.height = itemCount * topParams.height;
                decoMenu.setScrollbarFadingEnabled(false);
            }

            list_deco.setLayoutParams(listParams);
            list_deco.setFocusable(false);
        }
    }

    @Override
    public void I0() {
        super.I0();
    }
}
