package com.media.zatashima.studio.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * One stroke of PaintView, in view coordinates: a pen stroke in a colour, or an eraser stroke
 * that clears what lies under it.
 */
public class PaintItem {

    private static final PorterDuffXfermode CLEAR = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

    public final Path path = new Path();
    public final int color;
    public final float strokeWidth;
    public final boolean eraser;

    public PaintItem(int color, float strokeWidth, boolean eraser) {
        this.color = color;
        this.strokeWidth = strokeWidth;
        this.eraser = eraser;
    }

    public void draw(Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
        paint.setXfermode(eraser ? CLEAR : null);
        canvas.drawPath(path, paint);
        paint.setXfermode(null);
    }
}
