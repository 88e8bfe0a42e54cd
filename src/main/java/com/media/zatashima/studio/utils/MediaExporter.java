/*
 * Turns the editor's selected images into an exported GIF or video, and recompresses or converts
 * existing GIFs. process renders frames on up to five scheduled tasks that share static state: the
 * frame ranges, the scaled overlay bitmaps, the background mode and the packets array, so the
 * statics hold one export at a time. For a GIF below quality 100, encoder tasks put indexed frames
 * into packets while a writer task appends them in index order. Otherwise, tasks save numbered PNG
 * or JPEG files for FFmpeg to turn into a palette-based GIF or an H.264 video. A shared
 * FinishListener starts that next stage after all passCount tasks report.
 */
package com.media.zatashima.studio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.media.zatashima.studio.R;
import com.media.zatashima.studio.controller.ExportController;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.encoder.Encoder;
import com.media.zatashima.studio.ffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.media.zatashima.studio.ffmpeg.exceptions.FFmpegNotSupportedException;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.model.EncodedPacket;
import com.media.zatashima.studio.ffmpeg.FFmpegOutputListener;
import com.media.zatashima.studio.ffmpeg.FFmpegRunner;
import com.media.zatashima.studio.ffmpeg.FFmpegStateListener;
import com.media.zatashima.studio.editor.BaseMenuFragment;
import com.media.zatashima.studio.editor.EditorFragment;
import com.media.zatashima.studio.editor.GifResultFragment;
import com.media.zatashima.studio.editor.ShareVideoFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.PixelBuffer;
import jp.co.cyberagent.android.gpuimage.filter.AnimatedFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter;
import jp.co.cyberagent.android.gpuimage.util.Rotation;

public class MediaExporter {
    public static final String APP_NAME = "ImageSelector";
    public static final String CROP_PATH = "/" + APP_NAME + "/CropImage/";
    public static final String CAMERA_PATH = "/" + APP_NAME + "/CameraImage/";
    public static final String POSTFIX = ".JPEG";

    /**
     * Holds one slot per output frame index. Encoder tasks fill slots under a lock on the array,
     * and the writer task empties them in order. The writer sets the field to null after the last
     * frame, and process allocates a new array for each export.
     */
    private static EncodedPacket[] packets;

    /**
     * These are scaled copies made by process: topBitmap comes from its fillBitmap argument and
     * bottomBitmap from its topBitmap argument. Each export recycles the previous copies before
     * making new ones.
     */
    private static Bitmap topBitmap;
    private static Bitmap bottomBitmap;

    /**
     * Inclusive frame-index ranges, x to y, inside which renderFrame draws the fill image, uses
     * the effect filter, draws the overlay or applies the mask.
     */
    private static Point fillRange;
    private static Point effectRange;
    private static Point overlayRange;
    private static Point maskRange;

    /**
     * One temp file per GIF encoder task, handed to First, Second, Third and FourthGifPartEncoder
     * in that order.
     */
    private static final String tempPath0 = AppUtils.tempDir + "/temp0.gif";
    private static final String tempPath1 = AppUtils.tempDir + "/temp1.gif";
    private static final String tempPath2 = AppUtils.tempDir + "/temp2.gif";
    private static final String tempPath3 = AppUtils.tempDir + "/temp3.gif";

    /**
     * Sets how many tasks must report to the FinishListener before the next stage starts; the
     * writer task also uses values above 2 to pick its progress curve.
     */
    private static int passCount = 0;

    /**
     * backgroundMode is drawn as the color behind GIF frames, and 0 is also passed to the GIF
     * encoders as a flag. useHalfPixelOffset, when true, stops renderFrame from shifting the image
     * by one pixel; process sets it and the last pass resets it.
     */
    private static int backgroundMode = 0;
    private static boolean useHalfPixelOffset = false;

    /**
     * Runs FfmpegCompressor synchronously with parameters from AppUtils.buildGifsicleParams, but
     * only when ehq is set or mode is 0. It writes a timestamped GIF under AppUtils.savePath and
     * deletes the input. Otherwise it returns the input path unchanged. For mode 0 the input is
     * listed twice and the builder's last flag is set.
     */
    private static String compressToGif(Context context, String in, boolean ehq, int mode) {
        StringBuilder result = new StringBuilder();

        if (ehq || mode == 0) {
            // The saving message is shown only when a compression step will actually run.
            ExportController.update(context.getResources().getString(R.string.saving_indication_str));

            ArrayList<String> list = new ArrayList<>();
            list.add(in);
            if (mode == 0) {
                list.add(in);
            }

            String out = AppUtils.savePath + "/" + AppUtils.getTimestampString() + ".gif";

            FfmpegCompressor.Compress(context,
                    AppUtils.buildGifsicleParams(
                            ehq ? 1 : 0, null,
                            null, 0, 0f, 0,
                            false, false, 0, 0,
                            list, out, mode == 0));

            // The uncompressed input is deleted after compression, so the caller keeps only the
            // returned path.
            File tempFile = new File(in);
            if (tempFile.isFile()) {
                //noinspection ResultOfMethodCallIgnored
                tempFile.delete();
            }

            result.append(out);
        } else {
            result.append(in);
        }

        return result.toString();
    }

    /**
     * Writes the bitmap at quality 100 as name.png or name.jpg in the temp output dir, creating
     * the dir if needed. It returns the absolute path, or null when writing throws an IOException.
     */
    private static String saveBitmap(Bitmap srcBitmap, String img_name, boolean png) {
        String path = AppUtils.tempOutputDir;

        File dir = new File(path);
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }

        String outputPath = null;

        File file = new File(dir, img_name + (png ? ".png" : ".jpg"));
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // PNG ignores the quality value, while JPEG is written at its highest setting.
            srcBitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();

            outputPath = file.getAbsolutePath();
        } catch (IOException e) {
            AppUtils.logException(e);
        }

        return outputPath;
    }

    /**
     * Renders src through the filter offscreen into a bitmap of the same size and returns it; the
     * filter is destroyed and the renderer released after each call. Because the method is static
     * synchronized, only one worker task renders at a time, even when several frame tasks call it
     * together.
     */
    public static synchronized Bitmap applyEffect(Bitmap src, GPUImageFilter filter) {
        GPUImageRenderer mGPUImage = new GPUImageRenderer(filter);
        mGPUImage.setRotation(Rotation.NORMAL, false, true);
        mGPUImage.setScaleType(GPUImage.ScaleType.CENTER_CROP);

        PixelBuffer mOutputRenderer = new PixelBuffer(src.getWidth(), src.getHeight());
        mOutputRenderer.setRenderer(mGPUImage);

        mGPUImage.setImageBitmap(src, false);

        Bitmap result = mOutputRenderer.getBitmap();

        filter.destroy();

        mGPUImage.deleteImage();

        mOutputRenderer.destroy();

        return result;
    }

    private static void encodeImagesToVideo(final Context context, final String videoPath, float fps, long time, int quality, int frameCount, int imageWidth, int imageHeight) {
        // A delay of 0 or less falls back to 3.33.
        float _fps = fps <= 0 ? 3.33f : fps;

        // Higher quality gives a lower crf, with quality capped at 93: quality 93 or more gives 40
        // - 31 = 9, quality 60 gives 40 - 20 = 20, and quality 0 gives 40.
        int crf = 40 - (Math.min(quality, 93) / 3);

        // FFmpeg's -r takes frames per second, so the incoming value acts as a delay in hundredths
        // of a second: 10 gives 100 / 10 = 10 fps, and the fallback 3.33 gives about 30.
        float videoFps = 100f / _fps;

        FFmpegRunner runner = FFmpegRunner.getInstance(context);
        try {
            VideoFromImagesTask videoFromImagesTask = new VideoFromImagesTask(context, videoFps, imageWidth, imageHeight, crf, videoPath, runner, quality, frameCount, time);
            // The encode starts from VideoFromImagesTask once the binary loads; if FFmpeg is not
            // supported, the exception is only logged.
            runner.loadBinary(videoFromImagesTask);
        } catch (FFmpegNotSupportedException e) {
            AppUtils.logException(e);
        }
    }

    public interface FinishListener {
        void onFinished();
    }

    /**
     * Recompresses one GIF on a new thread with the given quality and AppUtils.scale, then opens
     * the result dialog. An output of length 0, which also covers a missing file, is deleted and
     * the menu refreshed instead.
     */
    public static void compress(final Context context, String in, String out, int quality) {
        FinishListener finishListener = () -> {
            ExportController.finish();

            StudioActivity activity = ((StudioActivity) context);
            if (activity.getCurrentFragment() != null) {
                activity.runOnUiThread(() -> {
                    File file = new File(out);

                    if (file.length() > 0) {
                        AppUtils.scanMediaFile(context, out);
                        try {
                            Bundle args = new Bundle();
                            ArrayList<Uri> list = new ArrayList<>();
                            list.add(Uri.fromFile(new File(out)));
                            args.putParcelableArrayList("selected_list", list);
                            args.putInt("input_type", 4361);
                            args.putInt("MODE", 4);
                            GifResultFragment mGifResultFragment = new GifResultFragment();
                            mGifResultFragment.setArguments(args);
                            mGifResultFragment.show(((StudioActivity) context).getSupportFragmentManager().beginTransaction(), null);
                        } catch (Exception e) {
                            int ind = out.indexOf(new File(out).getParentFile().getName());
                            String fileName = out.substring(ind);
                            Toast.makeText(context, context.getResources().getString(R.string.saved_in_ps, fileName), Toast.LENGTH_LONG).show();
                        }
                    } else if (file.length() == 0) {
                        //noinspection ResultOfMethodCallIgnored
                        file.delete();

                        ((StudioActivity) context).getCurrentFragment().refreshMenu();
                    }
                });
            }
        };

        new Thread(() -> {
            // quality is the builder's first argument here, together with AppUtils.scale, a single
            // input, and the last flag unset.
            String[] params = AppUtils.buildGifsicleParams(quality, null, null, 0, AppUtils.scale, 0, false, false, 0, 0, new ArrayList<>(Collections.singletonList(in)), out, false);
            FfmpegCompressor.Compress(context, params);
            finishListener.onFinished();
        }).start();
    }

    /**
     * Starts the high-quality GIF path. Once the binary loads, GifPaletteTask builds the palette.
     * GifPaletteListener then calls encodeGifFromFrames, which encodes the PNG frames and finally
     * calls compressToGif.
     */
    private static void generatePalette(final Context context, String videoPath, float fps, long time, int frameCount, boolean ehq, int mode) {
        FFmpegRunner runner = FFmpegRunner.getInstance(context);
        try {
            GifPaletteTask gifPaletteTask = new GifPaletteTask(context, runner, videoPath, fps, time, frameCount, ehq, mode);
            runner.loadBinary(gifPaletteTask);
        } catch (FFmpegNotSupportedException e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Converts the GIF at in into an H.264 file at out, using the same delay-to-frame-rate rule as
     * encodeImagesToVideo. When FFmpeg finishes, it deletes in and calls listener. Progress runs
     * from 0 to 100 over frameCount.
     */
    private static void encodeVideoFile(final Context context, final String in, final String out, final int frameCount, float fps, FinishListener listener) {
        fps = fps <= 0 ? 3.33f : fps;
        final float videoFps = 100f / fps;

        FFmpegRunner runner = FFmpegRunner.getInstance(context);
        try {
            runner.loadBinary(new FFmpegStateListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onFailure() {

                }

                @Override
                public void onSuccess() {
                    // The input is re-timed to 100 / delay frames per second, each side is rounded
                    // down to an even number for yuv420p, and the result is encoded with libx264
                    // baseline at crf 20.
                    String[] params = new String[]{
                            Encoder.getAuthKey(context) + "", "-y", "-i", in, "-c:v", "libx264",
                            "-crf", "20", "-profile:v", "baseline", "-pix_fmt", "yuv420p",
                            "-vf", "fps=" + videoFps + ",scale=trunc(iw/2)*2:trunc(ih/2)*2",
                            "-b:v", "500K", out
                    };

                    try {
                        runner.execute(params, new FFmpegOutputListener() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onFinish() {
                                //noinspection ResultOfMethodCallIgnored
                                new File(in).delete();

                                listener.onFinished();
                            }

                            @Override
                            public void onProgress(String message) {
                                AppUtils.logDebug("TAG10", message);
                                try {
                                    // A frameCount of 0 or below skips the percentage, which would
                                    // otherwise divide by 0.
                                    if (frameCount > 0) {
                                        if (message.startsWith("frame=")) {
                                            int indF = message.indexOf("fps=");
                                            String substr = message.substring(6, indF - 1).trim();
                                            ExportController.update(String.valueOf(Integer.parseInt(substr) * 100 / frameCount));
                                        }
                                    }
                                } catch (Exception e) {
                                    AppUtils.logException(e);
                                }
                            }

                            @Override
                            public void onSuccess(String message) {

                            }

                            @Override
                            public void onFailure(String message) {
                                Toast.makeText(context, R.string.failure_save_as_video, Toast.LENGTH_LONG).show();
                            }
                        });
                    } catch (FFmpegCommandAlreadyRunningException e) {
                        AppUtils.logException(e);
                    }
                }
            });
        } catch (FFmpegNotSupportedException e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Runs the final FFmpeg pass of the high-quality GIF path. It encodes the numbered PNG frames
     * with palette.png using Bayer dithering at 100 / delay frames per second. It then compresses
     * the result, shows it, and clears the temp frames. It expects generatePalette's command to
     * have written the palette first.
     */
    static void encodeGifFromFrames(final Context context, String gifPath, float fps, long time, int frames, boolean ehq, int mode) {
        fps = fps <= 0 ? 3.33f : fps;
        float _fps = 100f / fps;
        String[] params = new String[]{
                Encoder.getAuthKey(context) + "",
                "-r", _fps + "", "-y", "-i", AppUtils.tempOutputDir + "/img_%04d.png", "-i", AppUtils.tempOutputDir + "/palette.png",
                "-threads", "8",
                "-lavfi", "paletteuse=dither=bayer:bayer_scale=2",
                "-f", "gif", gifPath
        };

        // For mode 0 the two flags go just before the output path: inserting at size - 1 twice
        // turns [..., gifPath] into [..., -gifflags, gifPath] and then into [..., -gifflags,
        // -transdiff, gifPath].
        if (mode == 0) {
            List<String> list = new ArrayList<>(Arrays.asList(params));
            list.add(list.size() - 1, "-gifflags");
            list.add(list.size() - 1, "-transdiff");
            params = list.toArray(new String[0]);
        }

        FFmpegRunner runner = FFmpegRunner.getInstance(context);
        try {
            runner.execute(params, new FFmpegOutputListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onFinish() {

                }

                @Override
                public void onSuccess(String message) {
                    // The runnable compresses when requested and scans the file into the media
                    // store. It then shows the result dialog, clears the temp frames, schedules a
                    // menu refresh after 850 ms and ends the export indicator.
                    Runnable runnable = () -> {
                        String newPath = compressToGif(context, gifPath, ehq, mode);

                        AppUtils.scanMediaFile(context, newPath);
                        try {
                            Bundle args = new Bundle();
                            ArrayList<Uri> list = new ArrayList<>();
                            list.add(Uri.fromFile(new File(newPath)));
                            args.putParcelableArrayList("selected_list", list);
                            args.putInt("input_type", 4361);
                            GifResultFragment mGifResultFragment = new GifResultFragment();
                            args.putInt("MODE", 4);
                            args.putBoolean("is_very_high_quality_result", true);
                            mGifResultFragment.setArguments(args);
                            mGifResultFragment.show(((StudioActivity) context).getSupportFragmentManager().beginTransaction(), null);
                        } catch (Exception e) {
                            // The fallback toast is posted to the main looper because this
                            // runnable may run on the thread started below.
                            int ind = newPath.indexOf(new File(newPath).getParentFile().getName());
                            String fileName = newPath.substring(ind);

                            Handler mHandler = new Handler(context.getMainLooper());
                            mHandler.post(() -> Toast.makeText(context, context.getResources().getString(R.string.saved_in_ps, fileName), Toast.LENGTH_LONG).show());
                        }

                        AppUtils.clearTempOutputDir();

                        Handler mHandler = new Handler(context.getMainLooper());
                        mHandler.postDelayed(() -> {
                            ((StudioActivity) context).getCurrentFragment().refreshMenu();
                        }, 850);

                        AppUtils.logDebug("TAG2", "finish2: " + (System.currentTimeMillis() - time));

                        ExportController.finish();
                    };

                    // compressToGif does its compression synchronously exactly when ehq is set or
                    // mode is 0. Only then is the runnable moved to its own maximum-priority
                    // thread; otherwise it just returns the path and runs inline.
                    if (ehq || mode == 0) {
                        Thread thread = new Thread(runnable);
                        thread.setPriority(Thread.MAX_PRIORITY);
                        thread.start();
                    } else {
                        runnable.run();
                    }
                }

                @Override
                public void onProgress(String message) {
                    AppUtils.logDebug("TAG2", message);
                    try {
                        if (message.startsWith("frame=")) {
                            int indF = message.indexOf("fps=");
                            String substr = message.substring(6, indF - 1).trim();
                            // PNG rendering filled the first half: with frames 60, a line starting
                            // "frame=   30 fps=" gives 30 * 50 / 60 + 50 = 75. Malformed lines, or
                            // frames 0, throw and are only logged.
                            ExportController.update(String.valueOf(Integer.parseInt(substr) * 50 / frames + 50));
                        }
                    } catch (Exception e) {
                        AppUtils.logException(e);
                    }
                }

                // Failure ends the export the same way success does, clearing the temp frames and
                // refreshing the menu, but shows a toast instead of a result dialog.
                @Override
                public void onFailure(String message) {
                    Handler mHandler = new Handler(context.getMainLooper());
                    mHandler.post(() -> Toast.makeText(context, R.string.error_pay, Toast.LENGTH_LONG).show());

                    AppUtils.clearTempOutputDir();

                    Handler mHandler2 = new Handler(context.getMainLooper());
                    mHandler2.postDelayed(() -> {
                        ((StudioActivity) context).getCurrentFragment().refreshMenu();
                    }, 850);

                    AppUtils.logDebug("TAG2", "finish2: " + (System.currentTimeMillis() - time));

                    ExportController.finish();
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Composes one output frame. It draws the background, then the source image fitted and
     * centered with an optional filter, then the mask, overlay, fill and sticker layers, each only
     * when imagePosition falls inside its range. If the source cannot be rendered, the frame holds
     * only the background. disableRatio is true on the GIF paths and false for video; it decides
     * the background color and the mask compositing.
     */
    private static Bitmap renderFrame(int width, int height, BitmapInfo bitmapInfo,
                                      int imagePosition, int quality, Bitmap maskBitmap,
                                      Bitmap fillBitmap, Bitmap newBitmap, Paint paint,
                                      GPUImageFilter[] filter, boolean disableRatio) {

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // On GIF paths backgroundMode is drawn as a color, and 0 leaves the new bitmap
        // transparent; video frames use AppUtils.videoBackgroundColor.
        canvas.drawColor(disableRatio ? backgroundMode : AppUtils.videoBackgroundColor);

        Bitmap bitmap = AppUtils.renderBitmapTransformed(bitmapInfo, true);

        if (bitmap != null) {
            Matrix matrix = new Matrix();
            // Frames inside effectRange use filter[1], which adds the special effect to the basic
            // adjustments; all other frames use filter[0]. A null entry means no filtering.
            int filterType = (imagePosition >= effectRange.x && imagePosition <= effectRange.y) ? 1 : 0;
            GPUImageFilter currentFilter = filter[filterType];
            if (currentFilter != null) {
                // The animated filter gets the frame's offset inside the range and the range
                // length: with effectRange (10, 30), frame 15 gets 5 and 20.
                AnimatedFilter.setFramePosition(currentFilter, imagePosition - effectRange.x, effectRange.y - effectRange.x);

                matrix.preScale(1, -1);

                Bitmap filteredBitmap = applyEffect(bitmap, currentFilter);
                bitmap.recycle();
                bitmap = filteredBitmap;
            }

            RectF srcRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF destRect = new RectF(0, 0, width, height);

            // Shifts the fitted image one pixel up and left only when all of these hold: a GIF at
            // quality 100 or more, background mode 0, useHalfPixelOffset false, and a source
            // aspect ratio within 0.005 of the frame's.
            if (disableRatio &&
                    quality >= 100 && backgroundMode == 0 && !useHalfPixelOffset &&
                    Math.abs((float) bitmap.getWidth() / bitmap.getHeight() - (float) width / height) < 0.005) {
                destRect.offset(-1, -1);
            }

            // CENTER keeps the aspect ratio and centers the image, leaving background bands where
            // the ratios differ.
            matrix.setRectToRect(srcRect, destRect, Matrix.ScaleToFit.CENTER);

            canvas.drawBitmap(bitmap, matrix, paint);

            matrix.reset();

            if (maskBitmap != null && !maskBitmap.isRecycled() &&
                    imagePosition >= maskRange.x && imagePosition <= maskRange.y) {
                // DST_OUT erases the frame where the mask is opaque. The mask is centered on the
                // frame, and the xfermode is cleared afterwards so later layers draw normally.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                canvas.drawBitmap(maskBitmap,
                        (int) ((destRect.width() - maskBitmap.getWidth()) / 2),
                        (int) ((destRect.height() - maskBitmap.getHeight()) / 2),
                        paint);
                paint.setXfermode(null);

                // For video with a non-black background, the erased areas are refilled with that
                // color by drawing the masked frame over a fresh background. canvas now points at
                // the new bitmap, so the overlay, fill and sticker below land on it.
                if (!disableRatio && AppUtils.videoBackgroundColor != Color.BLACK) {
                    Bitmap result2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(result2);
                    canvas.drawColor(AppUtils.videoBackgroundColor);
                    canvas.drawBitmap(result, 0, 0, paint);
                    result.recycle();
                    result = result2;
                }
            }

            matrix.reset();

            if (newBitmap != null && !newBitmap.isRecycled() &&
                    imagePosition >= overlayRange.x && imagePosition <= overlayRange.y) {
                // The overlay is drawn at its own size and centered; unlike the fill, it is not
                // scaled.
                canvas.drawBitmap(newBitmap,
                        (int) ((destRect.width() - newBitmap.getWidth()) / 2),
                        (int) ((destRect.height() - newBitmap.getHeight()) / 2),
                        paint);
            }

            matrix.reset();

            if (fillBitmap != null && !fillBitmap.isRecycled() &&
                    imagePosition >= fillRange.x && imagePosition <= fillRange.y) {
                RectF srcRect2 = new RectF(0, 0, fillBitmap.getWidth(), fillBitmap.getHeight());
                // FILL stretches the fill image over the whole frame, ignoring its aspect ratio.
                matrix.setRectToRect(srcRect2, destRect, Matrix.ScaleToFit.FILL);

                canvas.drawBitmap(fillBitmap, matrix, paint);
            }

            // The sticker layer comes from the current fragment, so an EditorFragment must still
            // be current while frames render, or the cast throws a ClassCastException. The
            // returned bitmap is recycled after drawing.
            Bitmap stickerBitmap = ((EditorFragment) StudioActivity.getInstance().getCurrentFragment()).getStickerBitmap(width, height, imagePosition);
            if (stickerBitmap != null && !stickerBitmap.isRecycled()) {
                canvas.drawBitmap(stickerBitmap, 0, 0, paint);
                stickerBitmap.recycle();
            }
        }

        return result;
    }

    /**
     * Renders frames start to size - 1 of framePositions as JPEG files named img_NNNN.jpg for the
     * video path, then reports to finishListener. Here quality receives process's mode, so 0
     * selects the back-and-forth layout.
     */
    private static Runnable createJpegFramesTask(ArrayList<BitmapInfo> mSelectedItems, ArrayList<Integer> framePositions, int frames, Bitmap maskBitmap, Bitmap fillBitmap, Bitmap topBitmap, int quality, int width, int height, int start, int size, GPUImageFilter[] filter, FinishListener finishListener) {
        return () -> {
            int i = start;

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            while (i < size) {
                BitmapInfo bitmapInfo = mSelectedItems.get(framePositions.get(i));

                Bitmap result = renderFrame(width, height, bitmapInfo, i, 0, topBitmap, maskBitmap, fillBitmap, paint, filter, false);

                // A frame that fails to render is skipped, leaving a gap in the numbered files.
                if (result == null || result.isRecycled()) {
                    i++;
                    continue;
                }

                String outputPath = saveBitmap(result, "img_" + String.format("%04d", i), false);
                result.recycle();

                int progress = 50;
                if (quality == 0) {
                    // Every frame except the first and last is also copied to a second slot. With
                    // 5 positions, frames 1, 2 and 3 are copied to 7, 6 and 5, giving 8 files that
                    // play 0 1 2 3 4 3 2 1. That is the 5 * 2 - 2 count that encodeImagesToVideo
                    // receives.
                    if (i != 0 && i != framePositions.size() - 1 && i <= framePositions.size() - 2) {
                        progress = 25;

                        // the frame is reused at its mirrored position on the way back
                        int index = framePositions.size() * 2 - 2 - i;
                        FileCopier.copyFile(outputPath, AppUtils.tempOutputDir + "/img_" + String.format("%04d", index) + ".jpg");
                    }
                }

                // Progress counts the files in the temp output dir against frames: 20 files out of
                // 40 frames at weight 50 give 25. Weight 25 applies to frames that were also
                // copied, since each of those adds two files.
                int progressVal = (int) (((float) new File(AppUtils.tempOutputDir).list().length / frames) * progress);
                ExportController.update(String.valueOf(progressVal));

                i++;
            }

            // Called once per task when its whole range is done, so finishListener can count
            // passes.
            finishListener.onFinished();
        };
    }

    /**
     * Renders frames start to size - 1 for a GIF below quality 100. Each frame is converted to
     * indexed pixels and a color map through FirstGifPartEncoder, which writes to tempPath0, and
     * the result is stored in that frame's packets slot for the writer task. finishListener is
     * called after the encoder is closed.
     */
    private static Runnable createGifEncodeTask(Context context, ArrayList<BitmapInfo> mSelectedItems, int quality, ArrayList<Integer> framePositions, float fps, Bitmap maskBitmap, Bitmap topBitmap, int width, int height, int start, int size, Bitmap bottomBitmap, boolean blackAndWhite, GPUImageFilter[] filter, FinishListener finishListener) {
        return () -> {
            int i = start;

            // The encoder is started before the loop so it is ready for AddFrame; the fps value is
            // cast to int, so 3.33 becomes 3.
            FirstGifPartEncoder.start(context, tempPath0, width, height, quality, (int) fps, backgroundMode == 0, blackAndWhite);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            while (i < size) {
                Bitmap result = renderFrame(width, height, mSelectedItems.get(framePositions.get(i)), i, quality, bottomBitmap, maskBitmap, topBitmap, paint, filter, true);

                if (result == null || result.isRecycled()) {
                    // The writer waits for every slot in order, so a frame that fails to render
                    // still fills its slot, with no image for the writer to add.
                    synchronized (packets) {
                        packets[i] = new EncodedPacket(null, null, i, false, 0);
                    }
                    i++;
                    continue;
                }

                // Pixels are copied out and the bitmap recycled before encoding, so each task
                // keeps only one frame bitmap alive.
                int[] pixels = new int[result.getWidth() * result.getHeight()];
                result.getPixels(pixels, 0, result.getWidth(), 0, 0, result.getWidth(), result.getHeight());
                result.recycle();

                int last = 0;
                boolean keyFrame = false;

                byte[] colorMap = new byte[768];
                byte[] indexedPixels = new byte[width * height];

                int ind = FirstGifPartEncoder.AddFrame(pixels, colorMap, indexedPixels);

                // AddFrame packs two values into its result: the low byte is 1 for a key frame,
                // and bits 8 to 15 give last. A result of 0x0301 therefore means a key frame with
                // last 3.
                last = (255 & (ind >> 8));
                keyFrame = (1 == (ind & 255));

                // This lock pairs with the writer's, which reads and clears slots while this task
                // fills later ones.
                synchronized (packets) {
                    packets[i] = new EncodedPacket(indexedPixels, colorMap, i, keyFrame, last);
                }

                i++;
            }

            // The encoder is closed after the whole range is done and before this pass is counted.
            FirstGifPartEncoder.Close();

            finishListener.onFinished();
        };
    }

    /**
     * Same as createGifEncodeTask for another range, through SecondGifPartEncoder and tempPath1.
     */
    private static Runnable createEncodeTaskB(Context context, ArrayList<BitmapInfo> mSelectedItems, int quality, ArrayList<Integer> framePositions, float fps, Bitmap maskBitmap, Bitmap topBitmap, int width, int height, int start, int size, Bitmap bottomBitmap, boolean blackAndWhite, GPUImageFilter[] filter, FinishListener finishListener) {
        return () -> {
            int i = start;

            SecondGifPartEncoder.start(context, tempPath1, width, height, quality, (int) fps, backgroundMode == 0, blackAndWhite);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            while (i < size) {
                Bitmap result = renderFrame(width, height, mSelectedItems.get(framePositions.get(i)), i, quality, bottomBitmap, maskBitmap, topBitmap, paint, filter, true);

                if (result == null || result.isRecycled()) {
                    // The writer waits for every slot in order, so a frame that fails to render
                    // still fills its slot, with no image for the writer to add.
                    synchronized (packets) {
                        packets[i] = new EncodedPacket(null, null, i, false, 0);
                    }
                    i++;
                    continue;
                }

                int[] pixels = new int[result.getWidth() * result.getHeight()];
                result.getPixels(pixels, 0, result.getWidth(), 0, 0, result.getWidth(), result.getHeight());
                result.recycle();

                int last = 0;
                boolean keyFrame = false;

                byte[] colorMap = new byte[768];
                byte[] indexedPixels = new byte[width * height];

                int ind = SecondGifPartEncoder.AddFrame(pixels, colorMap, indexedPixels);

                last = (255 & (ind >> 8));
                keyFrame = (1 == (ind & 255));

                synchronized (packets) {
                    packets[i] = new EncodedPacket(indexedPixels, colorMap, i, keyFrame, last);
                }

                i++;
            }

            SecondGifPartEncoder.Close();

            finishListener.onFinished();
        };
    }

    /**
     * Same as createGifEncodeTask for another range, through ThirdGifPartEncoder and tempPath2.
     */
    private static Runnable createEncodeTaskC(Context context, ArrayList<BitmapInfo> mSelectedItems, int quality, ArrayList<Integer> framePositions, float fps, Bitmap maskBitmap, Bitmap topBitmap, int width, int height, int start, int size, Bitmap bottomBitmap, boolean blackAndWhite, GPUImageFilter[] filter, FinishListener finishListener) {
        return () -> {
            int i = start;

            ThirdGifPartEncoder.start(context, tempPath2, width, height, quality, (int) fps, backgroundMode == 0, blackAndWhite);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            while (i < size) {
                Bitmap result = renderFrame(width, height, mSelectedItems.get(framePositions.get(i)), i, quality, bottomBitmap, maskBitmap, topBitmap, paint, filter, true);

                if (result == null || result.isRecycled()) {
                    // The writer waits for every slot in order, so a frame that fails to render
                    // still fills its slot, with no image for the writer to add.
                    synchronized (packets) {
                        packets[i] = new EncodedPacket(null, null, i, false, 0);
                    }
                    i++;
                    continue;
                }

                int[] pixels = new int[result.getWidth() * result.getHeight()];
                result.getPixels(pixels, 0, result.getWidth(), 0, 0, result.getWidth(), result.getHeight());
                result.recycle();

                int last = 0;
                boolean keyFrame = false;

                byte[] colorMap = new byte[768];
                byte[] indexedPixels = new byte[width * height];

                int ind = ThirdGifPartEncoder.AddFrame(pixels, colorMap, indexedPixels);

                last = (255 & (ind >> 8));
                keyFrame = (1 == (ind & 255));

                synchronized (packets) {
                    packets[i] = new EncodedPacket(indexedPixels, colorMap, i, keyFrame, last);
                }

                i++;
            }

            ThirdGifPartEncoder.Close();

            finishListener.onFinished();
        };
    }

    /**
     * Same as createGifEncodeTask for another range, through FourthGifPartEncoder and tempPath3.
     */
    private static Runnable createEncodeTaskD(Context context, ArrayList<BitmapInfo> mSelectedItems, int quality, ArrayList<Integer> framePositions, float fps, Bitmap maskBitmap, Bitmap topBitmap, int width, int height, int start, int size, Bitmap bottomBitmap, boolean blackAndWhite, GPUImageFilter[] filter, FinishListener finishListener) {
        return () -> {
            int i = start;

            FourthGifPartEncoder.start(context, tempPath3, width, height, quality, (int) fps, backgroundMode == 0, blackAndWhite);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            while (i < size) {
                Bitmap result = renderFrame(width, height, mSelectedItems.get(framePositions.get(i)), i, quality, bottomBitmap, maskBitmap, topBitmap, paint, filter, true);

                if (result == null || result.isRecycled()) {
                    // The writer waits for every slot in order, so a frame that fails to render
                    // still fills its slot, with no image for the writer to add.
                    synchronized (packets) {
                        packets[i] = new EncodedPacket(null, null, i, false, 0);
                    }
                    i++;
                    continue;
                }

                int[] pixels = new int[result.getWidth() * result.getHeight()];
                result.getPixels(pixels, 0, result.getWidth(), 0, 0, result.getWidth(), result.getHeight());
                result.recycle();

                int last = 0;
                boolean keyFrame = false;

                byte[] colorMap = new byte[768];
                byte[] indexedPixels = new byte[width * height];

                int ind = FourthGifPartEncoder.AddFrame(pixels, colorMap, indexedPixels);

                last = (255 & (ind >> 8));
                keyFrame = (1 == (ind & 255));

                synchronized (packets) {
                    packets[i] = new EncodedPacket(indexedPixels, colorMap, i, keyFrame, last);
                }

                i++;
            }

            FourthGifPartEncoder.Close();

            finishListener.onFinished();
        };
    }

    /**
     * This is the writer task. It opens GifFrameWriter at outputPath and, polling every 10 ms,
     * appends packets in index order, waiting on any slot not yet filled. Slots without data count
     * as done but add no frame. After slot totalSize - 1 it closes the writer, reports to
     * finishListener and drops the packets array.
     */
    private static Runnable createInitEncodeTask(Context context, int width, int height, int mode, String outputPath, float fps, int totalSize, int frames, FinishListener finishListener) {
        return () -> {
            int i = 0;

            GifFrameWriter.Init(context, outputPath, width, height, (int) fps);

            do {
                try {
                    // Sleeping 10 ms each round keeps the wait from spinning while the encoders
                    // catch up.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    AppUtils.logException(e);
                }

                EncodedPacket packet = packets[i];

                // A slot counts only once it holds a packet whose getLength matches the index.
                // Once the frame is written, the packet's data and extra are cleared and the slot
                // is emptied.
                if (packet != null && packet.getLength() == i) {
                    synchronized (packets) {
                        if (packet.getData() != null) {
                            GifFrameWriter.AddFrame(width, height, packet.getExtra(), packet.getData(), packet.getLength() == 0, packet.isKeyFrame(), packet.getType());
                        }

                        packet.setExtra(null);
                        packet.setData(null);
                        packets[i] = null;

                        float progress;
                        // With more than two passes, progress rises quickly to about 75 over the
                        // first third and slowly after that. totalSize 300 gives split 100; frame
                        // 99 reports 100 * 100 / 133 = 75, and frame 299 reports (199 / 800 +
                        // 0.75) * 100 = 99.
                        if (passCount > 2) {
                            int split = totalSize / 3;
                            progress = (i > split) ? (((float) (i - split) / (split * 8f)) + 0.75f) * 100 : (i + 1) * 100 / (split * 1.33f);
                        } else {
                            progress = (i + 1) * 100f / totalSize;
                        }

                        ExportController.update(String.valueOf((int) progress));

                        if (i == (totalSize - 1)) {
                            GifFrameWriter.Close();
                            finishListener.onFinished();
                            packets = null;
                            break;
                        } else {
                            i++;
                        }
                    }
                }
            } while (i < totalSize);
        };
    }

    /**
     * Renders frames start to size - 1 as lossless PNG files named img_NNNN.png for the palette
     * passes. It reports up to 50 percent by counting the files in the temp output dir, then
     * reports to finishListener.
     */
    private static Runnable createPngFramesTask(ArrayList<BitmapInfo> mSelectedItems, int quality, ArrayList<Integer> framePositions, int frames, Bitmap maskBitmap, Bitmap topBitmap, Bitmap bottomBitmap, int mode, int width, int height, int start, int size, GPUImageFilter[] filter, FinishListener finishListener) {
        return () -> {
            int i = start;

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            while (i < size) {
                BitmapInfo bitmapInfo = mSelectedItems.get(framePositions.get(i));

                Bitmap result = renderFrame(width, height, bitmapInfo, i, quality, bottomBitmap, maskBitmap, topBitmap, paint, filter, true);

                if (result == null || result.isRecycled()) {
                    i++;
                    continue;
                }

                saveBitmap(result, "img_" + String.format("%04d", i), true);
                result.recycle();

                int progressVal = (int) (((float) new File(AppUtils.tempOutputDir).list().length / frames) * 50);
                ExportController.update(String.valueOf(progressVal));

                i++;
            }

            finishListener.onFinished();
        };
    }

    /**
     * Exports the editor's frames and does nothing unless an EditorFragment is current. It builds
     * the filters and frame order, splits the frames into ranges, scales the fill and top bitmaps,
     * stores the shared static state, and schedules the render, encode and write tasks. The
     * FinishListener then runs the FFmpeg or compression stage chosen by isGif, quality, ehq and
     * mode.
     */
    public static void process(Context context, String path, Bitmap background, Bitmap newBitmap, Bitmap fillBitmap, Bitmap topBitmap, Point fillRange, Point effectRange, Point overlayRange, Point maskRange, ArrayList selected, float[] filterValues, int start, int end, int quality, int width, int height, int videoOpt, float fps, int mode, boolean result, int resultBackgroundMode, boolean isGif, boolean ehq) {
        // Start time for the finish1 and finish2 timing logs.
        long time = System.currentTimeMillis();

        BaseMenuFragment fragment = ((StudioActivity) context).getCurrentFragment();

        if (fragment instanceof EditorFragment) {
            AppUtils.clearTempDir();

            if (!isGif) {
                AppUtils.clearTempOutputDir();
            }

            MediaExporter.fillRange = fillRange;
            MediaExporter.effectRange = effectRange;
            MediaExporter.overlayRange = overlayRange;
            MediaExporter.maskRange = maskRange;

            List<GPUImageFilter> filterGroup = new LinkedList<>();

            // Each adjustment is added only when it differs from its default: 0 for brightness,
            // exposure and hue, 1 for contrast and saturation, and 5000 for white balance.
            if (filterValues[0] != 0) {
                filterGroup.add(new GPUImageBrightnessFilter(filterValues[0]));
            }
            if (Float.compare(filterValues[1], 1f) != 0) {
                filterGroup.add(new GPUImageContrastFilter(filterValues[1]));
            }
            if (filterValues[2] != 0) {
                filterGroup.add(new GPUImageExposureFilter(filterValues[2]));
            }
            if (filterValues[3] != 0) {
                filterGroup.add(new GPUImageHueFilter(filterValues[3]));
            }
            if (Float.compare(filterValues[4], 1f) != 0) {
                filterGroup.add(new GPUImageSaturationFilter(filterValues[4]));
            }
            if (Float.compare(filterValues[5], 5000f) != 0) {
                filterGroup.add(new GPUImageWhiteBalanceFilter(filterValues[5], 0f));
            }

            GPUImageFilterGroup basicFilterGroup = filterGroup.size() > 0 ? new GPUImageFilterGroup(filterGroup) : null;

            GPUImageFilter specialFilter = FilterFactory.createFilter(context, ((EditorFragment) fragment).getEffectFilterType());
            if (specialFilter != null) {
                filterGroup.add(specialFilter);
            }

            GPUImageFilterGroup specialFilterProcessingFilterGroup = (filterGroup.size() > 0) ? new GPUImageFilterGroup(filterGroup) : null;

            // filter[0] holds the basic adjustments only, and filter[1] holds the basic
            // adjustments plus the special effect. Either is null when it would be empty, and
            // renderFrame then skips filtering.
            final GPUImageFilterGroup[] filter = new GPUImageFilterGroup[] {
                    basicFilterGroup,
                    specialFilterProcessingFilterGroup
            };

            ArrayList<Integer> positions = new ArrayList<>();

            // Modes 0 and 1 play start to end inclusive, and -1 plays the range backwards: start 2
            // and end 5 give 2 3 4 5 or 5 4 3 2. Any other mode leaves the list empty.
            switch (mode) {
                case 0:
                case 1:
                    for (int i = start; i < (end + 1); i++) {
                        positions.add(i);
                    }
                    break;

                case -1:
                    for (int i = end; i >= start; i--) {
                        positions.add(i);
                    }
                    break;
            }

            // frames equals the number of positions. All range ends start at totalSize, so a
            // single task covers every frame when no split happens.
            int totalSize = positions.size();

            final int frames = totalSize;
            int endCount1 = totalSize;
            int endCount2 = totalSize;
            int endCount3 = totalSize;
            int endCount4 = 0;
            int startCount2 = 0;
            int startCount3 = 0;
            int startCount4 = 0;

            // Only exports of more than 35 frames with enough memory are split into four ranges.
            // Each end is the next start, and the last range takes the remainder. Up to 300 frames
            // the split is even: 100 frames give 0-25, 25-50, 50-75 and 75-100. Above 300 the
            // first range is a third: 400 frames give 0-133, 133-222, 222-311 and 311-400.
            if (totalSize > 35 && !AppUtils.isLowMemory()) {
                if (isGif && quality < 100) {
                    if (totalSize > 300) {
                        startCount2 = totalSize / 3;
                        endCount1 = startCount2;

                        int step = (totalSize - startCount2) / 3;
                        endCount2 = endCount1 + step;
                        endCount3 = endCount2 + step;

                        startCount3 = endCount2;
                        endCount4 = totalSize;
                        startCount4 = endCount3;
                    } else {
                        startCount2 = totalSize / 4;
                        endCount1 = startCount2;

                        endCount2 = endCount1 + startCount2;
                        endCount3 = endCount2 + startCount2;

                        startCount3 = endCount2;
                        endCount4 = totalSize;
                        startCount4 = endCount3;
                    }
                    // Four encoder ranges plus the writer task make five passes.
                    passCount = 5;
                } else {
                    startCount2 = totalSize / 4;
                    endCount1 = startCount2;

                    endCount2 = endCount1 + startCount2;
                    endCount3 = endCount2 + startCount2;

                    startCount3 = endCount2;
                    endCount4 = totalSize;
                    startCount4 = endCount3;
                    // Four PNG or JPEG frame tasks make four passes.
                    passCount = 4;
                }
            } else {
                // Without splitting, a GIF uses two passes. Below quality 100 these are one
                // encoder plus the writer; at 100 or more, one PNG task plus a second task whose
                // range is empty. Video uses a single JPEG task.
                if (isGif) {
                    passCount = 2;
                } else {
                    passCount = 1;
                }
            }

            // This Paint is used only for scaling the fill and top bitmaps below; each frame task
            // makes its own.
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            // Recycles the previous export's scaled copy before replacing it.
            AppUtils.recycleBitmap(MediaExporter.topBitmap);

            Matrix m = new Matrix();
            // Scales the fill image so its side along the frame's longer axis equals that side of
            // the frame. A 480x640 frame and a 960x1280 fill give ratio 640 / 1280 = 0.5 and a
            // 480x640 copy. The caller's bitmap is recycled afterwards.
            if (fillBitmap != null && !fillBitmap.isRecycled()) {
                int length = (height > width ? height : width);
                int dimension = (height > width ? fillBitmap.getHeight() : fillBitmap.getWidth());

                float ratio2 = length / (float) dimension;

                MediaExporter.topBitmap = Bitmap.createBitmap((int) (fillBitmap.getWidth() * ratio2), (int) (fillBitmap.getHeight() * ratio2), Bitmap.Config.ARGB_8888);

                m.postScale(ratio2, ratio2);

                Canvas cvs = new Canvas(MediaExporter.topBitmap);
                cvs.drawBitmap(fillBitmap, m, paint);

                AppUtils.recycleBitmap(fillBitmap);
            }
            m.reset();

            AppUtils.recycleBitmap(MediaExporter.bottomBitmap);
            if (topBitmap != null && !topBitmap.isRecycled()) {
                // The top image is scaled the same way, without anti-aliasing for GIF exports.
                paint.setAntiAlias(!isGif);

                int length = (height > width ? height : width);
                int dimension = (height > width ? topBitmap.getHeight() : topBitmap.getWidth());

                float ratio2 = length / (float) dimension;

                MediaExporter.bottomBitmap = Bitmap.createBitmap((int) (topBitmap.getWidth() * ratio2), (int) (topBitmap.getHeight() * ratio2), Bitmap.Config.ARGB_8888);

                m.postScale(ratio2, ratio2);

                Canvas cvs = new Canvas(MediaExporter.bottomBitmap);
                cvs.drawBitmap(topBitmap, m, paint);

                AppUtils.recycleBitmap(topBitmap);
            }

            // The counter is atomic because tasks finish on different pool threads.
            AtomicInteger finishPassCount = new AtomicInteger();
            finishPassCount.set(0);

            final boolean isGifF = isGif;

            final int qualityF = quality;
            final int modeF = mode;
            final boolean highQualityF = result;
            final long timeF = time;
            final int videoWidth = width;
            final int videoHeight = height;
            final int framesCount = frames;
            final String finalPath = path;
            // runs once every scheduled pass has finished
            FinishListener finishListener = () -> {
                // Each task calls this from its own thread when done. Only the call that brings
                // the count to passCount recycles the bitmaps, destroys the filters and starts the
                // next stage, on that same thread.
                if (finishPassCount.incrementAndGet() == passCount) {
                    AppUtils.recycleBitmap(background);
                    AppUtils.recycleBitmap(newBitmap);
                    AppUtils.recycleBitmap(MediaExporter.topBitmap);
                    AppUtils.recycleBitmap(MediaExporter.bottomBitmap);

                    // The filter groups are destroyed only after every pass, since all tasks share
                    // them.
                    if (filter[0] != null) {
                        filter[0].destroy();
                    }
                    if (filter[1] != null) {
                        filter[1].destroy();
                    }

                    useHalfPixelOffset = false;

                    AppUtils.logDebug("TAG2", "finish1: " + (System.currentTimeMillis() - timeF));

                    if (!isGifF) {
                        // For video, the JPEG frames go to FFmpeg; mode 0 produced framesCount * 2
                        // - 2 files through the mirrored copies.
                        encodeImagesToVideo(context, finalPath, fps, timeF, qualityF, modeF == 0 ? (framesCount * 2 - 2) : framesCount, videoWidth, videoHeight);
                    } else {
                        // Below quality 100 the writer has already produced the GIF at finalPath,
                        // so only the optional compression remains before the result dialog. At
                        // 100 or more, the saved PNG frames go through the two FFmpeg palette
                        // passes.
                        if (qualityF < 100) {
                            String gifPath = compressToGif(context, finalPath, highQualityF, modeF);

                            // The export indicator ends before the dialog work is posted to the UI
                            // thread.
                            ExportController.finish();

                            StudioActivity activity = ((StudioActivity) context);
                            if (activity.getCurrentFragment() != null) {
                                activity.runOnUiThread(() -> {
                                    File file = new File(gifPath);

                                    if (file.length() > 0) {
                                        AppUtils.scanMediaFile(context, gifPath);
                                        try {
                                            Bundle args = new Bundle();
                                            ArrayList<Uri> list = new ArrayList<>();
                                            list.add(Uri.fromFile(new File(gifPath)));
                                            args.putParcelableArrayList("selected_list", list);
                                            args.putInt("input_type", 4361);
                                            args.putInt("MODE", 4);
                                            GifResultFragment mGifResultFragment = new GifResultFragment();
                                            mGifResultFragment.setArguments(args);
                                            mGifResultFragment.show(((StudioActivity) context).getSupportFragmentManager().beginTransaction(), null);
                                        } catch (Exception e) {
                                            int ind = gifPath.indexOf(new File(gifPath).getParentFile().getName());
                                            String fileName = gifPath.substring(ind);
                                            Toast.makeText(context, context.getResources().getString(R.string.saved_in_ps, fileName), Toast.LENGTH_LONG).show();
                                        }

                                        Handler mHandler = new Handler(context.getMainLooper());
                                        mHandler.postDelayed(() -> {
                                            ((StudioActivity) context).getCurrentFragment().refreshMenu();
                                        }, 1000);
                                    } else if (file.length() == 0) {
                                            //noinspection ResultOfMethodCallIgnored
                                        file.delete();

                                        ((StudioActivity) context).getCurrentFragment().refreshMenu();
                                    }
                                });
                            }

                            // Temp files are cleared on this thread right after the dialog work is
                            // queued.
                            AppUtils.clearTempDir();
                        } else {
                            generatePalette(context, finalPath, fps, timeF, framesCount, highQualityF, modeF);
                        }

                        AppUtils.logDebug("TAG2", "finish2: " + (System.currentTimeMillis() - timeF));
                    }
                }
            };

            // The static state must be set before the tasks are scheduled, since they read it
            // while rendering.
            backgroundMode = resultBackgroundMode;

            // A new array is allocated for every export, though only the GIF encoder and writer
            // tasks use it.
            packets = new EncodedPacket[frames];

            useHalfPixelOffset = isGif && quality >= 100 && resultBackgroundMode == 0 && AppUtils.isSameAspectRatio(selected);

            // task4 is the writer on the GIF path below quality 100 and a fourth frame task
            // elsewhere; task5 exists only on the encoder path.
            Runnable task1, task2, task3, task4, task5;
            if (isGif) {
                if (quality >= 100) {
                    task1 = createPngFramesTask(selected, quality, positions, frames, newBitmap, MediaExporter.topBitmap, MediaExporter.bottomBitmap, mode, width, height, 0, endCount1, filter, finishListener);
                    task2 = createPngFramesTask(selected, quality, positions, frames, newBitmap, MediaExporter.topBitmap, MediaExporter.bottomBitmap, mode, width, height, startCount2, endCount2, filter, finishListener);
                    task3 = createPngFramesTask(selected, quality, positions, frames, newBitmap, MediaExporter.topBitmap, MediaExporter.bottomBitmap, mode, width, height, startCount3, endCount3, filter, finishListener);
                    task4 = createPngFramesTask(selected, quality, positions, frames, newBitmap, MediaExporter.topBitmap, MediaExporter.bottomBitmap, mode, width, height, startCount4, endCount4, filter, finishListener);
                    task5 = null;
                } else {
                    task1 = createGifEncodeTask(context, selected, quality, positions, fps, newBitmap, MediaExporter.topBitmap, width, height, 0, endCount1, MediaExporter.bottomBitmap, ehq, filter, finishListener);
                    task2 = createEncodeTaskB(context, selected, quality, positions, fps, newBitmap, MediaExporter.topBitmap, width, height, startCount2, endCount2, MediaExporter.bottomBitmap, ehq, filter, finishListener);
                    task3 = createEncodeTaskC(context, selected, quality, positions, fps, newBitmap, MediaExporter.topBitmap, width, height, startCount3, endCount3, MediaExporter.bottomBitmap, ehq, filter, finishListener);
                    task5 = createEncodeTaskD(context, selected, quality, positions, fps, newBitmap, MediaExporter.topBitmap, width, height, startCount4, endCount4, MediaExporter.bottomBitmap, ehq, filter, finishListener);
                    // The writer gets the output path and the full frame count, and finishes when
                    // the last slot is written.
                    task4 = createInitEncodeTask(context, width, height, mode, finalPath, fps, frames, frames, finishListener);
                }
            } else {
                task1 = createJpegFramesTask(selected, positions, frames, newBitmap, MediaExporter.topBitmap, MediaExporter.bottomBitmap, mode, width, height, 0, endCount1, filter, finishListener);
                task2 = createJpegFramesTask(selected, positions, frames, newBitmap, MediaExporter.topBitmap, MediaExporter.bottomBitmap, mode, width, height, startCount2, endCount2, filter, finishListener);
                task3 = createJpegFramesTask(selected, positions, frames, newBitmap, MediaExporter.topBitmap, MediaExporter.bottomBitmap, mode, width, height, startCount3, endCount3, filter, finishListener);
                task4 = createJpegFramesTask(selected, positions, frames, newBitmap, MediaExporter.topBitmap, MediaExporter.bottomBitmap, mode, width, height, startCount4, endCount4, filter, finishListener);
                task5 = null;
            }

            // The pool has one thread per pass, so all tasks can run at once. Starts are staggered
            // by a second each, with the writer at one second. After shutdown, a scheduled pool
            // still runs its existing delayed tasks by default but accepts no new ones.
            ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(passCount, new AppUtils.ThreadPriorityFactory(Thread.NORM_PRIORITY));

            if (passCount > 2) {
                scheduler.schedule(task1, 0, TimeUnit.SECONDS);
                scheduler.schedule(task2, 1, TimeUnit.SECONDS);
                scheduler.schedule(task3, 2, TimeUnit.SECONDS);
                if (task5 != null) {
                    scheduler.schedule(task5, 3, TimeUnit.SECONDS);
                }
                scheduler.schedule(task4, 1, TimeUnit.SECONDS);
            } else if (passCount > 1) {
                scheduler.schedule(task1, 0, TimeUnit.SECONDS);
                scheduler.schedule(task4, 1, TimeUnit.SECONDS);
            } else {
                scheduler.schedule(task1, 0, TimeUnit.SECONDS);
            }

            scheduler.shutdown();
        }
    }

    /**
     * Recompresses an existing GIF from in to out on a new thread, then shows the result dialog or
     * deletes an empty output. Modes -1 and 0 set the builder's last flag, and mode 0 lists the
     * input twice; any other mode leaves params null.
     */
    public static void process(Context context, String in, String out, int quality, boolean result, boolean isStatic, float scale, int width, boolean random, int mode) {
        // Handles both outcomes. It ends the export indicator, then on the UI thread shows
        // GifResultFragment for a non-empty out or deletes an empty one. Menu state is checked
        // afterwards only through isMenuEnabled.
        FinishListener finishListener = () -> {
            ExportController.finish();

            StudioActivity activity = ((StudioActivity) context);
            if (activity.getCurrentFragment() != null) {
                activity.runOnUiThread(() -> {
                    File file = new File(out);

                    if (file.length() > 0) {
                        AppUtils.scanMediaFile(context, out);
                        try {
                            Bundle args = new Bundle();
                            ArrayList<Uri> list = new ArrayList<>();
                            list.add(Uri.fromFile(new File(out)));
                            args.putParcelableArrayList("selected_list", list);
                            args.putInt("input_type", 4361);
                            args.putInt("MODE", 4);
                            GifResultFragment mGifResultFragment = new GifResultFragment();
                            mGifResultFragment.setArguments(args);
                            mGifResultFragment.show(((StudioActivity) context).getSupportFragmentManager().beginTransaction(), null);
                        } catch (Exception e) {
                            int ind = out.indexOf(new File(out).getParentFile().getName());
                            String fileName = out.substring(ind);
                            Toast.makeText(context, context.getResources().getString(R.string.saved_in_ps, fileName), Toast.LENGTH_LONG).show();
                        }

                        Handler mHandler = new Handler(context.getMainLooper());
                        mHandler.postDelayed(() -> {
                            ((StudioActivity) context).getCurrentFragment().isMenuEnabled();
                        }, 550);
                    } else if (file.length() == 0) {
                            //noinspection ResultOfMethodCallIgnored
                        file.delete();

                        ((StudioActivity) context).getCurrentFragment().isMenuEnabled();
                    }
                });
            }
        };

        new Thread(() -> {
            String[] params = null;
            switch (mode) {
                case -1:
                    params = AppUtils.buildGifsicleParams(random ? 1 : 0, null, null, quality, scale, width, result, isStatic, 0, 0, new ArrayList<>(Collections.singletonList(in)), out, true);
                    break;

                case 0:
                    params = AppUtils.buildGifsicleParams(random ? 1 : 0, null, null, quality, scale, width, result, isStatic, 0, 0, new ArrayList<>(Arrays.asList(in, in)), out, true);
                    break;

                case 1:
                    params = AppUtils.buildGifsicleParams(random ? 1 : 0, null, null, quality, scale, width, result, isStatic, 0, 0, new ArrayList<>(Collections.singletonList(in)), out, false);
                    break;
            }

            // Compression runs synchronously on this thread, so finishListener sees the finished
            // file.
            FfmpegCompressor.Compress(context, params);
            finishListener.onFinished();
        }).start();
    }

    /**
     * Converts a GIF into a video. On a new thread it clears the temp dir and builds a temp GIF
     * from in, choosing by mode as process does. It then passes that GIF to encodeVideoFile, which
     * deletes it and calls finishListener to show a share dialog for out. For mode 0 the frame
     * count used for progress is doubled.
     */
    public static void processV(Context context, String in, String out, int quality, boolean result, boolean isStatic, float scale, int width, boolean random, int mode, int frames) {
        FinishListener finishListener = () -> {
            ExportController.finish();

            StudioActivity activity = ((StudioActivity) context);
            if (activity.getCurrentFragment() != null) {
                activity.runOnUiThread(() -> {
                    File file = new File(out);

                    if (file.length() > 0) {
                        AppUtils.scanMediaFile(context, out);
                        try {
                            Bundle args = new Bundle();
                            ArrayList<Uri> list = new ArrayList<>();
                            list.add(Uri.fromFile(new File(out)));
                            args.putParcelableArrayList("selected_list", list);
                            args.putInt("input_type", 4361);
                            ShareVideoFragment mGifResultFragment = new ShareVideoFragment();
                            mGifResultFragment.setArguments(args);
                            mGifResultFragment.show(((StudioActivity) context).getSupportFragmentManager().beginTransaction(), null);
                        } catch (Exception e) {
                            int ind = out.indexOf(new File(out).getParentFile().getName());
                            String fileName = out.substring(ind);
                            Toast.makeText(context, context.getResources().getString(R.string.saved_in_ps, fileName), Toast.LENGTH_LONG).show();
                        }

                        Handler mHandler = new Handler(context.getMainLooper());
                        mHandler.postDelayed(() -> {
                            ((StudioActivity) context).getCurrentFragment().isMenuEnabled();
                        }, 500);
                    } else if (file.length() == 0) {
                            //noinspection ResultOfMethodCallIgnored
                        file.delete();

                        ((StudioActivity) context).getCurrentFragment().isMenuEnabled();
                    }
                });
            }
        };

        new Thread(() -> {
            AppUtils.clearTempDir();

            // The intermediate GIF gets a timestamped name in the temp dir, which was cleared just
            // before.
            String gifPath = AppUtils.tempDir + "/" + AppUtils.getTimestampString() + ".gif";

            String[] params = null;
            switch (mode) {
                case -1:
                    params = AppUtils.buildGifsicleParams(random ? 1 : 0, null, null, quality, scale, width, result, isStatic, 0, 0, new ArrayList<>(Collections.singletonList(in)), gifPath, true);
                    break;

                case 0:
                    params = AppUtils.buildGifsicleParams(random ? 1 : 0, null, null, quality, scale, width, result, isStatic, 0, 0, new ArrayList<>(Arrays.asList(in, in)), gifPath, true);
                    break;

                case 1:
                    params = AppUtils.buildGifsicleParams(random ? 1 : 0, null, null, quality, scale, width, result, isStatic, 0, 0, new ArrayList<>(Collections.singletonList(in)), gifPath, false);
                    break;
            }

            FfmpegCompressor.Compress(context, params);

            encodeVideoFile(context, gifPath, out, mode == 0 ? frames * 2 : frames, quality, finishListener);
        }).start();
    }
}
