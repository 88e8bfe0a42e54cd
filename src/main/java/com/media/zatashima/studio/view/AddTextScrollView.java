/*
 * A scroll view that can paint one flat color beneath everything it draws, switched on and chosen
 * through two setters that each request a redraw.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class AddTextScrollView extends ScrollView {

    /**
     * Writing these public fields directly skips invalidate, so a change appears only on the next
     * redraw.
     */
    public int customBackgroundColor = 0;
    public boolean enableBackgroundColor = false;

    public AddTextScrollView(Context context) {
        super(context);
    }

    public AddTextScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCustomBackgroundColor(int customBackgroundColor) {
        this.customBackgroundColor = customBackgroundColor;
        invalidate();
    }

    public void setEnableBackgroundColor(boolean enableBackgroundColor) {
        this.enableBackgroundColor = enableBackgroundColor;
        invalidate();
    }

    @Override
    public final void draw(Canvas canvas) {
        // The fill happens before super.draw, so the view's own background and children paint over
        // it; when disabled nothing extra is drawn.
        if (enableBackgroundColor) {
            canvas.drawColor(customBackgroundColor); //BG Color
        }
        super.draw(canvas);
    }
}
