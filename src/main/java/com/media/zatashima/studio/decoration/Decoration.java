/*
 * Holds one overlay image placed on a range of frames of an animation, with its transform
 * matrices, display flags and, when the file path points to a GIF, a GifDrawable that supplies
 * frames. getFrameBitmap is the main entry: it turns a requested frame index into a GIF frame,
 * decodes it on the calling thread or in an AsyncTask, and returns the newest usable bitmap, which
 * is the scaled frame, then the previous frame, then the static bitmap. scaledBitmap, backupBitmap
 * and gifDrawable are shared between callers and the background task, and decodeFrame, release and
 * the task body all lock on this object. release recycles every bitmap and nulls bitmap and
 * several matrices. shiftRange keeps the frame range in step with frames deleted from the
 * sequence.
 */
package com.media.zatashima.studio.decoration;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.AsyncTask;

import com.media.zatashima.studio.model.TextInfo;
import com.media.zatashima.studio.utils.AppUtils;

import pl.droidsonroids.gif.GifDrawable;

public class Decoration {
    public PointF center = new PointF();
    public PointF pivot;
    /**
     * Only the latest async decode is kept here; an unfinished earlier one is cancelled before a
     * new one starts.
     */
    private transient AsyncTask loadTask;
    private transient GifDrawable gifDrawable;
    /**
     * Previous scaled frame, kept during an async decode so callers still have a frame to show.
     */
    private transient Bitmap backupBitmap;
    /**
     * Latest decoded GIF frame, scaled down to fit AppUtils.maxPixelsSmall.
     */
    private transient Bitmap scaledBitmap;

    public float[] srcPoints = new float[8];
    public float[] dstPoints = new float[8];

    public float scale = 1f;
    public float rotation = 0f;

    public Matrix transformMatrix = new Matrix();
    public Matrix inverseMatrix = new Matrix();
    public Matrix scaleMatrix = new Matrix();
    public Matrix translateMatrix = new Matrix();
    public Matrix rotateMatrix = new Matrix();
    public Matrix flipMatrix = new Matrix();
    public Matrix tempMatrix = new Matrix();

    public boolean selected;
    public boolean flipped;
    public boolean visible;

    public float alpha;
    /**
     * Static image returned whenever no GIF frame is available; setBitmap and release recycle it.
     */
    public transient Bitmap bitmap;

    public int currentFrame;
    public int startFrame;
    public int endFrame;
    public TextInfo textInfo;

    public long creationTime;
    public String filePath;

    public Decoration(Bitmap bitmap, String filePath, int startIdx, int endIdx) {
        this.pivot = new PointF();
        this.flipped = false;
        this.visible = true;

        currentFrame = 0;
        this.startFrame = 0;
        this.endFrame = 0;

        this.bitmap = bitmap;

        this.filePath = filePath;
        // loadGif reads filePath, so filePath has to be assigned before this call.
        loadGif();

        this.startFrame = startIdx;
        this.endFrame = endIdx;

        creationTime = System.currentTimeMillis();
    }

    /**
     * The GIF index counts from startFrame and wraps over the frame count: with startFrame 2 and 5
     * frames, frameIdx 9 gives (9 - 2) % 5 = 2.
     */
    private synchronized void decodeFrame(int frameIdx, boolean sync) {
        try {
            int index = (frameIdx - startFrame) % gifDrawable.getNumberOfFrames();
            currentFrame = frameIdx;

            Bitmap tmpBitmap = null;

            // In sync mode the old backup is freed first, because the outgoing scaledBitmap may
            // become the new backup below. In async mode it is freed on the UI thread afterwards.
            if (sync) {
                AppUtils.recycleBitmap(backupBitmap);
            }

            tmpBitmap = gifDrawable.seekToFrameAndGet(index);

            if (tmpBitmap != null) {
                // Width and height stay 0 when the factor is 1, so the decoded bitmap is used
                // unscaled; with factor 0.5, an 801x600 frame gives 401x300 after rounding.
                float scaledFactor = AppUtils.computeScaleFactor(tmpBitmap.getWidth(), tmpBitmap.getHeight(), AppUtils.maxPixelsSmall);
                int width = 0;
                int height = 0;

                if (scaledFactor != 1) {
                    width = (int) (tmpBitmap.getWidth() * scaledFactor + 0.5f);
                    height = (int) (tmpBitmap.getHeight() * scaledFactor + 0.5f);
                }

                // In async mode the outgoing frame becomes the backup, so the caller still has a
                // frame while the new one is decoded.
                if (!sync && scaledBitmap != null && !scaledBitmap.isRecycled()) {
                    backupBitmap = scaledBitmap;
                }

                if (height == 0 || width == 0) {
                    scaledBitmap = tmpBitmap;
                } else {
                    scaledBitmap = Bitmap.createScaledBitmap(tmpBitmap, width, height, true);
                    // The full-size decode is recycled once its scaled copy exists.
                    AppUtils.recycleBitmap(tmpBitmap);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Locks the same monitor as decodeFrame, so a running decode does not use bitmaps while they
     * are being recycled.
     */
    public void release() {
        synchronized (this) {
            releaseGif();
            AppUtils.recycleBitmap(bitmap);
            AppUtils.recycleBitmap(scaledBitmap);
            AppUtils.recycleBitmap(backupBitmap);

            bitmap = null;

            translateMatrix = null;
            flipMatrix = null;
            transformMatrix = null;
            inverseMatrix = null;
            scaleMatrix = null;
        }
    }

    /**
     * A decode runs only when sync is true or the frame differs from currentFrame; otherwise the
     * cached frame is returned, and any exception falls back to the static bitmap.
     */
    public Bitmap getFrameBitmap(int frameIdx, boolean sync) {
        Bitmap target;
        try {
            if (sync || currentFrame != frameIdx) {
                if (gifDrawable == null || gifDrawable.isRecycled()) {
                    // currentFrame is still recorded, so the next request for this index takes the
                    // cached branch.
                    currentFrame = frameIdx;
                    target = bitmap;
                } else {
                    final Runnable task = () -> decodeFrame(frameIdx, sync);

                    if (sync) {
                        task.run();
                    } else {
                        // Load async
                        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                            // cancel(true) may interrupt a decode that is still running, so the
                            // newest request wins.
                            loadTask.cancel(true);
                        }

                        loadTask = new AsyncTask<Void, Void, Void>() {
                            private Bitmap oldBackup;

                            @Override
                            protected Void doInBackground(Void... voids) {
                                // oldBackup is read under the same lock as the decode, so it is
                                // the backup that this decode replaces.
                                synchronized (Decoration.this) {
                                    oldBackup = backupBitmap;
                                    task.run();
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                // onPostExecute runs on the UI thread, and it recycles the
                                // replaced backup only when nothing still refers to it as backup
                                // or current frame.
                                if (oldBackup != null && oldBackup != backupBitmap && oldBackup != scaledBitmap) {
                                    AppUtils.recycleBitmap(oldBackup);
                                }
                            }
                        }.execute();
                    }

                    if ((sync || scaledBitmap != null) && !scaledBitmap.isRecycled()) {
                        if (scaledBitmap == null || scaledBitmap.isRecycled()) {
                            target = bitmap;
                        } else {
                            target = scaledBitmap;
                        }
                    } else {
                        // The async decode may not have finished yet, so the previous frame is
                        // shown and the static bitmap is used only when no backup is left.
                        if (backupBitmap != null && !backupBitmap.isRecycled()) {
                            target = backupBitmap;
                        } else {
                            target = bitmap;
                        }
                    }
                }
            } else {
                // The same frame was already decoded, so the cached result is reused without
                // decoding.
                if (scaledBitmap == null || scaledBitmap.isRecycled()) {
                    target = bitmap;
                } else {
                    target = scaledBitmap;
                }
            }
        } catch (Exception e) {
            target = bitmap;
        }

        return target;
    }

    public int getEndFrame() {
        return endFrame;
    }

    public int getStartFrame() {
        return startFrame;
    }

    public TextInfo getTextInfo() {
        return textInfo;
    }

    /**
     * Any open drawable is recycled before the file is reopened, and a failed open is logged and
     * leaves gifDrawable null, which makes getFrameBitmap return the static bitmap.
     */
    public void loadGif() {
        if (AppUtils.getMediaType(filePath) == 4361) {
            if (gifDrawable != null && !gifDrawable.isRecycled()) {
                gifDrawable.recycle();
            }

            try {
                gifDrawable = new GifDrawable(filePath);
            } catch (Exception e) {
                AppUtils.logException(e);
                gifDrawable = null;
            }
        } else {
            gifDrawable = null;
        }
    }

    /**
     * Uses the same media-type test as loadGif, but checks only the path, not whether a drawable
     * opened.
     */
    public boolean isGif() {
        return (AppUtils.getMediaType(filePath) == 4361);
    }

    /**
     * Start and end both -1 mean every frame, and the bounds are inclusive: with range 3..6,
     * indexes 3 and 6 are in and 7 is out.
     */
    public boolean isInRange(int idx) {
        if (startFrame == -1 && endFrame == -1) {
            return true;
        } else {
            AppUtils.logDebug("TAG", "idx: " + idx + " start: " + startFrame + " end: " + endFrame);

            if (idx < startFrame || idx > endFrame) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Both calls are guarded, so a second call does nothing, and nulling the drawable makes
     * getFrameBitmap fall back to the static bitmap.
     */
    public void releaseGif() {
        if (gifDrawable != null && !gifDrawable.isRecycled()) {
            gifDrawable.recycle();
        }
        gifDrawable = null;
    }

    /**
     * After a reset, a non-sync request for frame 0 counts as cached, while any other index starts
     * a decode.
     */
    public void resetFrame() {
        currentFrame = 0;
    }

    public void setEndFrame(int endFrame) {
        this.endFrame = endFrame;
    }

    public void setStartFrame(int startFrame) {
        this.startFrame = startFrame;
    }

    /**
     * The old bitmap is recycled, so callers must not keep drawing it after this call.
     */
    public void setBitmap(Bitmap bitmap) {
        AppUtils.recycleBitmap(this.bitmap);
        this.bitmap = bitmap;
    }

    public void setTextInfo(TextInfo textInfo) {
        this.textInfo = textInfo;
    }

    /**
     * Adjusts the range after frame deletedIdx is removed. With range 3..6, deleting 1 gives 2..5,
     * and deleting 3, 4 or 6 gives 3..5. End is then clamped to maxEndIdx and start to at least 0.
     */
    public void shiftRange(int deletedIdx, int maxEndIdx) {
        if (deletedIdx < startFrame) {
            startFrame--;
            endFrame--;
        } else if (deletedIdx == endFrame) {
            endFrame--;
        } else if (deletedIdx == startFrame) {
            endFrame--;
        } else if (deletedIdx > startFrame && deletedIdx < endFrame) {
            endFrame--;
        }

        // The end is clamped after the shift, so range 3..6 with maxEndIdx 4 becomes 3..4.
        if (endFrame > maxEndIdx) {
            endFrame = maxEndIdx;
        }

        if (startFrame < 0) {
            startFrame = 0;
        }
    }
}
