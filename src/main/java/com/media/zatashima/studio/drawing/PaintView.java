/*
 * Records finger strokes as PaintItem paths in view coordinates and draws them over a bitmap
 * stretched into drawRect. A stroke begins only when a touch lands inside drawRect; it joins items
 * at once, so onDraw shows it while it grows, and it clears the redo list. undo and redo move the
 * last stroke between items and undone. Each such change, and each finished stroke, reaches the
 * OnDrawListener. exportBitmap draws the strokes again through a matrix that maps drawRect onto
 * the output size.
 */
package com.media.zatashima.studio.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.media.zatashima.studio.utils.Utils;

import java.util.ArrayList;

/**
 * Pen and eraser strokes over a bitmap, inside the draw rect (view coordinates). The eraser
 * clears the bitmap and earlier strokes. exportBitmap renders the result at the bitmap's size.
 */
public class PaintView extends View {

    public interface OnDrawListener {
        /**
         * The pen colour or the stroke width changed.
         */
        void onDrawChanged(int color, int size);

        void onItemsChanged(ArrayList<PaintItem> items);

        void onDrawEnd();
    }

    private final Paint paint = Utils.newPaint();
    /**
     * Strokes in drawing order, so later strokes, eraser strokes among them, act on everything
     * drawn before them.
     */
    private final ArrayList<PaintItem> items = new ArrayList<>();
    /**
     * Redo stack, last undone on top. A new stroke or reset empties it.
     */
    private final ArrayList<PaintItem> undone = new ArrayList<>();
    private final RectF drawRect = new RectF();
    private Bitmap bitmap;
    private int paintColor;
    private int cursorColor;
    /**
     * Width in view pixels; the cursor ring's radius is half of it.
     */
    private float strokeWidth = 15;
    private boolean eraser;
    /**
     * Non-null only while a finger is down; onDraw draws the cursor ring only then.
     */
    private PaintItem current;
    /**
     * The previous touch point: the control point of the next curve segment and the centre of the
     * cursor ring.
     */
    private float lastX;
    private float lastY;
    private OnDrawListener listener;

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setFilterBitmap(true);
    }

    /**
     * The pen colour, as setPaintColor.
     */
    public void setColor(int color) {
        setPaintColor(color);
    }

    public void setPaintColor(int color) {
        this.paintColor = color;
        drawChanged();
    }

    /**
     * Colour of the ring that shows the stroke width under the finger.
     */
    public void setTextColor(int color) {
        this.cursorColor = color;
        invalidate();
    }

    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
        drawChanged();
    }

    public void setOnDrawListener(OnDrawListener listener) {
        this.listener = listener;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    public void setDrawRect(RectF rect) {
        drawRect.set(rect);
        invalidate();
    }

    public void enablePen(float width, int color) {
        eraser = false;
        strokeWidth = width;
        paintColor = color;
        drawChanged();
    }

    public void enableEraser(float width) {
        eraser = true;
        strokeWidth = width;
        drawChanged();
    }

    private void drawChanged() {
        if (listener != null) {
            // The width is rounded for the listener, e.g. 15.6 becomes 16.
            listener.onDrawChanged(paintColor, Math.round(strokeWidth));
        }
    }

    public void undo() {
        if (!items.isEmpty()) {
            undone.add(items.remove(items.size() - 1));
            itemsChanged();
        }
    }

    public void redo() {
        if (!undone.isEmpty()) {
            items.add(undone.remove(undone.size() - 1));
            itemsChanged();
        }
    }

    /**
     * Drops every stroke; the bitmap stays.
     */
    public void reset() {
        items.clear();
        undone.clear();
        itemsChanged();
    }

    private void itemsChanged() {
        invalidate();
        if (listener != null) {
            // The listener receives the items list itself, not a copy, so it sees every later
            // change.
            listener.onItemsChanged(items);
        }
    }

    /**
     * The bitmap (unless strokesOnly) with the strokes over it, at the bitmap's size (the draw
     * rect's size without a bitmap). outScale, when it holds two values, receives the horizontal
     * and vertical scale from the draw rect to the result. Null when there is nothing to draw on.
     */
    public Bitmap exportBitmap(boolean strokesOnly, float[] outScale) {
        boolean hasBitmap = bitmap != null && !bitmap.isRecycled();
        // With no usable bitmap the output takes drawRect's size, rounded, e.g. 300.4 by 200.6
        // gives 300 by 201.
        int width = hasBitmap ? bitmap.getWidth() : Math.round(drawRect.width());
        int height = hasBitmap ? bitmap.getHeight() : Math.round(drawRect.height());
        if (width <= 0 || height <= 0 || drawRect.isEmpty()) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // With strokesOnly the strokes go onto a transparent bitmap; eraser strokes still clear
        // the strokes drawn before them.
        if (hasBitmap && !strokesOnly) {
            // Drawn unscaled at 0,0, because the output has the bitmap's own size.
            canvas.drawBitmap(bitmap, 0, 0, paint);
        }
        Matrix matrix = new Matrix();
        // Maps view coordinates onto the output. Example: drawRect from x=100 to 600 (width 500)
        // and a bitmap 1000 wide give scale 2, so a touch at x=350 lands at (350 - 100) * 2 = 500.
        matrix.setRectToRect(drawRect, new RectF(0, 0, width, height), Matrix.ScaleToFit.FILL);
        canvas.concat(matrix);
        for (PaintItem item : items) {
            item.draw(canvas, paint);
        }
        if (outScale != null && outScale.length >= 2) {
            // The same factors the matrix uses, 1000 / 500 = 2 in the example above.
            outScale[0] = width / drawRect.width();
            outScale[1] = height / drawRect.height();
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setDrawRect gives a non-empty rect.
        if (drawRect.isEmpty()) {
            return;
        }
        // strokes go to a layer of their own, so the eraser clears only the bitmap and strokes
        int saveCount = canvas.saveLayer(drawRect, null);
        // Clipping hides the parts of strokes that run past the rect's edges.
        canvas.clipRect(drawRect);
        if (bitmap != null && !bitmap.isRecycled()) {
            // A null source rect stretches the whole bitmap to fill drawRect.
            canvas.drawBitmap(bitmap, null, drawRect, paint);
        }
        for (PaintItem item : items) {
            item.draw(canvas, paint);
        }
        if (current != null) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor(cursorColor);
            // A ring with half the stroke width as radius marks where the pen or eraser will
            // touch.
            canvas.drawCircle(lastX, lastY, strokeWidth / 2, paint);
        }
        // Restoring the count merges the layer onto the view.
        canvas.restoreToCount(saveCount);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view ignores touches and lets them pass on.
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!drawRect.contains(x, y)) {
                    // Returning false on ACTION_DOWN means no further events of this gesture come
                    // here.
                    return false;
                }
                current = new PaintItem(paintColor, strokeWidth, eraser);
                current.path.moveTo(x, y);
                // The zero-length line makes a tap leave a round dot, since the cap is round.
                current.path.lineTo(x, y);
                items.add(current);
                undone.clear();
                break;
            case MotionEvent.ACTION_MOVE:
                if (current == null) {
                    return false;
                }
                // Curves to the midpoint of the last and new points, with the last point as
                // control, to smooth the line. Example: last (10,10) and new (20,30) give an
                // endpoint of (15,20).
                current.path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (current == null) {
                    return false;
                }
                // Ends the path at the final touch point, past the last midpoint.
                current.path.lineTo(x, y);
                current = null;
                // The listener hears about a stroke only when it ends, never during moves.
                itemsChanged();
                if (listener != null) {
                    listener.onDrawEnd();
                }
                // Returns before lastX is updated; itemsChanged has already invalidated, and with
                // current null the ring is gone.
                return true;
            default:
                // Other actions, such as extra pointers, are consumed but change nothing.
                return true;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }
}
