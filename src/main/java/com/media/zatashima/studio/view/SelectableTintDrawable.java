/*
 * Tints one drawable with a single color while it is selected or pressed, and shows it with its
 * own colors otherwise.
 */
package com.media.zatashima.studio.view;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class SelectableTintDrawable extends StateListDrawable {

    private final int color;

    public SelectableTintDrawable(Drawable drawable, int color) {
        this.color = color;

        // The drawable is the same for every state; only the color filter differs between states.
        addState(new int[]{android.R.attr.state_selected}, drawable);
        addState(new int[]{android.R.attr.state_pressed}, drawable);
        addState(new int[]{}, drawable);
    }

    @Override
    public boolean isStateful() {
        // Must be true, or views would never call onStateChange and the tint would not follow
        // selection.
        return true;
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean stateful = false;
        for (int state : states) {
            if (state == android.R.attr.state_selected ||
                    state == android.R.attr.state_pressed) {
                stateful = true;
                break;
            }
        }
        // Clearing the filter instead of applying a neutral color restores the drawable's original
        // pixels when it is neither selected nor pressed.
        if (stateful)
            super.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        else
            super.clearColorFilter();
        return super.onStateChange(states);
    }

}
