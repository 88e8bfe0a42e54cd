/*
 * A platform ImageView (the lint suppression permits skipping the AppCompat one) whose constructor
 * calls an empty init, so it draws like any ImageView.
 */
package com.media.zatashima.studio.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class DecorationMenuImageView extends ImageView {

    public DecorationMenuImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {

    }
}
