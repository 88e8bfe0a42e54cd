/*
 * Always tints one drawable with one of two colors: selectedColor while selected or pressed,
 * normalColor otherwise. Unlike the fallback variant, a color value of 0 gets no special meaning
 * here.
 */
package com.media.zatashima.studio.view;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class TwoColorTintDrawable extends StateListDrawable {

    private final int selectedColor;
    private final int normalColor;

    public TwoColorTintDrawable(Drawable drawable, int selectedColor, int normalColor) {
        this.selectedColor = selectedColor;
        this.normalColor = normalColor;

        // All three entries point to the same drawable, because the look changes only through the
        // color filter.
        addState(new int[]{android.R.attr.state_selected}, drawable);
        addState(new int[]{android.R.attr.state_pressed}, drawable);
        addState(new int[]{}, drawable);
    }

    @Override
    public boolean isStateful() {
        // Returning true makes the view deliver state changes here, even though every state maps
        // to the same drawable.
        return true;
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean stateful = false;
        // The loop stops at the first selected or pressed entry; a state set with neither,
        // including an empty one, picks normalColor.
        for (int state : states) {
            if (state == android.R.attr.state_selected ||
                    state == android.R.attr.state_pressed) {
                stateful = true;
                break;
            }
        }

        // A new filter is built on every state change. SRC_ATOP paints the chosen color over
        // opaque pixels only, keeping transparent areas clear.
        super.setColorFilter(
                new PorterDuffColorFilter(
                        stateful ? selectedColor : normalColor,
                        PorterDuff.Mode.SRC_ATOP
                )
        );

        return super.onStateChange(states);
    }
}
