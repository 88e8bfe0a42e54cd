/*
 * Drives ItemTouchHelper for a RecyclerView: long-press drags reorder rows, and each move is
 * reported to a SwipeMoveListener by adapter position. View holders implementing
 * TouchStateListener are told when they are picked up and released. Grid layouts drag in all four
 * directions; other layouts drag vertically and carry start/end swipe flags, with onChildDraw
 * fading a swiped row.
 */
package com.media.zatashima.studio.swipe;

import android.graphics.Canvas;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

public class SwipeCallback extends ItemTouchHelper.Callback {

    private final SwipeMoveListener listener;

    public SwipeCallback(SwipeMoveListener listener) {
        this.listener = listener;
    }

    /**
     * Only non-idle states notify the holder; on return to idle the viewHolder is null, which the
     * instanceof check also rejects.
     */
    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
        // 0 is the idle action state
        if (actionState != 0 && viewHolder instanceof TouchStateListener) {
            ((TouchStateListener) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onSwiped(@androidx.annotation.NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // The position is RecyclerView.NO_POSITION (-1) if the holder has left the adapter.
        listener.onItemSwiped(viewHolder.getAdapterPosition());
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView,
                          @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        // super.clearView clears the translation but not the alpha lowered by onChildDraw, so
        // alpha is restored here before a recycled row is reused.
        viewHolder.itemView.setAlpha(1.0f);

        if (viewHolder instanceof TouchStateListener) {
            ((TouchStateListener) viewHolder).onItemClear();
        }
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags;
        int swipeFlags;

        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            dragFlags = 15; // up, down, left and right
            swipeFlags = 0;
        } else {

            // Set movement flags based on the layout manager
            dragFlags = 3; // up and down
            swipeFlags = 48; // start and end
        }

        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // 1 is the swipe action state
        if (actionState == 1) {
            // On a 400 px wide row, dX of -100 gives 1 - 100/400 = 0.75, and a full-width swipe
            // reaches 0.
            float alpha = 1.0f - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView,
                          @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        // Holders of different view types never swap, so the listener is not called for them.
        if (viewHolder.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        listener.onItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());

        return true;
    }
}
