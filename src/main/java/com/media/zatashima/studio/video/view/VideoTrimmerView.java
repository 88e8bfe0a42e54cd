/*
 * Shows a muted video preview above a horizontally scrolling strip of thumbnails, and lets the
 * user pick a start and end time with a two-handle range bar. It then hands the video's Uri, both
 * times and a copy of the first frame to a ThumbnailListener. Once the VideoView is prepared,
 * setupVideoLayout fits the video into its container, caps the visible span at 60 s, derives the
 * pixel width of the whole timeline and sets the default or restored range; ThumbnailExtractor
 * results are appended to the adapter as they arrive. Handle positions in pixels, plus the strip's
 * scroll offset, become milliseconds through timelineLength and videoDuration. During playback a
 * TrimHandler message loop polls the position about every 50 ms, moves the progress bar, and
 * pauses and rewinds at the end time; release() cancels pending work, recycles bitmaps and stops
 * the player.
 */
package com.media.zatashima.studio.video.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.media.zatashima.studio.R;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.utils.ScreenUtils;
import com.media.zatashima.studio.video.VideoSelectorActivity;
import com.media.zatashima.studio.video.listener.RangeSeekBarListener;
import com.media.zatashima.studio.video.listener.SeekListener;
import com.media.zatashima.studio.video.listener.ThumbnailListener;
import com.media.zatashima.studio.video.utils.DelayedTaskHandler;
import com.media.zatashima.studio.video.utils.DisplayUtils;
import com.media.zatashima.studio.video.utils.TaskExecutor;
import com.media.zatashima.studio.video.utils.ThumbnailExtractor;
import com.media.zatashima.studio.video.utils.TimeFormat;
import com.media.zatashima.studio.video.widget.RangeSeekBarView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class VideoTrimmerView extends FrameLayout {

    private static final String TAG = VideoTrimmerView.class.getSimpleName();
    // Message that drives the periodic playback progress update
    private static final int SHOW_PROGRESS = 2;
    /**
     * Scale of progressSeekBar rather than a limit on the trim: setProgressMax makes it the bar's
     * max, and setProgressBarPosition maps maxSpan milliseconds onto 0..30000.
     */
    private final int mMaxTrimMs = 30000;
    private Context context;
    private RecyclerView thumbList;
    private ThumbAdapter thumbAdapter;
    private SeekBar progressSeekBar;
    private RangeSeekBarView rangeSeekBar;
    private SeekListener progressCallback;
    private ThumbnailListener trimListener;
    private FrameLayout surfaceContainer;
    private VideoView videoView;
    private ImageButton playPauseButton;
    /**
     * Drives the progress loop: one SHOW_PROGRESS message starts it, and
     * removeMessages(SHOW_PROGRESS) is how every pause path stops it.
     */
    private TrimHandler trimHandler = new TrimHandler(this);
    private TextView tutorialText;
    private TextView startTimeText;
    private TextView endTimeText;
    private TextView shootTipText;

    private Uri videoUri;
    /**
     * Milliseconds that the usable screen width stands for; setupVideoLayout caps it at 60000, so
     * longer videos get a scrollable strip.
     */
    private long maxDuration;
    private String trimmedVideoPath;
    private int edgePadding;
    private int screenWidth;
    /**
     * Screen width minus edgePadding on both sides, in pixels.
     */
    private long usableWidth;
    /**
     * Pixel length of the whole video along the strip, set in initRangeDefaults. Example:
     * usableWidth 1000, a 120000 ms video and maxDuration 60000 give 2000 px. positionToTime
     * returns 0 while this is still 0.
     */
    private long timelineLength;
    /**
     * The shorter of videoDuration and 60000 ms; the time range that fills the progress bar.
     */
    private float maxSpan;

    private long videoDuration = 0;
    /**
     * Last position sent by notifyProgressUpdate, used as the throttle baseline.
     */
    private long lastPosition = 0;
    private long selectedDuration = 0;
    private long startTime = 0;
    private long endTime = 0;
    /**
     * Pixel position of each handle inside the visible strip, recorded on cursor down; the scroll
     * listener adds scrollOffset to turn it back into a timeline position.
     */
    private float startOffset;
    private float endOffset;
    /**
     * Running sum of the thumbnail strip's horizontal scroll dx, in pixels.
     */
    private int scrollOffset;
    /**
     * When true at prepare time, restoreRangeState keeps the current start and end instead of the
     * defaults; it is consumed once.
     */
    private boolean restoreState = false;

    public VideoTrimmerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoTrimmerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void onFinishClick(View view) {
        finishTrim();
    }

    private void onVideoPrepared(MediaPlayer mp) {
        // Volume 0 on both channels keeps the preview silent.
        mp.setVolume(0, 0);

        // Must run before extraction: it sets maxDuration through setMaxDuration, and that value
        // is passed to extractThumbnails below.
        setupVideoLayout(mp);

        // The extraction task and its results posted through DelayedTaskHandler carry the TAG that
        // release() cancels.
        // The isFinishing and context checks drop results that still arrive afterwards. release()
        // nulls context first for this reason.
        ThumbnailExtractor.extractThumbnails(TAG, context, videoUri, maxDuration, -1,
                new ThumbnailExtractor.ThumbnailCallback<ArrayList<Bitmap>, Integer>() {

                    // The first frame becomes the placeholder that onBindViewHolder shows in any
                    // cell whose thumbnail has not arrived yet, and the callback's duration value
                    // becomes the adapter's item count.
                    private void applyFirstFrame(Bitmap bitmap, long duration) {
                        if (thumbAdapter != null && context != null && !((Activity) context).isFinishing()) {
                            thumbAdapter.setPlaceholderBitmap(bitmap);
                            thumbAdapter.setThumbCount((int) duration);
                            thumbAdapter.notifyDataSetChanged();
                        }
                    }

                    // Bitmaps are appended in arrival order, so list index i fills cell i of the
                    // strip.
                    private void appendThumbs(ArrayList<Bitmap> thumbs) {
                        if (thumbAdapter != null && context != null && !((Activity) context).isFinishing()) {
                            thumbAdapter.getThumbs().addAll(thumbs);
                            thumbAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFirstFrame(long duration, Bitmap firstFrame) {
                        DelayedTaskHandler.post(TAG, () -> applyFirstFrame(firstFrame, duration), 0);
                    }

                    @Override
                    public void onThumbnailsReady(ArrayList<Bitmap> bitmaps, Integer count) {
                        DelayedTaskHandler.post(TAG, () -> appendThumbs(bitmaps), 0);
                    }
                });
    }

    private void onPlaybackCompleted(MediaPlayer mp) {
        resetToStart();
    }

    private void onSurfaceClick(View view) {
        togglePlayPause();
    }

    private void onControlClick(View view) {
        togglePlayPause();
    }

    private void notifyProgressUpdate() {
        // Nothing is reported before a duration is known. Reports are also throttled: the position
        // must move more than 50 ms past the last one sent. resetToStart, updateVideoProgress and
        // onRangeChanged set lastPosition back to startTime.
        if (videoDuration == 0) return;
        int position = videoView.getCurrentPosition();
        AppUtils.logDebug("TAG1234", "notifyProgressUpdate position = " + position + " mLastPosition: " + lastPosition);
        if (position - lastPosition > 50) {
            lastPosition = position;
            // onFrameProgress ignores the last two arguments and forwards only the position to
            // updateVideoProgress. Example: with lastPosition 1000, position 1040 is dropped and
            // 1060 is sent.
            progressCallback.onProgressChanged(position, 0, 0);
        }
    }

    private void cancelTrim() {
        trimListener.onEmpty();
    }

    /**
     * Pausing removes pending SHOW_PROGRESS messages to end the loop. Starting sends one
     * immediately, and TrimHandler re-sends it every 50 ms while the video keeps playing.
     */
    private void togglePlayPause() {
        if (videoView == null) return;

        if (videoView.isPlaying()) {
            videoView.pause();
            trimHandler.removeMessages(SHOW_PROGRESS);
        } else {
            videoView.start();
            progressSeekBar.setVisibility(VISIBLE);
            trimHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
        // The button is shown only while paused, read back from the player after the toggle.
        setPlayPauseViewIcon(videoView.isPlaying());
    }

    /**
     * Ends the progress loop, then reports the paused position once so the bar and label match
     * where playback stopped.
     */
    private void pauseVideo() {
        trimHandler.removeMessages(SHOW_PROGRESS);
        videoView.pause();
        notifyProgressUpdate();
    }

    /**
     * Only pauses; the dragged progress value is not turned into a seek.
     */
    private void onSeekStopped(SeekBar seekBar) {
        videoView.pause();
    }

    /**
     * The placeholder is handed over as a copy (RGB_565, immutable), separate from the bitmap that
     * releaseBitmaps later recycles; it is null when there is no adapter or placeholder.
     */
    private void finishTrim() {
        AppUtils.logDebug("TAG1234", "start: " + startTime + " end: " + endTime);

        if (trimListener != null) {
            trimListener.onThumbnailReady(
                    videoUri,
                    startTime,
                    endTime,
                    (thumbAdapter != null && thumbAdapter.getPlaceholderBitmap() != null) ? thumbAdapter.getPlaceholderBitmap().copy(Bitmap.Config.RGB_565, false) : null
            );
        }
    }

    /**
     * index 0 is the start handle and 1 the end handle; value is a pixel position along the whole
     * timeline. Example: timelineLength 2000, videoDuration 120000 and value 500 give
     * 120000*500/2000 = 30000 ms. Only the end time is clamped to the video length; any other
     * index skips the switch and just refreshes the shared state below.
     */
    private void onRangeChanged(int index, float value) {
        switch (index) {
            case 0:
                startTime = positionToTime(value);
                setProgressBarPosition(startTime);
                break;
            case 1:
                endTime = positionToTime(value);
                if (endTime > videoDuration) {
                    endTime = videoDuration;
                }
                break;
        }
        setProgressMax();
        rangeSeekBar.setTimeRange(startTime, endTime);
        updateTimeLabels();
        // The preview jumps to the new start, and the throttle baseline is reset so reports resume
        // from there.
        seekVideo(startTime);
        lastPosition = startTime;
        selectedDuration = endTime - startTime;
    }

    /**
     * Runs on every handle move: stops the progress loop, pins the bar to the start time and shows
     * it while playback stays paused.
     */
    private void onRangeDragStart() {
        trimHandler.removeMessages(SHOW_PROGRESS);
        setProgressBarPosition(startTime);
        progressSeekBar.setVisibility(VISIBLE);
        pausePlayback();
    }

    /**
     * Called on playback completion: rewinds to the start, shows the play button and reports
     * startTime so the bar returns to the start.
     */
    private void resetToStart() {
        seekVideo(startTime);
        setPlayPauseViewIcon(false);

        trimHandler.removeMessages(SHOW_PROGRESS);
        String timeString = TimeFormat.formatTime(startTime);
        shootTipText.setText(timeString);

        progressCallback.onProgressChanged((int) startTime, 0, 0.0f);
        lastPosition = startTime;
    }

    private void setupVideoLayout(MediaPlayer mp) {
        long videoDuration = mp.getDuration();
        // Caps the span at 60 s, so any longer video arrives in setMaxDuration as exactly 60000.
        setMaxDuration(videoDuration > 60000 ? 60000 : videoDuration);

        ViewGroup.LayoutParams params = videoView.getLayoutParams();
        // Fits the video inside the container while keeping its aspect ratio. Example: 1920x1080
        // (1.78) in a 1080x1200 container (0.9) is wider, so the view becomes 1080 wide and
        // 1080/1.78 = 607 high.
        float aspectRatio = (float) mp.getVideoWidth() / mp.getVideoHeight();
        int containerWidth = surfaceContainer.getMeasuredWidth();
        int containerHeight = surfaceContainer.getMeasuredHeight();

        if (aspectRatio > (float) containerWidth / containerHeight) {
            params.width = containerWidth;
            params.height = (int) (containerWidth / aspectRatio);
        } else {
            params.width = (int) (aspectRatio * containerHeight);
            params.height = containerHeight;
        }
        videoView.setLayoutParams(params);

        // The field takes the VideoView's duration, separate from the local copy used only for the
        // cap above.
        this.videoDuration = videoView.getDuration();

        // The restore flag is cleared as soon as it is read, so only the first prepare after
        // setRestoreState(true) restores.
        if (!getRestoreState()) {
            initRangeDefaults();
        } else {
            setRestoreState(false);
            restoreRangeState();
        }
        videoView.pause();

        // After 500 ms, hides the frames of whichever of the two activities is currently
        // registered; any exception from that is ignored.
        videoView.postDelayed(() -> {
            try {
                if (StudioActivity.getInstance() != null) {
                    StudioActivity.getInstance().setHackFrameVisible(false);
                }
                if (VideoSelectorActivity.getInstance() != null) {
                    VideoSelectorActivity.getInstance().hideHackFrame();
                }
            } catch (Exception ignored) {
            }
        }, 500);
    }

    private void pausePlayback() {
        if (videoView != null) {
            videoView.pause();
        }
        setPlayPauseViewIcon(false);
    }

    /**
     * Pixel-to-time conversion, rounded by adding 0.5 before truncating; returns 0 while
     * timelineLength is unset.
     */
    private long positionToTime(float value) {
        if (timelineLength == 0) return 0;
        return (long) (((float) videoDuration * value / timelineLength) + 0.5f);
    }

    private void seekVideo(long time) {
        if (videoView != null) {
            videoView.seekTo((int) time);
        }
    }

    /**
     * Sets the bar's max to the fixed mMaxTrimMs scale, whatever the selected range is.
     */
    private void setProgressMax() {
        progressSeekBar.setMax(mMaxTrimMs);
    }

    private void setupListeners() {
        // Playback reports from notifyProgressUpdate, resetToStart and updateVideoProgress all go
        // through this callback.
        progressCallback = (position, offset, progress) -> onFrameProgress(position, offset, progress);

        findViewById(R.id.cancelBtn).setOnClickListener(view -> onCancelClick(view));
        findViewById(R.id.finishBtn).setOnClickListener(view -> onFinishClick(view));

        rangeSeekBar.addListener(new RangeSeekBarListener() {
            @Override
            public void onCursorMove(RangeSeekBarView rangeSeekBarView, int thumbIndex, float value) {
                onRangeDragStart();
            }

            @Override
            public void onCursorUp(RangeSeekBarView rangeSeekBarView, int thumbIndex, float value) {
                // Lifting a handle hides the progress bar that onRangeDragStart showed.
                if (progressSeekBar.getVisibility() == View.VISIBLE) {
                    progressSeekBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCursorDown(RangeSeekBarView rangeSeekBarView, int thumbIndex, float value) {
                if (thumbIndex == 0) {
                    startOffset = value;
                } else {
                    endOffset = value;
                }
                // The handle's visible pixel plus the absolute scroll distance gives its position
                // along the full timeline.
                VideoTrimmerView.this.onRangeChanged(thumbIndex, (value + Math.abs(scrollOffset)));
            }

            @Override
            public void onRangeFinished(RangeSeekBarView rangeSeekBarView, int thumbIndex, float value) {
            }

            @Override
            public void onRangeChanged(RangeSeekBarView rangeSeekBarView, int thumbIndex, float value) {
            }
        });

        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                pauseVideo();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onSeekStopped(seekBar);
            }
        });

        videoView.setOnPreparedListener(mp -> onVideoPrepared(mp));
        videoView.setOnCompletionListener(mp -> onPlaybackCompleted(mp));
        surfaceContainer.setOnClickListener(view -> onSurfaceClick(view));
        playPauseButton.setOnClickListener(view -> onControlClick(view));
    }

    /**
     * A left margin of 0 is replaced by edgePadding, and the bar's width is whatever the margins
     * leave. Example: screenWidth 1080 with 72 on both sides gives 936.
     */
    private void updateMargins(int left, int right) {
        if (left == 0) left = edgePadding;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressSeekBar.getLayoutParams();
        params.setMargins(left, 0, right, 0);
        params.width = screenWidth - left - right;
        progressSeekBar.setLayoutParams(params);
        progressSeekBar.requestLayout();
    }

    /**
     * Runs once in initView; no shown code enables the bar again.
     */
    private void disableProgressBar() {
        progressSeekBar.setEnabled(false);
    }

    private void showMaxNotice() {
        // The notice string is formatted with the argument 1.
        Toast.makeText(getContext(),
                getResources().getString(R.string.video_max_notice, 1),
                Toast.LENGTH_LONG).show();
    }

    private void onCancelClick(View view) {
        cancelTrim();
    }

    /**
     * Unlike togglePlayPause, this also rewinds the preview to the start time; it does nothing
     * when already paused.
     */
    public void pauseVideoIfPlaying() {
        if (videoView != null && videoView.isPlaying()) {
            trimHandler.removeMessages(SHOW_PROGRESS);
            videoView.pause();
            seekVideo(startTime);
            setPlayPauseViewIcon(false);
        }
    }

    /**
     * Inverse of positionToTime. Example: timelineLength 2000, videoDuration 120000 and time 60000
     * give 1000 px. timelineLength * time is multiplied as long before the float division.
     */
    private long timeToPosition(long time) {
        return (long) ((float) (timelineLength * time) / videoDuration + 0.5f);
    }

    private void onFrameProgress(int time, int offset, float progress) {
        updateVideoProgress(time);
    }

    /**
     * Reaching endTime pauses and rewinds, then reports startTime through progressCallback, which
     * calls this method again with startTime. That call takes the else branch and puts the bar
     * back at the start.
     */
    private void updateVideoProgress(int time) {
        if (videoView == null) return;
        AppUtils.logDebug("TAG1234", "updateVideoProgress time = " + time + " : " + endTime + " : " + startTime);

        if (time >= endTime) {
            trimHandler.removeMessages(SHOW_PROGRESS);
            videoView.pause();
            seekVideo(startTime);

            String timeString = TimeFormat.formatTimeWithMillis(startTime);
            shootTipText.setText(timeString);

            setPlayPauseViewIcon(false);

            progressCallback.onProgressChanged((int) startTime, 0, 0.0f);
            lastPosition = startTime;
        } else if (progressSeekBar != null) {
            setProgressBarPosition(time);

            String timeString = TimeFormat.formatTimeWithMillis(time);
            shootTipText.setText(timeString);
        }
    }

    /**
     * Item count comes from thumbCount, not from how many thumbnails have arrived; cells beyond
     * the list show the placeholder.
     */
    private class ThumbAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private final ArrayList<Bitmap> thumbs = new ArrayList<>();
        private int thumbCount;
        private Bitmap placeholderBitmap;

        public ThumbAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Zeroing thumbCount makes getItemCount report 0. release() detaches the adapter from the
         * list before calling this, so no bound cell draws a recycled bitmap.
         */
        public void releaseBitmaps() {
            thumbCount = 0;
            if (placeholderBitmap != null && !placeholderBitmap.isRecycled()) {
                placeholderBitmap.recycle();
                placeholderBitmap = null;
            }
            for (int i = 0; i < thumbs.size(); i++) {
                Bitmap thumb = thumbs.get(i);
                if (thumb != null && !thumb.isRecycled()) {
                    thumb.recycle();
                }
            }
        }

        @NonNull
        public ArrayList<Bitmap> getThumbs() {
            return thumbs;
        }

        public Bitmap getPlaceholderBitmap() {
            return placeholderBitmap;
        }

        public void setThumbCount(int count) {
            thumbCount = count;
        }

        public void setPlaceholderBitmap(Bitmap bitmap) {
            placeholderBitmap = bitmap;
        }

        @Override
        public int getItemCount() {
            return thumbCount;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ThumbHolder thumbHolder = (ThumbHolder) holder;
            // Clearing first means a reused view never briefly shows the bitmap of its earlier
            // position.
            thumbHolder.thumbImage.setImageBitmap(null);
            Bitmap bitmap = (position < thumbs.size() && thumbs.get(position) != null) ? thumbs.get(position) : placeholderBitmap;
            thumbHolder.thumbImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbHolder.thumbImage.setImageBitmap(bitmap);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.video_thumb_itme_layout, parent, false);
            // Every holder gets the same item count, so every cell has the same width; see
            // ThumbHolder.
            return new ThumbHolder(view, thumbCount);
        }
    }

    /**
     * Static with a WeakReference, so queued messages do not keep the view strongly reachable.
     */
    private static class TrimHandler extends Handler {

        private final WeakReference<VideoTrimmerView> viewRef;

        TrimHandler(VideoTrimmerView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            VideoTrimmerView view = viewRef.get();
            // The loop ends once the view is collected or release() has nulled videoView.
            if (view == null || view.videoView == null) return;

            view.notifyProgressUpdate();
            // Re-posts only while playing, so a pause or completion lets the loop end by itself.
            if (view.videoView.isPlaying()) {
                sendEmptyMessageDelayed(SHOW_PROGRESS, 50);
            }
        }
    }

    public void updateTimeLabels() {
        String startStr = TimeFormat.formatTimeWithMillis(startTime);
        String endStr = TimeFormat.formatTimeWithMillis(endTime);
        startTimeText.setText(startStr);
        endTimeText.setText(endStr);
        // During playback the tip label shows the live position set by updateVideoProgress, so it
        // is overwritten only while paused.
        if (!videoView.isPlaying()) shootTipText.setText(startStr);
    }

    /**
     * Pending extraction tasks and posted results are cancelled under TAG, then image views are
     * cleared before the adapter is detached and its bitmaps recycled.
     */
    public void release() {
        context = null;
        TaskExecutor.cancelByTag(TAG, true);
        DelayedTaskHandler.cancel(TAG);

        for (int i = 0; i < thumbList.getAdapter().getItemCount(); i++) {
            ThumbHolder holder = (ThumbHolder) thumbList.findViewHolderForAdapterPosition(i);
            if (holder != null) {
                holder.thumbImage.setImageDrawable(null);
            }
        }

        thumbList.setAdapter(null);

        if (thumbAdapter != null) {
            thumbAdapter.releaseBitmaps();
            thumbAdapter = null;
        }

        if (thumbList != null) {
            thumbList.removeAllViewsInLayout();
            thumbList = null;
        }
        // The completion listener is removed before stopping, so stopping cannot route into
        // resetToStart.
        videoView.setOnCompletionListener(null);
        videoView.stopPlayback();
        videoView.suspend();
        videoView = null;
    }

    private void setPlayPauseViewIcon(boolean isPlaying) {
        playPauseButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }

    /**
     * Subtracts the time at the current scroll offset, then scales the rest of maxSpan onto the
     * bar. Example: scrollOffset 0, maxSpan 60000 and time 15000 give 7500 of 30000.
     */
    private void setProgressBarPosition(long time) {
        int position = (int) (((time - positionToTime(scrollOffset)) / maxSpan) * mMaxTrimMs);
        progressSeekBar.setProgress(position);
    }

    private void initView(Context context) {
        this.context = context;

        // The layout must be inflated into this view before any findViewById below can resolve.
        LayoutInflater.from(context).inflate(R.layout.video_trimmer_view, this, true);

        edgePadding = ScreenUtils.dpToPx(context, 24);
        // ScreenUtils.dpToPx converts the 24 dp margin to pixels, and the width left between the
        // two margins becomes the usable strip.
        usableWidth = (DisplayUtils.getScreenWidth()) - 2 * edgePadding;
        screenWidth = DisplayUtils.getScreenWidth();

        progressSeekBar = findViewById(R.id.handlerTop);
        rangeSeekBar = findViewById(R.id.timeLineBar);
        surfaceContainer = findViewById(R.id.layout_surface_view);
        videoView = findViewById(R.id.video_loader);
        playPauseButton = findViewById(R.id.controlBtn);
        tutorialText = findViewById(R.id.tutorial);
        startTimeText = findViewById(R.id.video_start);
        endTimeText = findViewById(R.id.video_end);
        shootTipText = findViewById(R.id.video_shoot_tip);

        thumbList = findViewById(R.id.video_thumb_listview);
        thumbList.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

        thumbList.setLayoutManager(layoutManager);
        thumbAdapter = new ThumbAdapter(context);
        thumbList.setAdapter(thumbAdapter);
        thumbList.addOnScrollListener(scrollListener);

        // Listeners are attached only after all views have been looked up, since setupListeners
        // uses them directly.
        setupListeners();
        disableProgressBar();
    }

    /**
     * Scrolling disables the range bar until the strip is idle again. Each scroll step pauses
     * playback and recomputes both times from the stored handle offsets plus the new scrollOffset.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
            super.onScrollStateChanged(rv, newState);
            rangeSeekBar.setEnabled(newState == RecyclerView.SCROLL_STATE_IDLE);
        }

        @Override
        public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
            super.onScrolled(rv, dx, dy);
            scrollOffset += dx;
            pausePlayback();
            onRangeChanged(0, (startOffset + scrollOffset));
            onRangeChanged(1, (endOffset + scrollOffset));
            rangeSeekBar.invalidate();
        }
    };

    /**
     * Reuses the startTime, endTime and timelineLength already held, rather than recomputing them,
     * then resets the handle offsets to the default full-span positions.
     */
    private void restoreRangeState() {
        seekVideo(startTime);
        updateMargins((int) startOffset, (int) ((screenWidth - endOffset) - edgePadding));
        setProgressMax();
        setProgressBarPosition(startTime);
        rangeSeekBar.setTimeRange(startTime, endTime);
        updateTimeLabels();
        startOffset = 0;
        endOffset = videoDuration <= maxDuration ? timeToPosition(videoDuration) : timeToPosition(maxDuration);
    }

    private void initRangeDefaults() {
        seekVideo(startTime);

        // Example: 45000 ms video with maxDuration 45000 gives timelineLength = usableWidth;
        // 120000 ms with maxDuration 60000 gives twice usableWidth.
        timelineLength = (usableWidth * videoDuration) / maxDuration;
        maxSpan = videoDuration < 60000 ? videoDuration : 60000;

        rangeSeekBar.updatePosition(videoDuration, timelineLength);

        // The default selection covers the whole visible span: the video length, or maxDuration
        // when the video is at least that long.
        if (videoDuration >= maxDuration) {
            endTime = maxDuration;
            selectedDuration = maxDuration;
        } else {
            endTime = videoDuration;
            selectedDuration = videoDuration;
        }

        // The right margin ends the progress bar at the end handle's pixel position, inset by
        // edgePadding.
        updateMargins(edgePadding, screenWidth - (int) timeToPosition(endTime) - edgePadding);

        rangeSeekBar.setThumbValue(0, 0);
        rangeSeekBar.setThumbValue(1, timeToPosition(endTime));
        videoView.pause();
        setProgressMax();
        rangeSeekBar.refreshThumbs();
        setProgressBarPosition(startTime);
        rangeSeekBar.setTimeRange(startTime, endTime);
        updateTimeLabels();
        startOffset = 0;
        // Matches the end handle placed above, so a later scroll recomputes the end time from the
        // right pixel.
        endOffset = videoDuration <= maxDuration ? timeToPosition(videoDuration) : timeToPosition(maxDuration);
    }

    /**
     * Below 60000 the strip has no scrollbar. Otherwise it gets a scrollbar, the progress bar is
     * shortened by its size, the tutorial is shown and a toast appears.
     */
    public void setMaxDuration(long duration) {
        maxDuration = duration;

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) progressSeekBar.getLayoutParams();

        if (duration < 60000) {
            // Short video
            thumbList.setHorizontalFadingEdgeEnabled(false);
            thumbList.setHorizontalScrollBarEnabled(false);
            thumbList.setScrollBarSize(0);

            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.frames_video_height);
            rangeSeekBar.setHasScrollBar(false);
            tutorialText.setVisibility(INVISIBLE);
        } else {
            // Long video
            thumbList.setHorizontalFadingEdgeEnabled(true);
            thumbList.setScrollBarSize(getResources().getDimensionPixelSize(R.dimen.frames_video_scrollbar_size));

            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.frames_video_height)
                    - getResources().getDimensionPixelSize(R.dimen.frames_video_scrollbar_size);
            rangeSeekBar.setHasScrollBar(true);
            tutorialText.setVisibility(VISIBLE);
            showMaxNotice();
        }

        progressSeekBar.setLayoutParams(layoutParams);
    }

    private String getTrimmedVideoPath() {
        if (trimmedVideoPath == null) {
            File cacheDir = context.getExternalCacheDir();
            if (cacheDir != null) {
                trimmedVideoPath = cacheDir.getAbsolutePath();
            }
        }
        return trimmedVideoPath;
    }

    public void setOnTrimVideoListener(ThumbnailListener listener) {
        trimListener = listener;
    }

    /**
     * Takes effect only if set before the VideoView finishes preparing, since setupVideoLayout
     * reads and clears it there.
     */
    public void setRestoreState(boolean restore) {
        restoreState = restore;
    }

    private boolean getRestoreState() {
        return restoreState;
    }

    /**
     * Setting the Uri starts preparation; onVideoPrepared runs when the player is ready.
     */
    public void setVideoURI(final Uri uri) {
        videoUri = uri;
        videoView.setVideoURI(uri);
        videoView.getHolder().setFormat(PixelFormat.RGB_888);
        videoView.requestFocus();
    }

    private class ThumbHolder extends RecyclerView.ViewHolder {

        public ImageView thumbImage;
        public FrameLayout thumbContainer;

        public ThumbHolder(View itemView, long videoLength) {
            super(itemView);
            thumbImage = itemView.findViewById(R.id.thumb);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) thumbImage.getLayoutParams();
            // Cell width is timelineLength divided by the item count, plus 1 px when there are
            // more than 10 cells. Example: 2000 / 20 = 100, so 101 px.
            float location = ((float) timelineLength) / videoLength;
            lp.width = (int) (videoLength > 10 ? location + 1 : location);
            thumbImage.setLayoutParams(lp);
            thumbContainer = itemView.findViewById(R.id.container);
        }
    }
}
