package com.media.zatashima.studio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.media.zatashima.studio.JobSupport;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.controller.FrameExtractor;
import com.media.zatashima.studio.editor.EditorFragment;
import com.media.zatashima.studio.ffmpeg.FFmpegOutputListener;
import com.media.zatashima.studio.ffmpeg.FFmpegRunner;
import com.media.zatashima.studio.ffmpeg.FFmpegStateListener;
import com.media.zatashima.studio.ffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.screenrecord.RecorderService;
import com.media.zatashima.studio.screenrecord.ScreenRecorder;
import com.media.zatashima.studio.screenrecord.ScreenRecorderActivity;
import com.media.zatashima.studio.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Video to GIF (picked, trimmed, frames by ffmpeg in the editor), camera and screen recording up to the trimmer, and the rules of the trimmer, FrameExtractor and FFmpegRunner.
 * The camera and MediaProjection/MediaCodec capture are devices: their results are handed in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class VideoJobTest {

    /** MediaStore's video table as a device answers it: the given files (by _data when asked). */
    public static class Media extends ContentProvider {
        public static File[] videos = new File[0];

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String[] columns = projection != null ? projection : new String[]{"_data"};
            MatrixCursor cursor = new MatrixCursor(columns);
            for (int i = 0; i < videos.length; i++) {
                File f = videos[i];
                if (args != null && !f.getPath().equals(args[0])) continue;
                Object[] row = new Object[columns.length];
                for (int c = 0; c < row.length; c++) {
                    String col = columns[c];
                    row[c] = col.equals("_data") ? f.getPath() : col.equals("_size") ? f.length() : col.equals("_id") ? i + 1
                            : col.equals("duration") ? "3000" : col.equals("_display_name") ? f.getName() : f.lastModified() / 1000;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Registers the videos as MediaStore's and starts the app with storage granted. */
    public static StudioActivity startWithVideos(File... videos) {
        Media.videos = videos;
        Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
        return JobSupport.startStudio();
    }

    /** A test MP4 (10 fps) whose metadata and first frame the media framework stand-ins report. */
    public static File clip(String name, int width, int height, int ms) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        File file = JobSupport.video(dir, name, ms / 1000.0, width, height);
        String path = file.getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + ms);
        DataSource byUri = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(path));
        ShadowMediaMetadataRetriever.addMetadata(byUri, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + ms);
        ShadowMediaMetadataRetriever.addFrame(byUri, 1, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        return file;
    }

    /** What a VideoView's player reports once the file is prepared (MediaPlayer is a device). */
    public static void prepare(VideoView view, String path, int width, int height, int ms) throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        ReflectionHelpers.setField(shadowOf(player), "videoWidth", width);
        ReflectionHelpers.setField(shadowOf(player), "videoHeight", height);
        shadowOf(view).setDuration(ms);
        shadowOf(view).getOnPreparedListener().onPrepared(player);
        ShadowLooper.idleMainLooper();
    }

    /** JobSupport.waitFor with the main looper's clock running too, so delayed posts come due. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        JobSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        }, 20000);
    }

    public static void touch(View view, int action, float x) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 5, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A drag on a RangeSeekBarView from one x to another. */
    public static void drag(View bar, float from, float to) {
        touch(bar, MotionEvent.ACTION_DOWN, from);
        touch(bar, MotionEvent.ACTION_MOVE, to);
        touch(bar, MotionEvent.ACTION_UP, to);
    }

    /** Opens the video picker that the studio started and taps the video in its grid. */
    public static VideoSelectorActivity pickVideo(Activity studio) throws Exception {
        Intent pick = shadowOf(studio).peekNextStartedActivityForResult().intent;
        VideoSelectorActivity selector = Robolectric.buildActivity(VideoSelectorActivity.class, pick).setup().get();
        RecyclerView grid = selector.findViewById(R.id.folder_list);
        JobSupport.waitFor(() -> grid.getAdapter().getItemCount() > 0, 20000);
        grid.layout(0, 0, 1080, 1920);
        tapVideo(selector);
        return selector;
    }

    static void tapVideo(VideoSelectorActivity selector) {
        RecyclerView grid = selector.findViewById(R.id.folder_list);
        View tile = grid.findViewHolderForAdapterPosition(grid.getAdapter().getItemCount() - 1).itemView;
        touch(tile, MotionEvent.ACTION_DOWN, 5);
        touch(tile, MotionEvent.ACTION_UP, 5);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** Hands an activity's result back to the activity that started it for a result. */
    public static void returnResult(Activity from, Activity to) {
        Intent started = shadowOf(to).getNextStartedActivityForResult().intent;
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    static TrimmerActivity startTrimmer(Activity from, String path) {
        Intent trim = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(path, trim.getStringExtra("path"));
        TrimmerActivity trimmer = Robolectric.buildActivity(TrimmerActivity.class, trim).setup().get();
        assertEquals(path, shadowOf((VideoView) trimmer.findViewById(R.id.video_loader)).getVideoURIString());
        return trimmer;
    }

    @Test
    public void videoPickedAndTrimmedReachesTheEditorAsFfmpegFrames() throws Exception {
        File video = clip("clip.mp4", 160, 120, 3000);
        StudioActivity studio = startWithVideos(video);
        studio.findViewById(R.id.home_video).performClick();
        VideoSelectorActivity selector = pickVideo(studio);

        // Mistake: leaving the trimmer returns nothing; the picker stays open.
        TrimmerActivity trimmer = startTrimmer(selector, video.getPath());
        trimmer.findViewById(R.id.cancelBtn).performClick();
        returnResult(trimmer, selector);
        assertFalse(selector.isFinishing());

        tapVideo(selector);
        trimmer = startTrimmer(selector, video.getPath());
        prepare(trimmer.findViewById(R.id.video_loader), video.getPath(), 160, 120, 3000);
        drag(trimmer.findViewById(R.id.timeLineBar), 0, 200);
        trimmer.findViewById(R.id.finishBtn).performClick();
        Bundle range = shadowOf(trimmer).getResultIntent().getExtras();
        assertTrue(range.getLong("video_start") > 1000);
        assertEquals(3000, range.getLong("video_end"));
        returnResult(trimmer, selector);
        returnResult(selector, studio);

        // The editor gets ffmpeg's frames of the trimmed range (padded by 0.5 s before): about 1.85 s
        // at the ~9.7 fps FrameExtractor picks, i.e. fewer than the whole clip's 30, at full size.
        await(() -> studio.getCurrentFragment() instanceof EditorFragment);
        List<BitmapInfo> frames = ReflectionHelpers.getField(studio.getCurrentFragment(), "bitmapInfos");
        await(() -> !frames.isEmpty() && frames.stream().allMatch(f -> f.getImageWidth() > 0));
        assertTrue(frames.size() + " frames", frames.size() >= 17 && frames.size() <= 19);
        assertTrue(frames.stream().allMatch(f -> f.getImageWidth() == 160 && f.getImageHeight() == 120));
    }

    @Test
    public void cameraVideoReachesTheTrimmer() throws Exception {
        File video = clip("camera.mp4", 160, 120, 3000);
        StudioActivity studio = startWithVideos(video);

        // Mistake: the camera is left without recording; no trimmer opens.
        studio.findViewById(R.id.home_record).performClick();
        Intent capture = shadowOf(studio).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        shadowOf(studio).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(studio).peekNextStartedActivityForResult());

        // The camera app answers with the MediaStore Uri of its recording.
        studio.findViewById(R.id.home_record).performClick();
        capture = shadowOf(studio).getNextStartedActivityForResult().intent;
        Uri recorded = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1");
        shadowOf(studio).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(recorded));
        startTrimmer(studio, video.getPath());
    }

    @Test
    public void screenRecordingReachesTheTrimmer() throws Exception {
        File video = clip("record.mp4", 160, 120, 3000);
        ShadowSettings.setCanDrawOverlays(true);
        StudioActivity studio = JobSupport.startStudio();
        RecorderService service = Robolectric.buildService(RecorderService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(studio, RecorderService.class), service.onBind(null));

        // Home starts the service, whose overlay button broadcasts "start" to open the recorder.
        studio.findViewById(R.id.home_record_screen).performClick();
        ShadowLooper.idleMainLooper();
        View overlay = ReflectionHelpers.getField(service, "overlayView");
        assertTrue(overlay.isAttachedToWindow());
        View button = overlay.findViewById(R.id.window_iv);
        touch(button, MotionEvent.ACTION_DOWN, 5);
        touch(button, MotionEvent.ACTION_UP, 5);
        ShadowLooper.idleMainLooper();
        Intent record = shadowOf(studio).getNextStartedActivity();
        assertEquals(ScreenRecorderActivity.class.getName(), record.getComponent().getClassName());

        // Mistake: the capture consent is refused; the recorder's "stop" broadcast is toasted.
        ScreenRecorderActivity recorder = Robolectric.buildActivity(ScreenRecorderActivity.class, record).setup().get();
        ShadowLooper.idleMainLooper();
        Intent consent = shadowOf(recorder).getNextStartedActivityForResult().intent;
        shadowOf(recorder).receiveResult(consent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertEquals(studio.getString(R.string.start_record_refused), ShadowToast.getTextOfLatestToast());
        assertTrue(recorder.isFinishing());

        // Granted, MediaProjection/MediaCodec record into the file (followed only through the code);
        // the service gets the recorder, and "stop" opens StudioActivity with the path for the trimmer.
        service.attachRecorder(new ScreenRecorder(160, 120, 6000000, 160, null, video.getPath()));
        service.onStartCommand(new Intent(studio, RecorderService.class).setAction("stop"), 0, 1);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(video.getPath(), open.getStringExtra("video_record"));
        StudioActivity reopened = Robolectric.buildActivity(StudioActivity.class, open).setup().get();
        startTrimmer(reopened, video.getPath());
    }

    @Test
    public void trimmerRangeRules() throws Exception {
        // Mistake: no path; the trimmer closes with a toast.
        TrimmerActivity broken = Robolectric.buildActivity(TrimmerActivity.class, new Intent()).setup().get();
        assertTrue(broken.isFinishing());
        assertEquals(broken.getString(R.string.video_err), ShadowToast.getTextOfLatestToast());

        // A video over a minute: the notice, and the range stays within the first 60 s however far
        // the end thumb is dragged.
        String path = new File(Environment.getExternalStorageDirectory(), "long.mp4").getPath();
        TrimmerActivity trimmer = Robolectric.buildActivity(TrimmerActivity.class, new Intent().putExtra("path", path)).setup().get();
        prepare(trimmer.findViewById(R.id.video_loader), path, 160, 120, 90000);
        assertEquals(trimmer.getString(R.string.video_max_notice, 1), ShadowToast.getTextOfLatestToast());
        View bar = trimmer.findViewById(R.id.timeLineBar);
        float end = ((com.media.zatashima.studio.video.widget.RangeSeekBarView) bar).getThumbValue(1);
        drag(bar, end, end + 2000);
        trimmer.findViewById(R.id.finishBtn).performClick();
        Bundle range = shadowOf(trimmer).getResultIntent().getExtras();
        assertEquals(0, range.getLong("video_start"));
        assertTrue(range.getLong("video_end") + " ms", Math.abs(range.getLong("video_end") - 60000) < 200); // one timeline px
    }

    /** Runs FrameExtractor and returns its result bundle (null when it reports none). */
    static Bundle extract(Activity activity, File video, int frameOffset) throws Exception {
        Bundle[] result = new Bundle[1];
        boolean[] done = new boolean[1];
        new FrameExtractor(activity, Uri.fromFile(video), -1, -1, frameOffset, new FrameExtractor.ExtractCallback() {
            @Override public void onStart() { }
            @Override public void onProgress(float progress) { }
            @Override public void onResult(Bundle extras, int duration) { result[0] = extras; done[0] = true; }
        }).extract();
        await(() -> done[0]);
        return result[0];
    }

    static int countFrames(Bundle result, String prefix) {
        List<Uri> frames = result.getParcelableArrayList("selected_list");
        return (int) frames.stream().filter(u -> u.getLastPathSegment().startsWith(prefix)).count();
    }

    @Test
    public void frameExtractorRules() throws Exception {
        StudioActivity studio = JobSupport.startStudio();
        // No video metadata (not a video): no result.
        File text = new File(studio.getCacheDir(), "notes.mp4");
        new FileWriter(text).append("not a video").close();
        assertNull(extract(studio, text, 0));

        // The whole 6 s clip: 60 frames at the source's 10 fps, more than 30, so two ffmpeg runs
        // write the halves (frame_0_, frame_1_), which overlap by a frame or two at the middle.
        File video = clip("six.mp4", 160, 120, 6000);
        Bundle whole = extract(studio, video, 0);
        assertEquals(0, whole.getLong("video_start"));
        assertEquals(6000, whole.getLong("video_end"));
        int first = countFrames(whole, "frame_0_"), second = countFrames(whole, "frame_1_");
        assertTrue(first + "+" + second, first >= 29 && second >= 29 && first + second <= 63);

        // Frames already in the editor leave room for 5: one run, spread over the clip.
        Bundle few = extract(studio, video, AppUtils.frameSize - 5);
        assertEquals(0, countFrames(few, "frame_1_"));
        int count = countFrames(few, "frame_0_");
        assertTrue(count + " frames", count >= 5 && count <= 6);
    }

    @Test
    public void ffmpegRunnerRules() throws Exception {
        FFmpegRunner runner = FFmpegRunner.getInstance(RuntimeEnvironment.getApplication());
        List<String> events = new ArrayList<>();
        FFmpegOutputListener listener = new FFmpegOutputListener() {
            @Override public void onStart() { events.add("start"); }
            @Override public void onProgress(String line) { if (!events.contains("line")) events.add("line"); }
            @Override public void onSuccess(String out) { events.add("success"); }
            @Override public void onFailure(String out) { events.add("failure " + out.contains("No such file")); }
            @Override public void onFinish() { events.add("finish " + (Looper.myLooper() == Looper.getMainLooper())); }
        };
        // Element 0 (the auth key) is not passed on; the same command is refused while it runs,
        // another one runs beside it.
        String[] slow = {"123", "-re", "-f", "lavfi", "-i", "testsrc=rate=10", "-t", "1", "-f", "null", "-"};
        runner.execute(slow, listener);
        assertThrows(FFmpegCommandAlreadyRunningException.class, () -> runner.execute(slow, listener));
        runner.execute(new String[]{"123", "-i", "/no/such.mp4"}, listener);
        await(() -> events.stream().filter(e -> e.startsWith("finish")).count() == 2);
        assertEquals(List.of("start", "start", "line", "failure true", "finish true", "success", "finish true"), events);

        // No ffmpeg program: loadBinary reports failure.
        String program = FFmpegRunner.program;
        FFmpegRunner.program = "/no/ffmpeg";
        boolean[] failed = new boolean[1];
        runner.loadBinary(new FFmpegStateListener() {
            @Override public void onSuccess() { }
            @Override public void onFailure() { failed[0] = true; }
        });
        FFmpegRunner.program = program;
        await(() -> failed[0]);
    }
}
