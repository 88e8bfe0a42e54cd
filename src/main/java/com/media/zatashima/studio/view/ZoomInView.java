/*
 * Draws one drawable scaled to cover an animated clip rectangle. Callers give start and end values
 * for each edge through the four range setters, then call setAnimationProgress with values from 0
 * to 1; each call interpolates the rectangle and redraws. onDraw scales the drawable uniformly
 * until it covers the rectangle, centres the overflow and clips to the rectangle. setImageDrawable
 * records the intrinsic size that this scaling depends on.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.media.zatashima.studio.utils.ViewUtils;

public class ZoomInView extends View {
    public final Matrix imageMatrix = new Matrix();
    public Drawable drawable = null;
    public int drawableHeight;
    public int drawableWidth;

    /**
     * right and bottom act as the clip's width and height rather than edge coordinates, since
     * onDraw clips to left + right and top + bottom.
     */
    public int left;
    public int top;
    public int right;
    public int bottom;

    public int startBottom;
    public int startTop;
    public int startBottomEdge;
    public int startRight;

    public int deltaRight;
    public int deltaTop;
    public int deltaBottom;
    public int deltaRightEdge;

    public ZoomInView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomInView(Context context) {
        super(context);
    }

    public final void setBottomRange(int start, int end) {
        this.startBottomEdge = start;
        this.deltaBottom = end - start;
    }

    public final void setRightRange(int start, int end) {
        this.startRight = start;
        this.deltaRightEdge = end - start;
    }

    /**
     * Provides the left value, because setAnimationProgress builds left from startBottom and
     * deltaRight.
     */
    public final void setLeftRange(int start, int end) {
        this.startBottom = start;
        this.deltaRight = end - start;
    }

    public final void setTopRange(int start, int end) {
        this.startTop = start;
        this.deltaTop = end - start;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Matrix imageMatrix = this.imageMatrix;
        super.onDraw(canvas);
        if (drawable == null) {
            return;
        }
        int save = canvas.save();
        int drawableWidth;
        int drawableHeight;
        int right;
        int bottom;
        int top;
        int left;
        float scale;
        float dx;
        float dy;
        try {
            drawableWidth = this.drawableWidth;
            bottom = this.bottom;
            right = this.right;
            drawableHeight = this.drawableHeight;
            // Aspect ratios are compared by cross-multiplying. A drawable 200x100 in a 100x100 box
            // is wider, so it is scaled to the height (scale 1) and shifted by dx = (100 - 200) /
            // 2 = -50 to centre the overflow.
            if (drawableWidth * bottom > right * drawableHeight) {
                scale = (float) bottom / (float) drawableHeight;
                dx = (right - drawableWidth * scale) * 0.5F;
                dy = (float) 0;
            } else {
                scale = (float) right / (float) drawableWidth;
                dy = (bottom - drawableHeight * scale) * 0.5F;
                dx = (float) 0;
            }

            imageMatrix.reset();
            imageMatrix.setScale(scale, scale);
            // The offset is rounded to whole pixels and moved to the rectangle's position before
            // the clip and matrix are applied.
            imageMatrix.postTranslate((float) Math.round(dx + (float) this.left), (float) Math.round(dy + (float) this.top));
            left = this.left;
            top = this.top;
            canvas.clipRect(left, top, left + this.right, top + this.bottom);
            canvas.concat(imageMatrix);
            drawable.draw(canvas);
        } catch (Exception exception){
            String tag = ViewUtils.TAG;
            return;
        } finally {
            canvas.restoreToCount(save);
        }
    }

    public void setAnimationProgress(float progress) {
        // Linear interpolation truncated to int, e.g. start 0, end 100 and progress 0.5 give 50.
        this.left = (int)(this.startBottom + this.deltaRight * progress);
        this.top = (int)(this.startTop + this.deltaTop * progress);
        this.right = (int)(this.startRight + this.deltaRightEdge * progress);
        this.bottom = (int)(this.startBottomEdge + this.deltaBottom * progress);
        this.invalidate();
    }

    public void setImageDrawable(Drawable drawable) {
        synchronized(ZoomInView.class) {
            this.drawable = drawable;
            if (drawable != null) {
                this.drawableWidth = drawable.getIntrinsicWidth();
                this.drawableHeight = drawable.getIntrinsicHeight();
                // Bounds are set at the intrinsic size, so only the matrix in onDraw decides the
                // size on screen.
                drawable.setBounds(0, 0, this.drawableWidth, this.drawableHeight);
            } else {
                this.drawableHeight = 0;
                this.drawableWidth = 0;
            }
        }
    }
}
