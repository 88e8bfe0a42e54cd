package com.media.zatashima.studio.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;
import com.media.zatashima.studio.ImageSelectorActivity;
import com.media.zatashima.studio.JobSupport;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.adapter.ItemTouchSupport;
import com.media.zatashima.studio.adapter.ThumbnailAdapter;
import com.media.zatashima.studio.decoration.Decoration;
import com.media.zatashima.studio.decoration.GifDecoration;
import com.media.zatashima.studio.decoration.StickerView;
import com.media.zatashima.studio.historymanager.DatabaseHolder;
import com.media.zatashima.studio.historymanager.HistoryManager;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.model.TextInfo;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.view.GLAnimateView;

import co.uk.rushorm.core.RushSearch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Images to GIF, motion photo to GIF and the editor, and the rules they rest on.
 * GL can't run here: the editor's GLAnimateView gets its surface callbacks from the test on its own
 * GL thread (Robolectric's GLES20 draws nothing), which gives the preview size the export uses.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class EditorJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // Robolectric's native graphics sets up its JNI class table on first use; the frame loader's
        // threads must not race to do it.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        Gallery.files.clear();
        Gallery.dates.clear();
        Robolectric.setupContentProvider(Gallery.class, "media");
    }

    /** Images to GIF: three pictures picked on the home screen's Images button are saved as a GIF of 3 frames. */
    @Test
    public void imagesToGif() throws Exception {
        for (String c : new String[]{"red", "lime", "blue"}) Gallery.files.add(JobSupport.image(tmp.getRoot(), c + ".png", 64, 48, c));
        StudioActivity studio = JobSupport.startStudio();
        studio.findViewById(R.id.home_image).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(studio).getNextStartedActivityForResult();
        ImageSelectorActivity selector = Robolectric.buildActivity(ImageSelectorActivity.class, pick.intent).setup().get();
        RecyclerView grid = selector.findViewById(R.id.folder_list);
        await(() -> grid.getAdapter().getItemCount() == 4 && grid.findViewHolderForAdapterPosition(3) != null);

        selector.findViewById(R.id.done_text).performClick(); // nothing picked yet
        assertEquals(selector.getString(R.string.minimum_number_of_images_in_gif), ShadowToast.getTextOfLatestToast());

        for (int i = 1; i <= 3; i++) tap(grid.findViewHolderForAdapterPosition(i).itemView);
        selector.findViewById(R.id.done_text).performClick();
        await(selector::isFinishing);
        shadowOf(studio).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        List<Uri> picked = shadowOf(selector).getResultIntent().getParcelableArrayListExtra("selected_list");

        GLAnimateView preview = openedEditor(studio, 3);
        List<Bitmap> frames = gifFrames(save(studio, R.id.save_as_gif, GifResultFragment.class));
        // The frames' longer side (64 px) in the preview surface's shape, even sides; each frame one picture.
        assertEquals(3, frames.size());
        Bitmap first = frames.get(0);
        assertEquals(64, first.getHeight());
        assertEquals(Math.round(64f * preview.getSurfaceWidth() / preview.getSurfaceHeight()) & ~1, first.getWidth());
        for (int i = 0; i < 3; i++) assertNear(color(picked.get(i)), frames.get(i).getPixel(first.getWidth() / 2, 32));
    }

    /** The picker's date groups: with the first group collapsed, the next group's header picks that group. */
    @Test
    public void pickerHeaderPicksItsGroupAfterAnotherCollapses() throws Exception {
        for (String c : new String[]{"red", "lime", "blue"}) Gallery.files.add(JobSupport.image(tmp.getRoot(), c + ".png", 64, 48, c));
        Gallery.dates.put(Gallery.files.get(0), 1700000000L - 2 * 86400); // red two days older: its own group, shown first
        StudioActivity studio = JobSupport.startStudio();
        studio.findViewById(R.id.home_image).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(studio).getNextStartedActivityForResult();
        ImageSelectorActivity selector = Robolectric.buildActivity(ImageSelectorActivity.class, pick.intent).setup().get();
        RecyclerView grid = selector.findViewById(R.id.folder_list);
        await(() -> grid.getAdapter().getItemCount() == 5 && grid.findViewHolderForAdapterPosition(4) != null);

        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.header_layout).performClick();
        await(() -> grid.getAdapter().getItemCount() == 4 && !grid.isAnimating());
        ((CompoundButton) grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.checkbox)).setChecked(true);
        selector.findViewById(R.id.done_text).performClick();
        await(selector::isFinishing);
        List<Uri> picked = shadowOf(selector).getResultIntent().getParcelableArrayListExtra("selected_list");
        assertEquals(List.of("lime.png", "blue.png"), picked.stream().map(Uri::getLastPathSegment).collect(Collectors.toList()));
    }

    /**
     * Motion photo to GIF: the home screen's motion-photo button; a plain JPEG is refused, a motion photo's
     * embedded video reaches the editor as frames (cut out, then extracted by ffmpeg) and is saved
     * as a GIF of those frames.
     */
    @Test
    @Config(shadows = ProbedRetriever.class)
    public void motionPhotoToGif() throws Exception {
        File still = JobSupport.image(tmp.getRoot(), "still.jpg", 64, 48, "red");
        File motion = tmp.newFile("motion.jpg");
        File video = JobSupport.video(tmp.getRoot(), "clip.mp4", 1, 64, 48);
        Files.write(motion.toPath(), concat(Files.readAllBytes(still.toPath()), motionPhotoVideo(video)));
        Gallery.files.add(still);
        Gallery.files.add(motion);
        StudioActivity studio = JobSupport.startStudio();
        studio.findViewById(R.id.home_live_photo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(studio).getNextStartedActivityForResult();
        ImageSelectorActivity selector = Robolectric.buildActivity(ImageSelectorActivity.class, pick.intent).setup().get();
        RecyclerView grid = selector.findViewById(R.id.folder_list);
        await(() -> grid.getAdapter().getItemCount() == 3 && grid.findViewHolderForAdapterPosition(2) != null);

        tap(grid.findViewHolderForAdapterPosition(1).itemView); // the still; the grid keeps the gallery's order after its date header
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(selector.getString(R.string.motion_photo_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(selector.isFinishing());

        tap(grid.findViewHolderForAdapterPosition(2).itemView);
        await(selector::isFinishing);
        assertEquals(4358, shadowOf(selector).getResultIntent().getIntExtra("input_type", 0));
        shadowOf(studio).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        await(() -> studio.getCurrentFragment() instanceof EditorFragment && !frames(studio).isEmpty());
        int count = frames(studio).size();
        assertEquals(10, count); // the 1 s clip at 10 frames a second
        openedEditor(studio, count);
        List<Bitmap> out = gifFrames(save(studio, R.id.save_as_gif, GifResultFragment.class));
        assertEquals(count, out.size());
        assertEquals(64, Math.max(out.get(0).getWidth(), out.get(0).getHeight()));
    }

    /**
     * The editor: a frame deleted, the frames reordered, speed, direction and trim changed; undo steps back
     * to the loaded state and redo forward again (ObjectBox history); the edited GIF is saved.
     */
    @Test
    public void editorEditsUndoRedoAndSavesGif() throws Exception {
        StudioActivity studio = JobSupport.startStudio();
        GLAnimateView preview = openEditor(studio, "red", "lime", "blue", "yellow");
        List<?> frames = frames(studio);
        List<String> loaded = paths(frames);
        Object lime = frames.get(1), blue = frames.get(2), yellow = frames.get(3);
        int duration = preview.getDuration();

        click(studio, R.id.bottom_main_edit);
        click(studio, R.id.manage_edit);
        RecyclerView grid = studio.findViewById(R.id.edit_gird);
        await(() -> grid.findViewHolderForAdapterPosition(3) != null);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.remove_thumbnail).performClick();
        await(() -> grid.findViewHolderForAdapterPosition(2) != null && !grid.isAnimating());
        // A long-press drag of the first cell onto the third, as ItemTouchHelper reports it.
        ItemTouchSupport.SwipeCallback drag = new ItemTouchSupport.SwipeCallback((ThumbnailAdapter) grid.getAdapter());
        RecyclerView.ViewHolder cell = grid.findViewHolderForAdapterPosition(0);
        drag.onSelectedChanged(cell, ItemTouchHelper.ACTION_STATE_DRAG);
        drag.onMove(grid, cell, grid.findViewHolderForAdapterPosition(2));
        drag.clearView(grid, cell);
        assertEquals(List.of(blue, yellow, lime), frames);
        studio.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        click(studio, R.id.bottom_speed);
        View wheel = studio.findViewById(R.id.speed_seekbar);
        drag(wheel, wheel.getWidth() * 0.6f, wheel.getWidth() * 0.2f); // the wheel turned to a longer delay
        int speed = preview.getDuration();
        assertTrue(speed > duration);
        click(studio, R.id.bottom_direction);
        click(studio, R.id.direction_backward);
        click(studio, R.id.bottom_trim);
        View trim = studio.findViewById(R.id.trim_layout);
        drag(trim, trim.getWidth(), trim.getWidth() * 0.75f); // the right thumb, from the last frame to the middle one
        List<String> edited = paths(frames);
        assertState(preview, speed, GLAnimateView.Direction.DECREASE, 1);

        Menu menu = ((Toolbar) studio.findViewById(R.id.toolbar)).getMenu();
        if (DatabaseHolder.getBoxStore() == null) { // no ObjectBox native library (Arm): no history, no undo/redo
            assertFalse(menu.findItem(R.id.action_undo).isVisible() || menu.findItem(R.id.action_redo).isVisible());
        } else {
            for (int i = 0; i < 8; i++) tapAfterGuard(menu.findItem(R.id.action_undo)); // 9 states recorded
            assertEquals(loaded, paths(frames));
            assertState(preview, duration, GLAnimateView.Direction.INCREASE, 3);
            for (int i = 0; i < 8; i++) tapAfterGuard(menu.findItem(R.id.action_redo));
            assertEquals(edited, paths(frames));
            assertState(preview, speed, GLAnimateView.Direction.DECREASE, 1);
        }

        // Frames 1..2 backwards: yellow then blue, each shown for the chosen delay.
        File gif = save(studio, R.id.save_as_gif, GifResultFragment.class);
        List<Bitmap> out = gifFrames(gif);
        assertEquals(2, out.size());
        assertNear(Color.YELLOW, out.get(0).getPixel(out.get(0).getWidth() / 2, out.get(0).getHeight() / 2));
        assertNear(Color.BLUE, out.get(1).getPixel(out.get(1).getWidth() / 2, out.get(1).getHeight() / 2));
        assertEquals(speed, gifDecoder(gif).getDelay(0)); // ms
    }

    /**
     * The editor: a text sticker's text goes to the text history (Rush) and the recent-text page lists it
     * when the text panel opens again; the edit is saved as an MP4. Deleting a frame when only two are
     * left is refused.
     */
    @Test
    public void editorTextHistoryAndSaveAsMp4() throws Exception {
        StudioActivity studio = JobSupport.startStudio();
        openEditor(studio, "red", "blue");
        click(studio, R.id.bottom_main_edit);
        click(studio, R.id.manage_edit);
        RecyclerView grid = studio.findViewById(R.id.edit_gird);
        await(() -> grid.findViewHolderForAdapterPosition(1) != null);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.remove_thumbnail).performClick();
        assertEquals(studio.getString(R.string.minimum_number_of_images_in_gif), ShadowToast.getTextOfLatestToast());
        assertEquals(2, frames(studio).size());
        studio.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        click(studio, R.id.bottom_decoration);
        click(studio, R.id.decoration_text);
        ((android.widget.EditText) studio.findViewById(R.id.add_text_overlay)).setText("Hello GIF");
        ((androidx.viewpager.widget.ViewPager) studio.findViewById(R.id.add_text_viewpager)).setCurrentItem(3);
        click(studio, R.id.text_normal);
        studio.findViewById(R.id.text_done_btn).performClick();
        // Saved on a worker thread while the panel slides away (the clock stands still meanwhile).
        JobSupport.waitFor(() -> new RushSearch().find(TextInfo.class).size() == 1, 20000);
        click(studio, R.id.decoration_text);
        // The panel's reset for the next text leaves the sticker's style alone.
        assertEquals(Typeface.NORMAL, ((StickerView) studio.findViewById(R.id.sticker_container)).getStickList().get(0)
                .getTextInfo().getFontStyle());
        ((androidx.viewpager.widget.ViewPager) studio.findViewById(R.id.add_text_viewpager)).setCurrentItem(0);
        ListView recent = studio.findViewById(R.id.list_recent);
        await(() -> recent.getAdapter().getCount() == 1);
        assertEquals("Hello GIF", ((TextInfo) recent.getAdapter().getItem(0)).getText());
        click(studio, R.id.text_cancel_btn);

        // 2 frames, 64 px high, in the preview surface's shape (ffprobe: width,height,frames).
        GLAnimateView preview = studio.findViewById(R.id.gl_animate);
        int width = Math.round(64f * preview.getSurfaceWidth() / preview.getSurfaceHeight()) & ~1;
        assertEquals(width + ",64,2", probe(save(studio, R.id.save_as_video, ShareVideoFragment.class)));
    }

    /**
     * History rules: undo walks back to an undo-all marker, redo forward to a redo-all marker, a new
     * step after an undo drops the steps ahead, resetAll keeps recording, destroy stops it. Without
     * the store (no ObjectBox native library) nothing is recorded and undo only yields the marker.
     */
    @Test
    public void historyStackRules() {
        JobSupport.startStudio();
        HistoryManager history = new HistoryManager();
        history.insertSpeed(10);
        history.insertSpeed(20);
        history.insertDirection(1);
        if (DatabaseHolder.getBoxStore() == null) {
            assertFalse(history.isReady());
            assertEquals(-1, history.getCurrentType());
            assertEquals(0, history.getUndoInfo().type);
            return;
        }
        assertEquals(HistoryManager.ActionType.DIRECTION.getCode(), history.getCurrentType());
        assertEquals(20, history.getUndoInfo().speed);
        assertEquals(10, history.getUndoInfo().speed);
        assertEquals(HistoryManager.ActionType.UNDO_ALL.getCode(), history.getUndoInfo().type);
        assertEquals(HistoryManager.ActionType.UNDO_ALL.getCode(), history.getUndoInfo().type);
        assertEquals(10, history.getRedoInfo().speed);
        history.insertTrim(1, 2); // drops speed 20 and the direction
        assertEquals(HistoryManager.ActionType.REDO_ALL.getCode(), history.getRedoInfo().type);
        assertEquals(10, history.getUndoInfo().speed);
        history.insertAdjustment(0, 0, 90f); // too few values: logged, nothing recorded
        assertEquals(HistoryManager.ActionType.SPEED.getCode(), history.getCurrentType());

        history.resetAll();
        assertEquals(-1, history.getCurrentType());
        history.insertColor(50, 50, 50, 0, 50, 50);
        assertEquals(HistoryManager.ActionType.COLOR.getCode(), history.getCurrentType());
        history.destroy();
        history.insertSpeed(30);
        assertFalse(history.isReady());
        assertEquals(-1, history.getCurrentType());
    }

    /**
     * Frame loading rules: frames that don't decode (not an image, 10 px or smaller) are dropped with
     * the unsupported-files toast; when none is left, or nothing was picked, the editor goes home.
     */
    @Test
    public void editorDropsFramesThatFailToDecode() throws Exception {
        File broken = tmp.newFile("broken.png");
        Files.write(broken.toPath(), "not an image".getBytes());
        File tiny = JobSupport.image(tmp.getRoot(), "tiny.png", 8, 8, "red");
        StudioActivity studio = JobSupport.startStudio();
        openEditor(studio, new File[]{broken, tiny, JobSupport.image(tmp.getRoot(), "ok.png", 64, 48, "red")}, 1);
        assertEquals(studio.getString(R.string.unsupported_files), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        studio.loadFragment(0, null);
        ShadowLooper.idleMainLooper();
        studio.getCurrentFragment().onActivityResult(4101, Activity.RESULT_OK, picked(broken, tiny));
        await(() -> studio.getCurrentFragment() instanceof HomeFragment && ShadowToast.getTextOfLatestToast() != null);
        assertEquals(studio.getString(R.string.unsupported_files), ShadowToast.getTextOfLatestToast());

        studio.getCurrentFragment().onActivityResult(4101, Activity.RESULT_OK, picked());
        await(() -> studio.getCurrentFragment() instanceof EditorFragment);
        await(() -> studio.getCurrentFragment() instanceof HomeFragment);
    }

    /**
     * A frame's pixels come back rotated first, then flipped, then cut to its crop rect (fractions of
     * the turned image); the cropped size follows the rotation.
     */
    @Test
    public void frameRotateFlipCrop() {
        JobSupport.startStudio();
        Bitmap source = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888); // left half red, right half blue
        source.eraseColor(Color.RED);
        for (int x = 2; x < 4; x++) for (int y = 0; y < 2; y++) source.setPixel(x, y, Color.BLUE);
        BitmapInfo info = new BitmapInfo(Uri.EMPTY);
        info.setFileHandler(7);
        info.saveBitmap(source, 0);
        info.setDegree(90); // red now on top
        info.setFlipV(true); // blue on top
        info.setCropRect(0, 0, 1, 0.5f); // the top half
        Bitmap out = AppUtils.renderBitmapTransformed(info, true);
        assertEquals(2, out.getWidth());
        assertEquals(2, out.getHeight());
        assertEquals(Color.BLUE, out.getPixel(0, 0));
        assertEquals(Color.BLUE, out.getPixel(1, 1));
        assertEquals(2f, info.getCroppedWidth(), 0f);
        assertEquals(2f, info.getCroppedHeight(), 0f);
        assertEquals(4, AppUtils.renderBitmapTransformed(info, false).getHeight());
    }

    /** Deleting a sticker's first frame keeps its start: frames 3..6 become 3..5, as for any frame inside. */
    @Test
    public void stickerRangeShrinksWhenItsFirstFrameIsDeleted() {
        Decoration sticker = new GifDecoration(null, "text.png", 3, 6);
        sticker.shiftRange(3, 10);
        assertEquals("3..5", sticker.getStartFrame() + ".." + sticker.getEndFrame());
    }

    // ---- helpers ----

    /** The editor opened on pictures of these colours, as the home screen opens it with the picker's result. */
    private GLAnimateView openEditor(StudioActivity studio, String... colors) throws Exception {
        File[] files = new File[colors.length];
        for (int i = 0; i < colors.length; i++) files[i] = JobSupport.image(tmp.getRoot(), colors[i] + ".png", 64, 48, colors[i]);
        return openEditor(studio, files, colors.length);
    }

    private static GLAnimateView openEditor(StudioActivity studio, File[] files, int decoded) throws Exception {
        studio.getCurrentFragment().onActivityResult(4101, Activity.RESULT_OK, picked(files));
        return openedEditor(studio, decoded);
    }

    /** The image picker's result for these files. */
    private static android.content.Intent picked(File... files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File f : files) uris.add(Uri.fromFile(f));
        return new android.content.Intent().putParcelableArrayListExtra("selected_list", uris).putExtra("input_type", 4359);
    }

    /** The editor's frame list (the list its grid, preview and export share). */
    private static List<?> frames(StudioActivity studio) {
        try {
            java.lang.reflect.Field field = EditorFragment.class.getDeclaredField("bitmapInfos");
            field.setAccessible(true);
            return (List<?>) field.get(studio.getCurrentFragment());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void assertState(GLAnimateView preview, int duration, GLAnimateView.Direction direction, int end) {
        assertEquals(duration, preview.getDuration());
        assertEquals(direction, preview.getDirection());
        assertEquals(0, preview.getStartIdx());
        assertEquals(end, preview.getEndIdx());
    }

    /** Taps undo or redo once the editor's 500 ms guard against double taps has passed. */
    private static void tapAfterGuard(MenuItem item) throws InterruptedException {
        Thread.sleep(510);
        item.getActionView().performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    private static List<String> paths(List<?> frames) {
        List<String> paths = new ArrayList<>();
        for (Object f : frames) paths.add(((BitmapInfo) f).getFilePath());
        return paths;
    }

    /** A slow finger drag across a view, in five steps half a second apart. */
    private static void drag(View view, float from, float to) {
        long start = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + 500 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 3000, MotionEvent.ACTION_UP, to, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static void click(StudioActivity studio, int id) {
        studio.findViewById(id).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** A phone's motion-photo video part: the MP4 with a short ftyp box (size 0x18, brand mp42) as such files carry. */
    private static byte[] motionPhotoVideo(File mp4) throws Exception {
        byte[] data = Files.readAllBytes(mp4.toPath()); // ffmpeg writes a 0x20 ftyp box, then an 8-byte free box
        byte[] head = {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0, 'm', 'p', '4', '2', 'i', 's', 'o', 'm',
                0, 0, 0, 0x10, 'f', 'r', 'e', 'e', 0, 0, 0, 0, 0, 0, 0, 0}; // same 40 bytes, offsets unchanged
        System.arraycopy(head, 0, data, 0, head.length);
        return data;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** The platform's video metadata, read by ffprobe: Robolectric has no media framework. */
    @Implements(MediaMetadataRetriever.class)
    public static class ProbedRetriever {
        private String path;

        @Implementation
        protected void setDataSource(String path) {
            this.path = path;
        }

        @Implementation
        protected String extractMetadata(int key) throws Exception {
            String entry = key == MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH ? "stream=width"
                    : key == MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT ? "stream=height"
                    : key == MediaMetadataRetriever.METADATA_KEY_DURATION ? "format=duration" : null;
            if (entry == null) return null;
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", entry,
                    "-of", "csv=p=0", path).start();
            String value = new String(p.getInputStream().readAllBytes()).trim();
            p.waitFor();
            return entry.startsWith("format") ? String.valueOf(Math.round(Double.parseDouble(value) * 1000)) : value;
        }

        @Implementation
        protected void release() {
        }
    }

    /** MediaStore's image table as the gallery reads it: the files the test made. */
    public static class Gallery extends ContentProvider {
        static final List<File> files = new ArrayList<>();
        static final Map<File, Long> dates = new HashMap<>(); // seconds; 1700000000 when not given

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File f : files) {
                long date = dates.getOrDefault(f, 1700000000L);
                cursor.addRow(new Object[]{f.getPath(), f.getName(), date, date, f.length(), (long) files.indexOf(f)});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static int color(Uri uri) {
        String name = uri.getLastPathSegment();
        return name.startsWith("red") ? Color.RED : name.startsWith("lime") ? Color.GREEN : Color.BLUE;
    }

    /** Colours equal but for the GIF palette's rounding. */
    private static void assertNear(int expected, int actual) {
        for (int shift = 0; shift <= 16; shift += 8) {
            assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) < 16);
        }
    }

    /** A finger tap on a grid cell (its gesture detector confirms a single tap after the double-tap wait). */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    /**
     * The editor once its frames are loaded; its GL thread then gets the surface (at the view's size)
     * and draws the first frame, as GLSurfaceView would.
     */
    private static GLAnimateView openedEditor(StudioActivity studio, int frames) throws Exception {
        await(() -> studio.getCurrentFragment() instanceof EditorFragment && frames(studio).size() == frames
                && !paths(frames(studio)).contains(null) // all decoded, the failed ones dropped
                && ((GLAnimateView) studio.findViewById(R.id.gl_animate)).getEndIdx() == frames - 1);
        GLAnimateView view = studio.findViewById(R.id.gl_animate);
        CountDownLatch drawn = new CountDownLatch(1);
        view.queueEvent(() -> {
            view.onSurfaceCreated(null, null);
            view.onSurfaceChanged(null, view.getWidth(), view.getHeight());
            view.onDrawFrame(null);
            drawn.countDown();
        });
        assertTrue(drawn.await(20, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Ready: the hack frame that covered the swap is gone and the action bar (Save) is back.
        assertEquals(View.GONE, studio.findViewById(R.id.hack_frame).getVisibility());
        assertTrue(studio.getSupportActionBar().isShowing());
        return view;
    }

    /**
     * Taps Save, picks the type in the save dialog and confirms; returns the file the result screen
     * (GifResultFragment or ShareVideoFragment) opens with once the export has finished.
     */
    private static File save(StudioActivity studio, int type, Class<?> resultScreen) throws Exception {
        List<Fragment> before = new ArrayList<>(studio.getSupportFragmentManager().getFragments());
        ((Toolbar) studio.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_save).getActionView().performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) dialog.findViewById(R.id.save_as_group)).check(type);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Supplier<Optional<Fragment>> shown = () -> studio.getSupportFragmentManager().getFragments().stream()
                .filter(f -> resultScreen.isInstance(f) && !before.contains(f)).findFirst();
        await(() -> shown.get().isPresent());
        Uri saved = shown.get().get().getArguments().<Uri>getParcelableArrayList("selected_list").get(0);
        return new File(saved.getPath());
    }

    /** ffprobe's "width,height,frames" of a video's first stream. */
    private static String probe(File video) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0", "-show_entries",
                "stream=nb_read_frames,width,height", "-of", "csv=p=0", video.getPath()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        assertEquals(0, p.waitFor());
        return out;
    }

    /** A GIF read by Glide's GIF decoder (independent of the app's writer). */
    private static StandardGifDecoder gifDecoder(File gif) throws Exception {
        byte[] data = Files.readAllBytes(gif.toPath());
        StandardGifDecoder decoder = new StandardGifDecoder(new GifBitmapProvider(new BitmapPoolAdapter()));
        decoder.setData(new GifHeaderParser().setData(data).parseHeader(), data);
        return decoder;
    }

    private static List<Bitmap> gifFrames(File gif) throws Exception {
        StandardGifDecoder decoder = gifDecoder(gif);
        List<Bitmap> frames = new ArrayList<>();
        for (int i = 0; i < decoder.getFrameCount(); i++) {
            decoder.advance();
            frames.add(decoder.getNextFrame().copy(Bitmap.Config.ARGB_8888, false));
        }
        return frames;
    }

    /** Runs the main looper, its clock moving on, until the condition holds (work on other threads). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }
}
