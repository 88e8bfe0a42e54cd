package com.media.zatashima.studio.view;

import android.content.Context;

/**
 * The timeline thumbnail view: a NonCrashImageView.
 */
public class CustomImageView extends NonCrashImageView {

    public CustomImageView(Context context) {
        super(context);
    }
}
