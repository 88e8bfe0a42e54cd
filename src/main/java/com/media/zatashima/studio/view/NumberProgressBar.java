package com.media.zatashima.studio.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The download progress bar (0..100 with the percentage drawn on the bar): the NumberProgressBar
 * library's view.
 */
public class NumberProgressBar extends com.daimajia.numberprogressbar.NumberProgressBar {

    public NumberProgressBar(Context context) {
        super(context);
    }

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
