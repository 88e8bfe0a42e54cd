/*
 * Process-wide state and static helpers that the app's screens share. init runs first: it keeps
 * the application context, sizes grid cells, thumbnails and stickers from the screen's short side,
 * loads the settings through loadSettings and then creates the working folders, the chosen save
 * path included. Screens hand data on through the public static fields and through the single-slot
 * preview bitmap and BitmapInfo holders, where each set replaces the last value. Window and dialog
 * styling converges on applySystemUi, which reads the theme from setThemeColor and the
 * hide-navigation setting. Most pickers start through startForResult with fixed request codes, and
 * the frame helpers decode raw cache files with Compression before rotating, flipping and cropping
 * them.
 */
package com.media.zatashima.studio.utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Range;
import android.view.Display;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.common.primitives.Bytes;
import com.media.zatashima.studio.ImageSelectorActivity;
import com.media.zatashima.studio.NotificationReceiver;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.encoder.Compression;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.model.EncoderInfo;
import com.media.zatashima.studio.model.IndexedItem;
import com.media.zatashima.studio.video.TrimmerActivity;
import com.media.zatashima.studio.video.VideoSelectorActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ThreadFactory;

/**
 * Shared state and helpers of the whole app: folders, settings, launchers, media, bitmaps,
 * dialogs and ads.
 */
public class AppUtils {
    private static final String TAG = "AppUtils";

    /** Sets the priority of every thread it makes. */
    public static class ThreadPriorityFactory implements ThreadFactory {
        private final int priority;

        public ThreadPriorityFactory(int priority) {
            this.priority = priority;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            // Thread.setPriority throws IllegalArgumentException unless the value lies between
            // Thread.MIN_PRIORITY and Thread.MAX_PRIORITY, so a bad priority fails when the first
            // thread is made, not in the constructor.
            thread.setPriority(priority);
            return thread;
        }
    }

    // Purchase state: there is no purchase in this build, so ads stay on and the pro flag off.
    public static boolean showAds = true;
    /**
     * sendFeedbackEmail reads this to put "Pro" into the mail subject.
     */
    public static boolean isPro = false;

    // Settings (loadSettings)
    public static int frameSize = 200;
    /**
     * loadSettings sets maxPixels to the square of maxResolution, so a cap of 500 gives 250000
     * pixels.
     */
    public static int maxResolution = 500;
    public static int maxPixels = 500 * 500;
    /**
     * The id stays as the preference string; only "3" makes backgroundColor black.
     */
    public static String backgroundId = "1";
    public static int backgroundColor = 0xFFFAFAFA;
    public static int videoBackgroundColor = Color.BLACK;

    // Sizes (init)
    public static int maxPixelsSmall = 360 * 360;
    /**
     * init overwrites maxPixelsSmall, stickerSize, thumbSize and gridItemSize from the screen
     * size, so these defaults apply only until it runs.
     */
    public static int stickerSize = 360 * 360;
    public static int thumbSize = 256;
    public static int gridItemSize = 256;

    // Durations in ms
    public static long animDuration = 300;
    public static long gridSize = 300;
    public static final long REMOVE_DELAY = 300;
    // Second names of the values above.

    // Values shared between screens
    public static int state = 0;
    /**
     * These are plain statics and are lost with the process, so a screen restored after the
     * process was killed sees these defaults.
     */
    public static float scale = 1f;
    public static int selectMode = 0;
    public static int tempCounter = 0;
    /**
     * Stays null until a screen stores a selection here.
     */
    public static ArrayList<Uri> selectedUris = null;

    /** Speed wheel values: frame delays in 1/100 s. */
    public static float[] sizeSteps = {2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 14, 16, 18, 20, 25, 30, 35, 40,
            50, 60, 70, 80, 90, 100};

    /**
     * Row-order colour indices of the quick-edit corner mask after each of the eight rotate/flip
     * results, and the {angle, flipH, flipV} that gives it in the GIF optimiser, which flips
     * first and then rotates.
     */
    public static int[][] channelOrders = {{1, 2, 3, 4}, {2, 1, 4, 3}, {3, 4, 1, 2}, {3, 1, 4, 2},
            {1, 3, 2, 4}, {4, 3, 2, 1}, {2, 4, 1, 3}, {4, 2, 3, 1}};
    /**
     * Index i of channelOrders and index i of transformParams describe the same result; for
     * example, index 3 pairs the corner order {3, 1, 4, 2} with a 90 degree rotation and no flips.
     */
    public static int[][] transformParams = {{0, 0, 0}, {0, 1, 0}, {0, 0, 1}, {90, 0, 0},
            {270, 1, 0}, {180, 0, 0}, {270, 0, 0}, {90, 1, 0}};

    /** ftyp boxes (with their 4-byte size) that start the MP4 embedded in a motion photo. */
    public static byte[] fileSignatureA = {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
    /**
     * hasHeifSignature looks for either array at any offset, so the 4-byte box size is part of the
     * match and an ftyp box of a different length is not found.
     */
    public static byte[] fileSignatureB = {0, 0, 0, 0x1C, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'};

    // Folders. rootDir is fixed at class load because FileHandler reads it in a constant.
    public static String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/GIF";
    /**
     * loadSettings replaces this with the chosen save path, or puts rootDir back when that setting
     * is empty.
     */
    public static String savePath = rootDir;
    public static String giphyDir = rootDir + "/Giphy";
    public static String tempDir = rootDir + "/.cache/temp";
    public static String tempOutputDir = rootDir + "/.cache/output";
    public static String videoTempDir = rootDir + "/.cache/video";
    public static String imageTempDir = rootDir + "/.cache/image";
    /**
     * saveBitmapJpeg writes into this folder and clearThumbnailDir empties it.
     */
    private static String thumbnailDir = rootDir + "/.cache/thumbnail";
    public static String downloadDir = rootDir + "/.cache/download";
    public static String previewDir = rootDir + "/.cache/preview";

    /**
     * Shared by isWithinChance for the ad chance rolls.
     */
    static Random random = new Random();
    private static final long FULL_SCREEN_AD_INTERVAL = 60000;
    /**
     * Kept only in memory and starting at 0, so with ads on, the first request after the process
     * starts always passes the interval check.
     */
    private static long lastFullScreenAdTime = 0;
    /**
     * Set by init to the application context, so a static field does not keep a destroyed screen
     * in memory; while it is null, isLowMemory checks only the heap limit.
     */
    private static Context appContext;
    /**
     * Written by setThemeColor and read each time applySystemUi runs.
     */
    private static boolean darkTheme = false;
    /**
     * Single-slot hand-off holders: each setter replaces the previous value, and only
     * previewBitmap recycles the value it replaces.
     */
    private static Bitmap previewBitmap;
    private static BitmapInfo primaryInfo;
    private static BitmapInfo secondaryInfo;
    /**
     * The last dialog built by showOldVersionDialog; it is checked so that a second call while it
     * is showing adds no second dialog.
     */
    private static Dialog oldVersionDialog;

    // ---------------------------------------------------------------- logging

    public static void logException(Throwable e) {
        // Catching Throwable means a failure inside logging never reaches the caller, which here
        // is usually already a catch block.
        try {
            Log.e(TAG, String.valueOf(e), e);
        } catch (Throwable ignored) {
        }
    }

    public static void logDebug(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.d.
        Log.d(tag, String.valueOf(msg));
    }



    // ---------------------------------------------------------------- init and settings

    /** Creates the app folders, works out the screen-based sizes and loads the settings. */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: a 1080 x 2340 screen gives shortSide 1080, so gridItemSize 360, thumbSize 270
        // and maxPixelsSmall = stickerSize = 540 * 540 = 291600; the max with 1 keeps sizes
        // positive on a zero-size display.
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        gridItemSize = Math.max(shortSide / 3, 1);
        thumbSize = Math.max(shortSide / 4, 1);
        maxPixelsSmall = stickerSize = (shortSide / 2) * (shortSide / 2);
        // Settings load before the folder loop because they may change savePath, and the loop then
        // creates the chosen path as well.
        loadSettings(context);
        // mkdirs results are ignored: it returns false for a folder that already exists, and a
        // folder that cannot be made shows up only when a later write into it fails.
        for (String dir : new String[]{rootDir, savePath, giphyDir, tempDir, tempOutputDir, videoTempDir,
                imageTempDir, thumbnailDir, downloadDir, previewDir, FileHandler.GIF_EDITOR_DIR}) {
            //noinspection ResultOfMethodCallIgnored
            new File(dir).mkdirs();
        }
    }

    /** Reads the values SettingsFragment stores; a missing or unreadable value keeps its default. */
    public static void loadSettings(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        frameSize = prefs.getInt("setting_frame", 200);
        try {
            // The resolution is stored as a string; a value that does not parse falls back to 500.
            // For "720", maxPixels becomes 518400.
            maxResolution = Integer.parseInt(prefs.getString("setting_resolutions", "500"));
        } catch (NumberFormatException e) {
            maxResolution = 500;
        }
        maxPixels = maxResolution * maxResolution;
        backgroundId = prefs.getString("setting_background", "1");
        // Setting "3" gives a black editor background; every other id keeps the light default.
        backgroundColor = "3".equals(backgroundId) ? Color.BLACK : 0xFFFAFAFA;
        // A missing setting reads as "2", which maps to black; only "1" gives white.
        videoBackgroundColor = "1".equals(prefs.getString("setting_background_video", "2")) ? Color.WHITE : Color.BLACK;
        String path = prefs.getString("setting_save_path", null);
        // An empty or missing path keeps saving under rootDir.
        savePath = TextUtils.isEmpty(path) ? rootDir : path;
    }

    public static Context applyLocale(Context context, String lang) {
        // Takes both resource-style and dash-style tags: "pt-rBR" becomes "pt_BR" and "zh-TW"
        // becomes "zh_TW", then splits into language and region; "en" gives a language-only
        // Locale, and any parts after the second are ignored.
        String[] parts = lang.replace("-r", "_").replace('-', '_').split("_");
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        // The JVM default changes too, so String.format and date formats that use the default
        // locale follow the chosen language.
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        // Returns a new context and leaves the passed one unchanged; resources load in the
        // language only through the returned context.
        return context.createConfigurationContext(config);
    }

    // ---------------------------------------------------------------- theme, system UI, dialogs

    public static boolean supportsDarkMode() {
        // Ties dark mode to API 23 and later, the same test that isAtLeastMarshmallow makes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }


    public static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static void setThemeColor(boolean dark) {
        // Only records the choice; it takes effect the next time applySystemUi runs for a window,
        // through updateSystemUi or one of the dialog stylers.
        darkTheme = dark;
    }

    private static boolean isNavigationHidden(Context context) {
        // The preference is read again on each call, so a changed setting applies to the next
        // window that is styled.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("hide_navigation_v2", false);
    }

    private static void applySystemUi(Context context, Window window, View decor) {
        if (window != null) {
            window.setNavigationBarColor(darkTheme ? 0xFF121212 : 0xFFFAFAFA);
        }
        int flags = decor.getSystemUiVisibility();
        int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        // The four immersive flags are added or removed together, so turning the setting off
        // undoes an earlier hide without touching other flags the view has set.
        flags = isNavigationHidden(context) ? flags | immersive : flags & ~immersive;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // LIGHT_NAVIGATION_BAR (API 26) draws dark navigation icons, so it is set on the light
            // theme and cleared on the dark one.
            flags = darkTheme ? flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        // Writing only on a change avoids a redundant system UI update every time the styling is
        // re-applied.
        if (flags != decor.getSystemUiVisibility()) {
            decor.setSystemUiVisibility(flags);
        }
    }

    /** Re-applies the navigation bar colour and the immersive mode of the hide-navigation setting. */
    public static void updateSystemUi(Activity activity, View decor) {
        // A null decor falls back to the decor view of the activity's window.
        applySystemUi(activity, activity.getWindow(), decor != null ? decor : activity.getWindow().getDecorView());
    }

    /** Styles a dialog's window like the activities; does not show it. */
    public static void styleDialogSimple(Context context, Dialog dialog) {
        // A null dialog, or a dialog without a window, is left as it is.
        Window window = dialog == null ? null : dialog.getWindow();
        if (window != null) {
            applySystemUi(context, window, window.getDecorView());
        }
    }

    public static void applyNavigationBarStyle(Activity activity, Dialog dialog) {
        if (dialog != null) {
            // Without an activity, the dialog's own context supplies the preference read.
            styleDialogSimple(activity != null ? activity : dialog.getContext(), dialog);
        }
    }

    /**
     * Styles and shows the dialog. In immersive mode the window is unfocusable while it is shown,
     * so showing it does not bring the navigation bar back.
     */
    public static void styleDialog(Context context, Dialog dialog) {
        Window window = dialog.getWindow();
        // Hiding needs a window; with none, the dialog is just shown and styled.
        boolean hide = window != null && isNavigationHidden(context);
        if (hide) {
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        dialog.show();
        styleDialogSimple(context, dialog);
        if (hide) {
            // Focus comes back only after styleDialogSimple has put the immersive flags on the
            // dialog's own decor view, so its buttons and fields take input while the bar stays
            // hidden.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }


    /** Shadow colours of a raised bar, light on the dark theme and dark on the light one. */
    public static void applyShadowColors(Context context, boolean dark, View view) {
        // Outline shadow colours exist from API 28; on older versions the view keeps its default
        // shadow.
        if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            int color = dark ? Color.WHITE : Color.BLACK;
            view.setOutlineAmbientShadowColor(color);
            view.setOutlineSpotShadowColor(color);
        }
    }


    public static void setArrowedText(TextView textView, String from, String to) {
        if (textView != null) {
            // Builds "from → to" with the Unicode right arrow, e.g. "500 → 320".
            textView.setText(from + " \u2192 " + to);
        }
    }

    /** Shrinks the main home tiles on short screens so the whole home page fits. */
    public static void adjustHomeLayout(Activity activity, View root) {
        DisplayMetrics metrics = getDisplayMetrics2(activity);
        // The long side in dp decides, so orientation does not matter. Example: 1280 px at density
        // 2.4 is 533 dp, so a 300 px tile becomes 300 * 533 / 600 = 266 px.
        float dpHeight = Math.max(metrics.heightPixels, metrics.widthPixels) / metrics.density;
        if (root == null || dpHeight >= 600) {
            return;
        }
        for (int id : new int[]{R.id.home_image, R.id.home_video, R.id.home_record, R.id.home_record_screen}) {
            View tile = root.findViewById(id);
            // Only tiles with a fixed pixel height are scaled; MATCH_PARENT and WRAP_CONTENT are
            // negative constants and are skipped.
            if (tile != null && tile.getLayoutParams() != null && tile.getLayoutParams().height > 0) {
                tile.getLayoutParams().height = (int) (tile.getLayoutParams().height * dpHeight / 600);
                tile.requestLayout();
            }
        }
    }

    /** Real size of the display, navigation bar included. */
    public static DisplayMetrics getDisplayMetrics2(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    public static boolean hasNavigationBar(WindowManager windowManager) {
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics();
        DisplayMetrics usable = new DisplayMetrics();
        display.getRealMetrics(real);
        display.getMetrics(usable);
        // A usable size smaller than the real size on either axis counts as a navigation bar being
        // present.
        return real.widthPixels > usable.widthPixels || real.heightPixels > usable.heightPixels;
    }

    public static void hideKeyboard(Activity activity) {
        // With no focused view, the decor view's token is used; it belongs to the same window, so
        // the hide request still targets this screen.
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shown when the licence check fails: the version is outdated and only the store page is
     * offered; the screen closes after it.
     */
    public static void showOldVersionDialog(Activity activity, boolean cancelable) {
        // Returns without building anything while the activity is closing or an earlier
        // old-version dialog is still on screen, so repeated failed checks do not stack dialogs.
        if (activity.isFinishing() || (oldVersionDialog != null && oldVersionDialog.isShowing())) {
            return;
        }
        oldVersionDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.apputils_old_version_title)
                .setMessage(R.string.apputils_old_version_msg)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.apputils_update, (d, w) -> {
                    // The screen finishes after the store request whether or not a store app or a
                    // browser was found, since openPlayStore and openUrl only log that case.
                    openPlayStore(activity, activity.getPackageName());
                    activity.finish();
                })
                .create();
        if (cancelable) {
            // Cancelling the dialog also finishes the activity, so it cannot be dismissed to keep
            // using the screen.
            oldVersionDialog.setOnCancelListener(d -> activity.finish());
        }
        // styleDialog both shows the dialog and keeps the navigation bar hidden in immersive mode.
        styleDialog(activity, oldVersionDialog);
    }

    // ---------------------------------------------------------------- animations

    public static Interpolator getInterpolator() {
        return new FastOutSlowInInterpolator();
    }


    private static ValueAnimator sizeAnimator(View view, int from, int to, boolean height) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(animDuration);
        animator.setInterpolator(getInterpolator());
        animator.addUpdateListener(a -> {
            // The layout params are read again on every frame, so the object the view holds at
            // that moment is the one changed; setLayoutParams then requests a new layout.
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (height) {
                // ofInt makes the animated value an Integer, so the cast cannot fail.
                params.height = (int) a.getAnimatedValue();
            } else {
                params.width = (int) a.getAnimatedValue();
            }
            view.setLayoutParams(params);
        });
        return animator;
    }

    public static void animateHeight(View view, int from, int to) {
        sizeAnimator(view, from, to, true).start();
    }

    public static void animateHeightWithListener(View view, int from, int to, Animator.AnimatorListener listener) {
        ValueAnimator animator = sizeAnimator(view, from, to, true);
        // With a null listener the height still animates, only without callbacks.
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    public static void animateWidth(View view, int from, int to) {
        sizeAnimator(view, from, to, false).start();
    }

    /** Circular reveal from the middle of the view's bottom edge. */
    public static void revealView(View view) {
        revealViewAt(view, view.getWidth() / 2);
    }

    /** Makes the view visible with a circular reveal centred at x = centerX on its bottom edge. */
    public static void revealViewAt(View view, int centerX) {
        view.setVisibility(View.VISIBLE);
        // A detached or unmeasured view cannot run a circular reveal (the animator throws on a
        // detached view), so it is just made visible.
        if (!view.isAttachedToWindow() || view.getWidth() == 0) {
            return;
        }
        // The radius reaches the top corner farthest from the bottom-edge centre: width 400,
        // height 200 and centerX 100 give hypot(300, 200) ≈ 360.6.
        float radius = (float) Math.hypot(Math.max(centerX, view.getWidth() - centerX), view.getHeight());
        Animator animator = ViewAnimationUtils.createCircularReveal(view, centerX, view.getHeight(), 0, radius);
        animator.setDuration(animDuration);
        animator.setInterpolator(getInterpolator());
        animator.start();
    }

    // ---------------------------------------------------------------- ads

    /** True with a probability of percent/100. */
    public static boolean isWithinChance(long percent) {
        // nextInt(100) yields 0..99, so percent 0 never passes, 100 always passes, and 30 passes
        // for 30 of the 100 outcomes.
        return random.nextInt(100) < percent;
    }

    /** Full-screen ads only with ads on, and at most one per FULL_SCREEN_AD_INTERVAL. */
    public static boolean shouldShowFullScreenAd(Context context) {
        long now = System.currentTimeMillis();
        // A refused call does not move the timer; only an accepted call does, so the next accepted
        // call comes at least 60000 ms after the last accepted one.
        if (!showAds || now - lastFullScreenAdTime < FULL_SCREEN_AD_INTERVAL) {
            return false;
        }
        lastFullScreenAdTime = now;
        return true;
    }

    /** Banner unit of a screen slot (0..4). */
    public static String getBannerAdUnitId(Context context, int slot) {
        String[] units = context.getResources().getStringArray(R.array.apputils_banner_units);
        // The slot is clamped to the array, so -1 gives the first unit and any slot past the end
        // gives the last.
        return units[Math.max(0, Math.min(slot, units.length - 1))];
    }

    /** An AdView takes its unit id once; later calls keep the first. */
    public static void setAdUnitIdIfChanged(AdView adView, String adUnitId) {
        // TextUtils.isEmpty treats both null and "" as no unit set yet.
        if (TextUtils.isEmpty(adView.getAdUnitId())) {
            adView.setAdUnitId(adUnitId);
        }
    }

    /** Moves the banner into the container, which keeps room for the banner's height. */
    public static void addAdToLayout(ViewGroup container, AdView adView, AdSize adSize) {
        if (container == null || adView == null) {
            return;
        }
        // A view can have only one parent and addView throws otherwise, so the banner is first
        // detached from any earlier container; the target container is emptied so it holds only
        // the banner.
        if (adView.getParent() != container) {
            if (adView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            container.removeAllViews();
            container.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (adSize != null && adSize.getHeight() > 0) {
            // AdSize height is in dp: 50 dp at density 2.75 reserves 137 px.
            container.setMinimumHeight((int) (adSize.getHeight() * container.getResources().getDisplayMetrics().density));
        }
    }

    /**
     * Ties the banner to its owner: an activity or fragment pauses, resumes and destroys it with its
     * own lifecycle; any other owner destroys it when it leaves the window.
     */
    public static void handleAdLoad(Context context, Object owner, AdView adView) {
        // The owner tag marks a banner that is already wired up; a second call returns at once, so
        // no second observer or listener pauses or destroys it again.
        if (adView == null || adView.getTag(R.id.apputils_ad_owner) != null) {
            return;
        }
        adView.setTag(R.id.apputils_ad_owner, owner);
        if (owner instanceof LifecycleOwner) {
            ((LifecycleOwner) owner).getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
                if (event == Lifecycle.Event.ON_PAUSE) {
                    adView.pause();
                } else if (event == Lifecycle.Event.ON_RESUME) {
                    adView.resume();
                } else if (event == Lifecycle.Event.ON_DESTROY) {
                    adView.destroy();
                }
            });
        } else {
            adView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // The listener removes itself before destroy, so only the first detach
                    // destroys the banner.
                    adView.removeOnAttachStateChangeListener(this);
                    adView.destroy();
                }
            });
        }
    }

    /** Frees the image memory cache when a screen full of GIFs goes away. */
    public static void releaseResources(Activity activity) {
        if (activity != null) {
            // Glide requires clearMemory to be called on the main thread.
            Glide.get(activity).clearMemory();
        }
    }

    // ---------------------------------------------------------------- device

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isCameraUnavailable(Context context) {
        // FEATURE_CAMERA_ANY covers a front, back or external camera, so the camera counts as
        // unavailable only when none of these exists.
        return !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /** The developer option "Don't keep activities" breaks returning from the camera or recorder. */
    public static boolean isAlwaysFinishActivities(Context context) {
        // The global setting is read on each call; 0, also the default when it is absent, means
        // off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0;
    }

    public static boolean isLowMemory() {
        ActivityManager am = appContext == null ? null : (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        // A device flagged as low-RAM, or a heap limit under 256 MiB (268435456 bytes), counts as
        // low memory; before init only the heap limit is checked.
        return (am != null && am.isLowRamDevice()) || Runtime.getRuntime().maxMemory() < 256L * 1024 * 1024;
    }

    public static void createNotificationChannel(Context context, NotificationManager manager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            // Channels exist from API 26; the platform allows creating the "GIF" channel again on
            // later starts.
            manager.createNotificationChannel(new NotificationChannel("GIF", context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /** The daily reminder broadcast; the same PendingIntent schedules and cancels the alarm. */
    public static PendingIntent getNotificationIntent(Context context) {
        Intent intent = new Intent(context, NotificationReceiver.class).setAction("notification_action");
        // The same component, action and request code 0 each time make getBroadcast return a
        // matching PendingIntent; FLAG_UPDATE_CURRENT refreshes its extras, and Android 12
        // requires a mutability flag such as FLAG_IMMUTABLE.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Largest size and bitrate, not above the asked ones, that an encoder of the mime type takes. */
    public static EncoderInfo computeEncodeParams(String mime, int width, int height, int bitrate) {
        try {
            // The first encoder that lists the mime type decides; encoders after it are not
            // compared.
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (!info.isEncoder()) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if (!type.equalsIgnoreCase(mime)) {
                        continue;
                    }
                    MediaCodecInfo.VideoCapabilities caps = info.getCapabilitiesForType(type).getVideoCapabilities();
                    int w = Math.min(width, caps.getSupportedWidths().getUpper());
                    int h = Math.min(height, caps.getSupportedHeights().getUpper());
                    if (!caps.isSizeSupported(w, h)) {
                        // If the capped size is still refused, both sides shrink by the smaller
                        // cap ratio to keep the aspect: 4000 x 2000 capped to 1920 x 1088 gives s
                        // = min(0.48, 0.544) = 0.48, so 1920 x 960.
                        float s = Math.min(w / (float) width, h / (float) height);
                        w = (int) (width * s);
                        h = (int) (height * s);
                    }
                    Range<Integer> rates = caps.getBitrateRange();
                    // The bitrate is clamped into the encoder's range, so an asked rate above the
                    // upper bound becomes that bound.
                    return new EncoderInfo(w, h, rates.clamp(bitrate));
                }
            }
        } catch (Exception e) {
            logException(e);
        }
        // No matching encoder, or any exception while querying, returns the requested values
        // unchanged.
        return new EncoderInfo(width, height, bitrate);
    }

    // ---------------------------------------------------------------- launchers

    private static void startForResult(Activity activity, Fragment fragment, Intent intent, int requestCode) {
        // Starting through the fragment sends the result to the fragment's onActivityResult
        // instead of the activity's.
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
        // The slide-up enter animation applies right after the start, and the 0 exit animation
        // keeps the calling screen still.
        activity.overridePendingTransition(R.anim.up_in, 0);
    }

    private static void launchImageSelector(Activity activity, Fragment fragment, int maxSelect, int selectMode,
                                            boolean showCamera, boolean enablePreview, boolean enableCrop, int type,
                                            boolean exportImages, boolean needThumbnail, int requestCode) {
        Intent intent = new Intent(activity, ImageSelectorActivity.class);
        intent.putExtra("MaxSelectNum", maxSelect);
        intent.putExtra("SelectMode", selectMode);
        intent.putExtra("ShowCamera", showCamera);
        intent.putExtra("EnablePreview", enablePreview);
        intent.putExtra("EnableCrop", enableCrop);
        intent.putExtra("TYPE", type);
        // Only the type, export and thumbnail flags and the request code differ between the public
        // variants below; the other values pass straight through.
        intent.putExtra("IS_EXPORT_IMAGES", exportImages);
        intent.putExtra("NEED_THUMBNAIL", needThumbnail);
        startForResult(activity, fragment, intent, requestCode);
    }

    /** Picks images of the type (0 still, 1 GIF, 2 motion photo) for the editor (4101). */
    public static void launchImageSelectorNoThumbnail(Activity activity, Fragment fragment, int maxSelect, int selectMode,
                                                      boolean showCamera, boolean enablePreview, boolean enableCrop,
                                                      int type, boolean needThumbnail) {
        launchImageSelector(activity, fragment, maxSelect, selectMode, showCamera, enablePreview, enableCrop, type,
                false, needThumbnail, 4101);
    }

    /** Picks still images for the editor (4101) with a preview bitmap of the first. */
    public static void launchMultiImageSelector(Activity activity, Fragment fragment, int maxSelect, int selectMode,
                                                boolean showCamera, boolean enablePreview, boolean enableCrop, int type) {
        launchImageSelector(activity, fragment, maxSelect, selectMode, showCamera, enablePreview, enableCrop, type,
                false, true, 4101);
    }

    /** Picks a GIF; the result comes back under requestCode. */
    public static void launchImageSelectorNoPreview(Activity activity, Fragment fragment, int maxSelect, int selectMode,
                                                    boolean showCamera, boolean enablePreview, boolean enableCrop,
                                                    int requestCode, boolean needThumbnail) {
        launchImageSelector(activity, fragment, maxSelect, selectMode, showCamera, enablePreview, enableCrop, 1,
                false, needThumbnail, requestCode);
    }

    /** Picks a GIF and goes on to the frame export screen. */
    public static void launchImageSelectorWithDefaults(Activity activity, Fragment fragment, int maxSelect, int selectMode,
                                                       boolean showCamera, boolean enablePreview, boolean enableCrop,
                                                       int requestCode) {
        launchImageSelector(activity, fragment, maxSelect, selectMode, showCamera, enablePreview, enableCrop, 1,
                true, false, requestCode);
    }

    /** Picks one image of the type (0 still, 1 GIF). */
    public static void launchSingleImageSelector(Activity activity, Fragment fragment, boolean showCamera, int type,
                                                 int requestCode) {
        // A fixed single choice: at most 1 item, select mode 2, and no preview or crop.
        launchImageSelector(activity, fragment, 1, 2, showCamera, false, false, type, false, false, requestCode);
    }

    /** Video picker: 4129 for the fast video-to-GIF path, otherwise 4102 (editor). */
    public static void launchVideoSelector(Activity activity, Fragment fragment, boolean fastConvert) {
        Intent intent = new Intent(activity, VideoSelectorActivity.class);
        intent.putExtra("fast_convert_video_to_gif", fastConvert);
        startForResult(activity, fragment, intent, fastConvert ? 4129 : 4102);
    }

    /** Trims the video at path; the result comes back as 4102. */
    public static void launchTrimmer(Activity activity, Fragment fragment, String path, boolean animate) {
        Intent intent = new Intent(activity, TrimmerActivity.class);
        intent.putExtra("path", path);
        if (fragment != null) {
            fragment.startActivityForResult(intent, 4102);
        } else {
            activity.startActivityForResult(intent, 4102);
        }
        // The slide-up transition is optional here, unlike in startForResult, which always applies
        // it.
        if (animate) {
            activity.overridePendingTransition(R.anim.up_in, 0);
        }
    }

    /** Opens the video the camera recorded (GifBrowserFragment's 4370) in the trimmer. */

    /** Camera video; with no launcher the result comes back to the activity as 4370. */
    public static void launchVideoCapture(Activity activity, ActivityResultLauncher<Intent> launcher) {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        try {
            if (launcher != null) {
                launcher.launch(intent);
            } else {
                activity.startActivityForResult(intent, 4370);
            }
        } catch (ActivityNotFoundException e) {
            // With no camera app the error is logged and nothing starts, so the caller receives no
            // result at all.
            logException(e);
        }
    }


    /** Camera photo into a new file under Pictures; returns that file's path. */
    public static String launchImageCapture(Activity activity, ActivityResultLauncher<Intent> launcher) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // Names that include milliseconds keep quick repeated captures from sharing a file.
        File file = new File(dir, getTimestampString() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes into a FileProvider content Uri, and the grant flags let the camera
        // app open that Uri for writing.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(activity, file));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // The launcher must be non-null here, unlike in launchVideoCapture.
            launcher.launch(intent);
        } catch (ActivityNotFoundException e) {
            logException(e);
            return null;
        }
        // The path is returned as soon as the camera starts, but the file exists only after the
        // camera saves, so the caller keeps the path until the result arrives.
        return file.getAbsolutePath();
    }

    // ---------------------------------------------------------------- outside intents

    public static void openPlayStore(Context context, String packageName) {
        // The market: scheme opens the store app; without one, the store web page of the same
        // package opens instead.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openUrl(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    public static void openUrl(Context context, String url) {
        try {
            // If no app handles the Uri, the error is logged and nothing opens.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            logException(e);
        }
    }

    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        // The chooser is titled with the app name, and the shared text is the store link of this
        // package.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.app_name)));
    }

    private static Intent feedbackIntent(Context context, boolean pro) {
        // The version stays empty if the package lookup fails, giving a subject such as "<app> Pro
        // - <feedback>".
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            logException(e);
        }
        // SENDTO with a mailto Uri limits the choice to mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.apputils_feedback_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + (pro ? " Pro " : " ") + version + " - "
                + context.getString(R.string.apputils_feedback));
        // The body starts with two blank lines for the user's text, followed by the device maker,
        // model and Android release.
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
        return intent;
    }

    public static void sendFeedback(Context context, boolean isPro) {
        try {
            context.startActivity(feedbackIntent(context, isPro));
        } catch (ActivityNotFoundException e) {
            logException(e);
        }
    }

    /** Feedback mail; with finishActivity the calling activity closes once the mail app opens. */
    public static void sendFeedbackEmail(Context context, boolean finishActivity) {
        // finish runs right after the start request, also when no mail app was found, since
        // sendFeedback only logs that case.
        sendFeedback(context, isPro);
        if (finishActivity && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    // ---------------------------------------------------------------- files and media

    public static String getRealPathFromUri(Context context, Uri uri) {
        return ImageUtils.getPathFromUri(context.getContentResolver(), uri);
    }


    private static Uri getContentUri(Context context, File file, Uri collection) {
        String path = file.getAbsolutePath();
        try (Cursor cursor = context.getContentResolver().query(collection, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null)) {
            // An existing MediaStore row whose DATA column equals the absolute path is reused as
            // collection/ID.
            if (cursor != null && cursor.moveToFirst()) {
                return Uri.withAppendedPath(collection, String.valueOf(cursor.getLong(0)));
            }
        }
        // With no row and no file there is nothing to register, so the result is null.
        if (!file.exists()) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // Otherwise a new row holding only the path is inserted, and insert returns its Uri or
        // null.
        return context.getContentResolver().insert(collection, values);
    }

    public static Uri getImageContentUri(Context context, File file) {
        return getContentUri(context, file, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    public static Uri getVideoContentUri(Context context, File file) {
        return getContentUri(context, file, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    /** Shareable content Uri of the app's FileProvider ("<package>.provider"). */
    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    public static void scanMediaFile(Context context, String path) {
        if (context != null && path != null) {
            // The application context keeps the scan independent of the calling screen's lifetime;
            // no completion callback is passed.
            MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
        }
    }

    private static int count(Context context, Uri collection) {
        try (Cursor cursor = context.getContentResolver().query(collection, new String[]{MediaStore.MediaColumns._ID},
                null, null, null)) {
            // A null cursor counts as 0, and try-with-resources closes the cursor even on return.
            return cursor == null ? 0 : cursor.getCount();
        }
    }

    public static int countImages(Context context) {
        return count(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    public static int countVideos(Context context) {
        return count(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    public static int countSubDirectories(File dir) {
        // A null or unreadable folder gives 0; only direct child folders count, and files are
        // ignored.
        File[] dirs = dir == null ? null : dir.listFiles(File::isDirectory);
        return dirs == null ? 0 : dirs.length;
    }

    /** File base name from the current time, without extension. */
    public static String getTimestampString() {
        // Locale.US keeps ASCII digits whatever the device locale; the name is an 8-digit date, an
        // underscore, a 6-digit time, an underscore and 3 digits of milliseconds.
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    /** FFmpeg time (HH:MM:SS.mmm) of a seek point (isStart) or a duration; negatives count as 0. */
    public static String formatDuration(long ms, boolean isStart) {
        ms = Math.max(ms, 0);
        // Example: 3723456 ms gives 01:02:03.456. Hours do not wrap, so 100 hours prints as 100.
        return String.format(Locale.US, "%02d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }

    public static String formatDate(long ms) {
        // Uses the device's default locale, date and time style, and time zone.
        return DateFormat.getDateTimeInstance().format(new Date(ms));
    }

    /** Whether the volume holding dir (or its nearest existing parent) has bytes free. */
    public static boolean hasFreeSpace(String dir, long bytes) {
        File file = new File(dir);
        // Climbs to the nearest existing ancestor because getUsableSpace of a missing path returns
        // 0; /a/b/new checks /a/b, and with no existing ancestor the result is false.
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        return file != null && file.getUsableSpace() >= bytes;
    }

    /** Whether the file holds the embedded video of a motion photo. */
    public static boolean hasHeifSignature(String path) {
        if (path == null) {
            return false;
        }
        try (InputStream in = new FileInputStream(path)) {
            // The whole file is read into memory, sized from File.length; the loop repeats because
            // read may return fewer bytes than asked, and it stops early at end of file.
            byte[] data = new byte[(int) new File(path).length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            // Guava's Bytes.indexOf finds either 12-byte signature at any offset.
            return Bytes.indexOf(data, fileSignatureA) >= 0 || Bytes.indexOf(data, fileSignatureB) >= 0;
        } catch (IOException e) {
            logException(e);
            return false;
        }
    }

    /** 4361 GIF, 4360 video, 4359 still image, by file extension. */
    public static int getMediaType(String path) {
        // The suffix test ignores case; null becomes "" and so counts as a still image (4359), as
        // does any unknown extension, while "CLIP.MOV" gives 4360.
        String name = path == null ? "" : path.toLowerCase(Locale.US);
        if (name.endsWith(".gif")) {
            return 4361;
        }
        for (String ext : new String[]{".mp4", ".3gp", ".webm", ".mkv", ".mov", ".avi", ".m4v", ".ts"}) {
            if (name.endsWith(ext)) {
                return 4360;
            }
        }
        return 4359;
    }

    /** Path of the GIF behind the Uri, for GifDrawable. */
    public static String openGifSource(Context context, Uri uri) {
        return getRealPathFromUri(context, uri);
    }

    /** "Set as" (wallpaper, contact photo...) chooser for the image. */
    public static void setAsImage(Context context, Uri uri, boolean isGif) {
        if ("file".equals(uri.getScheme())) {
            uri = getImageContentUri(context, new File(uri.getPath()));
        }
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        intent.setDataAndType(uri, isGif ? "image/gif" : "image/*");
        // The mimeType extra repeats the type for receivers that read it from the extras.
        intent.putExtra("mimeType", isGif ? "image/gif" : "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.apputils_set_as)));
    }

    private static void clearDir(String path) {
        File dir = new File(path);
        // A missing folder lists as null and is only created by the final mkdirs; the root folder
        // itself is only emptied, never deleted.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // Sub-folders are emptied first because File.delete fails on a folder that still
                // has entries.
                if (f.isDirectory()) {
                    clearDir(f.getAbsolutePath());
                }
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        }
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
    }

    public static void clearTempDir() {
        clearDir(tempDir);
    }

    public static void clearTempOutputDir() {
        clearDir(tempOutputDir);
    }

    public static void clearVideoDir() {
        clearDir(videoTempDir);
    }

    public static void clearThumbnailDir() {
        clearDir(thumbnailDir);
    }

    public static void clearImageTempDir() {
        clearDir(imageTempDir);
    }

    private static String saveBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) {
        //noinspection ResultOfMethodCallIgnored
        file.getParentFile().mkdirs();
        // Parent folders are made first; a compress that returns false or an IOException gives
        // null, and the stream closes either way.
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (bitmap.compress(format, quality, out)) {
                return file.getAbsolutePath();
            }
        } catch (IOException e) {
            logException(e);
        }
        return null;
    }

    /** PNG under Pictures; returns its path or null. */
    public static String saveBitmapToPictures(Bitmap bitmap, String name) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // PNG is lossless and ignores the quality value.
        return saveBitmap(bitmap, new File(dir, name + ".png"), Bitmap.CompressFormat.PNG, 100);
    }

    /** Thumbnail JPEG in the thumbnail folder; returns its path or null. */
    public static String saveBitmapJpeg(Bitmap bitmap, String name, int quality) {
        // The quality (0..100) applies to the JPEG compression.
        return saveBitmap(bitmap, new File(thumbnailDir, name + ".jpg"), Bitmap.CompressFormat.JPEG, quality);
    }

    public static String saveBitmapPng(Bitmap bitmap, String dir, String name) {
        return saveBitmap(bitmap, new File(dir, name + ".png"), Bitmap.CompressFormat.PNG, 100);
    }

    // ---------------------------------------------------------------- bitmaps

    public static void recycleBitmap(Bitmap bitmap) {
        // Null and already recycled bitmaps are skipped, so calling this twice on the same bitmap
        // does nothing the second time.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /** Scale (at most 1) that brings w x h within maxPixels pixels. */
    public static float computeScaleFactor(int width, int height, int maxPixels) {
        // The long product avoids int overflow for large sizes. Example: 1000 x 800 with maxPixels
        // 250000 gives sqrt(250000 / 800000) ≈ 0.559, about 559 x 447; a maxPixels of 0 or less
        // means no limit.
        long pixels = (long) width * height;
        if (maxPixels <= 0 || pixels <= maxPixels) {
            return 1f;
        }
        return (float) Math.sqrt(maxPixels / (double) pixels);
    }

    /** Largest power-of-two inSampleSize that still decodes at least maxPixels pixels. */
    public static int computeSampleSize(int width, int height, int maxPixels) {
        int sample = 1;
        // The sample doubles only while the next halving still keeps at least maxPixels: 4000 x
        // 3000 with 250000 passes at 2000 x 1500 and 1000 x 750, then fails at 500 x 375 = 187500,
        // giving 4 and a 1000 x 750 decode; a maxPixels of 0 or less gives 1.
        while ((long) (width / (sample * 2)) * (height / (sample * 2)) >= maxPixels && maxPixels > 0) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * Output size of the editor: the surface's aspect ratio, its long side the largest cropped
     * frame side capped at maxResolution; even sides if asked.
     */
    public static int[] computeOutputSize(ArrayList<BitmapInfo> infos, int surfaceWidth, int surfaceHeight, boolean even) {
        float longest = 0;
        if (infos != null) {
            for (BitmapInfo info : infos) {
                longest = Math.max(longest, Math.max(info.getCroppedWidth(), info.getCroppedHeight()));
            }
        }
        // Null or empty infos use maxResolution as the long side.
        float target = longest > 0 ? Math.min(longest, maxResolution) : maxResolution;
        // Example: longest cropped side 800, maxResolution 500 and a 1080 x 720 surface give s =
        // 500 / 1080, so 500 x 333; the divisor's floor of 1 and the minimum side of 2 keep a
        // zero-size surface valid.
        float s = target / Math.max(Math.max(surfaceWidth, surfaceHeight), 1);
        int w = Math.max(Math.round(surfaceWidth * s), 2);
        int h = Math.max(Math.round(surfaceHeight * s), 2);
        if (even) {
            // Subtracting the remainder rounds odd sides down, so 333 becomes 332; since sides
            // start at 2 or more, they stay at least 2.
            w -= w % 2;
            h -= h % 2;
        }
        return new int[]{w, h};
    }

    public static boolean isSameAspectRatio(ArrayList<BitmapInfo> infos) {
        if (infos == null || infos.isEmpty()) {
            return true;
        }
        // The first frame's cropped ratio is the reference; any frame more than 0.01 away from it
        // makes the result false.
        float ratio = infos.get(0).getCroppedWidth() / infos.get(0).getCroppedHeight();
        for (BitmapInfo info : infos) {
            if (Math.abs(info.getCroppedWidth() / info.getCroppedHeight() - ratio) > 0.01f) {
                return false;
            }
        }
        return true;
    }

    /** The frame as saved in its cache file, without crop or rotation. */
    public static Bitmap renderBitmap(BitmapInfo info) {
        // A missing path or a non-positive size gives null before anything is read.
        if (info == null || info.getFilePath() == null || info.getImageWidth() <= 0 || info.getImageHeight() <= 0) {
            return null;
        }
        try {
            ByteBuffer pixels = Compression.read(info.getFilePath(), info.getImageWidth(), info.getImageHeight());
            // copyPixelsFromBuffer fills the bitmap from the raw buffer Compression.read returns;
            // a buffer smaller than width * height * 4 bytes throws, which is caught here and
            // gives null.
            Bitmap bitmap = Bitmap.createBitmap(info.getImageWidth(), info.getImageHeight(), Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(pixels);
            return bitmap;
        } catch (Exception e) {
            logException(e);
            return null;
        }
    }

    /** The frame rotated and flipped (rotation first), then cut to its crop rect if crop is set. */
    public static Bitmap renderBitmapTransformed(BitmapInfo info, boolean crop) {
        Bitmap source = renderBitmap(info);
        if (source == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        // Rotation is about the origin, so the bounds can turn negative: 400 x 300 rotated 90 maps
        // to left -300, top 0, 300 wide and 400 high; the flip also scales about the origin.
        matrix.postRotate(info.getDegree());
        matrix.postScale(info.isFlipH() ? -1 : 1, info.isFlipV() ? -1 : 1);
        RectF bounds = new RectF(0, 0, source.getWidth(), source.getHeight());
        matrix.mapRect(bounds);
        // The crop rect is given in fractions (0..1) of the transformed bounds; without crop, the
        // full unit rect keeps everything.
        RectF c = crop ? info.getCropRect() : new RectF(0, 0, 1, 1);
        int w = Math.max(Math.round(bounds.width() * c.width()), 1);
        int h = Math.max(Math.round(bounds.height() * c.height()), 1);
        // The translation moves the crop's top-left corner to 0,0: in the 90 degree example with a
        // crop from 0.25 to 0.75 across, x shifts by 300 - 75 = 225 and the width is round(300 *
        // 0.5) = 150.
        matrix.postTranslate(-bounds.left - bounds.width() * c.left, -bounds.top - bounds.height() * c.top);
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(source, matrix, null);
        // The decoded source is recycled here, so callers own only the returned result.
        source.recycle();
        return result;
    }

    public static Bitmap getPreviewBitmap() {
        return previewBitmap;
    }

    /** Hands a bitmap to the next screen; the one it replaces is recycled. */
    public static void setPreviewBitmap(Bitmap bitmap) {
        // Passing the same bitmap again does not recycle it; any other previous bitmap is
        // recycled, so no screen may still be drawing the old one.
        if (previewBitmap != bitmap) {
            recycleBitmap(previewBitmap);
        }
        previewBitmap = bitmap;
    }

    public static void clearPreviewBitmap() {
        setPreviewBitmap(null);
    }

    public static BitmapInfo getPrimaryInfo() {
        return primaryInfo;
    }

    public static void setPrimaryInfo(BitmapInfo info) {
        // The reference is stored as it is, so the caller and later readers share one BitmapInfo.
        primaryInfo = info;
    }

    public static BitmapInfo getSecondaryInfo() {
        return secondaryInfo;
    }

    public static void setSecondaryInfo(BitmapInfo info) {
        secondaryInfo = info;
    }

    /** Overlay frames of the editor: index 0 (selected) is "no frame", the others drawable ids. */
    public static List<IndexedItem> getFrameItems() {
        // A fresh list is built on each call, so a caller can change selection flags without
        // affecting other callers.
        List<IndexedItem> items = new ArrayList<>();
        items.add(new IndexedItem(0, true));
        for (int id : new int[]{R.drawable.apputils_frame_1, R.drawable.apputils_frame_2, R.drawable.apputils_frame_3}) {
            items.add(new IndexedItem(id, false));
        }
        return items;
    }

    /** Index of the sizeSteps value nearest to value. */
    public static int findNearestSizeIndex(float value) {
        int best = 0;
        for (int i = 1; i < sizeSteps.length; i++) {
            // The strict < keeps the lower index on ties: 11 is 1 away from both 10 and 12 and
            // gives index 8 (value 10).
            if (Math.abs(sizeSteps[i] - value) < Math.abs(sizeSteps[best] - value)) {
                best = i;
            }
        }
        return best;
    }


    /**
     * Arguments (gifsicle style, argv[0] "gifsicle") for FfmpegCompressor.Compress. lossy > 0
     * optimises with that lossiness; delay (1/100 s), scale, rotation, colours, crop and resize
     * apply when set (0, 1 or null keep the input's); gifsicle flips before it rotates. Each input
     * follows; reverseLast plays the last input backwards ("#-1-0"): one input gives the reversed
     * GIF, the same input twice gives forward then backward.
     */
    public static String[] buildGifsicleParams(int lossy, String colors, String crop, int delay, float scale, int rotation,
                                               boolean flipH, boolean flipV, int resizeWidth, int resizeHeight,
                                               ArrayList<String> inputs, String output, boolean reverseLast) {
        List<String> args = new ArrayList<>();
        args.add("gifsicle");
        // Every option is added before the first input, so in gifsicle's left-to-right reading it
        // applies to each input that follows.
        if (lossy > 0) {
            args.add("-O3");
            args.add("--lossy=" + lossy);
        }
        if (colors != null) {
            args.add("--colors=" + colors);
        }
        if (crop != null) {
            args.add("--crop=" + crop);
        }
        if (resizeWidth > 0 && resizeHeight > 0) {
            args.add("--resize=" + resizeWidth + "x" + resizeHeight);
        }
        // A scale of 1, or one that is 0 or below, is left out.
        if (scale > 0 && scale != 1f) {
            args.add("--scale=" + scale);
        }
        // Negative rotations are normalised first, so -90 gives 270; an angle that is not a
        // multiple of 90 adds no rotation.
        int angle = ((rotation % 360) + 360) % 360;
        if (angle == 90 || angle == 180 || angle == 270) {
            args.add("--rotate-" + angle);
        }
        if (flipH) {
            args.add("--flip-horizontal");
        }
        if (flipV) {
            args.add("--flip-vertical");
        }
        if (delay > 0) {
            args.add("--delay=" + delay);
        }
        for (int i = 0; i < inputs.size(); i++) {
            args.add(inputs.get(i));
            // The frame selection goes directly after the last input name, which ties it to that
            // input: inputs [a.gif, a.gif] with reverseLast give "a.gif a.gif #-1-0 -o out.gif".
            if (reverseLast && i == inputs.size() - 1) {
                args.add("#-1-0");
            }
        }
        args.add("-o");
        args.add(output);
        return args.toArray(new String[0]);
    }
}
