/*
 * Tints one drawable by its state: selectedColor while selected or pressed, fallbackColor
 * otherwise. A selectedColor of 0 disables the selected tint, so fallbackColor is used in every
 * state.
 */
package com.media.zatashima.studio.view;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class FallbackTintDrawable extends StateListDrawable {

    private final int selectedColor;
    private final int fallbackColor;

    public FallbackTintDrawable(Drawable drawable, int selectedColor, int fallbackColor) {
        this.selectedColor = selectedColor;
        this.fallbackColor = fallbackColor;

        // The same drawable is registered for every state because only the color filter changes,
        // not the image.
        addState(new int[]{android.R.attr.state_selected}, drawable);
        addState(new int[]{android.R.attr.state_pressed}, drawable);
        addState(new int[]{}, drawable);
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] states) {

        boolean stateful = false;
        // Either selected or pressed counts as active; any other state set counts as inactive.
        for (int state : states) {
            if (state == android.R.attr.state_selected ||
                    state == android.R.attr.state_pressed) {
                stateful = true;
                break;
            }
        }

        PorterDuffColorFilter filter;

        // A selectedColor of 0 (fully transparent) means no selected tint. For example, with
        // selectedColor 0 and fallbackColor gray, a pressed item stays gray.
        if (stateful && selectedColor != 0)
            filter = new PorterDuffColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
        else
            filter = new PorterDuffColorFilter(fallbackColor, PorterDuff.Mode.SRC_ATOP);

        // SRC_ATOP recolors only the opaque pixels and keeps the drawable's alpha, so the shape
        // keeps its outline.
        super.setColorFilter(filter);

        return super.onStateChange(states);
    }
}
