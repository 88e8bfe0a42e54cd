/*
 * AppCompatImageView offering only the (Context, AttributeSet) constructor, the one layout
 * inflation calls; it adds no behaviour.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class BaseImageView extends AppCompatImageView {

    public BaseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
