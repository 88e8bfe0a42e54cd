/*
 * Drives the home screen's quick edit, compress and GIF-to-images flows under Robolectric, then
 * checks the GIF frame writer and gifsicle argument building directly. setUp makes a four-frame
 * GIF with ffmpeg in a temporary folder. start() opens the studio with AppUtils' root and save
 * paths pointed at a new empty folder, so each test counts only the files it produced. The flow
 * tests click through pickers and dialogs, then poll with until(), which moves the main looper's
 * clock while background work runs. Outputs are read back with Glide's StandardGifDecoder and
 * checked for frame count, size, delay and sampled colours within assertColor's tolerance.
 */
package com.media.zatashima.studio.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;
import com.media.zatashima.studio.ExportImageActivity;
import com.media.zatashima.studio.ImageSelectorActivity;
import com.media.zatashima.studio.JobSupport;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.adapter.ExportImageAdapter;
import com.media.zatashima.studio.decoder.GifDecoder;
import com.media.zatashima.studio.model.SelectableItem;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.utils.FirstGifPartEncoder;
import com.media.zatashima.studio.utils.GifFrameWriter;
import com.media.zatashima.studio.view.seekbar.control.DiscreteSeekBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Quick edit save, compress and GIF to images, from the home screen's buttons.
 * GifDrawable's native library does not load on the JVM (NoClassDefFoundError from its loader), so
 * QuickEditFragment's and GifResultFragment's previews stop there; the save and compress go on
 * from the dialogs those screens open, through ExportController, the native stand-in of Encoder,
 * MediaExporter and gifsicle.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifToolsJobTest {

    /**
     * JUnit creates a new root folder before each test and deletes it afterwards, so neither the
     * input GIF nor the saved files carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The ffmpeg-made source GIF that every flow test feeds to the app.
     */
    private File input;
    /**
     * The folder AppUtils saves into; tests expect it to hold exactly the files a flow wrote.
     */
    private File saveDir;

    @Before
    public void setUp() throws Exception {
        // 4 frames of 40x20, red, lime, blue, yellow, each with a white top-left quadrant.
        input = new File(tmp.getRoot(), "in.gif");
        // -y lets ffmpeg overwrite the output, and error-level logging keeps its output to
        // failures.
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-y", "-loglevel", "error"));
        for (String c : new String[]{"red", "lime", "blue", "yellow"}) {
            // Each colour source runs at 10 frames a second for 0.1 s, so it yields exactly one
            // 40x20 frame.
            cmd.addAll(List.of("-f", "lavfi", "-i", "color=c=" + c + ":s=40x20:r=10:d=0.1"));
        }
        // concat=n=4 joins the four one-frame inputs in order, and drawbox paints the 20x10
        // top-left quadrant white on each of them; settb=1/10 with setpts=N puts frame N at N
        // tenths of a second, and passthrough keeps every frame as it is.
        cmd.addAll(List.of("-filter_complex", "[0][1][2][3]concat=n=4,drawbox=x=0:y=0:w=20:h=10:c=white:t=fill,settb=1/10,setpts=N",
                "-fps_mode", "passthrough", input.getAbsolutePath()));
        // The command is handed to JobSupport.run as a plain argument array.
        JobSupport.run(cmd.toArray(new String[0]));
        // Made after the input, as a sibling folder named GIF under the same temporary root.
        saveDir = tmp.newFolder("GIF");
    }

    /**
     * Starts the studio and only then points AppUtils' paths at saveDir, so the test's folder is
     * what they hold when the flows run.
     */
    private StudioActivity start() {
        StudioActivity activity = JobSupport.startStudio();
        AppUtils.rootDir = AppUtils.savePath = saveDir.getAbsolutePath();
        return activity;
    }

    @Test
    public void quickEditSavesTheEditedGif() throws Exception {
        StudioActivity activity = start();
        // Mistake: the picker comes back with nothing in its result.
        activity.findViewById(R.id.home_quick_edit).performClick();
        // Peeks rather than pops the request, so receiveResult can answer that same intent; the
        // value 1 under TYPE is what the quick edit button is expected to ask for.
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(1, picker.getIntExtra("TYPE", -1));
        // An empty result intent carries no selected_list, which the test expects to end in the
        // error toast with the home screen still current.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent());
        idle(100);
        assertEquals(activity.getString(R.string.error_pay), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getCurrentFragment() instanceof HomeFragment);

        activity.findViewById(R.id.home_quick_edit).performClick();
        picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // This time the result carries the input file's Uri under selected_list, which opens
        // QuickEditFragment.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked(input));
        idle(100);
        assertTrue(activity.getCurrentFragment() instanceof QuickEditFragment);
        // The preview view fits and centres the GIF (here a picture of its size; GifDrawable is native).
        ImageView preview = activity.findViewById(R.id.gif_preview);
        // A 40x20 bitmap, the same 2:1 shape as the GIF, is used so the view's matrix can be
        // measured.
        preview.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)));
        RectF shown = new RectF(0, 0, 40, 20);
        preview.getImageMatrix().mapRect(shown);
        // Fit and centre: the picture takes the full width and half as much height, centred
        // vertically; for a 400x600 view it lands at 0,200 to 400,400.
        assertEquals(new RectF(0, (preview.getHeight() - preview.getWidth() / 2f) / 2, preview.getWidth(),
                (preview.getHeight() + preview.getWidth() / 2f) / 2), shown);

        // Its preview stops at GifDrawable (native). What its saveGif hands on after a 90° turn, a
        // flip, 50% and 20 cs a frame; the dialog adds backwards and compress (gifsicle --lossy).
        activity.getMenuController().showQuickSaveDialog(null, input.getAbsolutePath(), 4, 20, true, false, 0.5f,
                20, 10, 90, false);
        // The quick save dialog is the latest one Robolectric has seen, which the next steps rely
        // on.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.q_direction_backward).performClick();
        ((CheckBox) dialog.findViewById(R.id.compress)).setChecked(true);
        // The positive button starts the save, which finishes on other threads.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for one file in saveDir and a GifResultFragment in mode 4, the result screen the
        // save opens.
        until(() -> JobSupport.files(saveDir.getPath()).size() == 1 && resultShown(activity, 4));

        StandardGifDecoder gif = decode(JobSupport.files(saveDir.getPath()).get(0));
        assertEquals(4, gif.getFrameCount());
        // The 40x20 source halved is 20x10, and the quarter turn makes it 10 wide and 20 high.
        assertEquals(10, gif.getWidth());
        assertEquals(20, gif.getHeight());
        // Glide reports the delay in milliseconds, so 200 is the 20 hundredths of a second asked
        // for.
        assertEquals(200, gif.getDelay(0));
        // Played backwards: yellow first; flipped then turned, the white corner is bottom right.
        gif.advance();
        // advance() moves to the first frame, so getNextFrame() returns frame 0 of the output.
        Bitmap first = gif.getNextFrame();
        assertColor(Color.YELLOW, first.getPixel(2, 2));
        // The sample at 8,18 lies in the bottom-right 5x10 block of the 10x20 frame.
        assertColor(Color.WHITE, first.getPixel(8, 18));
        // Quick edit leaves for the screen it was opened from.
        idle(1000);
        // The idle gives the delayed return time to run before the screen is checked.
        assertTrue(activity.getCurrentFragment() instanceof HomeFragment);
    }

    @Test
    public void compressWritesASmallerGif() throws Exception {
        StudioActivity activity = start();
        // Picking a file after the compress button is expected to open a result screen in mode 1.
        activity.findViewById(R.id.home_compress).performClick();
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked(input));
        idle(100);
        assertTrue(resultShown(activity, 1));

        // Mistake: a file that is not a GIF. gifsicle writes nothing, so no result opens.
        File notGif = JobSupport.image(tmp.getRoot(), "still.png", 40, 20, "red");
        AtomicBoolean done = new AtomicBoolean();
        // bad.gif is inside saveDir, so an empty folder afterwards proves nothing was written.
        compress(activity, notGif, new File(saveDir, "bad.gif"), done);
        until(done::get);
        idle(100);
        assertTrue(JobSupport.files(saveDir.getPath()).isEmpty());
        // Mode 4 is checked because the mode 1 screen from the pick is still present.
        assertFalse(resultShown(activity, 4));

        // What GifResultFragment's compress action opens, at quality 70 and half size.
        done.set(false);
        File out = new File(saveDir, "small.gif");
        compress(activity, input, out, done);
        // Both the callback and the result screen must appear before the output is decoded.
        until(() -> done.get() && resultShown(activity, 4));
        StandardGifDecoder gif = decode(out);
        assertEquals(4, gif.getFrameCount());
        assertEquals(20, gif.getWidth());
        // Half of 40x20 gives 20x10, following the resize seekbar setting of 50.
        assertEquals(10, gif.getHeight());
        assertTrue(out.length() < input.length());
        gif.advance();
        Bitmap first = gif.getNextFrame();
        assertColor(Color.WHITE, first.getPixel(2, 2));
        // At half size the white quadrant covers x below 10 and y below 5, so 2,2 is white and
        // 17,7 is the red of frame 0.
        assertColor(Color.RED, first.getPixel(17, 7));
    }

    /**
     * Opens the compress dialog with a callback that sets done, sets both seekbars, and presses
     * the positive button; it does not wait for the work to finish.
     */
    private static void compress(StudioActivity activity, File in, File out, AtomicBoolean done) {
        activity.getMenuController().showCompressDialog(in.getAbsolutePath(), out.getAbsolutePath(), () -> done.set(true),
                40, 20, 4);
        // Assumes the compress dialog is now the latest dialog shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DiscreteSeekBar) dialog.findViewById(R.id.compress_seekbar)).setProgress(70);
        ((DiscreteSeekBar) dialog.findViewById(R.id.resize_seekbar)).setProgress(50);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void gifToImagesSavesTheChosenFrames() throws Exception {
        StudioActivity activity = start();
        activity.findViewById(R.id.home_to_image).performClick();
        // This flow starts the selector with a plain startActivity, so the intent is read with
        // getNextStartedActivity.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertTrue(picker.getBooleanExtra("IS_EXPORT_IMAGES", false));
        // Building the selector from the captured intent gives it the IS_EXPORT_IMAGES extra.
        ImageSelectorActivity selector = Robolectric.buildActivity(ImageSelectorActivity.class, picker).setup().get();
        // Choosing the GIF is expected to start ExportImageActivity, whose intent is built into a
        // real activity next.
        selector.onImageChosen(input.getAbsolutePath());
        Intent export = shadowOf(selector).getNextStartedActivity();
        ExportImageActivity frames = Robolectric.buildActivity(ExportImageActivity.class, export).setup().get();

        // Its frame list stops at GifDrawable (native); the grid gets the frames the list would hold:
        // each named by its thumbnail, with the GIF as path. Each cell shows its own frame.
        RecyclerView grid = frames.findViewById(R.id.folder_list);
        // Each item gets its index, a separate single-colour PNG as thumbnail, and the GIF as its
        // path.
        List<SelectableItem> items = new ArrayList<>();
        String[] colors = {"red", "lime", "blue", "yellow"};
        for (int i = 0; i < 4; i++) {
            String thumbnail = JobSupport.image(tmp.getRoot(), "frame" + i + ".png", 40, 20, colors[i]).getPath();
            items.add(new SelectableItem(i, thumbnail, input.getAbsolutePath()));
        }
        ((ExportImageAdapter) grid.getAdapter()).setItems(items);
        // Glide loads on other threads, so the wait ends only when both cells hold a
        // BitmapDrawable.
        until(() -> thumbnail(grid, 3) != null && thumbnail(grid, 2) != null);
        assertColor(Color.YELLOW, thumbnail(grid, 3).getPixel(5, 5));
        // Cells 3 and 2 show yellow and blue, their own items' colours, so positions are not mixed
        // up.
        assertColor(Color.BLUE, thumbnail(grid, 2).getPixel(5, 5));
        // Mistake: nothing chosen yet, so there is nothing to save.
        View done = frames.findViewById(R.id.done_text);
        assertFalse(done.isEnabled());

        // The strip numbers the chosen frames 1..n, and a removal, from the strip or the grid,
        // numbers the rest again.
        for (int i : new int[]{1, 0, 3, 2}) tap(grid.findViewHolderForAdapterPosition(i).itemView);
        RecyclerView strip = frames.findViewById(R.id.recycle_footer);
        Thread.sleep(AppUtils.gridSize); // the strip takes no removal in its first moments
        // Removing strip position 0 drops frame 1, leaving frames 0, 3, 2 to be renumbered 1, 2,
        // 3.
        strip.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.remove_thumbnail).performClick();
        idle(500);
        assertEquals("1,2,3", numbers(strip));
        // Tapping frame 3 again in the grid deselects it, leaving frames 0 and 2.
        tap(grid.findViewHolderForAdapterPosition(3).itemView);
        assertEquals("1,2", numbers(strip));
        assertTrue(done.isEnabled());
        done.performClick();
        // Saving runs in the background; it is done when AppUtils.selectedUris is set and
        // ImageResultFragment is shown.
        until(() -> AppUtils.selectedUris != null && frames.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof ImageResultFragment));

        assertEquals(2, AppUtils.selectedUris.size());
        int[] expected = {Color.RED, Color.BLUE};
        for (int i = 0; i < 2; i++) {
            String path = AppUtils.selectedUris.get(i).getPath();
            // Frames 0 and 2 were kept, and their names end in _1 and _3, one more than the frame
            // index, so 2 * i + 1 matches each in turn.
            assertTrue(path, path.endsWith("_" + (2 * i + 1) + ".png"));
            Bitmap picture;
            try (InputStream in = new FileInputStream(path)) {
                picture = BitmapFactory.decodeStream(in);
            }
            // The saved images are full 40x20 frames taken from the GIF, not the thumbnails.
            assertEquals(40, picture.getWidth());
            assertEquals(20, picture.getHeight());
            assertColor(Color.WHITE, picture.getPixel(5, 5));
            // 30,15 lies outside the white quadrant, so it shows the frame's own colour: red for
            // frame 0, blue for frame 2.
            assertColor(expected[i], picture.getPixel(30, 15));
        }
    }

    @Test
    public void gifWriterFramesRoundTripThroughGlide() throws Exception {
        // The frame size is the same for the encoder, the writer and every pixel array below.
        int w = 128, h = 96;
        int[] twoColors = new int[w * h], ramp = new int[w * h], halfClear = new int[w * h];
        for (int i = 0; i < w * h; i++) {
            int x = i % w, y = i / w;
            // Top half blue, bottom half red.
            twoColors[i] = y < h / 2 ? Color.BLUE : Color.RED;
            // Thousands of colours: median cut, and enough LZW codes to fill and clear the table.
            ramp[i] = Color.rgb(x * 2, y * 2, (x + y) % 256);
            // The left half is fully transparent and the right half opaque green.
            halfClear[i] = x < w / 2 ? Color.TRANSPARENT : Color.GREEN;
        }
        File out = new File(tmp.getRoot(), "writer.gif");
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // The encoder is started before the writer and closed before it; each frame goes through
        // both in turn.
        FirstGifPartEncoder.start(context, null, w, h, 75, 7, true, false);
        GifFrameWriter.Init(context, out.getAbsolutePath(), w, h, 7);
        int[][] frames = {twoColors, ramp, halfClear};
        for (int f = 0; f < 3; f++) {
            // The colour map holds 256 RGB triples, so 768 bytes, and the indexed frame holds one
            // palette index byte per pixel.
            byte[] colorMap = new byte[768], indexed = new byte[w * h];
            // AddFrame fills colorMap and indexed and returns a packed int: the writer gets
            // whether its low byte equals 1 and the value of bits 8 to 15, while f == 0 marks the
            // first frame.
            int ind = FirstGifPartEncoder.AddFrame(frames[f], colorMap, indexed);
            GifFrameWriter.AddFrame(w, h, colorMap, indexed, f == 0, (ind & 255) == 1, 255 & (ind >> 8));
        }
        FirstGifPartEncoder.Close();
        GifFrameWriter.Close();

        StandardGifDecoder gif = decode(out);
        assertEquals(3, gif.getFrameCount());
        assertEquals(w, gif.getWidth());
        // getDelay reports milliseconds.
        assertEquals(70, gif.getDelay(0));
        Bitmap[] decoded = new Bitmap[3];
        for (int f = 0; f < 3; f++) {
            gif.advance();
            // Each frame is copied so that a separate bitmap is kept for it.
            decoded[f] = gif.getNextFrame().copy(Bitmap.Config.ARGB_8888, false);
        }
        assertEquals(Color.BLUE, decoded[0].getPixel(3, 3));
        // The two-colour frame must come back exactly, with no tolerance.
        assertEquals(Color.RED, decoded[0].getPixel(100, 90));
        long error = 0;
        // Every 7th pixel is sampled, giving 1756 of the 12288 pixels.
        for (int i = 0; i < w * h; i += 7) {
            int a = ramp[i], b = decoded[1].getPixel(i % w, i / w);
            error += Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                    + Math.abs(Color.blue(a) - Color.blue(b));
        }
        // error * 7 / 12288 is about the mean summed RGB difference per sample, which must stay
        // under 24 across the three channels.
        assertTrue("mean error " + error * 7 / (w * h), error * 7 / (w * h) < 24);
        // The clear half shows neither colour nor the frame before it.
        assertEquals(0, Color.alpha(decoded[2].getPixel(10, 10)));
        assertEquals(Color.GREEN, decoded[2].getPixel(100, 10));

        // Error paths: a writer that cannot open its file writes nothing, and the app's decoder
        // gives no frames for a file that is not there.
        File nowhere = new File(tmp.getRoot(), "missing/dir/x.gif");
        GifFrameWriter.Init(context, nowhere.getPath(), w, h, 7);
        GifFrameWriter.AddFrame(w, h, new byte[768], new byte[w * h], true, true, 0);
        GifFrameWriter.Close();
        // After Init, AddFrame and Close on that path, no file may exist there.
        assertFalse(nowhere.exists());
        GifDecoder decoder = new GifDecoder();
        assertFalse(decoder.iterateFrames(nowhere.getPath()).hasNext());
        // The app's decoder is expected to report mode 0 after the failed iteration.
        assertEquals(0, decoder.getSelectMode());
    }

    @Test
    public void gifsicleParamsForColoursCropResizeAndTurns() {
        ArrayList<String> in = new ArrayList<>(List.of("in.gif"));
        // The expected order is colours, crop, resize, rotate and flip, then the input list, -o
        // and the output path.
        assertArrayEquals(new String[]{"gifsicle", "--colors=64", "--crop=0,0-10x10", "--resize=30x20", "--rotate-180",
                        "--flip-vertical", "in.gif", "-o", "out.gif"},
                AppUtils.buildGifsicleParams(0, "64", "0,0-10x10", 0, 1f, 180, false, true, 30, 20, in, "out.gif", false));
        // A size with one side unset, a whole turn and an odd angle add nothing; 450 is a quarter turn.
        assertArrayEquals(new String[]{"gifsicle", "in.gif", "-o", "out.gif"},
                AppUtils.buildGifsicleParams(0, null, null, 0, 1f, 360, false, false, 30, 0, in, "out.gif", false));
        // 45 is not a multiple of 90, so no rotate option is added.
        assertArrayEquals(new String[]{"gifsicle", "in.gif", "-o", "out.gif"},
                AppUtils.buildGifsicleParams(0, null, null, 0, 1f, 45, false, false, 0, 0, in, "out.gif", false));
        // 450 leaves 90 after whole turns, so it becomes --rotate-90.
        assertArrayEquals(new String[]{"gifsicle", "--rotate-90", "in.gif", "-o", "out.gif"},
                AppUtils.buildGifsicleParams(0, null, null, 0, 1f, 450, false, false, 0, 0, in, "out.gif", false));
    }

    // ------------------------------------------------------------------ helpers

    private static Intent picked(File file) {
        // The picker result is expected to carry a list of file Uris under selected_list; here it
        // holds just one.
        ArrayList<Uri> list = new ArrayList<>();
        list.add(Uri.fromFile(file));
        return new Intent().putParcelableArrayListExtra("selected_list", list);
    }

    /** The picture a grid cell shows, once Glide has loaded it. */
    private static Bitmap thumbnail(RecyclerView grid, int position) {
        // A cell that is not laid out has no view holder, and thumbnail then returns null instead
        // of failing.
        RecyclerView.ViewHolder cell = grid.findViewHolderForAdapterPosition(position);
        Drawable shown = cell == null ? null : ((ImageView) cell.itemView.findViewById(R.id.picture)).getDrawable();
        // Anything but a BitmapDrawable, such as nothing or a placeholder, counts as not loaded
        // yet, so until keeps polling.
        return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
    }

    /**
     * The MODE argument tells result screens apart: 1 after picking a file to compress and 4 after
     * a save or compress finishes.
     */
    private static boolean resultShown(StudioActivity activity, int mode) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof GifResultFragment && f.getArguments().getInt("MODE") == mode) return true;
        }
        return false;
    }

    static StandardGifDecoder decode(File file) throws Exception {
        // BitmapPoolAdapter keeps no pool, so each frame Glide decodes gets its own new bitmap.
        StandardGifDecoder decoder = new StandardGifDecoder(new GifBitmapProvider(new BitmapPoolAdapter()));
        // ARGB_8888 keeps alpha, which the transparent-half check relies on.
        decoder.setDefaultBitmapConfig(Bitmap.Config.ARGB_8888);
        try (InputStream in = new FileInputStream(file)) {
            // The file length is passed as the content length hint for reading the stream.
            decoder.read(in, (int) file.length());
        }
        return decoder;
    }

    /**
     * Compares only RGB, ignoring alpha, by the summed absolute channel differences; for example
     * 0xFFFF0000 against 0xFFF01010 gives 15 + 16 + 16 = 47, under 60, so it passes.
     */
    static void assertColor(int expected, int actual) {
        int d = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected), d < 60);
    }

    /**
     * Reads each strip cell's count label in adapter order and joins them with commas; every
     * position must already be laid out, or findViewHolderForAdapterPosition returns null.
     */
    private static String numbers(RecyclerView strip) {
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < strip.getAdapter().getItemCount(); i++) {
            numbers.add(((TextView) strip.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.count_txt)).getText().toString());
        }
        return String.join(",", numbers);
    }

    /** A finger down and up, then the wait that confirms a single tap. */
    static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Down and up at 5,5 in view coordinates, 50 ms apart, short enough to count as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(500);
    }

    /** Runs the main looper's clock forward. */
    static void idle(long ms) {
        // idleFor runs every main-thread task that falls due as the clock moves, delayed posts
        // included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Like JobSupport.waitFor, but the main looper's clock moves on too (animations, postDelayed). */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // A 20-second limit on wall-clock time, not looper time, turns a hang into a failure.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Each round moves the looper 50 ms and sleeps 10 ms of real time so background
            // threads can progress.
            idle(50);
            Thread.sleep(10);
        }
        // Runs whatever the step that met the condition posted to the main thread, before the
        // caller asserts.
        ShadowLooper.idleMainLooper();
    }
}
