/*
 * Runs the app's export jobs behind one shared progress dialog, which is held in static state.
 * Each entry point builds and shows the dialog, stores an optional finish callback, and then
 * starts the work in Encoder or in an FFmpegRunner chain. The GIF path goes in order: loadBinary,
 * then a frame-rate probe, then generatePalette, then encodeGif. Progress lines from ffmpeg become
 * percentages through update(). finish() dismisses the dialog and fires the callback once. Because
 * the fields are static, a new export replaces the dialog and callback of any export still
 * running.
 */
package com.media.zatashima.studio.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.media.zatashima.studio.R;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.encoder.Encoder;
import com.media.zatashima.studio.ffmpeg.exceptions.FFmpegNotSupportedException;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.view.LoadingDialog;
import com.media.zatashima.studio.ffmpeg.FFmpegOutputListener;
import com.media.zatashima.studio.ffmpeg.FFmpegRunner;
import com.media.zatashima.studio.editor.GifResultFragment;

import java.io.File;
import java.util.ArrayList;

public class ExportController {
    /**
     * The single dialog shared by every export. Each entry point overwrites it, and finish() nulls
     * it out, so a second finish() does nothing.
     */
    private static LoadingDialog progressDialog;
    /**
     * Called and cleared by finish(). This overload of process() never sets it, so a callback left
     * over from an earlier export is still held.
     */
    private static ExportFinishedCallback finishCallback;

    /**
     * Shows the dialog and hands the job to Encoder. isMp4 picks Encoder.process, and otherwise
     * Encoder.processV, which also takes writeEvery. No callback is stored here.
     */
    public static void process(Context context, String inputPath, String outputPath, int targetWidth, boolean maintainAspectRatio,
                               boolean flipHorizontal, float rotation, int adLvl, boolean hasAdEffect, int adLvlOffset, boolean isMp4, int writeEvery) {
        // Wraps the context in the progress-dialog theme so the dialog is styled by that theme and
        // not by the caller's theme.
        progressDialog = new LoadingDialog(new androidx.appcompat.view.ContextThemeWrapper(context, R.style.AppCompatProgressDialogStyle));
        progressDialog.setColorTop(context.getResources().getColor(R.color.md_blue_A400));
        progressDialog.setColorBottom(context.getResources().getColor(R.color.green));
        progressDialog.setCancelable(false);
        progressDialog.setWidth(context.getResources().getDimensionPixelSize(R.dimen.circle_progress_width));
        int screenWidth = context.getResources().getConfiguration().screenWidthDp;
        int dialogSize = context.getResources().getInteger(R.integer.dialog_size);
        // This is integer division, so the result is truncated. For example, 411 dp / 2 gives 205.
        progressDialog.setSize(screenWidth / dialogSize);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(context.getResources().getString(R.string.wait));
        // Ads are shown only if the random chance passes and one of two tests holds. Either
        // AppUtils.state reaches the ad frame count, or it reaches half that count (rounded down)
        // while adLvlOffset is 0. With a count of 9, a state of 4 and an offset of 0, the test
        // passes because 9 / 2 = 4.
        boolean showAds = (AppUtils.state >= RemoteConfigManager.getInstance().getAdFrameCount() ||
                AppUtils.state >= RemoteConfigManager.getInstance().getAdFrameCount() / 2
                && adLvlOffset == 0) &&
                AppUtils.isWithinChance(RemoteConfigManager.getInstance()
                        .getLong("quick_edit_save_dialog_show_ads", 0L));
        progressDialog.setBackgroundResource(showAds ? R.drawable.dialog_bg_ads : R.drawable.dialog_background);
        progressDialog.show(showAds);
        if (isMp4) {
            Encoder.process(context, inputPath, outputPath, targetWidth, maintainAspectRatio, flipHorizontal
                    , rotation, adLvl, hasAdEffect, adLvlOffset);
        } else {
            Encoder.processV(context, inputPath, outputPath, targetWidth, maintainAspectRatio, flipHorizontal
                    , rotation, adLvl, hasAdEffect, adLvlOffset, writeEvery);
        }
    }

    /**
     * Starts the GIF export chain. The times are in milliseconds, as GifFrameRateListener divides
     * by 1000. The dialog never shows ads on this path.
     */
    public static void exportToGif(Context context, String inputPath, String outputPath, long startTime, long endTime,
                                   long frameCount, ExportFinishedCallback callback) {
        progressDialog = new LoadingDialog(new androidx.appcompat.view.ContextThemeWrapper(context, R.style.AppCompatProgressDialogStyle));
        progressDialog.setColorTop(context.getResources().getColor(R.color.md_blue_A400));
        progressDialog.setColorBottom(context.getResources().getColor(R.color.green));
        progressDialog.setCancelable(false);
        progressDialog.setWidth(context.getResources().getDimensionPixelSize(R.dimen.circle_progress_width));
        int screenWidth = context.getResources().getConfiguration().screenWidthDp;
        int dialogSize = context.getResources().getInteger(R.integer.dialog_size);
        progressDialog.setSize(screenWidth / dialogSize);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(context.getResources().getString(R.string.wait));
        progressDialog.setBackgroundResource(R.drawable.dialog_background);
        progressDialog.show(false);
        // The callback is stored before FFmpeg starts, so the finish() in the catch block and the
        // one at the end of the chain can both reach it.
        finishCallback = callback;
        FFmpegRunner runner;
        // Any exception from getInstance or loadBinary shows a toast and goes through finish(),
        // which dismisses the dialog that was just shown.
        try {
            runner = FFmpegRunner.getInstance(context);
            runner.loadBinary(new GifExportCallback(context, inputPath, runner, endTime, startTime, outputPath));
        } catch (Exception e) {
            Toast.makeText(context, R.string.failure_save_as_video, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Loads the ffmpeg binary. VideoExportCallback then runs the libx264 encode, and
     * VideoExportListener reports progress and calls finish().
     */
    public static void exportToVideo(Context context, String inputPath, String outputPath, int frameCount, int quality, float rate,
                                     ExportFinishedCallback callback, boolean showAds) {
        progressDialog = new LoadingDialog(new androidx.appcompat.view.ContextThemeWrapper(context, R.style.AppCompatProgressDialogStyle));
        progressDialog.setColorTop(context.getResources().getColor(R.color.md_blue_A400));
        progressDialog.setColorBottom(context.getResources().getColor(R.color.green));
        progressDialog.setCancelable(false);
        progressDialog.setWidth(context.getResources().getDimensionPixelSize(R.dimen.circle_progress_width));
        int screenWidth = context.getResources().getConfiguration().screenWidthDp;
        int dialogSize = context.getResources().getInteger(R.integer.dialog_size);
        progressDialog.setSize(screenWidth / dialogSize);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(context.getResources().getString(R.string.processing_msg));
        progressDialog.setBackgroundResource(showAds ? R.drawable.dialog_bg_ads : R.drawable.dialog_background);
        progressDialog.show(showAds);
        finishCallback = callback;
        // getInstance sits outside the try block, so only FFmpegNotSupportedException from
        // loadBinary is turned into a toast and a finish().
        FFmpegRunner runner = FFmpegRunner.getInstance(context);
        try {
            runner.loadBinary(new VideoExportCallback(rate, inputPath, outputPath, runner, context, frameCount));
        } catch (FFmpegNotSupportedException e) {
            Toast.makeText(context, R.string.failure_save_as_video, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Shows the dialog and stores the callback, then hands off to Encoder.compress with the target
     * frame rate.
     */
    public static void compress(Context context, String inputPath, String outputPath, int targetFps, ExportFinishedCallback callback
            , boolean hasAds) {
        progressDialog = new LoadingDialog(new androidx.appcompat.view.ContextThemeWrapper(context, R.style.AppCompatProgressDialogStyle));
        progressDialog.setColorTop(context.getResources().getColor(R.color.md_blue_A400));
        progressDialog.setColorBottom(context.getResources().getColor(R.color.green));
        progressDialog.setCancelable(false);
        progressDialog.setWidth(context.getResources().getDimensionPixelSize(R.dimen.circle_progress_width));
        int screenWidth = context.getResources().getConfiguration().screenWidthDp;
        int dialogSize = context.getResources().getInteger(R.integer.dialog_size);
        progressDialog.setSize(screenWidth / dialogSize);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(context.getResources().getString(R.string.wait));
        progressDialog.setBackgroundResource(hasAds ? R.drawable.dialog_bg_ads : R.drawable.dialog_background);
        progressDialog.show(hasAds);
        finishCallback = callback;
        Encoder.compress(context, inputPath, outputPath, targetFps);
    }

    /**
     * Encodes the edited frame list through Encoder.encode, after showing a dialog whose ad
     * background depends on how many frames there are.
     */
    public static void process(Context context, ArrayList<BitmapInfo> strokeInfoList, int width, int height, String outputPath,
                               Bitmap backgroundImage, Bitmap backgroundVideoPath, Bitmap watermarkPath, Bitmap previewImage,
                               Point stickerSize, Point stickerPosition, Point previewSize, Point previewPosition,
                               ArrayList textInfoList, float[] backgroundColor, int backgroundId, int border, int margin,
                               int borderRadius, float scaleFactor, int imageSize, boolean removeAnti, boolean brightnessAdjusted,
                               boolean hasBorder) {
        progressDialog = new LoadingDialog(new androidx.appcompat.view.ContextThemeWrapper(context, R.style.AppCompatProgressDialogStyle));
        progressDialog.setColorTop(context.getResources().getColor(R.color.md_blue_A400));
        progressDialog.setColorBottom(context.getResources().getColor(R.color.green));
        progressDialog.setCancelable(false);
        progressDialog.setWidth(context.getResources().getDimensionPixelSize(R.dimen.circle_progress_width));
        int screenWidth = context.getResources().getConfiguration().screenWidthDp;
        int dialogSize = context.getResources().getInteger(R.integer.dialog_size);
        progressDialog.setSize(screenWidth / dialogSize);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(context.getResources().getString(R.string.processing_msg));
        // The frame-count test passes at half the ad frame count, or at a quarter of it when
        // imageSize is 0. The chance is read from one of two config keys: a backgroundId above 100
        // uses the key with a default of 0, and anything else uses the key with a default of 30.
        // With a count of 20 and 5 frames, the test passes only if imageSize is 0, since 20 / 4 =
        // 5.
        boolean showAds = (strokeInfoList.size() >= RemoteConfigManager.getInstance().getAdFrameCount() / 2
                || (strokeInfoList.size() >= RemoteConfigManager.getInstance().getAdFrameCount() / 4
                && imageSize == 0)) &&
                (backgroundId > 100 ? AppUtils.isWithinChance(RemoteConfigManager.getInstance()
                        .getLong("edit_save_dialog_show_ads_after_reward", 0L)) :
                        AppUtils.isWithinChance(RemoteConfigManager.getInstance()
                                .getLong("edit_save_dialog_show_ads", 30L)));
        progressDialog.setBackgroundResource(showAds ? R.drawable.dialog_bg_ads : R.drawable.dialog_background);
        progressDialog.show(showAds);
        // Stays 0 unless brightness was adjusted and AppUtils.backgroundId is "2" or "3". Encoder
        // gets this value together with brightnessAdjusted.
        int backgroundColor1 = 0;
        if (brightnessAdjusted) {
            if ("2".equals(AppUtils.backgroundId)) {
                backgroundColor1 = -0x050506;
            } else if ("3".equals(AppUtils.backgroundId)) {
                backgroundColor1 = -0x1000000;
            }
        }
        Encoder.encode(context, strokeInfoList, width, height, outputPath, backgroundImage, backgroundVideoPath,
                watermarkPath, previewImage, stickerSize, stickerPosition, previewSize, previewPosition, textInfoList,
                backgroundColor, backgroundId, border, margin, borderRadius, scaleFactor, imageSize, removeAnti,
                backgroundColor1, brightnessAdjusted, hasBorder);
    }

    // Second pass: encodes the selected range as a GIF using the generated palette.
    private static void encodeGif(Context context, String inputPath, String outputPath, long startTime, long endTime,
                                          int gifFrameRate, float outputFrameRate, float frameRateMultiplier) {
        try {
            // -r comes before -i, so it sets the input rate of the video. The -t duration is
            // stretched by frameRateMultiplier to match. The second input is the palette that
            // generatePalette wrote, which is why this pass runs only from that pass's onSuccess.
            String[] command = {"" + Encoder.getAuthKey(context), "-r", "" + outputFrameRate, "-y", "-accurate_seek",
                    "-ss", AppUtils.formatDuration(startTime, true),
                    "-t", AppUtils.formatDuration((long) ((endTime - startTime) * frameRateMultiplier), false),
                    "-i", inputPath, "-i", AppUtils.tempOutputDir + "/palette.png", "-threads", "8",
                    "-lavfi", "paletteuse=dither=bayer:bayer_scale=2", "-f", "gif", outputPath};
            FFmpegRunner.getInstance(context).execute(command, new FFmpegOutputListener() {
                @Override
                public void onSuccess(String message) {
                    // Scans the file so it shows up in the media store even when the result
                    // fragment can't be shown.
                    AppUtils.scanMediaFile(context, outputPath);
                    try {
                        Bundle mediaInfo = new Bundle();
                        ArrayList<Uri> arrayList = new ArrayList();
                        arrayList.add(Uri.fromFile(new File(outputPath)));
                        mediaInfo.putParcelableArrayList("selected_list", arrayList);
                        mediaInfo.putInt("input_type", 4361);
                        mediaInfo.putInt("MODE", 4);
                        GifResultFragment shareVideoFragment = new GifResultFragment();
                        shareVideoFragment.setArguments(mediaInfo);
                        shareVideoFragment.show(StudioActivity.getInstance().getSupportFragmentManager().beginTransaction(), null);
                    } catch (Exception e) {
                        Toast.makeText(context, context.getResources()
                                .getString(R.string.saved_in_ps, outputPath), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(String message) {
                    // Deletes the partial GIF. finish() may run again from onFinish, but its null
                    // checks make that harmless.
                    new File(outputPath).delete();
                    Toast.makeText(context, R.string.error_pay, Toast.LENGTH_LONG).show();
                    finish();
                }

                @Override
                public void onProgress(String message) {
                    AppUtils.logDebug("TAG2", message);
                    // gifFrameRate holds the frame count that GifFrameRateListener computed, so it
                    // is the denominator here, and 0 turns progress off. A line "frame=   60
                    // fps=24 ..." with 120 frames gives 60 * 100 / 120 = 50. Lines that don't fit
                    // this shape throw and are ignored.
                    if (gifFrameRate > 0) {
                        try {
                            String line = message;
                            if (line.startsWith("frame=")) {
                                int fc = Integer.parseInt(line.substring(6, line.indexOf("fps=") - 1).trim());
                                update(String.valueOf((fc > gifFrameRate ? gifFrameRate : fc) * 100 / gifFrameRate));
                            }
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void onFinish() {
                    // Deletes the palette and other temp files only after the encode is over, and
                    // then dismisses the dialog.
                    AppUtils.clearTempOutputDir();
                    finish();
                }
                @Override
                public void onStart() {

                }

            });
        } catch (Exception e) {
            // If execute throws, no listener callback will run, so the dialog has to be closed
            // here.
            finish();
            AppUtils.logException(e);
            Toast.makeText(context, R.string.error_pay, Toast.LENGTH_LONG).show();
        }
    }

    // First pass: builds a palette image for the selected range.
    static void generatePalette(Context context, String inputPath, String outputPath, long startTime, long endTime,
                                        int gifFrameRate, float outputFrameRate, float frameRateMultiplier) {
        try {
            // Writes tempOutputDir/palette.png. reserve_transparent keeps one palette entry for
            // transparency. No input -r is set here, so -t uses the unscaled range.
            // The output -r takes the (capped) frame rate, as ffmpeg needs a number there.
            String[] command = {"" + Encoder.getAuthKey(context), "-accurate_seek",
                    "-ss", AppUtils.formatDuration(startTime, true),
                    "-t", AppUtils.formatDuration(endTime - startTime, false),
                    "-i", inputPath, "-threads", "8", "-vf", "palettegen=reserve_transparent=1",
                    "-r", "" + outputFrameRate, AppUtils.tempOutputDir + "/palette.png"};
            // This listener ends the whole export only on failure. On success it chains to
            // encodeGif, and that pass then calls finish().
            FFmpegRunner.getInstance(context).execute(command, new FFmpegOutputListener() {

                @Override
                public void onFailure(String message) {
                    AppUtils.clearTempOutputDir();
                    Toast.makeText(context, R.string.error_pay, Toast.LENGTH_LONG).show();
                    finish();
                }


                @Override
                public void onProgress(String message) {
                    AppUtils.logDebug("TAG2", message);
                }

                @Override
                public void onSuccess(String message) {
                    // Passes the same range and rates on unchanged. The palette must exist before
                    // encodeGif reads it from tempOutputDir.
                    encodeGif(context, inputPath, outputPath, startTime, endTime,
                            gifFrameRate, outputFrameRate, frameRateMultiplier);
                }

                @Override
                public void onFinish() {

                }
                @Override
                public void onStart() {

                }
            });
        } catch (Exception e) {
            AppUtils.clearTempOutputDir();
            AppUtils.logException(e);
            Toast.makeText(context, R.string.error_pay, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Dismisses the dialog and then fires the callback, nulling each of them so that any later
     * call does nothing. An exception thrown by either step is logged, not rethrown, and if
     * dismiss() throws, the callback is skipped.
     */
    public static void finish() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (finishCallback != null) {
                finishCallback.onFinished();
                finishCallback = null;
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Runs on the UI thread because the dialog's view can only be changed there, while FFmpeg
     * progress comes from its own listener callbacks. Nothing happens if there is no
     * StudioActivity instance.
     */
    public static void update(final String m) {
        if (StudioActivity.getInstance() != null) {
            StudioActivity.getInstance().runOnUiThread(() -> {
                String nText = "% " + StudioActivity.getInstance().getResources().getString(R.string.processing_msg);
                String nText2 = m;
                // A numeric message becomes a percentage label, so "50" shows as "50% " followed
                // by the processing text. Any other text replaces the label as it is.
                if (nText2.trim().matches("[0-9]+")) {
                    nText = nText2 + nText;
                } else {
                    nText = nText2;
                }
                // Skipped once finish() has cleared or dismissed the dialog, so late progress
                // lines are dropped.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.updateMessage(nText);
                }
            });
        }
    }

    public interface ExportFinishedCallback {
        void onFinished();
    }
}
