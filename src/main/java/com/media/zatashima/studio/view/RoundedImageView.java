/*
 * Clips the image drawing to a rounded rectangle over the whole view, then calls drawRoundBorder
 * outside the clip so subclasses can paint a border over the image.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view clipped to a rounded rectangle (the view bounds, cornerRadius), with a hook that
 * subclasses use to draw a border over the image.
 */
public class RoundedImageView extends AppCompatImageView {

    protected final RectF borderRect = new RectF();
    protected float cornerRadius;
    private final Path clipPath = new Path();

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The clip covers the whole view, and onDraw rebuilds the path from it each time.
        borderRect.set(0, 0, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The clip is saved and restored so that it applies only to the image and not to the
        // border.
        int saveCount = canvas.save();
        clipPath.reset();
        // Built on every draw, so a new cornerRadius shows on the next draw; 0 gives square
        // corners.
        clipPath.addRoundRect(borderRect, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
        drawRoundBorder(canvas);
    }

    /**
     * Empty here, so nothing is drawn over the image unless a subclass overrides it.
     */
    public void drawRoundBorder(Canvas canvas) {
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        invalidate();
    }
}
