package com.media.zatashima.studio;

import android.Manifest;
import android.app.Application;

import com.media.zatashima.studio.controller.GifDownloader;
import com.media.zatashima.studio.controller.VideoDownloadTask;
import com.media.zatashima.studio.giphy.GiphyClient;
import com.media.zatashima.studio.stub.LocalGifServer;
import com.media.zatashima.studio.tenor.api.TenorClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Inputs the job tests make for themselves, and the app started as the user starts it. */
public final class JobSupport {
    private JobSupport() {
    }

    /** Runs a program (ffmpeg) and fails the test if it fails. */
    public static void run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new IOException("failed: " + Arrays.toString(command));
        }
    }

    /** A still image of one colour, e.g. color "red", as PNG or JPEG by the file's extension. */
    public static File image(File dir, String name, int width, int height, String color) throws Exception {
        File file = new File(dir, name);
        run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "color=c=" + color + ":s=" + width + "x" + height,
                "-frames:v", "1", file.getAbsolutePath());
        return file;
    }

    /** A GIF of moving test pattern: frames at 10 fps. */
    public static File gif(File dir, String name, int frames, int width, int height) throws Exception {
        File file = new File(dir, name);
        run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=" + width + "x" + height + ":rate=10",
                "-frames:v", String.valueOf(frames), file.getAbsolutePath());
        return file;
    }

    /** An H.264 MP4 of moving test pattern at 10 fps. */
    public static File video(File dir, String name, double seconds, int width, int height) throws Exception {
        File file = new File(dir, name);
        run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=" + width + "x" + height + ":rate=10",
                "-t", String.valueOf(seconds), "-pix_fmt", "yuv420p", "-c:v", "libx264", file.getAbsolutePath());
        return file;
    }

    /** Starts the local GIF server on a folder and points the app's hosts at it. */
    public static LocalGifServer server(File folder) throws IOException {
        LocalGifServer server = new LocalGifServer(folder).start(0);
        String base = server.getBaseUrl();
        TenorClient.baseUrl = base + "/v1/";
        GiphyClient.baseUrl = base + "/";
        GifDownloader.mediaUrl = base + "/media/";
        VideoDownloadTask.resolverHosts = new String[]{base, base};
        System.setProperty("studio.giphy.url", base + "/");
        return server;
    }

    /** Grants the media permissions that the home screen asks for. */
    public static void grantStorage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** StudioActivity started as the launcher starts it, with storage granted. */
    public static StudioActivity startStudio() {
        grantStorage();
        StudioActivity activity = Robolectric.buildActivity(StudioActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Idles the main looper until the condition holds, for work that other threads finish. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The files of a folder, sorted by name. */
    public static List<File> files(String dir) {
        File[] list = new File(dir).listFiles();
        List<File> result = new ArrayList<>(list == null ? List.of() : Arrays.asList(list));
        result.sort(null);
        return result;
    }
}
