/*
 * Frame layout measured as a square whose side is the smaller of the sizes in the width and height
 * specs.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareView extends FrameLayout {

    public SquareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured by super first; only the frame's own size is then overridden.
        // Example: 1080 × 720 gives 720 × 720.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int size = 0;
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Set a square layout.
        if (width > height) {
            size = height;
        } else {
            size = width;
        }
        setMeasuredDimension(size, size);
    }

}
