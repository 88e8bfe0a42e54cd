/*
 * A linear layout that caps both its height and its width before measuring. The height cap comes
 * from a styled attribute or from setMaxHeightDp, and is off when it is 0 or less; the width cap
 * always comes from a dimension resource. Each cap clamps the parent's spec the same way:
 * UNSPECIFIED becomes at most the cap, and a larger bounded or exact size is lowered to it.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.media.zatashima.studio.AttrIds;
import com.media.zatashima.studio.R;

public class MaxHeightLinearLayout extends LinearLayout {

    private int maxHeight;

    private int maxWidth;

    public MaxHeightLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attribute index 0 holds the max height; when it is absent the value is 0 and there is no
        // height cap.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, AttrIds.maxHeightLinearLayout, 0, 0);
        try {
            maxHeight = a.getDimensionPixelSize(0, 0);
        } finally {
            a.recycle();
        }
        // The width cap in pixels, with the dimension truncated to an integer.
        maxWidth = getContext().getResources().getDimensionPixelOffset(R.dimen.home_large_item_width);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeight > 0) {
            final int hSize = MeasureSpec.getSize(heightMeasureSpec);
            final int hMode = MeasureSpec.getMode(heightMeasureSpec);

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

        // Example with a 600 px width cap: EXACTLY 1080 becomes EXACTLY 600, so the layout stays
        // 600 wide even when told to match a wider parent; AT_MOST 400 stays AT_MOST 400.
        if(maxWidth > 0){
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            switch(widthMode){
                case MeasureSpec.UNSPECIFIED:
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.AT_MOST:
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(widthSize, maxWidth), MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.EXACTLY:
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(widthSize, maxWidth), MeasureSpec.EXACTLY);
                    break;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setMaxHeightDp(int maxHeight){
        // Treated as pixels by onMeasure and applied the next time the view is measured.
        this.maxHeight = maxHeight;
        invalidate();
    }
}
