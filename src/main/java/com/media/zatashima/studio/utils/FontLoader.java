/*
 * Loads a font resource as a Typeface by passing the context and resource id straight to
 * ResourcesCompat.getFont.
 */
package com.media.zatashima.studio.utils;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

public final class FontLoader {

    private FontLoader() {
    }

    public static Typeface load(Context context, int fontRes) {
        return ResourcesCompat.getFont(context, fontRes);
    }
}
