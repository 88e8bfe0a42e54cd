/*
 * Draws a spinner that animates itself. Each onDraw while started paints both arcs, advances the
 * angles and the sweep, and posts the next frame, so stop() ends the loop at the next draw. Sizes
 * set in dp become pixels through the screen density, and the arc rectangles are laid out in
 * onSizeChanged.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.media.zatashima.studio.utils.Utils;

/**
 * Spinner of two opposite arcs (top and bottom colours) that turn and stretch, each over a faint
 * shadow copy offset down by shadowOffset. Runs from start() until stop().
 */
public class RotateLoading extends View {

    private final Paint paint = Utils.newPaint();
    private final RectF arcRect = new RectF();
    private final RectF shadowRect = new RectF();
    private final float density;
    /**
     * Stroke width in dp; the stroke is width * density pixels.
     */
    private int width = 6;
    private int colorTop = Color.WHITE;
    private int colorBottom = Color.WHITE;
    private int shadowOffset = 2;
    /**
     * Start angles 180 apart, so the arcs stay opposite as both advance by the same step.
     */
    private float topDegree = 10;
    private float bottomDegree = 190;
    /**
     * Sweep of each arc in degrees, kept between 10 and 160 by onDraw.
     */
    private float arc = 10;
    private boolean growing = true;
    private boolean started;

    public RotateLoading(Context context) {
        this(context, null);
    }

    public RotateLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Stroke width in dp.
     */
    public void setWidth(int width) {
        this.width = width;
        invalidate();
    }

    public void setColorTop(int colorTop) {
        this.colorTop = colorTop;
        invalidate();
    }

    public void setColorBottom(int colorBottom) {
        this.colorBottom = colorBottom;
        invalidate();
    }

    /**
     * Shadow offset in dp.
     */
    public void setShadowOffset(int shadowOffset) {
        this.shadowOffset = shadowOffset;
        invalidate();
    }

    public void start() {
        started = true;
        invalidate();
    }

    public void stop() {
        started = false;
        invalidate();
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Insets by twice the stroke and leaves offset pixels at the bottom, so the shadow moved
        // down by offset stays inside the view. Width 6 dp and offset 2 dp at density 2 on 200x200
        // give arcRect (24, 24, 176, 172) and shadowRect (24, 28, 176, 176).
        float stroke = width * density;
        float offset = shadowOffset * density;
        arcRect.set(stroke * 2, stroke * 2, w - stroke * 2, h - stroke * 2 - offset);
        shadowRect.set(arcRect);
        shadowRect.offset(0, offset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Returning here without posting is what stops the animation.
        if (!started) {
            return;
        }
        paint.setStrokeWidth(width * density);
        paint.setColor(Color.argb(40, 0, 0, 0));
        canvas.drawArc(shadowRect, topDegree, arc, false, paint);
        canvas.drawArc(shadowRect, bottomDegree, arc, false, paint);
        paint.setColor(colorTop);
        canvas.drawArc(arcRect, topDegree, arc, false, paint);
        paint.setColor(colorBottom);
        canvas.drawArc(arcRect, bottomDegree, arc, false, paint);

        // Both arcs advance 10 degrees a frame, wrapped to 0..359.
        topDegree = (topDegree + 10) % 360;
        bottomDegree = (bottomDegree + 10) % 360;
        // the arcs stretch to 160 degrees and shrink back to 10
        if (growing) {
            arc += 6;
            // From 10, 25 steps of 6 reach 160; the sweep then shrinks by 6 back to 10 and grows
            // again.
            growing = arc < 160;
        } else {
            arc -= 6;
            growing = arc <= 10;
        }
        // Asks for the next frame, which keeps the loop going while started.
        postInvalidateOnAnimation();
    }
}
