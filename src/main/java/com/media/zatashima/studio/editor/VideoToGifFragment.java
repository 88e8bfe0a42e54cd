/*
 * Shows a selected video in a full-screen dialog so the user can preview it, choose a start and
 * end time, and export that range as a GIF. onCreateView binds the views and listeners and gives
 * the first URI to the VideoView. When the player is prepared, onPrepared sizes the video, fills
 * the seek bar and info panel, and builds the trimmer with ten timeline thumbnails. startPosition
 * and endPosition, in milliseconds, are shared by the trimmer, the play toggle, the progress loop
 * and the export button. Banner and interstitial ads load alongside, and onDestroyView stops the
 * loop and recycles the cached thumbnails.
 */
package com.media.zatashima.studio.editor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.controller.ExportController;
import com.media.zatashima.studio.controller.RemoteConfigManager;
import com.media.zatashima.studio.model.RateUsHelper;
import com.media.zatashima.studio.utils.ScreenUtils;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.video.listener.RangeSeekBarListener;
import com.media.zatashima.studio.video.utils.TimeFormat;
import com.media.zatashima.studio.video.utils.ThumbnailExtractor;
import com.media.zatashima.studio.video.widget.RangeSeekBarView;
import com.media.zatashima.studio.view.NonCrashImageView;
import com.media.zatashima.studio.view.MaxHeightFrameLayout;
import com.media.zatashima.studio.view.seekbar.control.DiscreteSeekBar;

import java.io.File;
import java.util.ArrayList;

public class VideoToGifFragment extends BaseAdDialog {

    // UI Controls
    private View rootView;
    private VideoView videoView;
    private RelativeLayout controlBar;
    private ImageView playButton;
    private DiscreteSeekBar controlSeekBar;
    private TextView countText;
    private View adsFullContainer;
    private FrameLayout playContainer;

    // Data
    private ArrayList<Uri> selectedUris;
    /**
     * Filesystem path resolved from the first selected URI; it is used for playback, for the file
     * details and as the export source.
     */
    private String videoPath;
    /**
     * Full video length in ms, set in onPrepared before setupTrimmer, which needs it to map thumb
     * pixels to time.
     */
    private int durationMs;
    /**
     * Trim start in ms. It starts at 0, and the trimmer's thumb 0 changes it through toTimeMs.
     */
    private int startPosition;
    /**
     * Trim end in ms. It starts at durationMs, and the progress loop rewinds and pauses once the
     * playback position passes it.
     */
    private int endPosition;

    // Trim handling
    private final ArrayList<Bitmap> frameBitmaps = new ArrayList<>();
    private LinearLayout timeLineLayout;
    private TextView startText;
    private TextView endText;
    /**
     * Pixel width of the trim bar: screen width less a 48 dp margin. It is the denominator in
     * toTimeMs.
     */
    private int trimWidthPx;

    // Handler for updating the seek bar during playback
    private Handler progressHandler;
    /**
     * Player handed to onPrepared. setupSeekBar and showVideoInfo read its duration and size, and
     * onDestroyView releases it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Play state recorded when a seek-bar drag begins or a trim thumb moves, so playback resumes
     * afterwards only if it was playing before.
     */
    private boolean wasPlaying = false;

    // Export tool bar
    private ImageView doneButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Use the custom full screen dialog style.
        setStyle(0, R.style.FullScreenDialogStyle);

        // Retrieve arguments passed to the fragment
        Bundle args = getArguments();
        // Without arguments selectedUris stays null.
        if (args != null) {
            // selectedUris is set only when arguments exist. onCreateView reads its first entry, so at least
            // one URI must be passed under "selected_list".
            selectedUris = args.getParcelableArrayList("selected_list");
        }

        //show ad result
        try {
            // The interstitial is attempted only when a remote-config chance roll passes (default
            // 70) and the app allows a full-screen ad. Any exception is logged so an ad problem
            // does not stop the dialog from being created.
            if (AppUtils.isWithinChance(RemoteConfigManager.getInstance().getLong("video_to_gif_result_show_ads", 70)) && AppUtils.shouldShowFullScreenAd(getActivity())) {
                ((StudioActivity) getActivity()).showInterstitialOrDefault();
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.convert_video_fragment, container, false);
        videoView = rootView.findViewById(R.id.video_preview);
        playButton = rootView.findViewById(R.id.controlBtn);
        controlBar = rootView.findViewById(R.id.control_bar);
        playContainer = rootView.findViewById(R.id.play_view);
        doneButton = rootView.findViewById(R.id.done_btn);

        // The AdView must exist before setupAdsFull, because loadAds returns early when adView is
        // null.
        adView = new AdView(getActivity());
        adsFullContainer = rootView.findViewById(R.id.ads_full);

        setupAdsFull();

        // Assign click listeners
        bindListeners();

        //Prepare VideoView
        videoPath = AppUtils.getRealPathFromUri(getActivity(), selectedUris.get(0));
        // Playback starts only after the player calls onPrepared; until then durations, trim
        // values and mediaPlayer are unset.
        videoView.setVideoPath(videoPath);
        // A transparent surface format for the video surface.
        videoView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        videoView.requestFocus();

        //animation
        Animation animTopLeftBottom = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up_90);
        // The bottom and top cards slide in from opposite directions as the dialog opens.
        rootView.findViewById(R.id.bottom_card).startAnimation(animTopLeftBottom);

        Animation animTopRightBottom = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down_90);
        rootView.findViewById(R.id.top_card).startAnimation(animTopRightBottom);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {
            // Clears pending progress messages first, so no tick runs against the video view after
            // it is suspended and nulled.
            progressHandler.removeCallbacksAndMessages(null);
            videoView.suspend();
            videoView = null;
            // An exception in any step is logged and skips the steps after it in this block.
            mediaPlayer.release();

            // Recycles the thumbnails cached by onThumbnailsReady; the timeline ImageViews still
            // point at them.
            for (Bitmap bitmap : frameBitmaps) {
                AppUtils.recycleBitmap(bitmap);
            }

        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // With cancel disabled, back presses reach only the key listener below, which closes
        // through closeFragment so the rate prompt logic still runs.
        setCancelable(false);

        getDialog().setOnKeyListener((dialog, keyCode, event) -> onBackKey(dialog, keyCode, event));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set the dialog to full screen size
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Forces the dialog window to fill the screen; the style set in onCreate alone does
            // not size the window.
            dialog.getWindow().setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT
            );
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void setupAdsFull() {
        adsFullContainer.setVisibility(AppUtils.showAds ? View.GONE : View.GONE);

        // Tapping the full-screen ad area asks the activity for an interstitial.
        adsFullContainer.setOnClickListener(v -> showInterstitialAd(v));

        // Requests and shows the banner right away only when the network is reachable; otherwise
        // the banner is hidden.
        loadAds(AppUtils.isNetworkAvailable(getActivity()));
    }

    // === Assign click listeners ===
    private void bindListeners() {
        // Export GIF when done button is clicked
        doneButton.setOnClickListener(exportClickListener);

        // Close the fragment
        ImageView closeButton = rootView.findViewById(R.id.btn_close);
        // Back icon chosen by the inherited nightMode flag so it contrasts with the theme.
        closeButton.setImageResource(nightMode ? R.drawable.ic_back : R.drawable.ic_back_black);
        closeButton.setOnClickListener(v -> onCloseClick(v));

        //video view
        videoView.setOnPreparedListener(mp -> onPrepared(mp));
        videoView.setOnCompletionListener(mp -> onCompletion(mp));

        playContainer.setOnClickListener(v -> onPlayerClick(v));
        playButton.setOnClickListener(v -> onControlClick(v));

        // Progress loop on the main looper. Every message refreshes the counter in whole seconds
        // and the seek bar in ms. Message 1 while playing reposts itself every 50 ms until the
        // position passes endPosition. Then the video seeks to startPosition, togglePlayback
        // pauses it because it is still playing, and the queue is cleared. Any other message, or a
        // paused video, just clears the queue.
        progressHandler = new Handler(getActivity().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    countText.setText(TimeFormat.formatDuration(videoView.getCurrentPosition() / 1000));
                    controlSeekBar.setProgress(videoView.getCurrentPosition());

                    // Example: endPosition 4000. A tick at 3980 reposts, and the next tick at 4030
                    // rewinds to startPosition and pauses.
                    if (msg.what == 1 && videoView.isPlaying()) {
                        if (videoView.getCurrentPosition() <= endPosition) {
                            progressHandler.sendEmptyMessageDelayed(1, 50); // Loop at 20fps
                        } else {
                            seekVideo(startPosition); // Restart from trim start
                            togglePlayback(); // Toggle playback state
                            progressHandler.removeCallbacksAndMessages(null);
                        }
                    } else {
                        progressHandler.removeCallbacksAndMessages(null);
                    }
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
            }
        };
    }

    private boolean onBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only the key release closes the dialog and consumes the event; the matching ACTION_DOWN
        // returns false.
        if (KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
            closeFragment();
            return true;
        } else {
            return false;
        }
    }

    // Load the banner ad, or hide the ad containers when ads are off
    private void loadAds(boolean showImmediately) {
        try {
            if (AppUtils.showAds) {
                if (adView == null) return;

                if (showImmediately) {
                    // Throttle: if the last banner loaded 1000 ms ago or less, no new request is
                    // made.
                    if (System.currentTimeMillis() - lastAdTime <= 1000) return;
                }
                // Skips a second request while one is still in flight.
                if (adView!=null && adView.isLoading()) return;

                AdSize size = ScreenUtils.getBannerSize(getActivity());
                // The banner is put into the layout before the request, so a later onAdLoaded only
                // has to flip visibility.
                AppUtils.addAdToLayout((MaxHeightFrameLayout) rootView.findViewById(R.id.ads_container), adView, size);

                if (showImmediately) {
                    // The ad size is set only once per AdView.
                    if (adView.getAdSize() == null) {
                        adView.setAdSize(size);
                    }

                    AppUtils.setAdUnitIdIfChanged(adView, AppUtils.getBannerAdUnitId(getActivity(), 4));

                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);

                    // The listener shows the banner on success and stamps lastAdTime for the
                    // throttle above, or hides the banner on failure. Both check adView for null.
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                            super.onAdFailedToLoad(adError);
                            if (adView != null) {
                                adView.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            if (adView != null) {
                                adView.setVisibility(View.VISIBLE);
                                lastAdTime = System.currentTimeMillis();
                            }
                        }
                    });

                    AppUtils.handleAdLoad(getActivity(), this, adView);
                } else {
                    adView.setVisibility(View.GONE);
                }
            } else {
                // With ads off globally, both the banner container and the full-screen ad area are
                // hidden.
                rootView.findViewById(R.id.ads_container).setVisibility(View.GONE);
                adsFullContainer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    private void showInterstitialAd(View v) {
        ((StudioActivity) getActivity()).showInterstitialOrDefault();
    }

    /** Close the dialog */
    private void onCloseClick(View v) {
        closeFragment();
    }

    private void closeFragment() {
        // State loss is allowed, so the dismiss does not throw if it runs after the activity has
        // saved its state.
        dismissAllowingStateLoss();
        // The rate prompt is offered only when ads are on.
        if (AppUtils.showAds) {
            RateUsHelper.showRateDialogIfDue(getContext(), false);
        }
    }

    // Close the dialog after a delay
    private void dismissDelayed() {
        try {
            // Posting to the main looper runs dismissAllowingStateLoss on the UI thread, whichever thread calls this.
            // The 750 ms delay holds off the close.
            new Handler(getActivity().getMainLooper()).postDelayed(this::dismissAllowingStateLoss, 750);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    private final View.OnClickListener exportClickListener = new View.OnClickListener() {
        // Export-complete callback: closes the dialog 750 ms later through dismissDelayed.
        private void dismissAfterExport() {
            VideoToGifFragment.this.dismissDelayed();
        }

        @Override
        public void onClick(View view) {

            // Output file name is savePath, a separator, a timestamp and ".gif". The current trim
            // range and full duration go to the exporter.
            String localDir = AppUtils.savePath + File.separator;
            String localPath = localDir + AppUtils.getTimestampString() + ".gif";
            ExportController.exportToGif(getActivity(), videoPath, localPath, startPosition, endPosition, durationMs, this::dismissAfterExport);
        }
    };

    // === Animate control bar visibility ===

    private void animateControlBar(boolean isShow) {
        // Both animations scale only vertically, pivoting on the bottom edge (pivotY 1), so the
        // bar grows up from or shrinks down to its base.
        Animation anim = null;
        if (isShow) {
            anim = new ScaleAnimation(1, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1);
            anim.setDuration(getResources().getInteger(R.integer.short_animation_open));
            // The divider is hidden while the control bar shows and restored when it hides.
            controlBar.setVisibility(View.VISIBLE);

            //hide divider
            getView().findViewById(R.id.divider).setVisibility(View.GONE);

        } else {
            // Kept visible during the hide animation, otherwise the shrink would not be seen. It
            // becomes GONE in onAnimationEnd.
            controlBar.setVisibility(View.VISIBLE);
            anim = new ScaleAnimation(1, 1, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1);
            anim.setDuration(getResources().getInteger(R.integer.short_animation_open));
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // controlBar can be null here if the view is torn down before the animation
                    // ends.
                    if (controlBar != null) {
                        controlBar.setVisibility(View.GONE);
                    }

                    //show divider
                    getView().findViewById(R.id.divider).setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        controlBar.startAnimation(anim);
    }

    // === Handle media player events ===
    private void onPrepared(MediaPlayer mPlayer) {
        // Order matters: adjustVideoSize stores mediaPlayer, which setupSeekBar and showVideoInfo
        // then read. durationMs is set before setupTrimmer, which uses it.
        adjustVideoSize(mPlayer);
        setupSeekBar();
        showVideoInfo();
        // Shows the first frame paused, so updateControls displays the play button and the control
        // bar.
        seekVideo(0);
        videoView.pause();
        updateControls();
        // Fades the video in; its starting alpha comes from the layout.
        videoView.animate()
                .setDuration(getResources().getInteger(R.integer.short_animation_open))
                .alpha(1f)
                .start();

        durationMs = mPlayer.getDuration();
        setupTrimmer();

        //hide header
        if (StudioActivity.getInstance() != null && !StudioActivity.getInstance().isFinishing())
            StudioActivity.getInstance().hideHackFrame(getResources().getInteger(R.integer.animation_normal), true);
    }

    private void onCompletion(MediaPlayer mediaPlayer) {
        // At the natural end of the file, playback returns to the trim start, and the controls
        // show because the video is no longer playing.
        restartTrim();
    }

    private void onPlayerClick(View view) {
        togglePlayback();
    }

    private void onControlClick(View v) {
        togglePlayback();
    }

    // === Start/Stop playback ===
    private void togglePlayback() {
        // videoView is null once onDestroyView has run.
        if (videoView == null) return;

        // Pausing removes only message 1, stopping the progress loop.
        if (videoView.isPlaying()) {
            videoView.pause();
            progressHandler.removeMessages(1);
        } else {
            // If the position is outside the trim range, for example still at the end after a
            // rewind or after moving a thumb, play resumes from startPosition.
            if (videoView.getCurrentPosition() < startPosition || videoView.getCurrentPosition() > endPosition) {
                videoView.seekTo(startPosition);
            }

            videoView.start();
            // Starts the progress loop right away instead of waiting for the first 50 ms delay.
            progressHandler.sendEmptyMessage(1);
        }

        updateControls();
    }

    // Seek back to trim start time
    private void restartTrim() {
        // Returns to the trim start without starting playback.
        seekVideo(startPosition);
        updateControls();
    }

    // === Adjust video view size based on aspect ratio ===
    private void adjustVideoSize(MediaPlayer mPlayer) {
        // The player is kept here because onPrepared runs this first, and later setup and teardown
        // use the field.
        this.mediaPlayer = mPlayer;
        ViewGroup.LayoutParams lp = videoView.getLayoutParams();
        float videoWidth = mPlayer.getVideoWidth();
        float videoHeight = mPlayer.getVideoHeight();

        // Letterbox fit inside the measured play container. Example: a 1920x1080 video (ratio
        // 1.78) in a 1080x1500 container (ratio 0.72) is wider, so it gets width 1080 and height
        // 1080 / 1.78 = 607.
        float videoProportion = videoWidth / videoHeight;
        int screenWidth = playContainer.getMeasuredWidth();
        int screenHeight = playContainer.getMeasuredHeight();
        float screenProportion = (float) screenWidth / (float) screenHeight;

        if (videoProportion > screenProportion) {
            lp.width = screenWidth;
            lp.height = (int) ((float) screenWidth / videoProportion);
        } else {
            lp.width = (int) (videoProportion * (float) screenHeight);
            lp.height = screenHeight;
        }
        videoView.setLayoutParams(lp);

        // The overlay fades out 150 ms later, after the resized video has been laid out.
        videoView.postDelayed(this::hideOverlay, 150);
    }

    private void hideOverlay() {
        //hide overlay
        try {
            AlphaAnimation anim = new AlphaAnimation(1, 0);
            anim.setDuration(300);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Set to GONE at the end, because an AlphaAnimation without fillAfter would
                    // show the overlay again when it finishes.
                    rootView.findViewById(R.id.video_overlay).setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            rootView.findViewById(R.id.video_overlay).startAnimation(anim);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    // === Set up seek bar with video progress and listeners ===
    private void setupSeekBar() {
        if (controlBar != null) {
            countText = controlBar.findViewById(R.id.text_count);

            TextView totalText = controlBar.findViewById(R.id.text_total);
            // Seek bar and total label both use milliseconds from the player, so setProgress calls
            // elsewhere pass raw positions.
            totalText.setText(TimeFormat.formatTime(mediaPlayer.getDuration()));

            controlSeekBar = controlBar.findViewById(R.id.control_seekbar);
            controlSeekBar.setMax(mediaPlayer.getDuration());
            controlSeekBar.setMin(0);
            controlSeekBar.setProgress(0);

            controlSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar discreteSeekBar, int progress, boolean isFromUser) {
                    // Only user drags seek; the programmatic setProgress calls from the progress
                    // loop are ignored here.
                    if (isFromUser) {
                        countText.setText(TimeFormat.formatTime((long) progress));
                        seekVideo(progress);
                    }
                }

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                    // Resumes only if the video was playing when the drag began. removeMessages
                    // before sending keeps just one loop alive; two pending message 1s would each
                    // repost and double the tick rate.
                    if (wasPlaying) {
                        videoView.start();
                        progressHandler.removeMessages(1);
                        progressHandler.sendEmptyMessage(1);
                    }
                }

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
                    // Pauses during the drag so playback does not fight the user's seeks.
                    wasPlaying = videoView.isPlaying();
                    videoView.pause();
                }
            });
        }
    }

    // === Show video metadata (name, size, duration, etc.) ===
    private void showVideoInfo() {
        File videoFile = new File(videoPath);

        String name = videoFile.getName();
        // The external storage root in the parent path is swapped for a localized device label.
        String path = videoFile.getParent().replaceFirst(Environment.getExternalStorageDirectory().getAbsolutePath(),
                getResources().getString(R.string.allshare_nearby_my_device));
        String size = Formatter.formatFileSize(getActivity(), videoFile.length());
        String resolution = mediaPlayer.getVideoWidth() + "x" + mediaPlayer.getVideoHeight();
        String duration = TimeFormat.formatTime(mediaPlayer.getDuration());

        name = getResources().getString(R.string.title) + ": " + name;
        size = getResources().getString(R.string.file_size_new) + ": " + size;
        resolution = getResources().getString(R.string.detail_resoluton) + ": " + resolution;
        duration = getResources().getString(R.string.duration) + ": " + duration;
        path = getResources().getString(R.string.path) + ": " + path;

        ((TextView) rootView.findViewById(R.id.title)).setText(name);
        ((TextView) rootView.findViewById(R.id.resolution)).setText(resolution);
        ((TextView) rootView.findViewById(R.id.size)).setText(size);
        ((TextView) rootView.findViewById(R.id.path)).setText(path);
        ((TextView) rootView.findViewById(R.id.duration)).setText(duration);

        // Staggered fade-in: the loop starts at index 1, so size starts at 150 ms, resolution at
        // 300, duration at 450 and path at 600. The title is not animated here.
        int[] detailIds = {R.id.title, R.id.size, R.id.resolution, R.id.duration, R.id.path};
        for (int i = 1; i <= detailIds.length - 1; i++) {
            Animation animDetail = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_detail);
            animDetail.setStartOffset(i * 150);
            rootView.findViewById(detailIds[i]).startAnimation(animDetail);
        }

        //scroll text
        TextView mText = rootView.findViewById(R.id.path);
        // Selection is what lets a TextView with marquee ellipsizing scroll a long path.
        mText.setSelected(true);
    }

    /**
     * Set up trimmer (startPosition, endPosition), generate timeline frames
     */
    private void setupTrimmer() {
        // Example: at density 3 the margin is 144 px, so on a 1080 px wide screen trimWidthPx is
        // 936.
        final int marginPx = (int) (48 * getResources().getDisplayMetrics().density);
        trimWidthPx = getResources().getDisplayMetrics().widthPixels - marginPx;

        //init view
        RangeSeekBarView trimmer = rootView.findViewById(R.id.trim_layout);
        timeLineLayout = rootView.findViewById(R.id.time_line);
        startText = rootView.findViewById(R.id.text_start);
        endText = rootView.findViewById(R.id.text_end);

        rootView.findViewById(R.id.trim_container).setVisibility(View.VISIBLE);

        //Set new current video time bar
        trimmer.updatePosition(durationMs, trimWidthPx);

        // Thumb 0 at pixel 0 and thumb 1 at the full width match the initial range of 0 to
        // durationMs.
        trimmer.setThumbValue(0, 0.0F);
        trimmer.setThumbValue(1, trimWidthPx);
        trimmer.refreshThumbs();
        trimmer.setTimeRange(0L, trimWidthPx);
        startPosition = 0;
        endPosition = durationMs;
        startText.setText(TimeFormat.formatTimeWithMillis(startPosition));
        endText.setText(TimeFormat.formatTimeWithMillis(endPosition));

        trimmer.addListener(new RangeSeekBarListener() {
            @Override
            public void onCursorDown(RangeSeekBarView rangeSeekBarView, int thumbPos, float mPx) {
                // Only this callback changes startPosition and endPosition. Thumb 0 sets the start
                // and thumb 1 the end, both converted from pixels to ms.
                if (thumbPos == 0) {
                    startPosition = toTimeMs((int) mPx);
                } else if (thumbPos == 1) {
                    endPosition = toTimeMs((int) mPx);
                }

                startText.setText(TimeFormat.formatTimeWithMillis(startPosition));
                endText.setText(TimeFormat.formatTimeWithMillis(endPosition));

                // If the new range excludes the current position, playback jumps to the new start,
                // and the counter and seek bar are updated at once instead of waiting for a
                // progress tick.
                if (videoView.getCurrentPosition() < startPosition || videoView.getCurrentPosition() > endPosition) {
                    seekVideo(startPosition);
                    countText.setText(TimeFormat.formatDuration(startPosition / 1000));
                    controlSeekBar.setProgress(startPosition);
                }

                // wasPlaying comes from onCursorMove, which paused the video during the drag.
                if (wasPlaying) {
                    videoView.start();
                    progressHandler.removeMessages(1);
                    progressHandler.sendEmptyMessage(1);
                }
            }

            @Override
            public void onCursorMove(RangeSeekBarView rangeSeekBarView, int thumbPos, float mPx) {
                // Every move re-reads isPlaying. After the first move has paused the video, the
                // flag stays whatever that first read found.
                wasPlaying = videoView.isPlaying();
                videoView.pause();
            }

            @Override
            public void onCursorUp(RangeSeekBarView rangeSeekBarView, int thumbPos, float mPx) {
                // Only the label is updated here; the trim range itself is not changed.
                if (thumbPos == 0) {
                    startText.setText(TimeFormat.formatTimeWithMillis(toTimeMs((int) mPx)));
                } else if (thumbPos == 1) {
                    endText.setText(TimeFormat.formatTimeWithMillis(toTimeMs((int) mPx)));
                }
            }

            @Override
            public void onRangeChanged(RangeSeekBarView rangeSeekBarView, int thumbPos, float mPx) {

            }

            @Override
            public void onRangeFinished(RangeSeekBarView rangeSeekBarView, int thumbPos, float mPx) {

            }
        });

        // Display frames
        final int itemWidth = trimWidthPx / 10;

        timeLineLayout.removeAllViews();
        for (int i = 0; i < 10; i++) {
            // The slots are created empty so frames can be placed by index as they arrive.
            ImageView thumb = new NonCrashImageView(getActivity());
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            timeLineLayout.addView(thumb, params);
        }

        // Extract frames
        ThumbnailExtractor.extractThumbnails(getActivity(), selectedUris.get(0), durationMs, 10, new ThumbnailExtractor.ThumbnailCallback<ArrayList<Bitmap>, Integer>() {
            @Override
            public void onFirstFrame(long timeUs, Bitmap frame) {
                try {
                    // The callback hops to the UI thread to touch views.
                    getActivity().runOnUiThread(() -> showFrame(frame));
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
            }

            @Override
            public void onThumbnailsReady(ArrayList<Bitmap> frames, Integer key) {
                try {
                    // Cache thumbnails
                    frameBitmaps.addAll(frames);

                    getActivity().runOnUiThread(() -> showThumbnails());
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
            }

            private void showFrame(Bitmap frame) {
                // Show the same frame in every timeline slot
                for (int i = 0; i < timeLineLayout.getChildCount(); i++) {
                    if ((timeLineLayout.getChildAt(i) instanceof ImageView)) {
                        ((ImageView) timeLineLayout.getChildAt(i)).setImageBitmap(frame);
                    }
                }
            }

            private void showThumbnails() {
                // Display thumbnails one by one from cache
                for (int i = 0; i < timeLineLayout.getChildCount(); i++) {
                    if ((timeLineLayout.getChildAt(i) instanceof ImageView)) {
                        ((ImageView) timeLineLayout.getChildAt(i)).setImageBitmap(frameBitmaps.get(i));
                    }
                }
            }
        });
    }

    // === Convert pixel position to time in ms ===
    private int toTimeMs(int xPos) {
        // Linear pixel-to-time map. Example: trimWidthPx 936, durationMs 10000, xPos 468 gives 0.5
        // × 10000 = 5000 ms. The result is truncated toward zero.
        return (int) (((float) xPos / (float) trimWidthPx) * durationMs);
    }

    // === Seek to specific video time ===
    private void seekVideo(long position) {
        // Does nothing once onDestroyView has nulled videoView. The long is narrowed to int for
        // seekTo.
        if (videoView != null) videoView.seekTo((int) position);
    }

    private void updateControls() {
        if (controlBar != null && videoView != null) {
            // Play button and control bar are shown while paused and hidden while playing.
            // animateControlBar runs on every call, even when the state has not changed.
            playButton.setVisibility(videoView.isPlaying() ? View.GONE : View.VISIBLE);

            animateControlBar(!videoView.isPlaying());
        }
    }
}
