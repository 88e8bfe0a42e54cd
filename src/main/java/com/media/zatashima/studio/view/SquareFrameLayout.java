/*
 * Measures as a square by passing the width spec for both dimensions, so the height always follows
 * the width.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout {
    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int w, int h) {
        super.onMeasure(w, w);
    }

}
