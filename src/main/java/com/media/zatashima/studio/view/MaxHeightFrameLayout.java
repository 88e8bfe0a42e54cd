/*
 * A frame layout that limits its own height to a maxHeight read from a styled attribute or set
 * later. onMeasure rewrites the parent's height spec before the normal frame measuring, so
 * children are measured against the capped height; a value of 0 or less means no limit.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.media.zatashima.studio.AttrIds;

public class MaxHeightFrameLayout extends FrameLayout {

    private int maxHeight;

    public MaxHeightFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Index 0 of the attribute array holds the max height; a missing attribute gives 0, which
        // turns the cap off.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, AttrIds.maxHeightFrameLayout, 0, 0);
        try {
            maxHeight = a.getDimensionPixelSize(0, 0);
        } finally {
            // The typed array is recycled even if reading it throws.
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeight > 0) {
            final int hSize = MeasureSpec.getSize(heightMeasureSpec);
            final int hMode = MeasureSpec.getMode(heightMeasureSpec);

            // Example with a 300 px cap: AT_MOST 500 becomes AT_MOST 300, UNSPECIFIED becomes
            // AT_MOST 300, and EXACTLY 200 stays EXACTLY 200.
            switch (hMode) {
                case MeasureSpec.AT_MOST:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(hSize, maxHeight),
                            MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.UNSPECIFIED:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.EXACTLY:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(hSize, maxHeight),
                            MeasureSpec.EXACTLY);
                    break;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setMaxHeightDp(int maxHeight){
        // onMeasure uses the value as pixels, and the new cap applies the next time the view is
        // measured.
        this.maxHeight = maxHeight;
        invalidate();
    }
}
