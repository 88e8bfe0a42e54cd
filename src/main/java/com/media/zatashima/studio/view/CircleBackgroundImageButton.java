/*
 * An image button that paints a filled circle behind its icon, centered in the view. The radius
 * and color come from theme attributes at construction, and onSizeChanged then recomputes the
 * center and clamps the drawn radius to the view, while styledRadius keeps the styled value for
 * later resizes.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.media.zatashima.studio.utils.Styleable;
import com.media.zatashima.studio.utils.Utils;

public class CircleBackgroundImageButton extends AppCompatImageButton {

    public int centerX;
    public int centerY;
    public int radius;
    private int styledRadius;
    public final Paint paint = Utils.newPaint();

    public CircleBackgroundImageButton(Context context) {
        this(context, null);
    }

    public CircleBackgroundImageButton(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        // Fallback color used when there are no attributes or the color attribute is absent.
        int color = 133728392;
        if(attrs != null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, Styleable.CircleBackgroundImageButton, 0, 0);
            try {
                radius = a.getDimensionPixelSize(1, 0);
                // Set only from the attribute, so without attrs both radii stay 0 and no circle
                // shows.
                styledRadius = radius;
                color = a.getColor(0, color);
            } catch(Exception ignored) {
                // Do nothing
            } finally {
                Utils.recycle(a);
            }
        }
        paint.setColor(color);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Paint pt = this.paint;
        // Drawn before super.onDraw so the button's image lands on top of the circle.
        canvas.drawCircle(centerX, centerY, radius, pt);
        super.onDraw(canvas);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int minSim = Math.min(w, h);
        // Clamped to half the smaller side so the circle fits. For example, 100x60 with radius 40
        // gives 30. The styled radius is kept, so a later larger size restores it.
        radius = Math.min(minSim >> 1, styledRadius);
        // Halving with >> 1 rounds down, so a view 101px wide centers at 50.
        centerX = w >> 1;
        centerY = h >> 1;
    }
}
