package com.media.zatashima.studio.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.media.zatashima.studio.ImageSelectorActivity;
import com.media.zatashima.studio.JobSupport;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.ffmpeg.FFmpegRunner;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.video.VideoJobTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * GIF to MP4 from home, fast video to GIF behind the reward gate, and sharing the MP4. GifDrawable's native library can't load here, so GifResultFragment's MODE-2 button (which
 * reads the frame count and duration off it) is followed through the code: the test opens the
 * speed dialog as that button does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class VideoToGifJobTest {

    /** ffprobe's codec, width, height and frame count of a file's video stream. */
    static String[] probe(File file) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0", "-show_entries",
                "stream=codec_name,width,height,nb_read_frames", "-of", "csv=p=0", file.getPath()).start();
        String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        p.waitFor();
        return line.split(",");
    }

    static <T extends Fragment> T shown(StudioActivity studio, Class<T> type) {
        for (Fragment f : studio.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    static void openFastConvert(StudioActivity studio) {
        studio.findViewById(R.id.home_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.home_fast_video_to_gif).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void fastVideoToGifBehindTheRewardGate() throws Exception {
        AppUtils.showAds = true; // not pro: the gate applies
        File video = VideoJobTest.clip("fast.mp4", 160, 120, 3000);
        StudioActivity studio = VideoJobTest.startWithVideos(video);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(studio);

        // No reward yet: the gate asks, the ad stand-in never rewards; nothing is stored or started.
        openFastConvert(studio);
        shown(studio, RewardAdsDialog.class).requireDialog().findViewById(R.id.yes).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(studio.getString(R.string.start_no_reward_ad), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("latest_reward2_time"));
        assertNull(shadowOf(studio).peekNextStartedActivityForResult());

        // A granted reward stores its time: the picker opens in fast mode and returns the video.
        prefs.edit().putLong("latest_reward2_time", System.currentTimeMillis()).apply();
        openFastConvert(studio);
        assertTrue(shadowOf(studio).peekNextStartedActivityForResult().intent.getBooleanExtra("fast_convert_video_to_gif", false));
        VideoJobTest.returnResult(VideoJobTest.pickVideo(studio), studio);
        ShadowLooper.idleMainLooper();

        // VideoToGifFragment: trim the start to ~2.5 s, then convert.
        View convert = shown(studio, VideoToGifFragment.class).requireView();
        VideoJobTest.prepare(convert.findViewById(R.id.video_preview), video.getPath(), 160, 120, 3000);
        VideoJobTest.drag(convert.findViewById(R.id.trim_layout), 0, 300);
        convert.findViewById(R.id.done_btn).performClick();
        VideoJobTest.await(() -> shown(studio, GifResultFragment.class) != null);

        Bundle args = shown(studio, GifResultFragment.class).requireArguments();
        assertEquals(4, args.getInt("MODE"));
        File gif = new File(((Uri) args.getParcelableArrayList("selected_list").get(0)).getPath());
        assertEquals(AppUtils.savePath, gif.getParent());
        String[] info = probe(gif);
        assertEquals("gif,160,120", info[0] + "," + info[1] + "," + info[2]);
        int frames = Integer.parseInt(info[3]);
        assertTrue(frames + " frames", frames >= 5 && frames <= 6); // the last ~0.53 s at 10 fps
    }

    @Test
    public void gifToMp4FromHome() throws Exception {
        StudioActivity studio = JobSupport.startStudio();
        File gif = JobSupport.gif(studio.getCacheDir(), "anim.gif", 12, 100, 80);
        File broken = new File(studio.getCacheDir(), "broken.gif");
        new FileWriter(broken).append("GIF89a?").close();
        File movies = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES);

        // Home's GIF-to-video button opens the GIF picker; its answer opens the result in MODE 2.
        studio.findViewById(R.id.home_to_video).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(studio).getNextStartedActivityForResult();
        assertEquals(ImageSelectorActivity.class.getName(), pick.intent.getComponent().getClassName());
        ArrayList<Uri> picked = new ArrayList<>(List.of(Uri.fromFile(gif)));
        shadowOf(studio).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("selected_list", picked).putExtra("input_type", 4361));
        ShadowLooper.idleMainLooper();
        GifResultFragment result = shown(studio, GifResultFragment.class);
        assertEquals(2, result.requireArguments().getInt("MODE"));
        assertEquals(View.VISIBLE, result.requireView().findViewById(R.id.done_btn).getVisibility());

        // Mistake: a file that is no GIF; ffmpeg fails and the app says so, no result screen.
        studio.getMenuController().showSpeedDialog(studio, broken.getPath(), movies + "/bad.mp4", 12, 1200, null, 12);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        VideoJobTest.await(() -> studio.getString(R.string.failure_save_as_video).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shown(studio, ShareVideoFragment.class));

        // Mistake: no ffmpeg on the device; the export ends with the same message.
        ShadowToast.reset();
        FFmpegRunner.program = "/missing/ffmpeg";
        try {
            studio.getMenuController().showSpeedDialog(studio, gif.getPath(), movies + "/none.mp4", 12, 1200, null, 12);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            VideoJobTest.await(() -> studio.getString(R.string.failure_save_as_video).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            FFmpegRunner.program = "ffmpeg";
        }

        // The GIF's 12 frames over 1200 ms: the dialog starts at 10 f/s; OK encodes the MP4.
        File movie = new File(movies, "gif.mp4");
        studio.getMenuController().showSpeedDialog(studio, gif.getPath(), movie.getPath(), 12, 1200, null, 12);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        VideoJobTest.await(() -> shown(studio, ShareVideoFragment.class) != null);
        assertEquals(Uri.fromFile(movie), shown(studio, ShareVideoFragment.class).requireArguments()
                .getParcelableArrayList("selected_list").get(0));
        assertEquals("h264,100,80,12", String.join(",", probe(movie)));
    }

    @Test
    public void shareVideoAfterGifToMp4() throws Exception {
        File movies = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES);
        movies.mkdirs();
        File movie = JobSupport.video(movies, "out.mp4", 1, 100, 80);
        StudioActivity studio = VideoJobTest.startWithVideos(movie);
        // Shown as VideoExportListener shows it when the MP4 is written.
        Bundle args = new Bundle();
        args.putParcelableArrayList("selected_list", new ArrayList<>(List.of(Uri.fromFile(movie))));
        args.putInt("input_type", 4361);
        ShareVideoFragment share = new ShareVideoFragment();
        share.setArguments(args);
        share.show(studio.getSupportFragmentManager().beginTransaction(), null);
        ShadowLooper.idleMainLooper();

        // Mistake: delete tapped, then declined in the confirmation; the MP4 stays.
        share.requireView().findViewById(R.id.bottom_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(movie.exists());

        share.requireView().findViewById(R.id.bottom_share).performClick();
        Intent chooser = shadowOf(studio).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals(movie.getPath(), AppUtils.getRealPathFromUri(studio, stream));
    }
}
