package com.media.zatashima.studio.editor;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.adapter.StickerPagerAdapter;
import com.media.zatashima.studio.adapter.TextEditorPagerAdapter;
import com.media.zatashima.studio.adapter.TimeRangeAdapter;
import com.media.zatashima.studio.controller.ExportDialogs;
import com.media.zatashima.studio.controller.FrameLoader;
import com.media.zatashima.studio.decoration.Decoration;
import com.media.zatashima.studio.decoration.StickerView;
import com.media.zatashima.studio.historymanager.HistoryManager;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.view.AddTextView;
import com.media.zatashima.studio.view.CusHorizontalScrollView;
import com.media.zatashima.studio.view.ExpandedImageView;
import com.media.zatashima.studio.view.FallbackTintDrawable;
import com.media.zatashima.studio.view.GLAnimateWidget;
import com.media.zatashima.studio.view.ruler.ManualControlsWheel;
import com.nightonke.boommenu.BoomButtons.BoomButton;
import com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum;
import com.nightonke.boommenu.BoomMenuButton;
import com.nightonke.boommenu.ButtonEnum;
import com.nightonke.boommenu.OnBoomListener;
import com.nightonke.boommenu.Piece.PiecePlaceEnum;

import g.a.a.a.d_2;
import java.io.IOException;
import java.util.ArrayList;

public class EditorFragment extends BaseMenuFragment
        implements View.OnClickListener,
        FrameLoader.LoadListener,
        ExportDialogs.ValueChangeListener {
    public interface OnIndexSelectedListener {
        void onIndexSelected(int index);
    }

    private AddTextView addTextView;

    private boolean isAnimating = false;
    private boolean isLoadingPreview = false;

    // view references
    private RecyclerView bottomRecycler;
    private LinearLayout bottomBar;
    private CusHorizontalScrollView mainButtonScroll;
    private View dimOverlay;
    private BoomMenuButton boomMenuButton;
    private ExpandedImageView expandedImage;
    private ImageView detailImage, mainIcon, editIcon;
    private ImageView thumbnailImage;
    private TextView imageCountText, frameStartText, endFrameText;

    // controllers
    private FrameLoader bitmapAdapter;
    private Gson gson;
    private ManualControlsWheel controlsWheel;
    private GLAnimateWidget animateWidget;

    // adapter & model data
    private ArrayList<BitmapInfo> bitmapInfos;
    private ArrayList<Uri> selectedUris;
    private TimeRangeAdapter gridAdapter;
    private Runnable pendingBackAction;
    private HistoryManager historyManager;
    private String cachedFramesJson;

    private ActivityResultLauncher<Intent> activityLauncher;

    private LinearLayout addTextPanel;
    private LinearLayout emojiPanel;
    private EditText textInput;
    private ViewPager emojiPager;
    private ViewPager viewPager = null;
    private StickerPagerAdapter emojiAdapter;
    private TextEditorPagerAdapter decorationAdapter = null;
    private StickerView stickerView;
    private Bitmap cachedBitmap;
    private ImageView backwardButton;

    private d_2 effectProcessor;
    private ImageView backgroundImage;
    private LinearLayout effectLayout;

    private boolean emojiShowing = false;
    private boolean hasChanges = false;
    private boolean isSaving = false;

    /**
     * Set while the expand animation runs; consumed when the animation ends.
     */
    private boolean isRemoveRequested = false;

    /**
     * Each bottom bar button gets a share of the screen width chosen by width in dp. A 1080 px
     * screen at 411 dp gives 1080 / 4.5 = 240 px per button and a scroll extent of 240 * 12 - 1080
     * = 1800 px. At 990 dp or wider, buttons take a twelfth of the width and the extent is the
     * screen width.
     */
    private void layoutToolbarItems() {
        final DisplayMetrics metrics = Z().getDisplayMetrics();
        final int screenWidth = metrics.widthPixels;
        final int screenWidthDp = Z().getConfiguration().screenWidthDp;
        int menuWidth;
        if (screenWidthDp >= 990) {
            menuWidth = (int) (screenWidth / 12.0f);
            mainButtonScroll.configure(true, false, screenWidth);
        } else {
            if (screenWidthDp >= 768) menuWidth = (int) (screenWidth / 7.5f);
            else if (screenWidthDp >= 599) menuWidth = (int) (screenWidth / 6.5f);
            else menuWidth = (int) (screenWidth / 4.5f);
            mainButtonScroll.configure(true, true, menuWidth * 12 - screenWidth);
        }
        mainButtonScroll.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        for (int i = 0; i < bottomBar.getChildCount(); i++) {
            // This cast holds because children of a LinearLayout carry LinearLayout.LayoutParams.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottomBar.getChildAt(i).getLayoutParams();
            params.width = menuWidth;
            bottomBar.getChildAt(i).setLayoutParams(params);
        }
    }

    /**
     * Slides the text panel out. isSaving is true for the duration of the slide.
     */
    private void hideAddTextPanel() {
        ((StudioActivity) x()).P().B();
        final RelativeLayout container = addTextPanel.findViewById(R.id.add_text_container);
        Animation animation = AnimationUtils.loadAnimation(x(), R.anim.slide_down);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isSaving = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    addTextPanel.setVisibility(View.GONE);
                    viewPager.setCurrentItem(0);
                    ((TextEditorPagerAdapter) viewPager.getAdapter()).onPanelClosed();
                } catch (Exception e) {
                    AppUtils.logException(e);
                } finally {
                    isSaving = false;
                    hasChanges = false;
                }
            }
        });
        container.startAnimation(animation);
    }

    /**
     * Clicks are disabled before the slide starts, so no sticker can be picked while the panel
     * leaves. emojiShowing stays true until the slide ends.
     */
    private void hideEmojiPanel() {
        ((StudioActivity) x()).P().B();
        final RelativeLayout container = emojiPanel.findViewById(R.id.emoji_container);
        emojiAdapter.setClickEnabled(false);
        Animation animation = AnimationUtils.loadAnimation(x(), R.anim.slide_down);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isSaving = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    emojiPanel.setVisibility(View.GONE);
                    emojiPager.setCurrentItem(0);
                    emojiAdapter.onResume();
                    c.b.a.i.w(x()).B(80);
                } catch (Exception e) {
                    AppUtils.logException(e);
                } finally {
                    emojiShowing = false;
                    isSaving = false;
                }
            }
        });
        container.startAnimation(animation);
    }

    /**
     * Moves expandedImage's content bounds to the target while fading the dim overlay out and the
     * menu and icons in. The overshoot of 1.15 lets the bounds briefly pass the target before
     * settling.
     */
    private void animateExpandImage(
            final int endContentWidth,
            final int endContentHeight,
            final int endContentX,
            final int endContentY,
            final View targetView,
            int position) {

        isAnimating = true;
        AnimatorSet set = new AnimatorSet();

        set.playTogether(
                ObjectAnimator.ofInt(expandedImage, "contentWidth", endContentWidth),
                ObjectAnimator.ofInt(expandedImage, "contentHeight", endContentHeight),
                ObjectAnimator.ofInt(expandedImage, "contentX", endContentX),
                ObjectAnimator.ofInt(expandedImage, "contentY", endContentY),
                ObjectAnimator.ofFloat(dimOverlay, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(boomMenuButton, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(mainIcon, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(editIcon, "alpha", 0f, 1f)
        );
        set.setDuration(350L);
        set.setInterpolator(new OvershootInterpolator(1.15f));
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Errors in view setup are logged so the animation still runs and reaches its
                // cleanup.
                try {
                    effectProcessor.S(1.0f);
                    expandedImage.setVisibility(View.VISIBLE);
                    backwardButton.setVisibility(View.GONE);
                    detailImage.setVisibility(View.GONE);
                    dimOverlay.setVisibility(View.VISIBLE);
                    boomMenuButton.setVisibility(View.VISIBLE);
                    mainIcon.setVisibility(View.VISIBLE);
                    editIcon.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                try {
                    targetView.setVisibility(View.VISIBLE);
                    expandedImage.setVisibility(View.GONE);
                    dimOverlay.setVisibility(View.GONE);
                    // Both views drop their images before cachedBitmap is recycled below, so
                    // neither view can draw a recycled bitmap.
                    expandedImage.setImageDrawable(null);
                    expandedImage.setImageBitmap(null);
                    detailImage.setImageDrawable(null);
                    detailImage.setImageBitmap(null);
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
                if(effectProcessor!=null){
                    effectProcessor.v();
                }
                // Nulled after release so a later end callback skips the release.
                effectProcessor = null;
                // The isRecycled check keeps a second end callback from recycling the same bitmap
                // twice.
                if ((cachedBitmap != null) && !cachedBitmap.isRecycled()) {
                    cachedBitmap.recycle();
                }
                cachedBitmap = null;
                pendingBackAction = null;
                isAnimating = false;
                if(isRemoveRequested){
                    // Removal requested while the expand animation ran is deferred to here, after
                    // isAnimating is cleared, so removeFrame sees an idle editor and the frame
                    // whose view was just shown again.
                    removeFrame(position);
                }
                // Cleared after every run, so one request removes at most one frame.
                isRemoveRequested = false;
            }

            // Cancelling an AnimatorSet still calls onAnimationEnd, so the cleanup and any
            // deferred removal run on cancel too.
            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        set.start();
    }

    /**
     * With 7 frames the label reads "7/", then AppUtils.frameSize and the images string. Passing
     * true skips scrolling to the last item.
     */
    private void updateImageCount(boolean disableScroll) {
        if (!disableScroll) bottomRecycler.m1(bitmapInfos.size() - 1);
        String imgCount = bitmapInfos.size() + "/" + AppUtils.frameSize + " " + f0(R.string.images);
        imageCountText.setText(imgCount);
    }

    /**
     * The place enum must match the number of builders: HAM_4 with four buttons, or HAM_5 when the
     * camera entry is added. Builder order defines the indexes used in handleSelection, and index
     * 4 exists only in the five-button layout.
     */
    private void initBoomMenu() {
        boomMenuButton.setButtonEnum(ButtonEnum.Ham);
        int boomRadius = Z().getDimensionPixelSize(R.dimen.boom_menu_radius);
        int shadowRadius = Z().getDimensionPixelSize(R.dimen.boom_menu_shadow);
        boomMenuButton.setButtonRadius((int) (boomRadius * 0.9));
        int normalColor = Z().getColor(R.color.colorAccent);
        int highlightColor = Z().getColor(R.color.md_indigo_A400);

        if (AppUtils.isAlwaysFinishActivities(x())) {
            boomMenuButton.setPiecePlaceEnum(PiecePlaceEnum.HAM_4);
            boomMenuButton.setButtonPlaceEnum(ButtonPlaceEnum.HAM_4);
        } else {
            boomMenuButton.setPiecePlaceEnum(PiecePlaceEnum.HAM_5);
            boomMenuButton.setButtonPlaceEnum(ButtonPlaceEnum.HAM_5);
        }

        boomMenuButton.addBuilder(createBoomButtonBuilder(f0(R.string.setting_gif), R.drawable.ic_gif, normalColor, highlightColor));
        boomMenuButton.addBuilder(createBoomButtonBuilder(f0(R.string.images), R.drawable.ic_image, normalColor, highlightColor));
        boomMenuButton.addBuilder(createBoomButtonBuilder(f0(R.string.motion_photo), R.drawable.ic_live_to_gif, normalColor, highlightColor));
        boomMenuButton.addBuilder(createBoomButtonBuilder(f0(R.string.video), R.drawable.ic_video, normalColor, highlightColor));
        if (!AppUtils.isAlwaysFinishActivities(x())) {
            boomMenuButton.addBuilder(createBoomButtonBuilder(f0(R.string.camera), R.drawable.ic_camera, normalColor, highlightColor));
        }
        boomMenuButton.setNormalColor(normalColor);
        boomMenuButton.setHighlightedColor(highlightColor);
        boomMenuButton.setHideDelay(0L);
        boomMenuButton.setHideDuration(250L);
        boomMenuButton.setShadowRadius(shadowRadius);
        boomMenuButton.setOnBoomListener(new OnBoomListener() {
            @Override
            public void onClicked(int index, BoomButton boomButton) {
                // The 250 ms delay matches setHideDuration, so the picker opens after the menu has
                // finished hiding.
                boomMenuButton.postDelayed(() -> handleSelection(index), 250L);
            }

            @Override
            public void onBackgroundClick() {
            }

            @Override
            public void onBoomWillHide() {
            }

            @Override
            public void onBoomDidHide() {
            }

            @Override
            public void onBoomWillShow() {
            }

            @Override
            public void onBoomDidShow() {
            }

            private void handleSelection(int index) {
                // The fragment may have been detached during the delay.
                if (x() == null) return;
                int remainingSlots = AppUtils.frameSize - bitmapInfos.size();

                if (remainingSlots <= 0) {
                    String text = Z().getString(R.string.maximum_number_of_items_reached, AppUtils.frameSize);
                    Toast.makeText(x(), text, Toast.LENGTH_LONG).show();
                } else {
                    switch (index) {
                        case 0: // GIF
                            AppUtils.launchImageSelectorNoThumbnail(x(), EditorFragment.this, 1, 2, true, false, false, 1, false);
                            break;
                        case 1: // Images
                            // Only the image picker allows several items, capped at the remaining
                            // slots. The others pick a single item.
                            AppUtils.launchImageSelectorNoThumbnail(x(), EditorFragment.this, remainingSlots, 1, true, true, false, 0, false);
                            break;
                        case 2: // Motion Photo
                            AppUtils.launchImageSelectorNoThumbnail(x(), EditorFragment.this, 1, 2, true, true, false, 2, false);
                            break;
                        case 3: // Videos
                            AppUtils.launchVideoSelector(x(), EditorFragment.this, false);
                            break;
                        case 4: // Camera
                            AppUtils.launchVideoCapture(x(), activityLauncher);
                            break;
                    }
                }
            }
        });
    }

    private void initAddTextPanel() {
        final RelativeLayout container = addTextPanel.findViewById(R.id.add_text_container);
        viewPager = container.findViewById(R.id.add_text_viewpager);
        // textInput and addTextView are the same view.
        textInput = addTextView;
        addTextView.setHandleTouchEvent(true);
        decorationAdapter = new TextEditorPagerAdapter(x(), info -> applyTextInfo(info), textInput, nightMode);
        viewPager.setAdapter(decorationAdapter);
        // A limit of 2 keeps the neighbouring pages alive while swiping.
        viewPager.setOffscreenPageLimit(2);
        TabLayout tabLayout = container.findViewById(R.id.add_text_tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        Drawable d = ResourcesCompat.getDrawable(Z(), R.drawable.ic_recent, null);
        if (nightMode) {
            int accentColor = x().getResources().getColor(R.color.bottom_normal_text);
            d = new FallbackTintDrawable(d, 0, accentColor);
        }
        // This assumes the adapter supplies at least one tab once setupWithViewPager has run.
        tabLayout.getTabAt(0).setIcon(d);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // the first tab lists recently used texts
                if (position == 0) decorationAdapter.loadRecentAsync();
                // The keyboard is hidden on every page change, not only when leaving a text page.
                InputMethodManager im = (InputMethodManager) x().getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private Point getEffectRange() {
        return new Point(animateWidget.getStartEffectIdx(), animateWidget.getEndEffectIdx());
    }

    /**
     * Wheel values are 1-based and history stores 0-based indexes, so 3..10 is recorded as 2..9.
     * If the latest history entry is not a frame action, the current range is inserted first so
     * undo can return to it.
     */
    private void applyFrameRange(Number min, Number max) {
        if(historyManager!=null && animateWidget!=null) {
            int actionType = findSelectedTool();
            if (historyManager.getCurrentType() != HistoryManager.ActionType.FRAME.getValue()) {
                if (animateWidget != null) {
                    historyManager.insertFrame(actionType, animateWidget.getStartFrameIdx(), animateWidget.getEndFrameIdx());
                }
            }
            historyManager.insertFrame(actionType, min.intValue()-1, max.intValue()-1);
        }
    }

    /**
     * The labels keep the 1-based wheel values, while the widget receives 0-based indexes.
     */
    private void setFrameRange(Number min, Number max) {
        frameStartText.setText(String.valueOf(min));
        endFrameText.setText(String.valueOf(max));
        animateWidget.setStartFrameIdx(min.intValue()-1);
        animateWidget.setEndFrameIdx(max.intValue()-1);
        animateWidget.updatePreview();
    }
    private Point getFrameRange() {
        return new Point(animateWidget.getStartFrameIdx(), animateWidget.getEndFrameIdx());
    }

    /**
     * Same pattern as applyFrameRange. The current remove-background range becomes the baseline
     * when the last entry was another action type.
     */
    private void applyRemoveBgRange(Number min, Number max) {
        if(historyManager!=null) {
            if (historyManager.getCurrentType() != HistoryManager.ActionType.ERASER.getValue()) {
                if (animateWidget != null) {
                    historyManager.insertEraser(animateWidget.getStartRemoveBgId(), animateWidget.getEndRemoveBgId(), "");
                }
            }
            historyManager.insertEraser(min.intValue() - 1, max.intValue() - 1, "");
        }
    }
    private void setRemoveBgRange(TextView start, TextView end, Number min, Number max) {
        start.setText(String.valueOf(min));
        end.setText(String.valueOf(max));
        animateWidget.setStartRemoveBgId(min.intValue()-1);
        animateWidget.setEndRemoveBgId(max.intValue()-1);
        animateWidget.updatePreview();
    }
    private Point getRemoveBgRange() {
        return new Point(animateWidget.getStartRemoveBgId(), animateWidget.getEndRemoveBgId());
    }

    /**
     * The sticker view draws inside the widget's rect and follows its frame updates. Nothing
     * happens if either view is missing.
     */
    private void syncStickerWidget(){
        if(animateWidget!=null && stickerView!=null){
            stickerView.setDrawRect(animateWidget.getDrawRect());
            animateWidget.setOnFrameUpdate(stickerView.getOnFrameUpdate());
        }
    }

    /**
     * History is written only when enableRecord is set and path is non-null. A baseline entry is
     * inserted first unless the last entry was already a sticker action. deco is released on every
     * path, so callers must not use it afterwards.
     */
    private void updateStickerState(Decoration deco, String path, boolean enableRecord){
        gridAdapter.notifyDataSetChanged();
        updateDecoMenu();
        if(enableRecord){
            if (historyManager != null) {
                if(path != null) {
                    if(historyManager.getCurrentType() != HistoryManager.ActionType.STICKER.getValue() && historyManager.getCurrentType() != HistoryManager.ActionType.STICKER_TEXT.getValue()){
                        historyManager.insertSticker(path);
                    }
                    // The whole sticker set is serialized, not just deco. It is stored as a text
                    // entry when deco carries text info.
                    String jsonTarget = stickerView.serializeStickers();
                    if(deco.getTextInfo()!=null){
                        historyManager.insertStickerText(jsonTarget);
                    }
                    else{
                        historyManager.insertSticker(jsonTarget);
                    }

                }
            }}
        deco.release();
    }

    /**
     * Appends frames of one source type after the existing ones. Each branch caps the count so the
     * list never grows past AppUtils.frameSize. With 8 slots left and 10 images selected, count is
     * 8 and the last 2 are dropped.
     */
    private void addMediaItems(int type, long startTime, long endTime) {
        if (bitmapInfos == null) {
            return;
        }
        // The frame list is serialized before anything is appended, and only when it has entries,
        // so cachedFramesJson keeps the last non-empty state.
        if (historyManager != null && gson != null && bitmapInfos.size() > 0) {
            cachedFramesJson = gson.toJson(bitmapInfos);
        }
        int size = bitmapInfos.size();
        long currentTimeMillis = System.currentTimeMillis();
        if (type == 4361) {
            try {
                pl.droidsonroids.gif.b_2 gif = new pl.droidsonroids.gif.b_2(AppUtils.openGifSource(x(), selectedUris.get(0)));
                // A source with no frames is rejected here, which also keeps the delay division
                // below from dividing by zero.
                if (gif.e() <= 0) {
                    Toast.makeText(x(), R.string.unsupported_files, Toast.LENGTH_LONG).show();
                    return;
                }
                if (size == 0) {
                    // start the duration wheel at the GIF's own frame delay
                    try {
                        // A 1000 ms GIF with 20 frames gives 50 ms per frame, and the wheel gets
                        // 5.0. This runs only when the list was empty, so adding to existing
                        // frames keeps their timing.
                        int frameDelay = gif.getDuration() / gif.e();
                        controlsWheel.setSelectedItem(AppUtils.toWheelIndex(frameDelay / 10.0f));
                    } catch (Exception e) {
                        AppUtils.logException(e);
                    }
                }
                int total = gif.e() + size;
                int count;
                if (total > AppUtils.frameSize) {
                    count = AppUtils.frameSize - size;
                } else {
                    count = gif.e();
                }
                if (total > AppUtils.frameSize) {
                    // The message shows how many frames were accepted, not the limit.
                    String text = Z().getString(R.string.maximum_number_of_items_reached, count);
                    Toast.makeText(x(), text, Toast.LENGTH_LONG).show();
                }
                bitmapAdapter.setTotalCount(count);
                gif.g();
                // Returning here leaves setTotalCount applied but adds no items and never reaches
                // startLoading.
                if (!isReadyToLoad()) {
                    return;
                }
                // Every GIF frame shares the same URI. Ids are currentTimeMillis plus the loop
                // index, so they are unique within one batch.
                for (int i = 0; i < count; i++) {
                    BitmapInfo info = new BitmapInfo(selectedUris.get(0));
                    info.setId(i + currentTimeMillis);
                    bitmapInfos.add(info);
                }
                bitmapAdapter.loadGif(selectedUris.get(0), size, size, 4361);
            } catch (IOException e) {
                AppUtils.logException(e);
            }
        } else if (type == 4359) {
            int total = selectedUris.size() + size;
            int count;
            if (total > AppUtils.frameSize) {
                count = AppUtils.frameSize - size;
            } else {
                count = selectedUris.size();
            }
            bitmapAdapter.setTotalCount(count);
            if (!isReadyToLoad()) {
                return;
            }
            for (int i = 0; i < count; i++) {
                BitmapInfo info = new BitmapInfo(selectedUris.get(i));
                info.setId(i + currentTimeMillis);
                bitmapInfos.add(info);
                // The target index size + i puts each image after the frames that were already
                // present.
                bitmapAdapter.loadImage(info.getUri(), size + i, 4359);
            }
        } else if (type == 4360) {
            int total = selectedUris.size() + size;
            int count;
            if (total > AppUtils.frameSize) {
                count = AppUtils.frameSize - size;
            } else {
                count = selectedUris.size();
            }
            bitmapAdapter.setTotalCount(count);
            if (!isReadyToLoad()) {
                return;
            }
            for (int i = 0; i < count; i++) {
                BitmapInfo info = new BitmapInfo(selectedUris.get(i));
                info.setId(i + currentTimeMillis);
                bitmapInfos.add(info);
                bitmapAdapter.loadImage(info.getUri(), size + i, 4360);
            }
        } else if (type == 4372) {
            int count = AppUtils.frameSize;
            long range = endTime - startTime;
            // keep at least 15 ms between extracted video frames
            if ((int) ((float) range / count) < 15L) {
                // With a 600 ms range and a cap of 100, spacing would be 6 ms, so count becomes
                // 600 / 15 = 40. A range under 15 ms gives no frames at all.
                count = (int) (range / 15L);
            }
            bitmapAdapter.setTotalCount(count);
            for (int i = 0; i < count; i++) {
                BitmapInfo info = new BitmapInfo(selectedUris.get(0));
                info.setId(i + currentTimeMillis);
                bitmapInfos.add(info);
            }
            bitmapAdapter.loadVideo(selectedUris.get(0), size, 4372, startTime, endTime);
        }
        // Reached by every branch that did not return early, including a type that matched none of
        // them.
        bitmapAdapter.startLoading();
    }
}
