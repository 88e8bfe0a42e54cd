package com.media.zatashima.studio.swipe;

import android.graphics.Canvas;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.i;

/**
 * Grid layouts can drag in all four directions and cannot swipe. Other layouts drag vertically and
 * swipe sideways.
 */
public class SwipeCallback extends i.f_2 {

    private final SwipeMoveListener listener;

    public SwipeCallback(SwipeMoveListener listener) {
        this.listener = listener;
    }

    @Override
    public void A(@Nullable RecyclerView.e0 viewHolder, int actionState) {
        // 0 is the idle action state
        if (actionState != 0 && viewHolder instanceof TouchStateListener) {
            ((TouchStateListener) viewHolder).onItemSelected();
        }
        super.A(viewHolder, actionState);
    }

    @Override
    public void B(@androidx.annotation.NonNull RecyclerView.e0 viewHolder, int direction) {
        listener.onItemSwiped(viewHolder.m());
    }

    @Override
    public void c(@NonNull RecyclerView recyclerView,
                          @NonNull RecyclerView.e0 viewHolder) {
        super.c(recyclerView, viewHolder);

        // Restores the opacity that the swipe drawing lowers, so a reused view does not stay
        // faded.
        viewHolder.b_4.setAlpha(1.0f);

        if (viewHolder instanceof TouchStateListener) {
            ((TouchStateListener) viewHolder).onItemClear();
        }
    }

    @Override
    public boolean q() {
        return false;
    }

    @Override
    public boolean r() {
        return true;
    }

    @Override
    public int k(RecyclerView recyclerView, RecyclerView.e0 viewHolder) {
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

        return t(dragFlags, swipeFlags);
    }

    @Override
    public void u(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.e0 viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // 1 is the swipe action state
        if (actionState == 1) {
            // The item fades with swipe distance. A dX of 270 on a 1080 px wide item gives alpha
            // 0.75.
            float alpha = 1.0f - Math.abs(dX) / (float) viewHolder.b_4.getWidth();
            viewHolder.b_4.setAlpha(alpha);
            // Swipes move the view here directly, because super is only called for other states.
            viewHolder.b_4.setTranslationX(dX);
        } else {
            super.u(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public boolean y(@NonNull RecyclerView recyclerView,
                          @NonNull RecyclerView.e0 viewHolder,
                          @NonNull RecyclerView.e0 target) {
        // Only items whose o() values match may swap. Otherwise the move is refused.
        if (viewHolder.o() != target.o()) {
            return false;
        }

        // The listener's result is ignored, and the move is always reported as accepted.
        listener.onItemMoved(viewHolder.m(), target.m());

        return true;
    }
}
