/*
 * Frame layout that picks a square side by comparing the height spec with two dimension resources.
 * A height above bottom_bar_height_main_edit minus 6 px gives the smaller of width and height.
 * Otherwise a height above bottom_bar_height plus 6 px gives the width.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.media.zatashima.studio.R;

public class SquareViewMain extends FrameLayout {

    public SquareViewMain(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int size = 0;
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);


        // Set a square layout.
        if(height > getContext().getResources().getDimensionPixelSize(R.dimen.bottom_bar_height_main_edit) - 6) {
            if(width > height) size = height;
            else size = width;
        }
        else if(height > getContext().getResources().getDimensionPixelSize(R.dimen.bottom_bar_height) + 6) {
            size = width;
        }
        else return;
        setMeasuredDimension(size, size);
    }

}
