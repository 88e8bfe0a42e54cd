/*
 * Lets adapters implement onItemMove and onItemDismiss for the swipe package's listener: the
 * default onItemMoved and onItemSwiped forward to them, passing the move's result back unchanged.
 * TouchStateListener adds nothing of its own.
 */
package com.media.zatashima.studio.adapter;

/**
 * The swipe package's listeners under the names the adapters implement.
 */
public final class ItemTouchContract {

    private ItemTouchContract() {
    }

    public interface SwipeMoveListener extends com.media.zatashima.studio.swipe.SwipeMoveListener {
        void onItemDismiss(int position);

        boolean onItemMove(int fromPosition, int toPosition);

        @Override
        default boolean onItemMoved(int fromPosition, int toPosition) {
            return onItemMove(fromPosition, toPosition);
        }

        @Override
        default void onItemSwiped(int position) {
            onItemDismiss(position);
        }
    }

    public interface TouchStateListener extends com.media.zatashima.studio.swipe.TouchStateListener {
    }
}
