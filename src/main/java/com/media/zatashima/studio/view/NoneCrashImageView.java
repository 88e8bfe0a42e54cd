/*
 * An image view that draws like its parent class but catches any Exception thrown while drawing
 * and hands it to ExceptionLogger instead.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.media.zatashima.studio.utils.ExceptionLogger;

public class NoneCrashImageView extends AppCompatImageView {
    public NoneCrashImageView(Context context, AttributeSet atts) {
        super(context, atts);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Errors are not caught, and a failed draw may leave this frame partly drawn.
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
    }
}
