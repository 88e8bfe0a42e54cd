/*
 * Subclasses RecyclerView so that a drag scroll first clears any focused descendant, and so that
 * focus search and size changes cannot throw out of the view. Exceptions from clearing focus or
 * from resizing are passed to ExceptionLogger.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.media.zatashima.studio.utils.ExceptionLogger;

public class CustomRecyclerView extends RecyclerView {
    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onScrollStateChanged(int state) {
        // drop the current focus once the user starts dragging
        if(state == RecyclerView.SCROLL_STATE_DRAGGING) {
            try {
                View currFocus = findFocus();
                if (currFocus != null) {
                    currFocus.clearFocus();
                }
            } catch (Exception ex) {
                ExceptionLogger.logException(ex);
            }
        }

        // The base onScrollStateChanged runs for every state, and only after any focus has been cleared.
        super.onScrollStateChanged(state);
    }

    @Override
    public View focusSearch(int direction) {
        // An exception from the base search is dropped without logging, and the method falls
        // through to return null, the same result as finding no view in that direction.
        try {
            return super.focusSearch(direction);
        } catch (Exception ex) {
        }

        return null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        try {
            super.onSizeChanged(w, h, oldw, oldh);
        } catch (Exception ex) {
            ExceptionLogger.logException(ex);
        }
    }
}
