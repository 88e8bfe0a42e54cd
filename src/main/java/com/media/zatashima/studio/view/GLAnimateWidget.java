package com.media.zatashima.studio.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The name EditorFragment gives the preview renderer: it is GLAnimateView, whose nested types
 * (Direction, OnReadyListener, SizeChangeListener) it reaches as GLAnimateWidget.X.
 */
public class GLAnimateWidget extends GLAnimateView {

    public GLAnimateWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
