/*
 * Pulls evenly spaced frames from a video on TaskExecutor's pool, scales them to a fixed width and
 * delivers them in batches. The frame count comes from th, or from the duration when th is -1.
 * Every frame is scaled by one matrix built from the first frame. The callbacks run on the worker
 * thread, and any exception ends extraction silently.
 */
package com.media.zatashima.studio.video.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.media.zatashima.studio.utils.AppUtils;

import java.util.ArrayList;

public class ThumbnailExtractor {
    /**
     * Computed once at class load, so AppContext must be set before first use. For example, 1080
     * px at density 3 gives (1080 - 60) / 10 = 102.
     */
    private static final int THUMB_WIDTH = (DisplayUtils.getScreenWidth() - DensityUtils.dpToPx(20)) / 10;

    public interface ThumbnailCallback<T, V> {
        void onFirstFrame(long duration, Bitmap first);
        void onThumbnailsReady(T thumbnails, V step);
    }

    public static void extractThumbnails(Context context, Uri data, long startUpdate, int th, ThumbnailCallback<ArrayList<Bitmap>, Integer> listener) {
        // With an empty tag and group the Task is neither tracked nor cancellable by tag.
        extractThumbnails("", context, data, startUpdate, th, listener);
    }

    /**
     * Same, under a tag that TaskExecutor.cancelByTag can cancel.
     */
    public static void extractThumbnails(String tag, Context context, Uri data, long startUpdate, int th, ThumbnailCallback<ArrayList<Bitmap>, Integer> listener) {
        ArrayList<Bitmap> thumbs = new ArrayList<>();
        TaskExecutor.submit2(new TaskExecutor.Task(tag, 0, "") {
            @Override
            public void doWork() {
                MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();
                try {
                    mRetriever.setDataSource(context, data);
                    long duration = Long.parseLong(mRetriever.extractMetadata(
                                            MediaMetadataRetriever.METADATA_KEY_DURATION));
                    // When th is -1 the count is duration / startUpdate × 10, for example 30000 /
                    // 10000 × 10 = 30 frames.
                    long thumb = th == -1 ? (long) ((float) duration / startUpdate * 10f) : th;
                    AppUtils.logDebug("TAG", "thumb: " + thumb);
                    Matrix matrix = new Matrix();
                    // The step is in milliseconds. A count of 0 makes this division throw, and the
                    // catch below swallows it, so no callback fires.
                    long step = duration / thumb;
                    for (long time = 0; time < thumb; time++) {
                        // Converts to microseconds for getFrameAtTime: with a step of 1000 ms,
                        // frame 2 is requested at 2000001 µs.
                        long sTime = time * step * 1000 + 1;
                        Bitmap bmp = mRetriever.getFrameAtTime(sTime, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        // Built only from the first decoded frame, fitting it to THUMB_WIDTH at
                        // the height that keeps its aspect ratio.
                        if (bmp != null && matrix.isIdentity()) {
                            float factor = bmp.getHeight() / (float) bmp.getWidth();
                            int height = (int) (THUMB_WIDTH * factor);
                            matrix.setRectToRect(new RectF(0, 0, bmp.getWidth(), bmp.getHeight()),
                                    new RectF(0, 0, THUMB_WIDTH, height), Matrix.ScaleToFit.CENTER);
                        }
                        if (bmp != null) {
                            Bitmap scaled = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
                            bmp.recycle();

                            if (time == 0) {
                                // Passes the frame count, not the duration, and fires only when
                                // frame 0 decodes.
                                listener.onFirstFrame(thumb, scaled);
                            }

                            thumbs.add(scaled);
                            // Frames come in batches of 5 when the count was derived, otherwise in
                            // one batch of th. The clone lets the listener keep its list while
                            // this one is cleared.
                            if (thumbs.size() == (th == -1 ? 5 : th)) {
                                listener.onThumbnailsReady((ArrayList<Bitmap>) thumbs.clone(), (int) step);
                                thumbs.clear();
                            }
                        }
                    }
                    //last thumbnails
                    if (thumbs.size() > 0) {
                        listener.onThumbnailsReady((ArrayList<Bitmap>) thumbs.clone(), (int) step);
                        thumbs.clear();
                    }
                } catch (final Exception ignored) {
                } finally {
                    try {
                        mRetriever.release();
                    } catch (final Exception ignored) {}
                }
            }
        });
    }
}
