/*
 * Overlays movable decorations (animated stickers and text) on an image view and lets the user
 * move, scale, rotate, flip, edit and delete them by touch. Decorations live in one list whose
 * first entry is the front one: it is drawn last, hit-tested first, and is the only one a gesture
 * changes. Each decoration carries two matrices, one that draws its bitmap and one that places its
 * handle box and hit area, and each matrix has a corner array derived from it. A touch-down
 * snapshots both matrices, and every move rebuilds them from those snapshots. The host moves the
 * animation through the frame listener, which sets the frame that decides each decoration's
 * visibility, and it can save or reconcile the list through its JSON form; onDraw also masks the
 * area outside a given rectangle and can draw a bound with guide lines.
 */
package com.media.zatashima.studio.decoration;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.google.gson.Gson;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.history.model.StickerInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StickerView extends AppCompatImageView implements com.media.zatashima.studio.view.OnBoundChangedListener {

    /**
     * Starting on-screen width in pixels for a new non-text decoration when addSticker picks the
     * size itself; 150dp is 300px at density 2.
     */
    public float initialStickWidth = dpToPx(getContext(), 150);
    /**
     * Radius of the drawn corner handles in pixels. It is also the half-width of each square touch
     * target and, once at construction, sets the minimum sizes below.
     */
    public float handleRadius = dpToPx(getContext(), 10);
    float density = getDensity(getContext());
    private boolean hasLocationStr;
    private boolean showStick;
    private boolean showText;
    private Bitmap bgBitmap;
    /**
     * Where the current gesture began; drag offsets are measured from this point.
     */
    private float downX, downY;
    private float offsetX, offsetY;
    /**
     * Frame the host is showing; a decoration whose range excludes it is neither drawn nor
     * touchable.
     */
    private int viewWidth, viewHeight, frameIndex;
    private float fitWidth, fitHeight;
    private int touchMode = 0; // 0-none, 1-move, 2-scale, 3-delete, 4-flip, 5-rotate, 6-edit text
    private float startDistance;
    /**
     * Touch point of the previous event, used for rotation deltas.
     */
    private float prevTouchX, prevTouchY;
    private float touchX, touchY;
    private float handleInset = dpToPx(getContext(), 7);
    private float lineWidth = dpToPx(getContext(), 2);
    /**
     * Fixed at construction, so changing the public handleRadius later does not move these limits.
     * A non-text decoration is kept at least three handle radii long on its left edge (the
     * bitmap's height side), which is 60px at density 2 where the radius is 20px; text is kept at
     * least two radii long.
     */
    private final float minStickSize = handleRadius * 3;
    private final float minTextSize = handleRadius * 2;
    private final float touchRadius = handleRadius;
    private Paint boundPaint;
    private int highlightColor;
    /**
     * Index 0 is the front decoration: drawn last, hit-tested first, and the only entry that
     * touch-down and move handling change.
     */
    private List<Decoration> stickList = new ArrayList<>();
    private String locationStr = "";
    private RectF drawRect = null;
    private Bitmap flipIcon, rotateIcon, scaleIcon, editIcon;
    private OnFrameUpdateListener onFrameUpdate;
    private OnStickDeleteListener stickDeleteListener;
    private OnTextDeleteListener textDeleteListener;
    private OnEditTextListener editTextListener;
    private OnReorderListener reorderListener;
    private OnMoveListener moveListener;
    /**
     * The background bound and the ends of its guide lines, written by GLAnimateView's
     * setBackgroundBounds (guides sit bound/guideDivider in from each corner); drawn over the
     * stickers while boundVisible (and showGuides) are set.
     */
    public final PointF topLeftGuide = new PointF(), topRightGuide = new PointF(), leftTopGuide = new PointF(), leftBottomGuide = new PointF();
    public final PointF rightTopGuide = new PointF(), rightBottomGuide = new PointF(), bottomLeftGuide = new PointF(), bottomRightGuide = new PointF();
    public final RectF boundRect = new RectF();
    public float guideDivider = 3f;
    public float snapThreshold = dpToPx(getContext(), 2);
    public boolean boundVisible, showGuides;
    /**
     * Whether the last onDraw painted the bound, so shouldRedraw can ask for one more frame that
     * erases it.
     */
    private boolean boundDrawn;

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        showStick = true;
        showText = true;
        frameIndex = 0;
        initView();
    }

    /**
     * postInvalidate lets the frame listener call this from any thread.
     */
    private void setFrameIndex(int frame) {
        frameIndex = frame;
        postInvalidate();
    }

    private void setMidpoint(PointF center, float x1, float y1, float x2, float y2) {
        center.set((x1 + x2) / 2f, (y1 + y2) / 2f);
    }

    /**
     * Center is the midpoint of the drawn box's top-left to bottom-right diagonal. Does nothing on
     * an empty list.
     */
    private void updateCenter() {
        if (stickList.size() <= 0) return;
        Decoration decoration = stickList.get(0);
        setMidpoint(decoration.center, decoration.srcPoints[0], decoration.srcPoints[1], decoration.srcPoints[6], decoration.srcPoints[7]);
    }

    private void refresh() {
        invalidate();
    }

    /**
     * Decides what a handle touch on the front decoration does, after onTouchEvent has set mode 2
     * and refreshed both corner arrays. The top-left handle deletes, and the bottom-left one flips
     * a sticker or opens a text for editing. The top-right handle selects rotation. Anything else,
     * including the bottom-right handle, keeps mode 2 (scale) and records the base values that
     * ACTION_MOVE divides by.
     */
    private void handleTouchDown(float x, float y) {
        if (stickList.size() <= 0) return;
        Decoration decoration = stickList.get(0);
        if (isNearDeleteHandle(x, y, decoration.dstPoints)) {
            // Delete acts only while the handles are showing; with selected set nothing happens
            // here and the mode stays 2.
            if (!decoration.selected) {
                touchMode = 3;
                decoration.selected = false;
                // Serialized before removal, so the history string still includes the deleted
                // decoration.
                String stickerHis = serializeStickers();
                stickList.remove(decoration);
                if (decoration instanceof GifDecoration) {
                    if (stickDeleteListener != null)
                        stickDeleteListener.onStickDeleted(decoration, stickerHis, true);
                } else {
                    if (textDeleteListener != null) {
                        textDeleteListener.onTextDeleted();
                    }
                }
                invalidate();
            }
        } else if (isNearFlipHandle(x, y, decoration.dstPoints)) {
            // A decoration with text info is handed to the edit listener already removed from the
            // list. With no listener it stays in place, but the touch is still treated as an edit.
            if (decoration.getTextInfo() != null) {
                if (editTextListener != null) {
                    editTextListener.onEditText(stickList.remove(0));
                    invalidate();
                }
                touchMode = 6;
            } else {
                setMidpoint(decoration.center, decoration.srcPoints[0], decoration.srcPoints[1], decoration.srcPoints[6], decoration.srcPoints[7]);
                float[] matrixValues = new float[9];
                decoration.translateMatrix.getValues(matrixValues);
                // The angle is read from the handle matrix, which this view never mirrors. For a
                // rotation θ with uniform scale s, MSCALE_X is s·cosθ and MSKEW_X is −s·sinθ, so
                // the negated atan2 gives θ in degrees.
                float rotation = (float) -(Math.atan2(matrixValues[Matrix.MSKEW_X], matrixValues[Matrix.MSCALE_X])
                        * (180 / Math.PI));
                // Unrotate about the center, mirror horizontally, then rotate back, so the mirror
                // runs along the sticker's own axis: a sticker at 30° is turned to 0°, flipped,
                // and returned to 30°. Only the drawing matrix is flipped, so the handle corners
                // stay where they were.
                decoration.transformMatrix.postRotate(-rotation, decoration.center.x, decoration.center.y);
                decoration.transformMatrix.postScale(-1, 1, decoration.center.x, decoration.center.y);
                decoration.transformMatrix.postRotate(rotation, decoration.center.x, decoration.center.y);
                decoration.flipped = !decoration.flipped;
                touchMode = 4;
            }
        } else {
            if (isNearRotateHandle(x, y, decoration.dstPoints)) {
                touchMode = 5;
            }
            setMidpoint(decoration.center, decoration.srcPoints[0], decoration.srcPoints[1], decoration.srcPoints[6],
                    decoration.srcPoints[7]);
            // At touch-down prevTouch equals touch, so this is the angle between two equal
            // vectors: normally 0, or NaN if the touch sits exactly on the center. Mode 5 adds
            // each move's delta to this value.
            decoration.rotation = (float) computeRotation(decoration.center.x, decoration.center.y, prevTouchX, prevTouchY, touchX, touchY);
            // Half the diagonal of the drawn box; in mode 2, ACTION_MOVE divides the finger's new
            // distance by this.
            decoration.scale = distance(decoration.center.x, decoration.center.y, decoration.srcPoints[6],
                    decoration.srcPoints[7]);
            // How far the finger is beyond the scale corner, so the corner does not jump to the
            // finger on the first move. Example: with the corner 100px from the center and the
            // finger 105px away, this is 5.
            startDistance = distance(decoration.center.x, decoration.center.y, touchX, touchY)
                    - distance(decoration.center.x, decoration.center.y, decoration.dstPoints[6], decoration.dstPoints[7]);
            boolean isGif = decoration instanceof GifDecoration;
            float minSize = isGif ? minStickSize : minTextSize;
            // Factor that would make the handle box's left edge exactly minSize long; ACTION_MOVE
            // uses it as the clamp scale. A 120px edge with a 60px minimum gives 0.5.
            decoration.alpha = minSize / distance(decoration.dstPoints[0], decoration.dstPoints[1], decoration.dstPoints[4],
                    decoration.dstPoints[5]);
            // If the drawn box is already under the minimum, its matrix is scaled about the center
            // until its half-diagonal matches the handle box's, and decoration.scale takes that
            // new length.
            if (distance(decoration.srcPoints[0], decoration.srcPoints[1], decoration.srcPoints[4], decoration.srcPoints[5]) < minSize) {
                float scale = distance(decoration.center.x, decoration.center.y, decoration.dstPoints[6], decoration.dstPoints[7]) / decoration.scale;
                decoration.transformMatrix.postScale(scale, scale, decoration.center.x, decoration.center.y);
                decoration.scale = distance(decoration.center.x, decoration.center.y, decoration.dstPoints[6], decoration.dstPoints[7]);
            }
        }
    }

    /**
     * Takes the gesture base. Every ACTION_MOVE rebuilds both matrices from these copies. Modes 3
     * and 6 skip this because the decoration may already be removed.
     */
    private void snapshotMatrices() {
        if (touchMode == 3 || touchMode == 6) {
            invalidate();
            return;
        }
        if (stickList.size() <= 0) return;
        Decoration decoration = stickList.get(0);
        // Clearing selected makes the touched decoration's handles show.
        if (decoration.selected) decoration.selected = false;
        invalidate();
        decoration.scaleMatrix.set(decoration.transformMatrix);
        decoration.flipMatrix.set(decoration.translateMatrix);
    }

    private float distance(float x, float y, float x2, float y2) {
        return (float) Math.sqrt((x - x2) * (x - x2) + (y - y2) * (y - y2));
    }

    /**
     * A decoration of any other subclass is never drawn or hit-tested.
     */
    private boolean isShownType(Decoration decoration) {
        return (decoration instanceof GifDecoration && showStick)
                || (decoration instanceof TextDecoration && showText);
    }

    /**
     * Runs on every touch-down that lands on a decoration, including the one already in front, so
     * the reorder listener fires even when the order is unchanged. Does nothing for a decoration
     * not in the list.
     */
    private void bringToFront(Decoration sticker) {
        if (stickList.contains(sticker)) {
            stickList.remove(sticker);
            stickList.add(0, sticker);
            if (reorderListener != null) {
                reorderListener.onReorder();
            }
        }
    }

    /**
     * Adds 0.5 before truncating, which rounds positive values to the nearest pixel: 150dp at
     * density 2.625 is 393.75 and is returned as 394.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Draws the handle frame in two passes, a wider grey stroke under a narrower light one, then
     * grey discs under light discs of handleRadius at the four corners. The rotate, flip-or-edit
     * and scale icons are fitted into squares 2.7 handle radii wide and turned by the top edge's
     * angle, so they follow the decoration's rotation; bitmapPaint tints them with the highlight
     * color. The top-left handle gets a cross instead of an icon.
     */
    private void drawHandles(Canvas canvas, float[] dstPoints, boolean isText, Paint linePaint, Paint bitmapPaint) {
        linePaint.setColor(Color.parseColor("#dcdcdc"));
        linePaint.setStrokeWidth(this.lineWidth);
        linePaint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(dstPoints[0], dstPoints[1], dstPoints[2], dstPoints[3], linePaint);
        canvas.drawLine(dstPoints[0], dstPoints[1], dstPoints[4], dstPoints[5], linePaint);
        canvas.drawLine(dstPoints[2], dstPoints[3], dstPoints[6], dstPoints[7], linePaint);
        canvas.drawLine(dstPoints[4], dstPoints[5], dstPoints[6], dstPoints[7], linePaint);
        linePaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(dstPoints[2], dstPoints[3], handleRadius + 2, linePaint);
        canvas.drawCircle(dstPoints[4], dstPoints[5], handleRadius + 2, linePaint);
        canvas.drawCircle(dstPoints[0], dstPoints[1], handleRadius + 2, linePaint);
        canvas.drawCircle(dstPoints[6], dstPoints[7], handleRadius + 2, linePaint);
        linePaint.setColor(Color.parseColor("#fafafa"));
        // Subtracts 2 pixels, not dp: at density 2 the 4px outer stroke gets a 2px light stroke on
        // top.
        linePaint.setStrokeWidth(this.lineWidth - 2);
        linePaint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(dstPoints[0], dstPoints[1], dstPoints[2], dstPoints[3], linePaint);
        canvas.drawLine(dstPoints[0], dstPoints[1], dstPoints[4], dstPoints[5], linePaint);
        canvas.drawLine(dstPoints[2], dstPoints[3], dstPoints[6], dstPoints[7], linePaint);
        canvas.drawLine(dstPoints[4], dstPoints[5], dstPoints[6], dstPoints[7], linePaint);
        Matrix handleMatrix = new Matrix();
        // Angle of the top edge, from top-left to top-right corner, in degrees as
        // Matrix.postRotate expects.
        float rotation = (float) (Math.atan2(dstPoints[3] - dstPoints[1], dstPoints[2] - dstPoints[0])
                * (180 / Math.PI));
        linePaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(dstPoints[2], dstPoints[3], handleRadius, linePaint);
        handleMatrix.reset();
        handleMatrix.setRectToRect(new RectF(0, 0, rotateIcon.getWidth(), rotateIcon.getHeight()),
                new RectF(dstPoints[2] - (handleRadius * 1.35f), dstPoints[3] - (handleRadius * 1.35f), dstPoints[2] + (handleRadius * 1.35f),
                        dstPoints[3] + (handleRadius * 1.35f)), Matrix.ScaleToFit.FILL);
        handleMatrix.postRotate(rotation, dstPoints[2], dstPoints[3]);
        canvas.drawBitmap(rotateIcon, handleMatrix, bitmapPaint);
        canvas.drawCircle(dstPoints[4], dstPoints[5], handleRadius, linePaint);
        handleMatrix.reset();
        int flipIconWidth = isText ? editIcon.getWidth() : flipIcon.getWidth();
        int flipIconHeight = isText ? editIcon.getHeight() : flipIcon.getHeight();
        handleMatrix.setRectToRect(new RectF(0, 0, flipIconWidth, flipIconHeight),
                new RectF(dstPoints[4] - (handleRadius * 1.35f), dstPoints[5] - (handleRadius * 1.35f), dstPoints[4] + (handleRadius * 1.35f),
                        dstPoints[5] + (handleRadius * 1.35f)), Matrix.ScaleToFit.FILL);
        handleMatrix.postRotate(rotation, dstPoints[4], dstPoints[5]);
        canvas.drawBitmap(isText ? editIcon : flipIcon, handleMatrix, bitmapPaint);
        canvas.drawCircle(dstPoints[0], dstPoints[1], handleRadius, linePaint);
        canvas.drawCircle(dstPoints[6], dstPoints[7], handleRadius, linePaint);
        handleMatrix.reset();
        handleMatrix.setRectToRect(new RectF(0, 0, scaleIcon.getWidth(), scaleIcon.getHeight()),
                new RectF(dstPoints[6] - (handleRadius * 1.35f), dstPoints[7] - (handleRadius * 1.35f), dstPoints[6] + (handleRadius * 1.35f),
                        dstPoints[7] + (handleRadius * 1.35f)), Matrix.ScaleToFit.FILL);
        handleMatrix.postRotate(rotation, dstPoints[6], dstPoints[7]);
        canvas.drawBitmap(scaleIcon, handleMatrix, bitmapPaint);
        linePaint.setColor(this.highlightColor);
        // Each arm of the cross reaches r/√2 minus the line width along both axes, which keeps the
        // cross inside the disc. With r = 20px and a 4px line, the offset is about 10.1px.
        float offset = (float) (Math.sqrt((handleRadius * handleRadius) / 2) - lineWidth);
        canvas.drawLine(dstPoints[0] - offset, dstPoints[1] - offset, dstPoints[0] + offset, dstPoints[1] + offset, linePaint);
        canvas.drawLine(dstPoints[0] + offset, dstPoints[1] - offset, dstPoints[0] - offset, dstPoints[1] + offset, linePaint);
    }

    /**
     * Draws from the last list entry to the first, so the front decoration ends up on top. Only
     * decorations of a shown type whose range covers the current frame are drawn, and each gets
     * its handles while selected is false.
     */
    private void drawStickers(Canvas canvas) {
        Paint bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        Paint linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.parseColor("#dcdcdc"));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(this.lineWidth);
        linePaint.setDither(true);
        linePaint.setFilterBitmap(true);
        Paint handlePaint = new Paint(bitmapPaint);
        handlePaint.setColorFilter(new PorterDuffColorFilter(this.highlightColor, PorterDuff.Mode.SRC_ATOP));

        // The list is null only after release().
        if (stickList == null) return;
        for (int i = stickList.size() - 1; i >= 0; i--) {
            Decoration decoration = stickList.get(i);
            if ((decoration instanceof GifDecoration && showStick)
                    || (decoration instanceof TextDecoration && showText)) {
                if (decoration.isInRange(this.frameIndex)) {
                    // A failing frame fetch or draw is skipped, so the other decorations and this
                    // one's handles still draw.
                    try {
                        Bitmap bitmap = decoration.getFrameBitmap(this.frameIndex, false);
                        canvas.drawBitmap(bitmap, decoration.transformMatrix, bitmapPaint);
                    } catch (Exception e) {
                    }
                    if (!decoration.selected) {
                        drawHandles(canvas, decoration.dstPoints, decoration.getTextInfo() != null, linePaint, handlePaint);
                    }
                }
            }
        }
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Fits the bitmap to the view by its longer side and centers it on the other axis; setViewSize
     * must run first. Example: a 2000x1000 bitmap in a 1080-wide view scales by 2000/1080, giving
     * a 1080x540 fit with offsetY set to half the leftover height.
     */
    private void layoutBackground(Bitmap bgBitmap) {
        if (bgBitmap.getWidth() > bgBitmap.getHeight()) {
            // Width fill
            float scale = bgBitmap.getWidth() / (float) viewWidth;
            fitHeight = bgBitmap.getHeight() / scale;
            fitWidth = viewWidth;
            offsetY = (viewHeight - fitHeight) / 2;
            offsetX = 0;
        } else {
            float scale = bgBitmap.getHeight() / (float) viewHeight;
            fitWidth = bgBitmap.getWidth() / scale;
            fitHeight = viewHeight;
            offsetX = (viewWidth - fitWidth) / 2;
            offsetY = 0;
        }
    }

    /**
     * Returns the signed angle in degrees swept from center→previous to center→current. The law of
     * cosines gives the unsigned angle. The branches then take the sign from the side on which the
     * points cross the center, or from their slopes when neither crossing test matches. Positive
     * means clockwise on screen, the way Matrix.postRotate turns. Example: center (0,0), previous
     * (10,0) and current (0,10) give sides 10, 10 and 14.14, so acos(0) = 90, and no branch
     * negates it.
     */
    private double computeRotation(float centerX, float centerY, float previousX, float previousY, float currentX, float currentY) {
        double previousDistance = Math.sqrt((previousX - currentX) * (previousX - currentX)
                + (previousY - currentY) * (previousY - currentY));
        double fromCenterToCurrentDistance = Math.sqrt((centerX - currentX) * (centerX - currentX)
                + (centerY - currentY) * (centerY - currentY));
        double fromCenterToPreviousDistance = Math.sqrt((previousX - centerX) * (previousX - centerX)
                + (previousY - centerY) * (previousY - centerY));
        // NaN when either point lies on the center (division by zero) or when rounding pushes the
        // ratio past ±1; mode 5 checks for this.
        double angle = Math.acos((fromCenterToCurrentDistance * fromCenterToCurrentDistance
                + fromCenterToPreviousDistance * fromCenterToPreviousDistance - previousDistance * previousDistance)
                / (2 * fromCenterToCurrentDistance * fromCenterToPreviousDistance)) * 180 / Math.PI;

        // Both points are above the center and cross its vertical line; moving left to right there
        // is clockwise on screen.
        if ((previousY < centerY) && (currentY < centerY)) {
            if ((previousX < centerX && currentX > centerX))
                return angle;
            if ((previousX >= centerX && currentX <= centerX))
                return -angle;
        }

        if ((previousY > centerY) && (currentY > centerY)) {
            if ((previousX < centerX && currentX > centerX))
                return -angle;
            if ((previousX > centerX && currentX < centerX))
                return angle;
        }

        if ((previousX < centerX) && (currentX < centerX)) {
            if ((previousY < centerY && currentY > centerY))
                return -angle;
            if ((previousY > centerY && currentY < centerY))
                return angle;
        }

        if ((previousX > centerX) && (currentX > centerX)) {
            if ((previousY > centerY && currentY < centerY))
                return -angle;
            if ((previousY < centerY && currentY > centerY))
                return angle;
        }

        // Reached when none of the crossing tests decided, for example when both points lie in one
        // quadrant.
        float previousSlope = (previousY - centerY) / (previousX - centerX);
        float currentSlope = (currentY - centerY) / (currentX - centerX);

        // Within each quadrant, a larger previous slope means counterclockwise motion on screen,
        // so the angle is negated.
        if ((previousX > centerX) && (previousY > centerY) && (currentX > centerX) && (currentY > centerY)
                && (previousSlope > currentSlope))
            return -angle;
        if ((previousX > centerX) && (previousY < centerY) && (currentX > centerX) && (currentY < centerY)
                && (previousSlope > currentSlope))
            return -angle;
        if ((previousX < centerX) && (previousY < centerY) && (currentX < centerX) && (currentY < centerY)
                && (previousSlope > currentSlope))
            return -angle;
        if ((previousX < centerX) && (previousY > centerY) && (currentX < centerX) && (currentY > centerY)
                && (previousSlope > currentSlope))
            return -angle;
        return angle;
    }

    /**
     * The hit area is a square of side 2·touchRadius around the top-left corner, not a circle.
     */
    private boolean isNearDeleteHandle(float x, float y, float[] dstPoints) {
        return x <= dstPoints[0] + touchRadius && x >= dstPoints[0] - touchRadius
                && y <= dstPoints[1] + touchRadius && y >= dstPoints[1] - touchRadius;
    }

    /**
     * Maps the touch back into bitmap space with the inverse of the handle matrix and checks it
     * against the bitmap bounds. A rotated or scaled decoration is therefore hit only inside its
     * own turned box. Points exactly on the edge count as outside.
     */
    private boolean isPointInSticker(float x, float y, Matrix matrix, Bitmap bitmap) {
        Matrix imateMatrix = new Matrix();
        matrix.invert(imateMatrix);
        float[] dstPoints = new float[8];
        mapCorners(imateMatrix, dstPoints, bitmap);
        float[] touchPoint = new float[2];
        imateMatrix.mapPoints(touchPoint, new float[]{x, y});
        return touchPoint[0] > 0 && touchPoint[0] < bitmap.getWidth() && touchPoint[1] > 0
                && touchPoint[1] < bitmap.getHeight();
    }

    /**
     * Bottom-left corner: flip for stickers, edit for text.
     */
    private boolean isNearFlipHandle(float x, float y, float[] dstPoints) {
        return x <= dstPoints[4] + touchRadius && x >= dstPoints[4] - touchRadius
                && y <= dstPoints[5] + touchRadius && y >= dstPoints[5] - touchRadius;
    }

    /**
     * Top-right corner: rotation.
     */
    private boolean isNearRotateHandle(float x, float y, float[] dstPoints) {
        return x <= dstPoints[2] + touchRadius && x >= dstPoints[2] - touchRadius
                && y <= dstPoints[3] + touchRadius && y >= dstPoints[3] - touchRadius;
    }

    /**
     * True for any of the four corners. The bottom-right corner has no check of its own, so
     * handleTouchDown treats it as scale.
     */
    private boolean isNearAnyHandle(float x, float y, float[] dstPoints) {
        return x <= dstPoints[0] + touchRadius && x >= dstPoints[0] - touchRadius
                && y <= dstPoints[1] + touchRadius && y >= dstPoints[1] - touchRadius
                || x <= dstPoints[6] + touchRadius && x >= dstPoints[6] - touchRadius
                && y <= dstPoints[7] + touchRadius && y >= dstPoints[7] - touchRadius
                || x <= dstPoints[2] + touchRadius && x >= dstPoints[2] - touchRadius
                && y <= dstPoints[3] + touchRadius && y >= dstPoints[3] - touchRadius
                || x <= dstPoints[4] + touchRadius && x >= dstPoints[4] - touchRadius
                && y <= dstPoints[5] + touchRadius && y >= dstPoints[5] - touchRadius;
    }

    /**
     * Maps the bitmap's corners through the matrix's affine entries, ignoring perspective. The
     * order is always top-left, top-right, bottom-left, bottom-right, and every index in this view
     * relies on it. Example: scale 2 and translate (10,20) on a 50x30 bitmap give (10,20),
     * (110,20), (10,80), (110,80).
     */
    private void mapCorners(Matrix matrix, float[] dstPoints, Bitmap sticker) {
        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        dstPoints[0] = matrixValues[Matrix.MSCALE_X] * (0) + matrixValues[Matrix.MSKEW_X] * (0) + matrixValues[Matrix.MTRANS_X];
        dstPoints[1] = matrixValues[Matrix.MSKEW_Y] * (0) + matrixValues[Matrix.MSCALE_Y] * (0) + matrixValues[Matrix.MTRANS_Y];
        dstPoints[2] = matrixValues[Matrix.MSCALE_X] * sticker.getWidth() + matrixValues[Matrix.MSKEW_X] * 0 + matrixValues[Matrix.MTRANS_X];
        dstPoints[3] = matrixValues[Matrix.MSKEW_Y] * sticker.getWidth() + matrixValues[Matrix.MSCALE_Y] * 0 + matrixValues[Matrix.MTRANS_Y];
        dstPoints[4] = matrixValues[Matrix.MSCALE_X] * 0 + matrixValues[Matrix.MSKEW_X] * (sticker.getHeight()) + matrixValues[Matrix.MTRANS_X];
        dstPoints[5] = matrixValues[Matrix.MSKEW_Y] * 0 + matrixValues[Matrix.MSCALE_Y] * (sticker.getHeight()) + matrixValues[Matrix.MTRANS_Y];
        dstPoints[6] = matrixValues[Matrix.MSCALE_X] * sticker.getWidth() + matrixValues[Matrix.MSKEW_X] * sticker.getHeight() + matrixValues[Matrix.MTRANS_X];
        dstPoints[7] = matrixValues[Matrix.MSKEW_Y] * sticker.getWidth() + matrixValues[Matrix.MSCALE_Y] * sticker.getHeight() + matrixValues[Matrix.MTRANS_Y];
    }

    /**
     * Must run before addSticker, layoutBackground and renderThumbnail, which place and scale by
     * these sizes.
     */
    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Puts the decoration in front, centered in the view. With isCurrentScale the given scale is
     * used as is. Otherwise a scale of exactly 1 means the view picks the size: the larger of the
     * factors that make it initialStickWidth wide or minStickSize tall. At density 2 (300px width,
     * 60px minimum), a 600x100 bitmap gets max(0.5, 0.6) = 0.6 and becomes 360x60. Text
     * decorations keep their bitmap size.
     */
    public void addSticker(Decoration decoration, float scale, boolean isCurrentScale) {
        stickList.add(0, decoration);
        int stickerWidth = decoration.bitmap.getWidth(), stickerHeight = decoration.bitmap.getHeight();
        decoration.transformMatrix.setTranslate((viewWidth / 2f) - (stickerWidth / 2f), (viewHeight / 2f) - (stickerHeight / 2f));
        if (!(decoration instanceof TextDecoration)) {
            if (!isCurrentScale) {
                float a = initialStickWidth / stickerWidth;
                float b = minStickSize / stickerHeight;
                float c = Math.max(a, b);
                if (Float.compare(1, scale) == 0)
                    decoration.transformMatrix.postScale(c, c, (float) viewWidth / 2, (float) viewHeight / 2);
                else
                    decoration.transformMatrix.postScale(scale, scale, (float) viewWidth / 2, (float) viewHeight / 2);
            } else
                decoration.transformMatrix.postScale(scale, scale, (float) viewWidth / 2, (float) viewHeight / 2);
        }
        mapCorners(decoration.transformMatrix, decoration.srcPoints, decoration.bitmap);
        // Both matrices start equal; they diverge later through a flip or the minimum-size
        // handling.
        decoration.translateMatrix.set(decoration.transformMatrix);
        mapCorners(decoration.translateMatrix, decoration.dstPoints, decoration.bitmap);
        setMidpoint(decoration.center, decoration.srcPoints[0], decoration.srcPoints[1], decoration.srcPoints[6],
                decoration.srcPoints[7]);
        // pivot keeps this starting center, the view center; renderThumbnail scales about it.
        setMidpoint(decoration.pivot, decoration.srcPoints[0], decoration.srcPoints[1], decoration.srcPoints[6],
                decoration.srcPoints[7]);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        drawStickers(canvas);
        canvas.restore();
        // Covers the four strips outside drawRect with boundPaint. This runs after the stickers,
        // so any part of them outside the rectangle is hidden.
        if (drawRect != null && !drawRect.isEmpty()) {
            canvas.drawRect(0, 0, this.getWidth(), drawRect.top, boundPaint);
            canvas.drawRect(0, drawRect.bottom, this.getWidth(), this.getHeight(), boundPaint);
            canvas.drawRect(0, drawRect.top, drawRect.left, drawRect.bottom, boundPaint);
            canvas.drawRect(drawRect.right, drawRect.top, this.getWidth(), drawRect.bottom, boundPaint);
        }
        drawGuides(canvas);
    }

    /**
     * True while there is a bound or guides to show, or one drawn that must now go.
     */
    public boolean shouldRedraw() {
        return boundVisible || showGuides || boundDrawn;
    }

    private void drawGuides(Canvas canvas) {
        // Recorded before the early return, so shouldRedraw stays true until one draw has run with
        // the bound hidden.
        boundDrawn = boundVisible;
        if (!boundVisible) return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth / 2);
        paint.setColor(highlightColor);
        canvas.drawRect(boundRect, paint);
        if (!showGuides) return;
        canvas.drawLine(leftTopGuide.x, leftTopGuide.y, rightTopGuide.x, rightTopGuide.y, paint);
        canvas.drawLine(leftBottomGuide.x, leftBottomGuide.y, rightBottomGuide.x, rightBottomGuide.y, paint);
        canvas.drawLine(topLeftGuide.x, topLeftGuide.y, bottomLeftGuide.x, bottomLeftGuide.y, paint);
        canvas.drawLine(topRightGuide.x, topRightGuide.y, bottomRightGuide.x, bottomRightGuide.y, paint);
    }

    /**
     * Matches decorations to the given infos by comparing creationTime with handler. Decorations
     * with no match are removed and reported to the delete listeners with no history and fromUser
     * false. Infos that have a matching decoration are dropped from the result, so the returned
     * infos are the ones the view still lacks. Example: handlers 1, 2 and 3 against decorations 2
     * and 4 remove decoration 4 and return the infos for 1 and 3. An empty array removes every
     * decoration.
     */
    public ArrayList<StickerInfo> getMissingStickerInfos(StickerInfo[] stickerInfos) {
        ArrayList<Long> handlerList = new ArrayList<>();
        ArrayList<StickerInfo> returnInfo = new ArrayList<>(Arrays.asList(stickerInfos));
        ArrayList<Decoration> removeList = new ArrayList<>();
        ArrayList<Decoration> checkList = new ArrayList<>();
        for (StickerInfo info : stickerInfos)
            handlerList.add(info.handler);
        for (Decoration decoration : stickList) {
            if (handlerList.contains(decoration.creationTime))
                checkList.add(decoration);
            else
                removeList.add(decoration);
        }
        if (!removeList.isEmpty()) {
            for (Decoration sticker : removeList) {
                sticker.selected = false;
                stickList.remove(sticker);
                if (sticker instanceof GifDecoration) {
                    if (stickDeleteListener != null)
                        stickDeleteListener.onStickDeleted(sticker, null, false);
                } else {
                    if (textDeleteListener != null) {
                        textDeleteListener.onTextDeleted();
                    }
                }
                invalidate();
            }
            removeList.clear();
        }
        if (!checkList.isEmpty()) {
            for (Decoration sticker : checkList) {
                for (StickerInfo info : stickerInfos) {
                    if (sticker.creationTime == info.handler) {
                        // Removes by equals; every info that shares the handler is dropped.
                        returnInfo.remove(info);
                    }
                }
            }
        }
        return returnInfo;
    }

    public void resizeStickers(int width, int height) {
        for (Decoration sticker : stickList) {
            sticker.shiftRange(width, height);
        }
    }

    /**
     * Returns the literal "NULL" for an empty or released list. Otherwise returns a JSON array in
     * list order, front first, where text info is nested as its own JSON string and non-text
     * decorations carry an empty string.
     */
    public String serializeStickers() {
        if (stickList == null || stickList.isEmpty()) return "NULL";
        Gson gson = new Gson();
        StickerInfo[] stickerInfos = new StickerInfo[stickList.size()];
        for (int i = 0; i < stickList.size(); i++) {
            Decoration decoration = stickList.get(i);
            stickerInfos[i] = new StickerInfo(decoration.creationTime, decoration.filePath,
                    decoration.textInfo != null ? gson.toJson(decoration.textInfo) : "");
        }
        return gson.toJson(stickerInfos);
    }

    /**
     * Releases each decoration but keeps the list, so the view stays usable afterward, unlike with
     * release().
     */
    public void clearStickers() {
        for (int i = 0; i < stickList.size(); i++) {
            stickList.get(i).release();
        }
        stickList.clear();
    }

    /**
     * After this the list is null. Of the methods here, only getSize, hasStickers,
     * serializeStickers and drawing check for null; touch handling and the other methods read the
     * list directly.
     */
    public void release() {
        for (Decoration decoration : stickList) {
            decoration.release();
        }
        stickList.clear();
        stickList = null;
        if (flipIcon != null && !flipIcon.isRecycled())
            flipIcon.recycle();
        if (rotateIcon != null && !rotateIcon.isRecycled())
            rotateIcon.recycle();
        if (scaleIcon != null && !scaleIcon.isRecycled())
            scaleIcon.recycle();
        if (editIcon != null && !editIcon.isRecycled())
            editIcon.recycle();
    }

    /**
     * Counts GifDecorations whose isGif() is also true.
     */
    public int getNumberOfGIFSize() {
        int i = 0;
        for (Decoration decoration : stickList) {
            if (decoration instanceof GifDecoration && decoration.isGif()) {
                i++;
            }
        }
        return i;
    }

    public OnFrameUpdateListener getOnFrameUpdate() {
        return onFrameUpdate;
    }

    /**
     * Counts decorations whose range covers the current frame and whose handles are showing
     * (selected false). onTouchEvent uses this to toggle the handles when a tap hits nothing.
     */
    public int getShowFrameCount() {
        int count = 0;
        for (Decoration decoration : stickList) {
            if (decoration.isInRange(frameIndex) && !decoration.selected)
                count++;
        }
        return count;
    }

    public int getSize() {
        return stickList != null ? stickList.size() : 0;
    }

    public int getStickCount() {
        int i = 0;
        for (Decoration decoration : stickList) {
            if (decoration instanceof GifDecoration) {
                i++;
            }
        }
        return i;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller affect drawing and touch
     * handling directly.
     */
    public ArrayList<Decoration> getStickList() {
        return (ArrayList<Decoration>) stickList;
    }

    /**
     * Collects the text field of each TextDecoration, front first.
     */
    public ArrayList getTextContents() {
        ArrayList texts = new ArrayList<>();
        for (Decoration decoration : stickList) {
            if (decoration instanceof TextDecoration) {
                texts.add(((TextDecoration) decoration).text);
            }
        }
        return texts;
    }

    public int getTextCount() {
        int i = 0;
        for (Decoration decoration : stickList) {
            if (decoration instanceof TextDecoration) {
                i++;
            }
        }
        return i;
    }

    /**
     * Draws the shown decorations for the given frame into a bitmap of the view's size, scaled so
     * the larger requested side fits, then center-crops it to width x height. Returns null when
     * there are no GifDecorations, even if texts exist. Example: a 1080x1920 view and a 540x960
     * request give scale 0.5, a 540x960 bitmap, and offsets (-540, -960).
     */
    public Bitmap renderThumbnail(int width, int height, int index) {
        if (getStickCount() <= 0) return null;
        float scale;
        if (width > height)
            scale = width / (float) viewWidth;
        else
            scale = height / (float) viewHeight;
        int bitmapWidth = (int) (viewWidth * scale);
        int bitmapHeight = (int) (viewHeight * scale);
        int offsetWidth = bitmapWidth - viewWidth;
        int offsetHeight = bitmapHeight - viewHeight;
        ArrayList<Matrix> transformMatrixList = new ArrayList<>();
        for (Decoration decoration : stickList) {
            Matrix offset = new Matrix();
            offset.reset();
            offset.set(decoration.transformMatrix);
            // Each matrix is shifted by half the size change and scaled about its shifted pivot.
            // In the example above the pivot is the view center (540, 960), the shift is (-270,
            // -480), and the scale centers on (270, 480), the middle of the new bitmap.
            offset.postTranslate(offsetWidth / 2f, offsetHeight / 2f);
            offset.postScale(scale, scale, decoration.pivot.x + offsetWidth / 2f, decoration.pivot.y + offsetHeight / 2f);
            transformMatrixList.add(offset);
        }

        Paint paint = new Paint();
        paint.setAntiAlias(false);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        Bitmap thumb = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(thumb);
        // Same back-to-front order as drawStickers. The matrix list was built in list order, so
        // index i matches.
        for (int i = stickList.size() - 1; i >= 0; i--) {
            Decoration decoration = stickList.get(i);
            if ((decoration instanceof GifDecoration && showStick)
                    || (decoration instanceof TextDecoration && showText)) {
                if (decoration.isInRange(index)) {
                    canvas.drawBitmap(decoration.getFrameBitmap(index, true), transformMatrixList.get(i), paint);
                }
            }
        }
        // extractThumbnail scales and center-crops to the exact size; the full-size intermediate
        // is recycled afterward.
        Bitmap targetThumb = ThumbnailUtils.extractThumbnail(thumb, width, height);
        thumb.recycle();
        return targetThumb;
    }

    public boolean hasStickers() {
        return stickList != null && stickList.size() > 0;
    }

    /**
     * Uses a hardware layer, reads the highlight and mask colors, and decodes the handle icons
     * once for all later draws. onFrameUpdate is how the host changes the frame.
     */
    public void initView() {
        highlightColor = this.getContext().getResources().getColor(R.color.colorPrimary);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        boundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boundPaint.setColor(getContext().getResources().getColor(R.color.sticker_bound));
        boundPaint.setStyle(Paint.Style.FILL);
        flipIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_transform_4);
        rotateIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_transform_2);
        scaleIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_transform_3);
        editIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_edit_transform);
        onFrameUpdate = i -> StickerView.this.setFrameIndex(i);
    }

    /**
     * Only ACTION_DOWN, MOVE, UP and CANCEL are acted on. Returning false on a DOWN that hits nothing
     * means the rest of that gesture is not delivered here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        // touchMode is not reset here; this relies on the previous gesture's UP or CANCEL having
        // set it to 0.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            prevTouchX = touchX;
            prevTouchY = touchY;
            // First pass, front to back: the corner arrays are recomputed from the current
            // matrices. The first decoration with a handle under the finger is brought to front in
            // mode 2, which handleTouchDown may change.
            for (int i = 0; i < stickList.size(); i++) {
                Decoration decoration = stickList.get(i);
                if (!decoration.isInRange(frameIndex) || !isShownType(decoration)) continue;
                mapCorners(decoration.transformMatrix, decoration.srcPoints, decoration.bitmap);
                mapCorners(decoration.translateMatrix, decoration.dstPoints, decoration.bitmap);
                if (isNearAnyHandle(downX, downY, decoration.dstPoints)) {
                    bringToFront(decoration);
                    touchMode = 2;
                    handleTouchDown(downX, downY);
                    snapshotMatrices();
                    break;
                }
            }
            if (touchMode == 0) {
                // Second pass, only when no handle was hit: the first decoration whose body
                // contains the touch becomes the front one and is dragged (mode 1).
                for (int i = 0; i < stickList.size(); i++) {
                    Decoration decoration = stickList.get(i);
                    if (!decoration.isInRange(frameIndex) || !isShownType(decoration)) continue;
                    if (isPointInSticker(downX, downY, decoration.translateMatrix, decoration.bitmap)) {
                        bringToFront(decoration);
                        touchMode = 1;
                        updateCenter();
                        snapshotMatrices();
                        break;
                    }
                }
            }
            // Nothing was hit. Handles hide on all decorations if any in-range one shows them;
            // otherwise they show on all.
            if (touchMode == 0) {
                setFrameStatus(getShowFrameCount() > 0);
                invalidate();
                return false;
            }
            // Only move, scale and rotate gestures are reported as moves; delete, flip and edit
            // are not.
            if (moveListener != null && (touchMode == 1 || touchMode == 2 || touchMode == 5)) {
                moveListener.onMoveStart();
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (moveListener != null && (touchMode == 1 || touchMode == 2 || touchMode == 5)) {
                moveListener.onMoveEnd();
            }
            // UP is reported as handled only for the one-shot actions (delete, flip, edit). The
            // mode and scale offset are cleared for the next gesture.
            boolean triggerCallback = touchMode == 3 || touchMode == 4 || touchMode == 6;
            touchMode = 0;
            startDistance = 0;
            return triggerCallback;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            boolean handled = false;
            // Scale starts from the touch-down snapshots each time, so the factor is absolute
            // rather than a product of steps. Example: with decoration.scale 100, startDistance 5
            // and the finger 155px from the center, the factor is (155 - 5) / 100 = 1.5.
            if (touchMode == 2) {
                if (stickList.size() <= 0) return false;
                Decoration decoration = stickList.get(0);
                decoration.inverseMatrix.set(decoration.scaleMatrix);
                float distanceScale = (distance(decoration.center.x, decoration.center.y, touchX, touchY) - startDistance)
                        / decoration.scale;
                decoration.inverseMatrix.postScale(distanceScale, distanceScale, decoration.center.x, decoration.center.y);
                mapCorners(decoration.inverseMatrix, decoration.srcPoints, decoration.bitmap);
                decoration.rotateMatrix.set(decoration.flipMatrix);
                boolean isGif = decoration instanceof GifDecoration;
                float minSize = isGif ? minStickSize : minTextSize;
                // If the scaled drawing box would be shorter than the minimum along its left edge,
                // both matrices use the alpha from touch-down instead, which pins the size at the
                // minimum.
                if (distance(decoration.srcPoints[0], decoration.srcPoints[1], decoration.srcPoints[4], decoration.srcPoints[5])
                        < minSize) {
                    decoration.rotateMatrix.postScale(decoration.alpha, decoration.alpha, decoration.center.x, decoration.center.y);
                    mapCorners(decoration.rotateMatrix, decoration.dstPoints, decoration.bitmap);
                    decoration.inverseMatrix.set(decoration.scaleMatrix);
                    decoration.inverseMatrix.postScale(decoration.alpha, decoration.alpha, decoration.center.x, decoration.center.y);
                    mapCorners(decoration.inverseMatrix, decoration.srcPoints, decoration.bitmap);
                } else {
                    decoration.rotateMatrix.postScale(distanceScale, distanceScale, decoration.center.x, decoration.center.y);
                    mapCorners(decoration.rotateMatrix, decoration.dstPoints, decoration.bitmap);
                }
                decoration.transformMatrix.set(decoration.inverseMatrix);
                decoration.translateMatrix.set(decoration.rotateMatrix);
                invalidate();
                handled = true;
            } else if (touchMode == 5) {
                if (stickList.size() <= 0) return false;
                Decoration decoration = stickList.get(0);
                decoration.inverseMatrix.set(decoration.scaleMatrix);
                // The rotation delta is measured between this event and the previous one, and
                // decoration.rotation keeps their running sum since touch-down. The sum is applied
                // to the snapshots, not to the current matrices.
                float delta = (float) computeRotation(decoration.center.x, decoration.center.y, prevTouchX, prevTouchY, touchX, touchY);
                float degrees;
                // Float.compare treats NaN as equal to NaN, so a NaN delta keeps the last total.
                if (Float.compare(delta, Float.NaN) == 0) degrees = decoration.rotation;
                else {
                    // A step under 1.5 degrees is not shown on this event but is still added to
                    // the total, so slow drags are not lost.
                    if (Math.abs(delta) < 1.5f) degrees = decoration.rotation;
                    else degrees = decoration.rotation + delta;
                    decoration.rotation += delta;
                }
                // Float remainder keeps the sign, so the angle stays within (-360, 360).
                degrees %= 360;
                decoration.inverseMatrix.postRotate(degrees, decoration.center.x, decoration.center.y);
                mapCorners(decoration.inverseMatrix, decoration.srcPoints, decoration.bitmap);
                decoration.rotateMatrix.set(decoration.flipMatrix);
                decoration.rotateMatrix.postRotate(degrees, decoration.center.x, decoration.center.y);
                boolean isGif = decoration instanceof GifDecoration;
                float minSize = isGif ? minStickSize : minTextSize;
                if (distance(decoration.srcPoints[0], decoration.srcPoints[1], decoration.srcPoints[4], decoration.srcPoints[5])
                        < minSize) {
                    mapCorners(decoration.rotateMatrix, decoration.dstPoints, decoration.bitmap);
                    decoration.inverseMatrix.set(decoration.scaleMatrix);
                    decoration.inverseMatrix.postRotate(degrees, decoration.center.x, decoration.center.y);
                    mapCorners(decoration.inverseMatrix, decoration.srcPoints, decoration.bitmap);
                } else {
                    mapCorners(decoration.rotateMatrix, decoration.dstPoints, decoration.bitmap);
                }
                decoration.transformMatrix.set(decoration.inverseMatrix);
                decoration.translateMatrix.set(decoration.rotateMatrix);
                invalidate();
                handled = true;
            } else if (touchMode == 1) {
                if (stickList.size() <= 0) return false;
                Decoration decoration = stickList.get(0);
                // The offset from the touch-down point is applied to the snapshots, so the
                // decoration follows the finger without adding up per-event steps.
                decoration.inverseMatrix.set(decoration.scaleMatrix);
                decoration.inverseMatrix.postTranslate(event.getX() - downX, event.getY() - downY);
                mapCorners(decoration.inverseMatrix, decoration.srcPoints, decoration.bitmap);
                decoration.transformMatrix.set(decoration.inverseMatrix);
                decoration.rotateMatrix.set(decoration.flipMatrix);
                decoration.rotateMatrix.postTranslate(event.getX() - downX, event.getY() - downY);
                mapCorners(decoration.rotateMatrix, decoration.dstPoints, decoration.bitmap);
                decoration.translateMatrix.set(decoration.rotateMatrix);
                invalidate();
                handled = true;
            } else if (touchMode == 4 || touchMode == 6) {
                handled = true;
            }
            // Only ACTION_MOVE advances the previous point; ACTION_DOWN sets it to the down point.
            prevTouchX = touchX;
            prevTouchY = touchY;
            return handled;
        }
        return true;
    }

    public void resetStickers() {
        for (Decoration decoration : stickList) {
            decoration.loadGif();
            decoration.resetFrame();
        }
    }

    /**
     * Needs a non-null bitmap, and setViewSize must run first.
     */
    public void setBgBitmap(Bitmap bgBitmap) {
        this.bgBitmap = bgBitmap;
        layoutBackground(bgBitmap);
        invalidate();
    }

    public void setDrawRect(RectF drawRect) {
        // Stores a copy, so later changes to the caller's rectangle are not seen. The redraw is
        // posted to the UI thread.
        this.drawRect = new RectF(drawRect);
        post(this::refresh);
    }

    /**
     * true hides the handles of every decoration; false shows them.
     */
    public void setFrameStatus(boolean show) {
        for (Decoration decoration : stickList)
            decoration.selected = show;
    }

    public void setLocationStr(String locationStr) {
        this.locationStr = locationStr;
        // An empty or null string clears the flag.
        hasLocationStr = !TextUtils.isEmpty(locationStr);
        invalidate();
    }

    public void setOnEditText(OnEditTextListener canvasListener) {
        editTextListener = canvasListener;
    }

    public void setOnMoveListener(OnMoveListener listener) {
        this.moveListener = listener;
    }

    public void setOnReoder(OnReorderListener reoder) {
        this.reorderListener = reoder;
    }

    public void setOnStickDelListener(OnStickDeleteListener stickListener) {
        stickDeleteListener = stickListener;
    }

    public void setOnStickTextDelListener(OnTextDeleteListener stickListener) {
        textDeleteListener = stickListener;
    }

    public void setShowStick(boolean show) {
        showStick = show;
        invalidate();
    }

    public void setShowText(boolean show) {
        showText = show;
        invalidate();
    }

    /**
     * Receives the text decoration already removed from the list; this view does not put it back.
     */
    public interface OnEditTextListener {
        void onEditText(Decoration text);
    }

    /**
     * Called after each bring-to-front on touch-down, even when the order did not change.
     */
    public interface OnReorderListener {
        void onReorder();
    }

    /**
     * getOnFrameUpdate returns this view's own implementation, which sets the frame index and
     * redraws.
     */
    public interface OnFrameUpdateListener {
        void onFrame(int frameIndex);
    }

    /**
     * For a user delete, stickerHis is the serialized list taken before removal and fromUser is
     * true. Reconciliation in getMissingStickerInfos passes null and false.
     */
    public interface OnStickDeleteListener {
        void onStickDeleted(Decoration decoration, String stickerHis, boolean fromUser);
    }

    /**
     * Called when any decoration that is not a GifDecoration is removed, whether by the user or by
     * reconciliation, with no details.
     */
    public interface OnTextDeleteListener {
        void onTextDeleted();
    }

    /**
     * Fired only around move, scale and rotate gestures: start from ACTION_DOWN, end from
     * ACTION_UP or CANCEL.
     */
    public interface OnMoveListener {
        void onMoveStart();

        void onMoveEnd();
    }
}
