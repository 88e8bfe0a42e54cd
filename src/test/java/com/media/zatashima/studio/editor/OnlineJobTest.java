/*
 * Drives the studio's online download flows under Robolectric: setUp writes two GIFs into a
 * temporary folder, starts a local server over that folder, and starts StudioActivity. Each test
 * then opens the link dialog or the GIF browser from the home screen. Helpers turn each UI step
 * into a click followed by idling the main looper, and use JobSupport.waitFor to poll for work
 * that finishes later. Results are checked on disk with the JDK's GIF reader and the ffprobe
 * program. Failures are checked through the latest toast or a view's visibility, and setOnline
 * removes the active network so the offline branches are reached.
 */
package com.media.zatashima.studio.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.media.zatashima.studio.JobSupport;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.adapter.AdGridAdapter;
import com.media.zatashima.studio.stub.LocalGifServer;
import com.media.zatashima.studio.tenor.api.TenorClient;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.video.TrimmerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Download by link, Giphy and Tenor against the local GIF server, and their
 * error paths. The GIF preview and GifResultFragment's own display decode with GifDrawable's
 * native library, which is not here: the tests stop at the downloaded file and the result screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class OnlineJobTest {
    /**
     * JUnit creates a new folder for each test and deletes it afterwards, so each test's server
     * root holds only the files written in setUp or in that test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Its base URL is what the Tenor tests compare item URLs against and point TenorClient at.
     */
    private LocalGifServer server;
    private StudioActivity activity;

    @Before
    public void setUp() throws Exception {
        // The two GIFs differ in frame count and size so gifInfo can tell which one was
        // downloaded: the tests expect cat42 to read back as "5:64x48" and dog7 as "3:32x32".
        JobSupport.gif(tmp.getRoot(), "cat42.gif", 5, 64, 48);
        JobSupport.gif(tmp.getRoot(), "dog7.gif", 3, 32, 32);
        // The GIFs are written before this call, so they are already in the root the server is
        // given.
        server = JobSupport.server(tmp.getRoot());
        activity = JobSupport.startStudio();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadByLinkSavesTheGifAndOpensTheVideoInTheTrimmer() throws Exception {
        JobSupport.video(tmp.getRoot(), "clip.mp4", 1, 64, 48);
        // An empty link is refused: the dialog stays open and shows the error_link message on its
        // input layout.
        AlertDialog dialog = openLinkDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextInputLayout input = dialog.findViewById(R.id.text_input_layout);
        assertEquals(activity.getString(R.string.error_link), String.valueOf(input.getError()));
        assertTrue(dialog.isShowing());

        // GIF mode is chosen; the result screen must then hold a file that reads back as cat42's 5
        // frames at 64x48.
        submit(dialog, "https://giphy.com/gifs/funny-cat-cat42", false);
        GifResultFragment result = waitForResult();
        // The saved file comes back as the first Uri in the result fragment's selected_list
        // argument.
        File gif = new File(((Uri) result.requireArguments().getParcelableArrayList("selected_list").get(0)).getPath());
        // Link downloads go straight to the public Pictures folder, unlike the browser's download,
        // which goes to AppUtils.downloadDir.
        assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES), gif.getParentFile());
        assertEquals("5:64x48", gifInfo(gif));

        // Video mode starts TrimmerActivity for a result instead of showing a result screen, and
        // that start is polled for because it comes after the download.
        submit(openLinkDialog(), "https://vimeo.com/user/clip", true);
        JobSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 20000);
        Intent trim = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TrimmerActivity.class.getName(), trim.getComponent().getClassName());
        // The trimmer gets the saved video's path in its path extra; the test expects it under
        // Movies, named after the link's last segment.
        File video = new File(trim.getStringExtra("path"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4"), video);
        // ffprobe must report the 64x48 size the source clip was written with.
        assertEquals("64,48,10", probe(video));
    }

    @Test
    public void downloadByLinkAnswersEveryFailure() throws Exception {
        File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        // Each case pairs a link with the radio to pick: an unknown Giphy name, a Giphy link
        // ending in a dash, and a video the server doesn't have. Each one must end in the
        // download_failed toast.
        String[][] cases = {{"https://giphy.com/gifs/funny-unknown", "gif"}, {"https://giphy.com/gifs/ends-with-", "gif"},
                {"https://vimeo.com/user/missing", "video"}};
        for (String[] c : cases) {
            // Cleared first so that the wait below can only be satisfied by this case's toast, not
            // the one left by the previous case.
            ShadowToast.reset();
            submit(openLinkDialog(), c[0], c[1].equals("video"));
            JobSupport.waitFor(() -> ShadowToast.getLatestToast() != null, 20000);
            // The link is passed as the assertion message, so a failure names its case.
            assertEquals(c[0], activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        }
        // None of the failed GIF downloads may leave a file in Pictures, and the failed video
        // leaves no file in Movies.
        assertEquals(0, JobSupport.files(pictures.getPath()).size());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Movies/missing.mp4").exists());

        AlertDialog dialog = openLinkDialog();
        // A link from a site the dialog doesn't accept gets the same error as an empty link.
        submit(dialog, "https://example.com/video", true);
        assertEquals(activity.getString(R.string.error_link), String.valueOf(((TextInputLayout) dialog.findViewById(R.id.text_input_layout)).getError()));
        dialog.dismiss();

        // Offline, the tools dialog's download entry only shows the no_internet toast; the latest
        // dialog is still the tools one, which shows no link dialog was opened.
        setOnline(false);
        activity.findViewById(R.id.home_more).performClick();
        ShadowLooper.idleMainLooper();
        Dialog tools = ShadowDialog.getLatestDialog();
        tools.findViewById(R.id.home_download).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertSame(tools, ShadowDialog.getLatestDialog());
    }

    @Test
    public void giphySearchesAndDownloadsAResult() throws Exception {
        // Unfiltered, the Giphy screen lists both served GIFs; searching "dog" narrows the list to
        // one.
        RecyclerView grid = openBrowser("GIPHY");
        JobSupport.waitFor(() -> grid.getAdapter().getItemCount() == 2, 20000);
        search("dog");
        JobSupport.waitFor(() -> grid.getAdapter().getItemCount() == 1, 20000);
        // Here the item's getMimeType holds the GIF's name, dog7.
        assertEquals("dog7", ((AdGridAdapter) grid.getAdapter()).getItem(0).getMimeType());

        // The tap downloads the preview into previewDir before the decode fails, so the preview
        // file can still be checked.
        tapFirstItem(grid);
        assertEquals("3:32x32", gifInfo(new File(AppUtils.previewDir, "dog7_1_.gif")));
        // The download button saves a separate copy in downloadDir with the _0_ suffix, while the
        // preview uses _1_.
        activity.findViewById(R.id.bottom_download).performClick();
        File gif = new File(((Uri) waitForResult().requireArguments().getParcelableArrayList("selected_list").get(0)).getPath());
        assertEquals(new File(AppUtils.downloadDir, "dog7_0_.gif"), gif);
        assertEquals("3:32x32", gifInfo(gif));

        // A search while offline hides the grid and shows the no_internet view instead of keeping
        // the old results.
        setOnline(false);
        search("cat");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_internet).getVisibility());
        assertEquals(View.GONE, grid.getVisibility());
    }

    @Test
    public void tenorListsTrendingAndSearchesButNotAnEmptyQuery() throws Exception {
        RecyclerView grid = openBrowser("Tenor");
        // The latest dialog right after the switch is taken to be the loading dialog; it must be
        // gone once the results settle.
        Dialog loading = ShadowDialog.getLatestDialog();
        JobSupport.waitFor(() -> grid.getAdapter().getItemCount() == 2, 20000);
        search("cat");
        JobSupport.waitFor(() -> grid.getAdapter().getItemCount() == 1, 20000);
        AdGridAdapter adapter = (AdGridAdapter) grid.getAdapter();
        assertEquals("cat42", adapter.getItem(0).getMimeType());
        // Tenor items carry the GIF's file URL on the local server in getArtist, which shows the
        // listing came from that server.
        assertEquals(server.getBaseUrl() + "/files/cat42.gif", adapter.getItem(0).getArtist());

        // Advancing the main looper's clock lets a delayed dismissal of the loading dialog run
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(loading.isShowing());
        // An empty query is ignored: no loading dialog appears and the single cat result stays.
        search("");
        assertFalse(loading.isShowing());
        assertEquals(1, adapter.getItemCount());
    }

    @Test
    public void tenorServerErrorShowsTheNoResultView() throws Exception {
        // Points the client at a path the server doesn't serve, so the trending request fails.
        TenorClient.baseUrl = server.getBaseUrl() + "/missing/v1/";
        RecyclerView grid = openBrowser("Tenor");
        Dialog loading = ShadowDialog.getLatestDialog();
        View noInternet = activity.findViewById(R.id.no_internet);
        // A server error shows the same no_internet view as being offline.
        JobSupport.waitFor(() -> noInternet.getVisibility() == View.VISIBLE, 20000);
        assertEquals(View.GONE, grid.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(loading.isShowing());
    }

    /**
     * Each click needs the main looper idled before the dialog it opens becomes the latest one.
     */
    private AlertDialog openLinkDialog() {
        activity.findViewById(R.id.home_more).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.home_download).performClick();
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void submit(AlertDialog dialog, String link, boolean video) {
        ((RadioButton) dialog.findViewById(video ? R.id.download_video : R.id.download_gif)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(link);
        // The radio and the link are set before OK is pressed, and idling afterwards lets the
        // dialog's check or the download start run before returning.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private GifResultFragment waitForResult() throws InterruptedException {
        // A one-element array lets the polling lambda keep the fragment it finds.
        GifResultFragment[] found = new GifResultFragment[1];
        JobSupport.waitFor(() -> {
            activity.getSupportFragmentManager().getFragments().forEach(f -> {
                if (f instanceof GifResultFragment) found[0] = (GifResultFragment) f;
            });
            return found[0] != null;
        }, 20000);
        // Both link and Giphy downloads must open the result screen in MODE 0.
        assertEquals(0, found[0].requireArguments().getInt("MODE"));
        return found[0];
    }

    /** The browser as the home screen opens it, switched by the toolbar spinner to the named screen. */
    private RecyclerView openBrowser(String screen) throws InterruptedException {
        activity.findViewById(R.id.home_gif_studio).performClick();
        // The browser opens on the gallery's GIFs (none here); the screen is switched once it shows.
        JobSupport.waitFor(() -> {
            // Each poll advances the main looper by 20 ms so that the gallery load's posted work
            // can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The null check is needed because no_item may not be inflated yet.
            return activity.findViewById(R.id.no_item) != null && activity.findViewById(R.id.no_item).getVisibility() == View.VISIBLE;
        }, 20000);
        MaterialSpinner spinner = activity.findViewById(R.id.main_spinner);
        // The spinner's list only exists once it is expanded; entries are matched by their text
        // and clicked by position.
        spinner.expand();
        ListView list = spinner.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (screen.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return activity.findViewById(R.id.recycler_view);
            }
        }
        // No entry had the requested name, so the test fails and names the screen.
        fail(screen);
        return null;
    }

    private void search(String query) {
        ((EditText) activity.findViewById(R.id.giphy_search_text)).setText(query);
        // Done starts the search; idling the looper lets the request begin before the caller waits
        // on the grid.
        activity.findViewById(R.id.giphy_done).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A tap as the grid's touch listener sees it (confirmed once the double-tap time has passed):
     * the preview downloads and is handed to GifDrawable, whose native library is not here.
     */
    private static void tapFirstItem(RecyclerView grid) throws InterruptedException {
        // Grid children only appear after layout, which advancing the looper lets run.
        JobSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return grid.getChildCount() > 0;
        }, 20000);
        View item = grid.getChildAt(0);
        // A down and an up at the same point, 20 ms apart, make a short tap rather than a long
        // press.
        long t = SystemClock.uptimeMillis();
        item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        item.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 5, 5, 0));
        // The never-true wait can only end through the decode error, which assertThrows requires
        // to be a NoClassDefFoundError; if no such error arrives, the test fails.
        Throwable decode = assertThrows(NoClassDefFoundError.class, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            JobSupport.waitFor(() -> false, 20000);
        });
        // The stack must pass through GifDrawable, so that the error is the decode and not some
        // other missing class.
        assertTrue(Arrays.stream(decode.getStackTrace()).anyMatch(e -> e.getClassName().equals(GifDrawable.class.getName())));
    }

    /**
     * Going online sets back the network info already there, so only false changes anything; null
     * leaves the app with no active network.
     */
    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? cm.getActiveNetworkInfo() : null);
    }

    /** Frame count and size of a GIF, read by the JDK's GIF decoder, e.g. "5:64x48". */
    private static String gifInfo(File gif) throws Exception {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            reader.setInput(in);
            // getNumImages(true) reads the whole stream to count frames, while the size is taken
            // from the first frame.
            return reader.getNumImages(true) + ":" + reader.getWidth(0) + "x" + reader.getHeight(0);
        }
    }

    /** Width, height and frame count of a video's first stream, read by ffprobe, e.g. "64,48,10". */
    private static String probe(File video) throws Exception {
        // The output is one headerless CSV line; it is read fully before waitFor so a full output
        // pipe cannot hold the process.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height,nb_frames", "-of", "csv=p=0", video.getPath()).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return out;
    }
}
