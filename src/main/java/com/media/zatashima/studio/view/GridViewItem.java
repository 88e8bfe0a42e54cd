package com.media.zatashima.studio.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class GridViewItem extends AppCompatImageView {
    public GridViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Makes the item height the same as the view's width
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // heightMeasureSpec is ignored, so layout_height has no effect.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
