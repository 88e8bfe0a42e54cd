/*
 * Shows a bitmap turned in quarter turns and flipped, fitted inside the view, with a draggable
 * crop window drawn over it. The lasting selection is crop, held as fractions 0..1 of the image as
 * shown, and the rotate and flip calls transform those fractions along with the image. Each draw
 * rebuilds the matrix, the image's on-screen rectangle and the window in view pixels from crop. A
 * touch hit-tests that window, drags it in pixels and writes the result back into crop.
 */
package com.media.zatashima.studio.view.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.media.zatashima.studio.utils.Utils;

/**
 * A bitmap shown rotated (by quarter turns) and then flipped, fitted into the view, with a crop
 * window over it. The crop window is kept as fractions 0..1 of the image as shown, the same
 * fractions setCropRect receives (scaled by the bitmap size) and getCropResult reports.
 */
public class CropImageView extends View {

    public enum ScaleType {FIT_CENTER}

    public enum CropShape {RECTANGLE}

    public enum Guidelines {OFF, ON_TOUCH, ON}

    public interface OnCropFinishedListener {
        void onCropFinished(RectF resultRect, RectF imageRect, boolean flipH, boolean flipV, float degree);
    }

    /**
     * Bit flags for what a touch grabbed. Side flags combine at corners (LEFT | TOP), while MOVE
     * stands alone and drags the whole window.
     */
    private static final int NONE = 0, LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, MOVE = 16;

    private final Paint paint = Utils.newPaint();
    private final Matrix matrix = new Matrix();
    /**
     * Where the whole bitmap lands in view pixels after rotation, flips and fitting; set by
     * updateMatrix.
     */
    private final RectF imageRect = new RectF();
    /**
     * The crop window in view pixels, derived from crop and imageRect in updateMatrix.
     */
    private final RectF window = new RectF();
    /**
     * The selection as fractions of the shown image; window and the reported results are derived
     * from it.
     */
    private final RectF crop = new RectF(0, 0, 1, 1);
    private final float density;
    private Bitmap bitmap;
    private int degrees;
    private boolean flipH;
    private boolean flipV;
    private int aspectX = 1;
    private int aspectY = 1;
    private boolean fixedAspectRatio;
    private Guidelines guidelines = Guidelines.ON_TOUCH;
    private ScaleType scaleType = ScaleType.FIT_CENTER;
    private CropShape cropShape = CropShape.RECTANGLE;
    private boolean showCropOverlay = true;
    private boolean multiTouchEnabled;
    private boolean showProgressBar;
    private boolean autoZoomEnabled;
    private int maxZoom;
    /**
     * Edges grabbed by the current touch, and NONE between gestures; onDraw also reads it to show
     * ON_TOUCH guidelines.
     */
    private int touchEdges = NONE;
    /**
     * Last finger position, so each move applies only the step since the previous event.
     */
    private float lastX;
    private float lastY;
    private OnCropFinishedListener cropFinishedListener;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * A new bitmap starts unrotated, unflipped and with the whole image selected.
     */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        degrees = 0;
        flipH = false;
        flipV = false;
        crop.set(0, 0, 1, 1);
        invalidate();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setCropShape(CropShape cropShape) {
        this.cropShape = cropShape;
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    public void setMultiTouchEnabled(boolean multiTouchEnabled) {
        this.multiTouchEnabled = multiTouchEnabled;
    }

    public void setShowCropOverlay(boolean showCropOverlay) {
        this.showCropOverlay = showCropOverlay;
        invalidate();
    }

    public void setShowProgressBar(boolean showProgressBar) {
        this.showProgressBar = showProgressBar;
    }

    public void setAutoZoomEnabled(boolean autoZoomEnabled) {
        this.autoZoomEnabled = autoZoomEnabled;
    }

    public void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
    }

    /**
     * Stores the ratio; it shapes the window once setFixedAspectRatio(true) is called.
     */
    public void setAspectRatio(int aspectX, int aspectY) {
        this.aspectX = aspectX;
        this.aspectY = aspectY;
    }

    /**
     * Turning the fixed ratio on replaces the window with the largest centred one of that ratio.
     */
    public void setFixedAspectRatio(boolean fixed) {
        fixedAspectRatio = fixed;
        if (fixed && bitmap != null && aspectX > 0 && aspectY > 0) {
            // Multiplying by shown height over width turns the pixel ratio into a ratio of
            // fractions. For 16:9 on a 1000 x 500 shown image, ratio = 1.78 * 500 / 1000 = 0.89,
            // so w = 0.89 and h = 1, and the crop is (0.056, 0, 0.944, 1), which is 889 x 500
            // pixels.
            float ratio = (aspectX / (float) aspectY) * shownHeight() / shownWidth();
            float w = 1f;
            float h = 1f;
            // Whichever side would overflow is held at the full image and the other side is cut to
            // match.
            if (ratio > 1f) {
                h = 1f / ratio;
            } else {
                w = ratio;
            }
            crop.set((1 - w) / 2, (1 - h) / 2, (1 + w) / 2, (1 + h) / 2);
            invalidate();
        }
    }

    public int getRotatedDegrees() {
        return degrees;
    }

    public void setRotatedDegrees(int degrees) {
        // Normalises into 0..359, so -90 is stored as 270.
        this.degrees = ((degrees % 360) + 360) % 360;
        invalidate();
    }

    public void setFlippedHorizontally(boolean flipH) {
        this.flipH = flipH;
        invalidate();
    }

    public void setFlippedVertically(boolean flipV) {
        this.flipV = flipV;
        invalidate();
    }

    /**
     * rect holds the window as fractions of the shown image, scaled by the bitmap's width and
     * height.
     */
    public void setCropRect(Rect rect) {
        if (bitmap == null || rect == null) {
            return;
        }
        crop.set(rect.left / (float) bitmap.getWidth(), rect.top / (float) bitmap.getHeight(),
                rect.right / (float) bitmap.getWidth(), rect.bottom / (float) bitmap.getHeight());
        // intersect trims the fractions to 0..1 when they overlap the image; an empty result falls
        // back to the whole image.
        crop.intersect(0, 0, 1, 1);
        if (crop.isEmpty()) {
            crop.set(0, 0, 1, 1);
        }
        invalidate();
    }

    public void flipImageHorizontally() {
        flipH = !flipH;
        // Mirrors the window about the vertical centre line, so the same image region stays
        // selected: 0.1..0.4 across becomes 0.6..0.9.
        crop.set(1 - crop.right, crop.top, 1 - crop.left, crop.bottom);
        invalidate();
    }

    public void flipImageVertically() {
        flipV = !flipV;
        crop.set(crop.left, 1 - crop.bottom, crop.right, 1 - crop.top);
        invalidate();
    }

    /**
     * Turns the shown image (and the window with it) clockwise by a multiple of 90 degrees. With
     * one flip on, the flip follows the turn, so the bitmap turns the other way.
     */
    public void rotateImage(int rotate) {
        // Counts clockwise quarter turns and folds negatives in: -90 gives -1, then 3, so three
        // clockwise turns.
        int quarters = (((rotate / 90) % 4) + 4) % 4;
        for (int i = 0; i < quarters; i++) {
            // One clockwise quarter turn maps a point (x, y) to (1 - y, x). A top strip (0, 0,
            // 0.5, 0.25) becomes the right strip (0.75, 0, 1, 0.5).
            crop.set(1 - crop.bottom, crop.left, 1 - crop.top, crop.right);
        }
        setRotatedDegrees(degrees + (flipH != flipV ? -rotate : rotate));
    }

    public void setOnCropFinishedListener(OnCropFinishedListener listener) {
        this.cropFinishedListener = listener;
    }

    /**
     * Reports the window (fractions of the shown image), the window in pixels of the shown image,
     * the flips and the rotation to the listener, and returns the fractions.
     */
    public RectF getCropResult() {
        // A copy, so the caller cannot change crop through the returned rect.
        RectF result = new RectF(crop);
        if (cropFinishedListener != null) {
            // Pixel sizes come from shownWidth and shownHeight, which swap the bitmap's sides at
            // 90 and 270 degrees.
            RectF pixels = new RectF(crop.left * shownWidth(), crop.top * shownHeight(),
                    crop.right * shownWidth(), crop.bottom * shownHeight());
            cropFinishedListener.onCropFinished(result, pixels, flipH, flipV, degrees);
        }
        return result;
    }

    private float shownWidth() {
        return bitmap == null ? 0 : degrees % 180 == 0 ? bitmap.getWidth() : bitmap.getHeight();
    }

    private float shownHeight() {
        return bitmap == null ? 0 : degrees % 180 == 0 ? bitmap.getHeight() : bitmap.getWidth();
    }

    /**
     * Maps the bitmap into the view: rotation, then flips, then fit-centre inside the padding and
     * a margin that leaves room for the handles.
     */
    private void updateMatrix() {
        matrix.reset();
        if (bitmap == null) {
            imageRect.setEmpty();
            return;
        }
        // Rotation and flips are about the origin, so the mapped bounds can lie at negative
        // coordinates. The fit step below moves and scales whatever box results.
        matrix.postRotate(degrees);
        matrix.postScale(flipH ? -1 : 1, flipV ? -1 : 1);
        RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(bounds);
        float margin = 16 * density;
        RectF target = new RectF(getPaddingLeft() + margin, getPaddingTop() + margin,
                getWidth() - getPaddingRight() - margin, getHeight() - getPaddingBottom() - margin);
        Matrix fit = new Matrix();
        // CENTER keeps the aspect ratio, so shown pixels stay square and a pixel ratio in the
        // window equals the image's ratio.
        fit.setRectToRect(bounds, target, Matrix.ScaleToFit.CENTER);
        matrix.postConcat(fit);
        imageRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(imageRect);
        window.set(imageRect.left + crop.left * imageRect.width(), imageRect.top + crop.top * imageRect.height(),
                imageRect.left + crop.right * imageRect.width(), imageRect.top + crop.bottom * imageRect.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        updateMatrix();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        canvas.drawBitmap(bitmap, matrix, paint);
        if (!showCropOverlay) {
            return;
        }
        // dim what lies outside the window
        paint.setColor(0x99000000);
        // Four strips are drawn: full-width bands above and below the window, then the left and
        // right pieces between them, so no area is dimmed twice.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, window.top, paint);
        canvas.drawRect(imageRect.left, window.bottom, imageRect.right, imageRect.bottom, paint);
        canvas.drawRect(imageRect.left, window.top, window.left, window.bottom, paint);
        canvas.drawRect(window.right, window.top, imageRect.right, window.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        // && binds first, so guidelines always show with ON, and with ON_TOUCH only while a touch
        // has grabbed the window.
        if (guidelines == Guidelines.ON || guidelines == Guidelines.ON_TOUCH && touchEdges != NONE) {
            paint.setStrokeWidth(density);
            for (int i = 1; i < 3; i++) {
                float x = window.left + window.width() * i / 3;
                float y = window.top + window.height() * i / 3;
                canvas.drawLine(x, window.top, x, window.bottom, paint);
                canvas.drawLine(window.left, y, window.right, y, paint);
            }
        }
        paint.setStrokeWidth(2 * density);
        canvas.drawRect(window, paint);
        // corner handles
        paint.setStrokeWidth(4 * density);
        // Handle arms are 20 dp but no more than half the window's shorter side, so arms from
        // opposite corners never cross.
        float len = Math.min(20 * density, Math.min(window.width(), window.height()) / 2);
        float[] xs = {window.left, window.right};
        float[] ys = {window.top, window.bottom};
        for (float x : xs) {
            for (float y : ys) {
                // Each arm points inward along its edge: right from the left corners and left from
                // the right ones, and likewise down or up.
                float dx = x == window.left ? len : -len;
                float dy = y == window.top ? len : -len;
                canvas.drawLine(x, y, x + dx, y, paint);
                canvas.drawLine(x, y, x, y + dy, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || !isEnabled() || !showCropOverlay) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                updateMatrix();
                touchEdges = edgesAt(x, y);
                lastX = x;
                lastY = y;
                // Returning false for a touch outside the window lets the gesture go elsewhere,
                // and this view then gets no moves for it.
                if (touchEdges == NONE) {
                    return false;
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touchEdges != NONE) {
                    dragWindow(x - lastX, y - lastY);
                    lastX = x;
                    lastY = y;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchEdges = NONE;
                getParent().requestDisallowInterceptTouchEvent(false);
                invalidate();
                return true;
            default:
                return true;
        }
    }

    private int edgesAt(float x, float y) {
        // The tolerance is 24 dp around each edge. Left is tested before right and top before
        // bottom, so on a window narrower than two slops a touch picks the left or top edge. A
        // point inside the grown window but near no edge moves the whole window. At density 1, a
        // touch 10 px right of the left edge at mid-height gives LEFT only.
        float slop = 24 * density;
        RectF outer = new RectF(window);
        outer.inset(-slop, -slop);
        if (!outer.contains(x, y)) {
            return NONE;
        }
        int edges = NONE;
        if (Math.abs(x - window.left) < slop) edges |= LEFT;
        else if (Math.abs(x - window.right) < slop) edges |= RIGHT;
        if (Math.abs(y - window.top) < slop) edges |= TOP;
        else if (Math.abs(y - window.bottom) < slop) edges |= BOTTOM;
        return edges == NONE ? MOVE : edges;
    }

    /**
     * Moves or resizes the window by the finger's step, kept inside the image and no smaller than
     * the minimum size; a fixed ratio is kept by resizing from the opposite corner.
     */
    private void dragWindow(float dx, float dy) {
        if (imageRect.width() <= 0 || imageRect.height() <= 0) {
            return;
        }
        RectF r = new RectF(window);
        // The minimum window side is 48 dp, or the image's shorter side if that is smaller, so the
        // clamps below can always be met.
        float minSize = Math.min(48 * density, Math.min(imageRect.width(), imageRect.height()));
        if (touchEdges == MOVE) {
            // Clamps the step so the window stays inside the image. With r.left = 110 and
            // imageRect.left = 100, dx = -30 becomes -10.
            dx = Math.max(imageRect.left - r.left, Math.min(imageRect.right - r.right, dx));
            dy = Math.max(imageRect.top - r.top, Math.min(imageRect.bottom - r.bottom, dy));
            r.offset(dx, dy);
        } else {
            // Each grabbed edge moves by the step but stops at the image edge and at minSize from
            // the opposite edge.
            if ((touchEdges & LEFT) != 0) r.left = Math.max(imageRect.left, Math.min(r.right - minSize, r.left + dx));
            if ((touchEdges & RIGHT) != 0) r.right = Math.min(imageRect.right, Math.max(r.left + minSize, r.right + dx));
            if ((touchEdges & TOP) != 0) r.top = Math.max(imageRect.top, Math.min(r.bottom - minSize, r.top + dy));
            if ((touchEdges & BOTTOM) != 0) r.bottom = Math.min(imageRect.bottom, Math.max(r.top + minSize, r.bottom + dy));
            if (fixedAspectRatio && aspectX > 0 && aspectY > 0) {
                keepRatio(r, aspectX / (float) aspectY);
            }
        }
        crop.set((r.left - imageRect.left) / imageRect.width(), (r.top - imageRect.top) / imageRect.height(),
                (r.right - imageRect.left) / imageRect.width(), (r.bottom - imageRect.top) / imageRect.height());
        invalidate();
    }

    private void keepRatio(RectF r, float ratio) {
        // horizontal means a left or right edge is held, and vertical a top or bottom one; both
        // are set at a corner.
        boolean horizontal = (touchEdges & (LEFT | RIGHT)) != 0;
        boolean vertical = (touchEdges & (TOP | BOTTOM)) != 0;
        float w = r.width();
        float h = r.height();
        // A side drag lets width set height, and a top or bottom drag lets height set width. At a
        // corner the side that is too large for the ratio wins, so a 300 x 100 box at ratio 1
        // becomes 300 x 300.
        if (horizontal && (!vertical || w / h > ratio)) {
            h = w / ratio;
        } else {
            w = h * ratio;
        }
        // shrink to what fits between the fixed sides and the image edges
        float maxW = (touchEdges & LEFT) != 0 ? r.right - imageRect.left : imageRect.right - r.left;
        float maxH = (touchEdges & TOP) != 0 ? r.bottom - imageRect.top : imageRect.bottom - r.top;
        if (!vertical) {
            // A height not anchored by a held edge grows about the centre, so its limit is twice
            // the smaller gap to the image's top or bottom.
            maxH = Math.min(r.centerY() - imageRect.top, imageRect.bottom - r.centerY()) * 2;
        }
        if (!horizontal) {
            maxW = Math.min(r.centerX() - imageRect.left, imageRect.right - r.centerX()) * 2;
        }
        // One scale, never above 1, shrinks both sides so the ratio holds. Dragging RIGHT on (100,
        // 100, 300, 200) in a 400 x 400 image at ratio 1 makes h 200, with maxW = 300 and maxH =
        // min(150, 250) * 2 = 300. The scale is 1, giving (100, 50, 300, 250).
        float scale = Math.min(1f, Math.min(maxW / w, maxH / h));
        w *= scale;
        h *= scale;
        float cx = r.centerX();
        float cy = r.centerY();
        // The edge opposite the held one stays put; with neither side held, the box stays centred.
        if ((touchEdges & LEFT) != 0) r.left = r.right - w;
        else if ((touchEdges & RIGHT) != 0) r.right = r.left + w;
        else { r.left = cx - w / 2; r.right = cx + w / 2; }
        if ((touchEdges & TOP) != 0) r.top = r.bottom - h;
        else if ((touchEdges & BOTTOM) != 0) r.bottom = r.top + h;
        else { r.top = cy - h / 2; r.bottom = cy + h / 2; }
    }
}
