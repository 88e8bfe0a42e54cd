/*
 * A view that can fill its whole canvas with a chosen colour before normal drawing, and both
 * setters redraw it at once.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class SubMenuTopView extends View {
    public int customBackgroundColor = 0;
    public boolean enableBackgroundColor = false;

    public SubMenuTopView(Context context) {
        super(context);
    }

    public SubMenuTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void draw(Canvas canvas) {

        // The fill is painted before super.draw, so the view's own background and content are
        // drawn over it.
        if (enableBackgroundColor) {
            canvas.drawColor(customBackgroundColor);
        }
        super.draw(canvas);
    }

    public void setCustomBackgroundColor(int customBackgroundColor) {
        this.customBackgroundColor = customBackgroundColor;
        invalidate();
    }

    public void setEnableBackgroundColor(boolean showCustomBackgroundColor) {
        this.enableBackgroundColor = showCustomBackgroundColor;
        invalidate();
    }
}
