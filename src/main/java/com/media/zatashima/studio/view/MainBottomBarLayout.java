/*
 * A FrameLayout built from XML; its constructor calls an empty init, so it lays out children
 * unchanged.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MainBottomBarLayout extends FrameLayout {
    public MainBottomBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
    }
}
