/*
 * Keeps one frame of an edited animation off the heap: saveBitmap takes a decoded Bitmap, records
 * its size, writes a small JPEG thumbnail, copies the pixels into a raw file under
 * FileHandler.GIF_EDITOR_DIR through Compression, then recycles the bitmap. Both file names embed
 * mFileHandler, so setFileHandler is expected before saveBitmap. The crop rectangle, rotation
 * degree and flip flags describe how the stored pixels are shown. The cropped and rotated size
 * getters swap width and height for quarter turns. release frees the bitmaps and closes the
 * streams, and delete also removes the thumbnail file.
 */
package com.media.zatashima.studio.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;

import com.media.zatashima.studio.encoder.Compression;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.utils.FileHandler;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;

public class BitmapInfo {
    private static final transient String TAG = "BitmapInfo";
    /**
     * Crop in fractions of the image, starting at the whole frame (0,0)-(1,1). getCropRect hands
     * out this same object, so changes made through it alter the cropped sizes.
     */
    private final RectF mCropRect;
    private int id;
    private transient Bitmap mOrgBitmap = null;
    private transient Bitmap mThumbnail = null;
    private String filePath;
    private String mThumbnailPath;
    private String uri;
    /**
     * -1 means no handler is set. closeStreams returns early on it, and release resets it to -1.
     */
    private long mFileHandler = -1;
    private boolean mIsFlipH = false;
    private boolean mIsFlipV = false;
    private float mDegree = 0;
    private transient RandomAccessFile file = null;
    private transient FileChannel channel = null;
    private transient IntBuffer buffer = null;
    private int mImageWidth;
    private int mImageHeight;
    private transient BitmapHolder mHolder;

    public BitmapInfo(Uri uri) {
        // A null Uri is stored as an empty string rather than as null.
        this.uri = uri == null ? "" : uri.toString();
        this.mOrgBitmap = null;
        mCropRect = new RectF(0, 0, 1, 1);
    }

    public void release() {
        // Streams are closed before mFileHandler is reset below, because closeStreams does nothing
        // once the handler is -1.
        closeStreams();
        if (mHolder != null) {
            mHolder.release();
        }
        AppUtils.recycleBitmap(mOrgBitmap);
        AppUtils.recycleBitmap(mThumbnail);
        this.uri = null;
        mFileHandler = -1;
    }

    public void closeStreams() {
        if (mFileHandler == -1) {
            return;
        }
        try {
            if (channel != null) {
                channel.close();
            }
            if (file != null) {
                file.close();
            }
            if (buffer != null) {
                buffer.clear();
                buffer = null;
            }
        } catch (IOException e) {
            AppUtils.logException(e);
        }
    }

    public void delete() {
        // After release, only the thumbnail file is removed here.
        release();

        String path = mThumbnailPath;
        if (path != null) {
            Compression.remove(path);
        }
    }

    public RectF getCropRect() {
        return mCropRect;
    }

    public float getDegree() {
        return mDegree;
    }

    public float getCroppedHeight() {
        // Only exactly 90, -90 and 270 count as quarter turns and take the image width. Any other
        // value, including 180, keeps the height. Example: a 400x300 image at 90 degrees with crop
        // height 0.5 gives 0.5 * 400 = 200.
        float rotatedHeight = (Float.compare(mDegree, 90) != 0
                && Float.compare(mDegree, -90) != 0
                && Float.compare(mDegree, 270) != 0) ? mImageHeight : mImageWidth;
        return mCropRect.height() * rotatedHeight;
    }

    public float getCroppedWidth() {
        // Mirror of getCroppedHeight: at 90 degrees, a 400x300 image with crop width 0.5 reports
        // 0.5 * 300 = 150.
        float rotatedWidth = (Float.compare(mDegree, 90) != 0
                && Float.compare(mDegree, -90) != 0
                && Float.compare(mDegree, 270) != 0) ? mImageWidth : mImageHeight;
        return mCropRect.width() * rotatedWidth;
    }

    public long getFileHandler() {
        return mFileHandler;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public int getRotatedHeight() {
        return (Float.compare(mDegree, 90) != 0
                && Float.compare(mDegree, -90) != 0
                && Float.compare(mDegree, 270) != 0) ? mImageHeight : mImageWidth;
    }

    public int getImageHeight() {
        return mImageHeight;
    }

    public int getImageWidth() {
        return mImageWidth;
    }

    public String getThumbnailPath() {
        return mThumbnailPath;
    }

    public Uri getUri() {
        return Uri.parse(uri);
    }

    public int getRotatedWidth() {
        return (Float.compare(mDegree, 90) != 0
                && Float.compare(mDegree, -90) != 0
                && Float.compare(mDegree, 270) != 0) ? mImageWidth : mImageHeight;
    }

    public boolean isFlipH() {
        return mIsFlipH;
    }

    public boolean isFlipV() {
        return mIsFlipV;
    }

    public void recycleOrgBitmap() {
        if (mOrgBitmap != null && !mOrgBitmap.isRecycled()) {
            mOrgBitmap.recycle();
            mOrgBitmap = null;
        }
    }

    public void saveBitmap(Bitmap b, int i) {

        // Null, recycled or empty bitmaps are ignored and leave the previous frame data in place.
        if (b == null || b.isRecycled() || b.getHeight() <= 0 || b.getWidth() <= 0) {
            return;
        }
        // Any earlier bitmap is recycled before the new one is taken over. From here on this
        // object owns and later recycles the new bitmap.
        recycleOrgBitmap();
        mOrgBitmap = b;
        mImageHeight = mOrgBitmap.getHeight();
        mImageWidth = mOrgBitmap.getWidth();

        if (mThumbnail != null && !mThumbnail.isRecycled()) {
            mThumbnail.recycle();
        }

        mThumbnail = null;
        int nh = mOrgBitmap.getHeight();
        int nw = mOrgBitmap.getWidth();
        int ThumbSize = AppUtils.thumbSize;
        float sc = 1;
        // Scale down so that the longer side fits the thumbnail size
        if (ThumbSize >= nh && ThumbSize >= nw) {
        } else if (((float) nw) / nh > 1) {
            // Wider than tall: thumbSize 200 and an 800x400 image give sc = 0.25 and a 200x100
            // thumbnail. A square image falls to the else branch, since its ratio is exactly 1.
            // When both sides already fit, sc stays 1.
            sc = ThumbSize / (float) nw;
            nw = ThumbSize;
            nh = (int) (nh * sc);
        } else {
            sc = ThumbSize / (float) nh;
            nh = ThumbSize;
            nw = (int) (nw * sc);
        }

        Matrix matrix = new Matrix();

        try {

            // Integer truncation can shrink a very thin side to 0. For example, 1000x1 scaled by
            // 0.2 gives a height of 0. Such a side is set to thumbSize, so createBitmap always
            // gets positive sizes.
            if (nw <= 0) {
                nw = ThumbSize;
            }

            if (nh <= 0) {
                nh = ThumbSize;
            }

            matrix.postScale(sc, sc, 0.5f, 0.5f);

            mThumbnail = Bitmap.createBitmap(nw, nh, Bitmap.Config.ARGB_8888);

            Canvas cv = new Canvas(mThumbnail);
            // The background is painted first, so transparent pixels of the frame come out on that
            // color in the JPEG.
            cv.drawColor(AppUtils.backgroundColor);
            cv.drawBitmap(mOrgBitmap, matrix, null);

            // Saved as JPEG at quality 60 under a name built from the file handler. The path is
            // kept so delete can remove the file.
            mThumbnailPath = AppUtils.saveBitmapJpeg(mThumbnail, String.valueOf(getFileHandler()),
                    60);
        } catch (Exception e) {
            // A failure while building the thumbnail is only logged. The raw pixel file is still
            // written below.
            AppUtils.logException(e);
        }
        AppUtils.recycleBitmap(mThumbnail);
        mThumbnail = null;
        AppUtils.logDebug("TAG", "writing start: " + i);
        // The buffer receives getByteCount bytes, the pixels as the bitmap stores them in its own
        // config. mImageWidth and mImageHeight, recorded above, go with them.
        ByteBuffer buffer = ByteBuffer.allocate(mOrgBitmap.getByteCount());
        mOrgBitmap.copyPixelsToBuffer(buffer);

        // The pixels now live in the buffer, so the source bitmap can be recycled before the file
        // write.
        recycleOrgBitmap();

        filePath = FileHandler.GIF_EDITOR_DIR + "tmp" + mFileHandler + ".raw";

        // Any old file at the same path is removed before the new compressed data is written.
        Compression.remove(filePath);
        Compression.CompressSimple(buffer.array(), filePath);
        AppUtils.logDebug("TAG", "writing finished: " + i);

    }

    public void setCropRect(float l, float t, float r, float b) {
        mCropRect.set(l, t, r, b);

    }

    public void setDegree(float d) {
        mDegree = d;
    }

    public void setFileHandler(long h) {
        mFileHandler = h;
    }

    public void setFlipH(boolean f) {
        this.mIsFlipH = f;
    }

    public void setFlipV(boolean f) {
        this.mIsFlipV = f;
    }

    // Names the renderer (view/GLAnimateView) reads.
    public String getPath() { return getFilePath(); }
    /**
     * These report the stored, unrotated pixel size, unlike getDisplayWidth and getDisplayHeight,
     * which apply the crop and quarter turns.
     */
    public int getWidth() { return getImageWidth(); }
    public int getHeight() { return getImageHeight(); }
    public float getDisplayWidth() { return getCroppedWidth(); }
    public float getDisplayHeight() { return getCroppedHeight(); }
    public int getOriginalWidth() { return getImageWidth(); }
    public int getOriginalHeight() { return getImageHeight(); }
    /**
     * Uses the same three degree values as the size getters, so it is true exactly when width and
     * height are swapped.
     */
    public boolean isRotated() { return Float.compare(mDegree, 90) == 0 || Float.compare(mDegree, -90) == 0 || Float.compare(mDegree, 270) == 0; }
    /**
     * Any multiple of 360 counts as no rotation. A value of 180 gives true here while isRotated is
     * false.
     */
    public boolean hasRotation() { return mDegree % 360 != 0; }
    public float getRotation() { return getDegree(); }
    public boolean isFlipped() { return mIsFlipH || mIsFlipV; }
    public boolean isFlipHorizontal() { return isFlipH(); }
    public boolean isFlipVertical() { return isFlipV(); }
    /** Frames carry no corner roundness of their own: the layer filter's radius applies as is. */
    public float getRoundness() { return 1f; }
    /**
     * Both only call release, so unlike delete they keep the thumbnail file.
     */
    public void clear() { release(); }
    public void recycle() { release(); }
}
