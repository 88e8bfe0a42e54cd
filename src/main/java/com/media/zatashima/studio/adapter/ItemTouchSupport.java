package com.media.zatashima.studio.adapter;

import com.media.zatashima.studio.swipe.SwipeMoveListener;

/**
 * Drag and swipe support of the adapters: the swipe package's callback.
 */
public final class ItemTouchSupport {

    private ItemTouchSupport() {
    }

    public static class SwipeCallback extends com.media.zatashima.studio.swipe.SwipeCallback {

        public SwipeCallback(SwipeMoveListener listener) {
            super(listener);
        }
    }
}
