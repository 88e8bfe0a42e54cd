/*
 * An image view whose drawing step swallows any Exception thrown while drawing its image, so the
 * failing frame is skipped and nothing propagates.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.media.zatashima.studio.utils.Utils;

public class NonCrashImageView extends AppCompatImageView {

    public NonCrashImageView(Context context) {
        super(context);
    }

    public NonCrashImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonCrashImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            // Only reads the tag; nothing is logged, and Error types are not caught here.
            String tag = Utils.TAG;
        }
    }
}
