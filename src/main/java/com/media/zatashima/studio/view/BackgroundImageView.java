/*
 * An image view built on RoundedImageView that adds a styled outline around its rounded border and
 * carries an image target bound to itself. The constructor reads stroke width and color from theme
 * attributes, and the overridden drawRoundBorder draws the outline with that paint.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.media.zatashima.studio.utils.Styleable;
import com.media.zatashima.studio.utils.Utils;

public class BackgroundImageView extends RoundedImageView {

    public final Paint paint = Utils.newPaint();
    public final GlideImageTarget glideTarget;

    public BackgroundImageView(Context context) {
        this(context, null);
    }

    public BackgroundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int strokeWidth = 0;
        int strokeColor = 0;
        if (attrs != null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, Styleable.BackgroundImageView, 0, 0);
            // If reading fails, width and color stay 0, and a 0 color later suppresses the border.
            try {
                strokeWidth = a.getDimensionPixelSize(1, 0);
                strokeColor = a.getColor(0, 0);
            } catch (Exception ignored) {
                // Do nothing
            } finally {
                Utils.recycle(a);
            }
        }
        paint.setColor(strokeColor);
        // The width is doubled, so a styled 3px gives a 6px stroke; a stroke is centered on the
        // rounded rectangle's edge, with half on each side.
        paint.setStrokeWidth(strokeWidth << 1);
        paint.setStyle(Paint.Style.STROKE);
        // Created last so the target is built around a fully set up view.
        glideTarget = new GlideImageTarget(this);
    }

    @Override
    public final void drawRoundBorder(Canvas canvas) {
        Paint pt = paint;
        // Color 0, the value when no color attribute is given, skips the border entirely.
        if (pt.getColor() != Color.TRANSPARENT) {
            canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, pt);
        }
    }

    public GlideImageTarget getGlideTarget() {
        return glideTarget;
    }
}
