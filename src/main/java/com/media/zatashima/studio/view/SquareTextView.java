/*
 * A text view that is always measured square: it passes the width measure spec as the height spec
 * too, so its height follows its width.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textview.MaterialTextView;

public class SquareTextView extends MaterialTextView {
    public SquareTextView(Context context) {
        super(context);
    }

    public SquareTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Setting height equal to width
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
