/*
 * Runs a quick-edit screen for one GIF. It opens the first selected URI on a background thread,
 * previews it in a GifImageView, and lets the user change frame timing, rotation and flips, output
 * scale and play direction before handing these choices to the export dialog. Each preview frame
 * is drawn by a Transform through previewMatrix, which the rotate, flip and scale controls edit in
 * place and which the draw callback rescales to fit the current rotation. Playback does not use
 * the drawable's own animation: playHandler seeks the drawable to frameOrder[frameIndex] on a
 * timer, and the draw callback advances frameIndex, with frameReady passing the turn between them.
 * The frame order and the orientation mask are built while loading, so playback, direction changes
 * and saving all depend on loading having finished.
 */
package com.media.zatashima.studio.editor;

import android.animation.Animator;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.media.zatashima.studio.R;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.controller.ExportDialogs;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.video.utils.TimeFormat;
import com.media.zatashima.studio.view.SelectableTintDrawable;
import com.media.zatashima.studio.view.TwoColorTintDrawable;
import com.media.zatashima.studio.view.ruler.ManualControlsWheel;
import com.media.zatashima.studio.view.seekbar.control.DiscreteSeekBar;

import java.io.File;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import pl.droidsonroids.gif.transforms.Transform;

/**
 * Extends BaseMenuFragment, whose bottom-bar, sub-menu and menu-enable callbacks are overridden
 * below; nightMode, read in styleBottomIcons and saveGif, is inherited from it.
 */
public class QuickEditFragment extends BaseMenuFragment{

    /**
     * URIs passed in the "selected_list" argument; only the first one is loaded.
     */
    private ArrayList<Uri> selectedUris;
    /**
     * Set on the loader thread and read on the UI thread afterwards; it is recycled and nulled in
     * onDestroyView, which is why several callbacks check it before use.
     */
    private GifDrawable gifDrawable = null;
    /**
     * A 3x3 marker image that gets the same rotations and flips as the preview, through
     * maskMatrix, and is sampled in saveGif to read back the net orientation.
     */
    private Bitmap maskBitmap;
    /**
     * Mean milliseconds per frame (total duration over frame count); 0 means not yet computed, and
     * the speed wheel fills it in lazily.
     */
    private float frameDuration = 0;
    private GifImageView gifPreview;
    private DiscreteSeekBar scaleSeekBar;
    /**
     * Factor of the last user-set scale-bar value (value / 100); each new value is applied to
     * previewMatrix as a ratio to this one, so the matrix carries only the latest factor.
     */
    private float previewScale = 1f;
    private RelativeLayout controlBar;
    private ImageView controlButton;
    private TextView countText;
    private TextView totalText;
    private TextView durationText;
    private ManualControlsWheel speedWheel;
    private DiscreteSeekBar controlSeekBar;
    /**
     * Center of the GIF in its own pixels, set after loading; it is the pivot for every rotate,
     * flip and scale applied to previewMatrix.
     */
    private final Point previewCenter = new Point();
    /**
     * 1 is forward, 0 is there-and-back, -1 is backward, as read by rebuildFrameOrder and
     * updateDirectionButtons.
     */
    private int playDirection = 1;
    private int imageWidth;
    private int imageHeight;
    /**
     * Debounces seeks from the control seek bar; built in bindControlBar with handleSeekMessage as
     * its callback.
     */
    private Handler previewHandler;
    /**
     * True while a sub-menu is open; it picks the control bar's gray background and decides
     * whether a panel button animates the bar height or only swaps panels.
     */
    private boolean subMenuOpen = false;
    /**
     * Toggled by the flip buttons; saveGif uses these two flags only when the mask sample matches
     * no known channel order.
     */
    private boolean flipHorizontal;
    private boolean flipVertical;
    /**
     * Maps the raw frame bitmap onto the preview canvas and holds rotation, flips, the fit
     * correction and the scale-bar factor together; it is reset on load and on reset.
     */
    private final Matrix previewMatrix = new Matrix();
    /**
     * Gets the same rotations and flips as previewMatrix, but about the origin and without
     * scaling, so the 3x3 mask always sits in one quadrant around the origin when saveGif samples
     * it.
     */
    private final Matrix maskMatrix = new Matrix();
    private HorizontalScrollView mainScroll;
    private LinearLayout mainButtons;
    private FrameLayout speedSubMenu;
    private FrameLayout rotateSubMenu;
    private FrameLayout scaleSubMenu;
    private FrameLayout directionSubMenu;
    /**
     * Net clockwise rotation in degrees, kept between -270 and 270 by the wrap in
     * onSubMenuOnClick.
     */
    private float rotation = 0;
    /**
     * Fit scale of the unrotated image in the preview container; it is the baseline that the draw
     * callback compares the rotated fit against.
     */
    private float fitScale = 1f;
    /**
     * Rotation fit correction already folded into previewMatrix, as a ratio to fitScale; the draw
     * callback applies only the change from this value.
     */
    private float currentScale = 1f;
    private ImageView forwardButton;
    private ImageView backwardButton;
    private ImageView loopButton;
    private View mainBottomContainer;
    private View rootView;
    private ExportDialogs editorController;
    /**
     * Set once isMenuEnabled has navigated away, so that repeated calls do nothing.
     */
    private boolean exited = false;
    private String filePath = null;
    /**
     * A position in frameOrder, not a frame number. It is -1 before the first draw, so that draw's
     * increment lands on 0.
     */
    private int frameIndex = 0;
    private boolean playing = false;
    /**
     * Set by the draw callback once a frame has been drawn, and cleared by each playback tick that
     * seeks. A tick that finds it false only reschedules, so seeks never run ahead of drawing.
     */
    private boolean frameReady = false;
    /**
     * Frame numbers in play order for the current direction; rebuilt by rebuildFrameOrder.
     */
    private final ArrayList<Integer> frameOrder = new ArrayList<>();

    /**
     * Runs around the bar-height animation that opens a sub-menu: the main buttons stay disabled
     * until it ends, so taps during the animation start nothing.
     */
    private final Animator.AnimatorListener showSubMenuListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            setButtonsEnabled(false);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (mainScroll != null) {
                // The divider background is applied only after the bar has reached its new height.
                mainScroll.setBackgroundResource(R.drawable.bottom_bar_divider_bg);
            }

            setButtonsEnabled(true);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    /**
     * Counterpart for closing: the window color goes on at the start, while the panels are hidden
     * and subMenuOpen cleared only at the end, after which the control-bar background is refreshed
     * to match.
     */
    private final Animator.AnimatorListener hideSubMenuListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            if (mainScroll != null) {
                mainScroll.setBackgroundColor(getResources().getColor(R.color.window_bg));
            }

            setButtonsEnabled(false);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            hideSubMenus();
            updateControlBarBackground();
            setButtonsEnabled(true);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    /**
     * Draws every preview frame. Each draw advances frameIndex, wrapping to 0 past the end or
     * below zero, then corrects previewMatrix for the fit at the current rotation, and finally
     * sets frameReady for the next playback tick.
     */
    private final Transform frameListener = new Transform() {
        @Override
        public void onDraw(Canvas canvas, Paint paint, Bitmap bitmap) {
            frameIndex++;

            if (frameIndex >= frameOrder.size() || frameIndex < 0)
                frameIndex = 0;

            float newScale = computeFitScale(rotation);
            // Only the change in fit since the last draw is applied. Example: a 400x200 GIF in a
            // 400x600 area fits at 1; after a quarter turn it fits at 1.5, so this draw scales by
            // 1.5/1/1 = 1.5 and later draws by 1.5/1/1.5 = 1, until rotation changes again.
            float scale = (newScale / fitScale) / currentScale;

            AppUtils.logDebug("TAG", "scale: " + scale);
            previewMatrix.postScale(scale, scale, previewCenter.x, previewCenter.y);
            currentScale = newScale / fitScale;

            canvas.drawBitmap(bitmap, previewMatrix, paint);
            frameReady = true;
        }

        @Override
        public void onBoundsChange(Rect rect) {
        }
    };

    /**
     * Marks exactly one of the three direction buttons as selected for the current playDirection;
     * any other value returns before any button is touched.
     */
    public void updateDirectionButtons() {
        switch (playDirection) {
            case -1:
                backwardButton.setSelected(true);
                loopButton.setSelected(false);
                break;
            case 0:
                backwardButton.setSelected(false);
                loopButton.setSelected(true);
                break;
            case 1:
                backwardButton.setSelected(false);
                loopButton.setSelected(false);
                break;
            default:
                return;
        }

        forwardButton.setSelected(playDirection == 1);
    }

    /**
     * Handles a debounced seek whose what field is the 1-based seek-bar value. The drawable moves
     * to frame what - 1, and frameIndex moves to the first position holding that frame. In a
     * 5-frame loop order, value 4 picks frame 3 at position 3, not position 5.
     */
    private boolean handleSeekMessage(Message msg) {
        countText.setText(String.valueOf(msg.what));
        if (gifDrawable != null && !gifDrawable.isRecycled()) {
            gifDrawable.seekToFrame(msg.what - 1);
            seekToFrame(msg.what - 1);
        }

        return true;
    }

    /**
     * Called from the quick-save dialog; it brings back the save action that saveGif hid at its
     * start.
     */
    private void onSaveDialogClick(DialogInterface dialog, int which) {
        ((StudioActivity) getActivity()).setMenuItemVisible(R.id.action_save, true);
    }

    private void clearSubMenuState() {
    }

    private void resetSubMenuState() {
    }

    /**
     * Both the queued tick and frameReady are cleared, so nothing seeks again until startPlayback
     * sets frameReady; animate is passed on to the control-bar transition.
     */
    private void stopPlayback(boolean animate) {
        playing = false;
        frameReady = false;

        if (playHandler.hasMessages(0))
            playHandler.removeMessages(0);

        setPlayState(playing, animate);
    }

    /**
     * frameReady starts true, so the first tick seeks at once instead of waiting for a draw.
     */
    private void startPlayback() {
        playing = true;
        frameReady = true;
        playHandler.sendEmptyMessage(0);
        setPlayState(playing, true);
    }

    private void togglePlayback() {
        if (playing)
            stopPlayback(true);
        else
            startPlayback();
    }

    private void invalidateSpeedWheel() {
        if (speedWheel != null)
            speedWheel.invalidate();
    }

    private void setupScaleBar() {
        int width = getResources().getConfiguration().smallestScreenWidthDp;

        // Tablets (smallest width of at least 599 dp) get side margins of an eighth of the screen
        // width each: 1600 px gives 200 px per side.
        if (width >= 599) {
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int margin = (int) (screenWidth * 0.125f);
            scaleSubMenu.setPadding(margin, 0, margin, 0);
        } else {
            scaleSubMenu.setPadding(0, 0, 0, 0);
        }

        TextView scaleCountText = scaleSubMenu.findViewById(R.id.text_count);
        scaleCountText.setText(100 + "%(" + imageWidth + "x" + imageHeight + ")");
        // Scale changes are applied to the preview live, and they also produce the even-numbered
        // output size shown next to the percentage.
        scaleSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStartTrackingTouch(DiscreteSeekBar scaleSeekBar) {
                // With frameIndex stepped back one, the tick sent here re-seeks the current
                // position, and the draw that follows moves frameIndex forward to where it was.
                if (playing) {
                    frameIndex--;
                    playHandler.sendEmptyMessage(0);
                }
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar scaleSeekBar, int value, boolean fromUser) {
                if (!fromUser) {
                    return;
                }

                float scale = value / 100f;
                // Applied as a ratio to the previous factor, so the matrix carries a single
                // scale-bar factor: going from 100 to 50 multiplies by 0.5, then going from 50 to
                // 75 multiplies by 0.75/0.5 = 1.5.
                previewMatrix.postScale(scale / previewScale, scale / previewScale, previewCenter.x, previewCenter.y);
                previewScale = scale;

                if (gifPreview != null) {
                    // The redraw triggered next runs the draw callback, which increments
                    // frameIndex; stepping back first keeps the play position unchanged.
                    frameIndex--;
                    gifPreview.invalidate();
                }

                int outWidth = imageWidth;
                int outHeight = imageHeight;
                // An odd number of quarter turns swaps width and height; -90 also counts, since -1
                // % 2 is -1.
                if ((rotation / 90) % 2 != 0) {
                    outWidth = imageHeight;
                    outHeight = imageWidth;
                }

                // The compound assignment truncates to int, and odd results are then lowered by
                // one: 333x500 at 75% gives 249.75x375, then 249x375, and is shown as 248x374.
                outWidth *= scale;
                outHeight *= scale;
                outWidth = (outWidth % 2 != 0) ? outWidth - 1 : outWidth;
                outHeight = (outHeight % 2 != 0) ? outHeight - 1 : outHeight;

                scaleCountText.setText(value + "%(" + outWidth + "x" + outHeight + ")");
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar scaleSeekBar) {
                // Ending a drag drops any queued tick and sends one fresh tick, which leaves
                // exactly one queued while playing.
                if (playing && playHandler.hasMessages(0))
                    playHandler.removeMessages(0);
                if (playing)
                    playHandler.sendEmptyMessage(0);
            }
        });
    }

    private void setupSpeedWheel() {
        int width = getResources().getConfiguration().smallestScreenWidthDp;
        // Same tablet margins as the scale bar; on smaller screens the padding stays as the layout
        // set it.
        if (width >= 599) {
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int margin = (int) (screenWidth * 0.125f);
            speedSubMenu.setPadding(margin, 0, margin, 0);
        }

        durationText = speedSubMenu.findViewById(R.id.text_count);
        if (speedWheel != null) {
            // The wheel's steps come from AppUtils.sizeSteps, and its progress is treated as tens
            // of milliseconds by playHandler, by the speed text and by the save dialog.
            speedWheel.setValues(AppUtils.sizeSteps);
            speedWheel.setLinesCountBetweenMainDividerLines(4);
            speedWheel.setOnProgressChangeListener(new ManualControlsWheel.ProgressListener() {
                @Override
                public void onScrollStart(float value) {
                    // Ticks stop while the wheel scrolls; onScrollEnd starts them again.
                    if (playing && playHandler.hasMessages(0))
                        playHandler.removeMessages(0);
                }

                @Override
                public void onProgressChanged(float value) {
                    if (gifDrawable != null && !gifDrawable.isRecycled()) {
                        if (frameDuration == 0)
                            frameDuration = (float) gifDrawable.getDuration() / gifDrawable.getNumberOfFrames();

                        // The wheel value is in tens of milliseconds, and speed is its ratio to
                        // the file's mean frame time: a wheel value of 20 over a 100 ms mean gives
                        // 200 / 100 = 2.
                        int durationMs = (int) (value * 10);
                        float speed = durationMs / frameDuration;
                        gifDrawable.setSpeed(speed);

                        // The text shows the total time at the chosen frame time and the resulting
                        // rate: 50 frames at 40 ms format 2000 ms as the total, and 1000/40 gives
                        // 25.00 f/s.
                        String formattedTime = TimeFormat.formatTime(gifDrawable.getNumberOfFrames() * durationMs);
                        durationText.setText(getString(R.string.duration) + " " + formattedTime +
                                " - " + durationMs + "ms(" + String.format("%.2f", 1000f / durationMs) + "f/s)");
                    }
                }

                @Override
                public void onScrollEnd(float value) {
                    if (playing) {
                        // Re-seeks the drawable to the current position before ticks restart.
                        gifDrawable.seekToFrame(frameOrder.get(frameIndex));
                        playHandler.sendEmptyMessage(0);
                    }
                }
            });
        }
    }

    /**
     * Runs on the UI thread after loadGif has opened the file; startTime is when loading began. It
     * attaches the drawable through the draw transform, records size, center and fit scale, syncs
     * the speed wheel and its text to the file's timing, builds the frame order, and reveals the
     * bottom controls no sooner than 250 ms after loading began. Any failure dismisses the busy
     * dialog, shows an error and leaves the screen.
     */
    private void onGifLoaded(long startTime) {
        try {
            gifDrawable.seekToFrame(0);
            // The transform is set before the drawable is attached, so the very first draw already
            // goes through previewMatrix and advances frameIndex from -1 to 0.
            gifDrawable.setTransform(frameListener);
            gifPreview.setImageDrawable(gifDrawable);
            gifDrawable.seekToFrame(0);
            gifPreview.setVisibility(View.VISIBLE);
            imageWidth = gifDrawable.getIntrinsicWidth();
            imageHeight = gifDrawable.getIntrinsicHeight();
            previewCenter.set(imageWidth / 2, imageHeight / 2);
            gifPreview.measure(0, 0);
            // Computed at angle 0 as the unrotated baseline that the draw callback later divides
            // by.
            fitScale = computeFitScale(0);
            frameDuration = (float) gifDrawable.getDuration() / gifDrawable.getNumberOfFrames();
            // The wheel works in tens of milliseconds. The nearest step is taken, so that a save
            // with the speed untouched keeps the GIF's timing: 105.7 ms gives 11. The text below
            // multiplies back, showing 110ms and 100/11 = 9.09 f/s.
            int durationMs = Math.round(frameDuration / 10f);
            speedWheel.setSelectedItem(AppUtils.findNearestSizeIndex(frameDuration / 10f));

            String formattedTime = TimeFormat.formatTime(gifDrawable.getDuration());
            durationText.setText(getString(R.string.duration) + " " + formattedTime + " - "
                    + durationMs * 10 + "ms(" + String.format("%.2f", 100f / durationMs) + "f/s)");
            // Stopping the drawable's own animation leaves every frame change to playHandler's
            // seeks.
            gifDrawable.stop();

            Animation scaleUpAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_up);
            scaleUpAnim.setInterpolator(AppUtils.getInterpolator());
            scaleUpAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The seek bar gets its 1..frame-count range, and the busy dialog is
                    // dismissed, only once the controls have scaled in; the paused state shows the
                    // play button and the control bar.
                    setPlayState(false, true);
                    controlSeekBar.setMin(1);
                    controlSeekBar.setMax(gifDrawable.getNumberOfFrames());
                    controlSeekBar.setProgress(1);
                    editorController.getProgressDialog().dismiss();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            // Clears any transform left from a previous load before playback can start.
            previewMatrix.reset();
            rebuildFrameOrder();

            TextView scaleCountText = scaleSubMenu.findViewById(R.id.text_count);
            scaleCountText.setText(100 + "%(" + imageWidth + "x" + imageHeight + ")");

            // Keeps the controls from appearing sooner than 250 ms after loading began: a load
            // that took 100 ms waits another 150 ms, while one that took over 250 ms shows them at
            // once.
            long elapsed = System.currentTimeMillis() - startTime;
            if (elapsed > 250) {
                mainBottomContainer.setVisibility(View.VISIBLE);
                mainBottomContainer.startAnimation(scaleUpAnim);
            } else {
                long remaining = 250 - elapsed;
                new Handler().postDelayed(() -> showBottomContainer(scaleUpAnim), remaining);
            }

            ((StudioActivity) getActivity()).hideHackFrame(100, true);
        } catch (Exception e) {
            AppUtils.logException(e);
            editorController.getProgressDialog().dismiss();
            Toast.makeText(getActivity(), R.string.error_pay, Toast.LENGTH_LONG).show();
            // isMenuEnabled is called here to leave this screen.
            isMenuEnabled();
        }
    }

    /**
     * Deselects every main button and hides all four panels at once; the caller then reveals and
     * selects the one to show.
     */
    private void hideSubMenus() {
        for (int i = 0; i < mainButtons.getChildCount(); i++)
            mainButtons.getChildAt(i).setSelected(false);

        speedSubMenu.setVisibility(View.GONE);
        rotateSubMenu.setVisibility(View.GONE);
        scaleSubMenu.setVisibility(View.GONE);
        directionSubMenu.setVisibility(View.GONE);
        subMenuOpen = false;
    }

    /**
     * Shown on the UI thread when loadGif fails; after the error toast, isMenuEnabled leaves this
     * screen.
     */
    private void onLoadFailed() {
        // The busy dialog shown before this screen opened would otherwise stay up.
        editorController.getProgressDialog().dismiss();
        Toast.makeText(getActivity(), R.string.error_pay, Toast.LENGTH_LONG).show();
        isMenuEnabled();
    }

    /**
     * Runs on the loader thread: it resolves the first URI to a file path, opens it, then hands
     * off to the UI thread. Any failure to resolve or open the file is reported through
     * onLoadFailed on the UI thread.
     */
    private void loadGif(long startTime) {
        try {
            filePath = AppUtils.getRealPathFromUri(getActivity(), selectedUris.get(0));
            gifDrawable = new GifDrawable(filePath);
            // -1 so that the first draw's increment gives position 0.
            frameIndex = -1;

            // A 3x3 mask: white top-left, red top-right, green bottom-left, blue bottom-right,
            // transparent elsewhere; saveGif reads the order of these four after maskMatrix has
            // been applied.
            maskBitmap = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
            int[] maskPixels = new int[]{0xFFFFFFFF, 0, 0xFFFF0000, 0, 0, 0, 0xFF00FF00, 0, 0xFF0000FF};
            maskBitmap.setPixels(maskPixels, 0, 3, 0, 0, 3, 3);

            // Views may only be touched on the UI thread, so the rest of setup is posted there.
            getActivity().runOnUiThread(() -> onGifLoaded(startTime));
        } catch (Exception e) {
            AppUtils.logException(e);
            getActivity().runOnUiThread(this::onLoadFailed);
        }
    }

    /**
     * Fits four main buttons across the visible width. Wider screens (at least 599 dp wide) first
     * give up an eighth of the screen on each side: 1600 px gives 200 px margins and (1600 - 400)
     * / 4 = 300 px buttons, while a 1080 px phone gives 270 px buttons.
     */
    private void sizeMainButtons() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int buttonWidth;

        int width = getResources().getConfiguration().screenWidthDp;
        if (width >= 599) {
            int margin = (int) (getResources().getDisplayMetrics().widthPixels * 0.125f);
            buttonWidth = (int) ((screenWidth - (margin * 2)) / 4f);
            mainButtons.setPadding(margin, 0, margin, 0);
        } else
            buttonWidth = (int) (screenWidth / 4f);

        mainScroll.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        for (int i = 0; i < mainButtons.getChildCount(); i++) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mainButtons.getChildAt(i).getLayoutParams();
            lp.width = buttonWidth;
            mainButtons.getChildAt(i).setLayoutParams(lp);
        }
    }

    /**
     * Wraps the top compound drawable (index 1) of each main-button label in
     * SelectableTintDrawable with the active color. In night mode the rotate and flip icons get
     * TwoColorTintDrawable with white as the second color instead.
     */
    private void styleBottomIcons() {
        TextView speedText = rootView.findViewById(R.id.bottom_q_edit_speed_txt);
        TextView rotateText = rootView.findViewById(R.id.bottom_q_edit_rotate_txt);
        TextView scaleText = rootView.findViewById(R.id.bottom_q_edit_scale_txt);
        TextView resetText = rootView.findViewById(R.id.bottom_q_edit_reset_txt);
        TextView directionText = rootView.findViewById(R.id.bottom_q_direction_txt);
        ImageView flipHImg = rootView.findViewById(R.id.crop_flip_h_txt);
        ImageView flipVImg = rootView.findViewById(R.id.crop_flip_v_txt);
        ImageView rotateCcwImg = rootView.findViewById(R.id.crop_rotate_ccw_txt);
        ImageView rotateCwImg = rootView.findViewById(R.id.crop_rotate_cw_txt);

        int activeColor = getResources().getColor(R.color.active_color);
        Drawable speedIcon = new SelectableTintDrawable(speedText.getCompoundDrawables()[1], activeColor);
        speedText.setCompoundDrawablesWithIntrinsicBounds(null, speedIcon, null, null);

        Drawable rotateIcon = new SelectableTintDrawable(rotateText.getCompoundDrawables()[1], activeColor);
        rotateText.setCompoundDrawablesWithIntrinsicBounds(null, rotateIcon, null, null);

        Drawable scaleIcon = new SelectableTintDrawable(scaleText.getCompoundDrawables()[1], activeColor);
        scaleText.setCompoundDrawablesWithIntrinsicBounds(null, scaleIcon, null, null);

        Drawable resetIcon = new SelectableTintDrawable(resetText.getCompoundDrawables()[1], activeColor);
        resetText.setCompoundDrawablesWithIntrinsicBounds(null, resetIcon, null, null);

        Drawable directionIcon = new SelectableTintDrawable(directionText.getCompoundDrawables()[1], activeColor);
        directionText.setCompoundDrawablesWithIntrinsicBounds(null, directionIcon, null, null);

        if (nightMode) {
            int whiteColor = getActivity().getResources().getColor(R.color.white);

            TwoColorTintDrawable rotateCwDrawable = new TwoColorTintDrawable(rotateCwImg.getDrawable(), activeColor, whiteColor);
            TwoColorTintDrawable rotateCcwDrawable = new TwoColorTintDrawable(rotateCcwImg.getDrawable(), activeColor, whiteColor);
            TwoColorTintDrawable flipVDrawable = new TwoColorTintDrawable(flipVImg.getDrawable(), activeColor, whiteColor);
            TwoColorTintDrawable flipHDrawable = new TwoColorTintDrawable(flipHImg.getDrawable(), activeColor, whiteColor);

            rotateCwImg.setImageDrawable(rotateCwDrawable);
            rotateCcwImg.setImageDrawable(rotateCcwDrawable);
            flipVImg.setImageDrawable(flipVDrawable);
            flipHImg.setImageDrawable(flipHDrawable);
        } else {
            Drawable rotateCwDrawable = new SelectableTintDrawable(rotateCwImg.getDrawable(), activeColor);
            Drawable rotateCcwDrawable = new SelectableTintDrawable(rotateCcwImg.getDrawable(), activeColor);
            Drawable flipVDrawable = new SelectableTintDrawable(flipVImg.getDrawable(), activeColor);
            Drawable flipHDrawable = new SelectableTintDrawable(flipHImg.getDrawable(), activeColor);

            rotateCwImg.setImageDrawable(rotateCwDrawable);
            rotateCcwImg.setImageDrawable(rotateCcwDrawable);
            flipVImg.setImageDrawable(flipVDrawable);
            flipHImg.setImageDrawable(flipHDrawable);
        }

        Drawable backwardIcon = new SelectableTintDrawable(backwardButton.getDrawable(), activeColor);
        backwardButton.setImageDrawable(backwardIcon);

        Drawable loopIcon = new SelectableTintDrawable(loopButton.getDrawable(), activeColor);
        loopButton.setImageDrawable(loopIcon);

        Drawable forwardIcon = new SelectableTintDrawable(forwardButton.getDrawable(), activeColor);
        forwardButton.setImageDrawable(forwardIcon);
    }

    /**
     * Binds the frame counter and seek bar inside the control bar; previewHandler is created only
     * if the bar is present.
     */
    private void bindControlBar() {
        if (controlBar != null) {
            countText = controlBar.findViewById(R.id.text_count);
            totalText = controlBar.findViewById(R.id.text_total);
            controlSeekBar = controlBar.findViewById(R.id.control_seekbar);
            controlSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onStartTrackingTouch(DiscreteSeekBar discreteSeekBar) {
                }

                @Override
                public void onProgressChanged(DiscreteSeekBar discreteSeekBar, int value, boolean fromUser) {
                    // Each user move cancels the previous pending seek and posts a new one 15 ms
                    // out, with the 1-based value as the message code, so a fast drag seeks only
                    // for its last value.
                    if (previewHandler != null && fromUser) {
                        previewHandler.removeCallbacksAndMessages(null);
                        previewHandler.sendEmptyMessageDelayed(value, 15);
                    }
                }

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar discreteSeekBar) {
                }
            });

            previewHandler = new Handler(this::handleSeekMessage);
        }
    }

    /**
     * Syncs the seek bar and counters to the current position, then animates the bar in or out
     * unless it is already in the requested state. The value shown is 1-based: position 3 of a
     * forward list shows 4. The bar scales vertically from its bottom edge.
     */
    private void animateControlBar(boolean willVisible, boolean force) {
        int currentFrameIndex = frameOrder.get(frameIndex);
        currentFrameIndex = currentFrameIndex >= 0 ? 1 + currentFrameIndex : 1;
        controlSeekBar.setProgress(currentFrameIndex);
        countText.setText(String.valueOf(controlSeekBar.getProgress()));
        totalText.setText(String.valueOf(gifDrawable.getNumberOfFrames()));
        // The text above is refreshed even when no animation is needed.
        if ((controlBar.getVisibility() == View.VISIBLE && willVisible) ||
                (controlBar.getVisibility() == View.GONE && !willVisible))
            return;

        long duration;

        Animation slideOut;
        if (willVisible) {
            slideOut = new ScaleAnimation(1f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
            duration = getResources().getInteger(R.integer.short_animation_open);
            slideOut.setDuration(duration);
            controlBar.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.divider).setVisibility(View.GONE);
        } else {
            // The bar must be visible for the shrink to be seen; it becomes GONE in the end
            // callback, which also gives its place back to the divider.
            controlBar.setVisibility(View.VISIBLE);
            slideOut = new ScaleAnimation(1f, 1f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
            duration = getResources().getInteger(R.integer.short_animation_open);
            slideOut.setDuration(duration);
            slideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    controlBar.setVisibility(View.GONE);
                    getView().findViewById(R.id.divider).setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

        controlBar.startAnimation(slideOut);
        updateControlBarBackground();
    }

    /**
     * Gray while a sub-menu is open, and the plain background otherwise.
     */
    private void updateControlBarBackground() {
        controlBar.setBackgroundResource(subMenuOpen ?
                R.drawable.control_bar_gray_bg : R.drawable.control_bar_bg);
    }

    /**
     * The control bar and the play button are both shown only while paused; playing hides them.
     */
    private void setPlayState(boolean isPlaying, boolean animate) {
        animateControlBar(!isPlaying, animate);

        if (isPlaying) {
            controlButton.setVisibility(View.GONE);
        } else {
            controlButton.setVisibility(View.VISIBLE);
            controlButton.setImageResource(R.drawable.ic_play);
        }
    }

    /**
     * Records the start time for onGifLoaded's 250 ms minimum and opens the file off the UI
     * thread.
     */
    private void startLoadingGif() {
        long startTime = System.currentTimeMillis();
        Thread loadGifThread = new Thread(() -> loadGif(startTime));
        loadGifThread.setPriority(Thread.MAX_PRIORITY);
        loadGifThread.start();
    }

    /**
     * Collects the edit for the quick-save dialog. The save action stays hidden until the dialog's
     * button brings it back, or comes back at once if space is short: the save folder must have
     * twice the source size free, so a 5 MB GIF needs 10 MB.
     */
    private void saveGif() {
        ((StudioActivity) getActivity()).setMenuItemVisible(R.id.action_save, false);

        if (!AppUtils.hasFreeSpace(AppUtils.savePath, 2 * new File(filePath).length())) {
            Toast.makeText(getActivity(), R.string.not_enough_space, Toast.LENGTH_LONG).show();
            ((StudioActivity) getActivity()).setMenuItemVisible(R.id.action_save, true);
            return;
        }

        stopPlayback(false);

        // Draws the mask through maskMatrix into a 6x6 bitmap whose origin is moved to its center;
        // any mix of quarter turns and flips about the origin leaves the 3x3 mask in one of the
        // four quadrants, fully inside the bitmap.
        Bitmap maskSampleBitmap = Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888);
        Canvas maskSampleCanvas = new Canvas();
        maskSampleCanvas.setBitmap(maskSampleBitmap);
        maskSampleCanvas.translate(3f, 3f);
        maskSampleCanvas.drawBitmap(maskBitmap, maskMatrix, null);
        int[] maskPixels = new int[maskSampleBitmap.getWidth() * maskSampleBitmap.getHeight()];
        maskSampleBitmap.getPixels(maskPixels, 0, maskSampleBitmap.getWidth(), 0, 0, maskSampleBitmap.getWidth(), maskSampleBitmap.getHeight());
        maskSampleBitmap.recycle();

        int index = 0;
        int[] param = new int[4];
        int indicator = -1;

        // The row-by-row order of the four colored pixels records the net orientation. Unchanged,
        // it reads white, red, green, blue, giving 1, 2, 3, 4; after one clockwise quarter turn
        // the rows read green, white, then blue, red, giving 3, 1, 4, 2.
        for (int pixel : maskPixels) {
            if (pixel != 0) {
                param[index] = colorToIndex(pixel);
                index++;
            }
        }

        // Looks the four-code sequence up in the first eight rows of AppUtils.channelOrders;
        // indicator stays -1 if no row matches.
        for (int i = 0; i < 8; i++) {
            if (param[0] == AppUtils.channelOrders[i][0] && param[1] == AppUtils.channelOrders[i][1] &&
                    param[2] == AppUtils.channelOrders[i][2] && param[3] == AppUtils.channelOrders[i][3]) {
                indicator = i;
                break;
            }
        }

        int mainAngle = (int) rotation;
        boolean mainFlipH = flipHorizontal;
        boolean mainFlipV = flipVertical;

        // For a matched row, AppUtils.transformParams supplies the angle and both flip flags;
        // otherwise the tracked rotation and flip fields are used as they are.
        if (indicator >= 0) {
            mainAngle = AppUtils.transformParams[indicator][0];
            mainFlipH = AppUtils.transformParams[indicator][1] == 1;
            mainFlipV = AppUtils.transformParams[indicator][2] == 1;
        }

        // The output size is the source size times the scale-bar factor, truncated: 500x300 at 0.5
        // gives 250x150. The speed is passed as the wheel's value.
        float sampleScaleRatio = scaleSeekBar.getProgress() / 100f;
        AppUtils.state = gifDrawable.getNumberOfFrames();
        editorController.showQuickSaveDialog(this::onSaveDialogClick, filePath,
                gifDrawable.getNumberOfFrames(), (int) speedWheel.getCurrentProgress(),
                mainFlipH, mainFlipV, sampleScaleRatio, (int) (imageWidth * sampleScaleRatio),
                (int) (imageHeight * sampleScaleRatio), mainAngle, nightMode);
    }

    private void onControlButtonClick(View view) {
        togglePlayback();
    }

    private void onSaveButtonClick(View view) {
        saveGif();
    }

    /**
     * Skips silently while the main buttons aren't bound.
     */
    private void setButtonsEnabled(boolean enabled) {
        if (mainButtons != null) {
            for (int i = 0; i < mainButtons.getChildCount(); i++) {
                View child = mainButtons.getChildAt(i);
                if (child != null)
                    child.setEnabled(enabled);
            }
        }
    }

    /**
     * Playback clock on the main thread, where message 0 is a tick. Each tick schedules the next
     * one after the wheel value × 10 ms: a value of 5 gives 50 ms. When the previous seek has been
     * drawn, it clears the queue, consumes frameReady and seeks to the frame at frameIndex;
     * otherwise it only reschedules, polling until the draw callback catches up.
     */
    private final Handler playHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                int sizeIndex = (int) (speedWheel.getCurrentProgress() * 10);
                if (frameReady) {
                    this.removeCallbacksAndMessages(null);
                    frameReady = false;

                    // The bounds check covers frameIndex being -1 after a rebuild, or stepped back
                    // by a scale-bar touch.
                    if (gifDrawable != null && !gifDrawable.isRecycled() && frameIndex < frameOrder.size() && frameIndex >= 0) {
                        int index = frameOrder.get(frameIndex);
                        gifDrawable.seekToFrame(index);
                    }
                }

                this.sendEmptyMessageDelayed(0, sizeIndex);
            }
        }
    };

    /**
     * Rebuilds the position-to-frame list for playDirection. Pending ticks are removed first, so a
     * restarted loop begins at position 0 of the new list. The loop direction appends a return
     * pass: with 5 frames, the list is 0,1,2,3,4,3,2,1; backward is 4,3,2,1,0.
     */
    private void rebuildFrameOrder(){
        if(playing && playHandler.hasMessages(0)){
            playHandler.removeMessages(0);
        }

        frameOrder.clear();

        switch (playDirection){
            case 1:
                for (int i = 0; i < gifDrawable.getNumberOfFrames(); i++) {
                    frameOrder.add(i);
                }
                break;

            case 0:
                for (int i = 0; i < gifDrawable.getNumberOfFrames(); i++) {
                    frameOrder.add(i);
                }

                // The return pass stops at frame 1, so the wrap to position 0 shows frame 0 only
                // once. With two or fewer frames it adds nothing, so 2 frames loop as 0,1.
                for (int i = gifDrawable.getNumberOfFrames() - 2; i > 0; i--) {
                    frameOrder.add(i);
                }

                break;

            case -1:
                for (int i = gifDrawable.getNumberOfFrames() - 1; i >= 0; i--) {
                    frameOrder.add(i);
                }
                break;
        }

        if(playing){
            frameIndex = -1;
            playHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Returns the scale that fits the image, at the given angle, into the preview container minus
     * the bottom bar height. When the area's width-to-height ratio is no larger than the image's,
     * width limits: 400x200 in 400x600 gives 400/400 = 1; turned a quarter, 200x400 is limited by
     * height, giving 600/400 = 1.5.
     */
    private float computeFitScale(float angle) {
        int w = imageWidth;
        int h = imageHeight;
        if ((angle / 90) % 2 != 0) {
            int t = w;
            w = h;
            h = t;
        }
        View containerView = (View) gifPreview.getParent();
        containerView.measure(0, 0);
        int containerWidth = containerView.getWidth();
        int bottomHeight = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height_main_edit);
        int containerHeight = containerView.getHeight() - bottomHeight;

        float containerRatio = containerWidth / (float) containerHeight;
        float imageRatio = w / (float) h;

        return containerRatio <= imageRatio ? containerWidth / (float) w : containerHeight / (float) h;
    }

    /**
     * Maps a mask pixel's color to its code: white 1, red 2, green 3, blue 4, and 0 for anything
     * else.
     */
    private int colorToIndex(int color) {
        switch (color) {
            case Color.RED:
                return 2;

            case Color.GREEN:
                return 3;

            case Color.BLUE:
                return 4;

            case Color.WHITE:
                return 1;

            default:
                return 0;
        }
    }

    /**
     * Linear search for the first position holding the given frame. In loop order a frame can
     * appear twice, and the earlier position wins; with no match, frameIndex is left as it was.
     */
    private void seekToFrame(int selectedIndex) {
        for (int i = 0; i < frameOrder.size(); i++) {
            if (frameOrder.get(i) == selectedIndex) {
                frameIndex = i;
                break;
            }
        }
    }

    /**
     * Used for the delayed reveal in onGifLoaded.
     */
    private void showBottomContainer(Animation anim){
        mainBottomContainer.setVisibility(View.VISIBLE);
        mainBottomContainer.startAnimation(anim);
    }

    /**
     * Reads the selected URIs and the activity's export controller; both must be set before
     * onCreateView starts loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((StudioActivity) getActivity()).setAdVisible(AppUtils.showAds);

        setHasOptionsMenu(true);

        Bundle arguments = getArguments();
        if (arguments != null) {
            selectedUris = arguments.getParcelableArrayList("selected_list");
        }

        editorController = ((StudioActivity) getActivity()).getMenuController();
    }

    /**
     * Binds all views, then sets them up in an order the load depends on: the seek bar, the
     * speed-wheel text and the scale panel must be ready before startLoadingGif, because
     * onGifLoaded writes to them when the background load finishes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.quick_edit_fragment, container, false);
        mainScroll = rootView.findViewById(R.id.main_btn_scroll);
        mainButtons = rootView.findViewById(R.id.main_buttons);
        gifPreview = rootView.findViewById(R.id.gif_preview);
        controlButton = rootView.findViewById(R.id.controlBtn);
        controlButton.setOnClickListener(clickListener);
        gifPreview.setOnClickListener(clickListener);
        speedSubMenu = rootView.findViewById(R.id.q_edit_sub_menu_speed);
        rotateSubMenu = rootView.findViewById(R.id.q_edit_sub_menu_rotate);
        scaleSubMenu = rootView.findViewById(R.id.q_edit_sub_menu_scale);
        speedWheel = speedSubMenu.findViewById(R.id.speed_seekbar);
        scaleSeekBar = scaleSubMenu.findViewById(R.id.scale_seekbar);
        controlBar = rootView.findViewById(R.id.control_bar);
        forwardButton = rootView.findViewById(R.id.q_direction_forward);
        backwardButton = rootView.findViewById(R.id.q_direction_backward);
        loopButton = rootView.findViewById(R.id.q_direction_loop);
        mainBottomContainer = rootView.findViewById(R.id.main_bottom_container);
        directionSubMenu = rootView.findViewById(R.id.q_edit_sub_menu_direction);

        styleBottomIcons();
        sizeMainButtons();
        bindControlBar();
        setupScaleBar();
        setupSpeedWheel();
        startLoadingGif();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The drawable is detached from the view before it is recycled, and the mask bitmap is
        // released too; after this, gifDrawable is null.
        super.onDestroyView();

        if (gifPreview != null)
            gifPreview.setImageDrawable(null);
        gifPreview = null;

        if (gifDrawable != null && !gifDrawable.isRecycled()) {
            gifDrawable.recycle();
        }
        gifDrawable = null;
        AppUtils.recycleBitmap(maskBitmap);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pauses playback without the control-bar animation; any error is only logged.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (playing)
                stopPlayback(false);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * The save action uses a custom action view, so its click has to be wired here and does not
     * arrive through onOptionsItemSelected.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        LinearLayout saveButton = (LinearLayout) menu.findItem(R.id.action_save).getActionView();
        saveButton.setOnClickListener(this::onSaveButtonClick);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Both the preview and the play button toggle playback.
     */
    private final View.OnClickListener clickListener = this::onControlButtonClick;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ((StudioActivity) getActivity()).setupSaveActionBar();
    }

    /**
     * Each of the four panel buttons toggles its sub-menu. Closing an open panel runs the height
     * animation with hideSubMenuListener, which hides the panels when it ends. Opening runs the
     * height animation with showSubMenuListener only when no panel was open, passing the two
     * heights in the reverse order of closing. The panels are then swapped, and the chosen one is
     * revealed at the button's horizontal center. Reset restores every setting; errors are logged,
     * not thrown.
     */
    @Override
    public void onBottomBarOnClick(View v) {
        try {
            int bigAreaHeight = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height_main_edit);
            int mainHeight = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height);

            switch (v.getId()) {
                case R.id.bottom_q_edit_speed:
                    if (speedSubMenu.getVisibility() == View.VISIBLE) {
                        if (subMenuOpen) {
                            AppUtils.animateHeightWithListener(mainButtons, mainHeight,
                                    bigAreaHeight, hideSubMenuListener);
                            clearSubMenuState();
                        } else {
                            // A visible panel without subMenuOpen is hidden at once, with no
                            // height change.
                            hideSubMenus();
                        }

                        v.setSelected(false);
                    } else {
                        if (!subMenuOpen) {
                            AppUtils.animateHeightWithListener(mainButtons, bigAreaHeight,
                                    mainHeight, showSubMenuListener);
                            resetSubMenuState();
                        }

                        hideSubMenus();
                        int[] position = new int[2];
                        v.getLocationOnScreen(position);
                        AppUtils.revealViewAt(speedSubMenu, position[0] + v.getWidth() / 2);

                        v.setSelected(true);
                        // The wheel is invalidated again 150 ms later, after the reveal has begun.
                        if (speedWheel != null)
                            speedWheel.postDelayed(this::invalidateSpeedWheel, 150);
                        subMenuOpen = true;
                    }

                    break;

                case R.id.bottom_q_edit_rotate:
                    if (rotateSubMenu.getVisibility() == View.VISIBLE) {
                        if (subMenuOpen) {
                            AppUtils.animateHeightWithListener(mainButtons, mainHeight,
                                    bigAreaHeight, hideSubMenuListener);
                            clearSubMenuState();
                        } else
                            hideSubMenus();

                        v.setSelected(false);
                    } else {
                        if (!subMenuOpen) {
                            AppUtils.animateHeightWithListener(mainButtons, bigAreaHeight,
                                    mainHeight, showSubMenuListener);
                            resetSubMenuState();
                        }

                        hideSubMenus();
                        int[] position = new int[2];
                        v.getLocationOnScreen(position);
                        AppUtils.revealViewAt(rotateSubMenu, position[0] + v.getWidth() / 2);

                        v.setSelected(true);
                        subMenuOpen = true;
                    }

                    break;

                case R.id.bottom_q_edit_scale:
                    if (scaleSubMenu.getVisibility() == View.VISIBLE) {
                        if (subMenuOpen) {
                            AppUtils.animateHeightWithListener(mainButtons, mainHeight, bigAreaHeight,
                                    hideSubMenuListener);
                            clearSubMenuState();
                        } else
                            hideSubMenus();

                        v.setSelected(false);
                    } else {
                        if (!subMenuOpen) {
                            AppUtils.animateHeightWithListener(mainButtons, bigAreaHeight, mainHeight,
                                    showSubMenuListener);
                            resetSubMenuState();
                        }

                        hideSubMenus();
                        int[] position = new int[2];
                        v.getLocationOnScreen(position);
                        AppUtils.revealViewAt(scaleSubMenu, position[0] + v.getWidth() / 2);
                        v.setSelected(true);
                        subMenuOpen = true;
                    }

                    break;

                case R.id.bottom_q_direction:
                    if (directionSubMenu.getVisibility() == View.VISIBLE) {
                        if (subMenuOpen) {
                            AppUtils.animateHeightWithListener(mainButtons, mainHeight,
                                    bigAreaHeight, hideSubMenuListener);
                            clearSubMenuState();
                        } else {
                            hideSubMenus();
                        }

                        v.setSelected(false);
                    } else {
                        if (!subMenuOpen) {
                            AppUtils.animateHeightWithListener(mainButtons, bigAreaHeight,
                                    mainHeight, showSubMenuListener);
                            resetSubMenuState();
                        }

                        hideSubMenus();
                        // The direction panel is revealed without a tap position, and its buttons
                        // are synced to playDirection.
                        AppUtils.revealView(directionSubMenu);

                        v.setSelected(true);
                        subMenuOpen = true;
                        updateDirectionButtons();
                    }

                    break;

                case R.id.bottom_q_edit_reset:
                    for (int i = 0; i < mainButtons.getChildCount(); i++) {
                        View child = mainButtons.getChildAt(i);
                        child.setSelected(false);
                    }

                    if (subMenuOpen) {
                        AppUtils.animateHeightWithListener(mainButtons, mainHeight, bigAreaHeight,
                                hideSubMenuListener);
                        clearSubMenuState();
                    } else
                        hideSubMenus();

                    // Restores the wheel to the file's own timing (the step nearest the mean frame
                    // time in tens of milliseconds) and sets the drawable's speed back to 1.
                    speedWheel.setSelectedItem(AppUtils.findNearestSizeIndex(frameDuration / 10f));
                    controlSeekBar.setProgress(1);
                    gifDrawable.setSpeed(1);
                    scaleSeekBar.setProgress(100);
                    // All preview transforms go back to none: rotation, the scale-bar factor and
                    // the fit correction are reset, both matrices are cleared, and fitScale is
                    // recomputed for angle 0.
                    rotation = 0;
                    previewScale = 1;
                    fitScale = computeFitScale(0);
                    currentScale = 1;
                    maskMatrix.reset();
                    previewMatrix.reset();
                    playDirection = 1;
                    rebuildFrameOrder();

                    if (gifPreview != null) {
                        gifDrawable.seekToFrame(0);
                        gifPreview.invalidate();
                    }

                    // Set to 0 after the rebuild, which sets -1 when playback is running.
                    frameIndex = 0;

                    stopPlayback(false);
                    break;
            }

            // Runs after every case. When a panel is closing with animation, subMenuOpen is still
            // true here, so hideSubMenuListener refreshes the background again once the animation
            // ends.
            updateControlBarBackground();
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public void refreshMenu() {
    }

    /**
     * Leaves this screen once: it resets the drawable, clears the fragment navigator and loads the
     * activity's current mode with the spinner index saved as "current_screen". Later calls do
     * nothing, and the result is always true.
     */
    @Override
    public boolean isMenuEnabled() {
        if (!exited) {
            if (gifDrawable != null && !gifDrawable.isRecycled()) {
                gifDrawable.reset();
            }

            ((StudioActivity) getActivity()).getFragmentNavigator().reset();
            Bundle savedState = new Bundle();
            savedState.putInt("current_screen", ((StudioActivity) getActivity()).getSpinnerIndex());
            ((StudioActivity) getActivity()).loadFragment(((StudioActivity) getActivity()).getCurrentMode(), savedState);
            exited = true;
        }

        return true;
    }

    @Override
    public void onActionBarClick(View v) {
    }

    /**
     * Handles rotate, flip and direction taps, then redraws the preview so that the draw callback
     * applies the new matrix and refits for the new rotation.
     */
    @Override
    public void onSubMenuOnClick(View v) {
        switch (v.getId()) {
            case R.id.q_edit_sub_rotate_cw:
                // Rotation wraps only at ±360, so it stays within -270..270: 270 + 90 gives 0, and
                // -270 - 90 gives 0.
                rotation += 90; //clockwise
                if (rotation >= 360)
                    rotation -= 360;

                AppUtils.logDebug("TAG", "Rotate: " + rotation);
                // The preview turns about the image center, while the mask turns about the origin,
                // which keeps it in one quadrant for saveGif's sample.
                previewMatrix.postRotate(90f, previewCenter.x, previewCenter.y);
                maskMatrix.postRotate(90f);
                break;

            case R.id.q_edit_sub_rotate_ccw:
                rotation -= 90; //ccw
                if (rotation <= -360)
                    rotation += 360;

                AppUtils.logDebug("TAG", "Rotate: " + rotation);
                previewMatrix.postRotate(-90f, previewCenter.x, previewCenter.y);
                maskMatrix.postRotate(-90f);
                break;

            case R.id.q_edit_sub_flip_v:
                // Negates x in both matrices, pivoting the preview at the image center, and
                // toggles flipVertical.
                previewMatrix.postScale(-1f, 1f, previewCenter.x, previewCenter.y);
                maskMatrix.postScale(-1f, 1f);
                flipVertical = !flipVertical;
                break;

            case R.id.q_edit_sub_flip_h:
                // Negates y in both matrices, pivoting the preview at the image center, and
                // toggles flipHorizontal.
                previewMatrix.postScale(1f, -1f, previewCenter.x, previewCenter.y);
                maskMatrix.postScale(1f, -1f);
                flipHorizontal = !flipHorizontal;
                break;

            case R.id.q_direction_backward:
                // Choosing the current direction again returns early, skipping the rebuild and the
                // redraw.
                if(playDirection == -1)
                    return;

                playDirection = -1;
                updateDirectionButtons();
                rebuildFrameOrder();
                break;

            case R.id.q_direction_loop:
                if(playDirection == 0)
                    return;

                playDirection = 0;
                updateDirectionButtons();
                rebuildFrameOrder();
                break;

            case R.id.q_direction_forward:
                if(playDirection == 1)
                    return;

                playDirection = 1;
                updateDirectionButtons();
                rebuildFrameOrder();
                break;
        }

        if (gifPreview != null)
            gifPreview.invalidate();
    }
}
