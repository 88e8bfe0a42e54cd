/*
 * RecyclerView with a linear layout that keeps one item centered on the primary axis. When
 * scrolling comes to rest, the child nearest the center is smooth-scrolled onto it. The first and
 * last items get margins of half the view's size so they can reach the center too. The flags
 * snapPending, settling and scrollState are shared by the scroll listener and dispatchTouchEvent
 * to decide when a snap is due. selectedPosition holds the centered adapter position reported to
 * OnViewSelectedListener. Touches on an off-center child are intercepted and snap that child
 * instead. AxisHelper reads positions along x or y for the current orientation.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SnappingRecyclerView extends RecyclerView {

    /**
     * Each value carries the matching LinearLayoutManager orientation constant.
     */
    public enum Orientation {
        HORIZONTAL(LinearLayoutManager.HORIZONTAL),
        VERTICAL(LinearLayoutManager.VERTICAL);

        int value;

        Orientation(int value) {
            this.value = value;
        }

        public int getLayoutOrientation() {
            return value;
        }

    }

    /**
     * Gets the centered view and its adapter position; while scrolling, the view passed is null.
     */
    public interface OnViewSelectedListener {
        public void onViewSelected(View view, int position);
    }

    /**
     * Set when the first child attaches while idle, so the initial snap happens only once.
     */
    private boolean initialSnapDone;
    private boolean snapPending = false; // Indicates that the view should be snapped to when it becomes idle
    /**
     * True from SETTLING until the next IDLE.
     */
    private boolean settling = false;
    private int scrollState = RecyclerView.SCROLL_STATE_IDLE;
    /**
     * Time of the previous dispatched touch event, used to spot events under 20 ms apart during a
     * fling.
     */
    private long lastTouchTime = 0;

    /**
     * Any pending messages are removed when the view detaches.
     */
    private final Handler handler = new Handler();

    private boolean scaleEnabled = false;

    private Orientation orientation = Orientation.HORIZONTAL;
    private OnViewSelectedListener onViewSelectedListener;

    private int selectedPosition;

    private final boolean hasFixedSize;
    private AxisHelper layoutHelper; // lets us work with the primary axis regardless of the view orientation

    public SnappingRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SnappingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        hasFixedSize = false;
        init();
    }

    private void setupListeners() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // A drag that begins mid-fling does not mark a snap here; dispatchTouchEvent can
                // mark it instead.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (!settling) {
                        snapPending = true;
                    }
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // At rest, a pending snap centers the nearest child, the flags reset, any
                    // child still off center is snapped, and the selection is refreshed.
                    if (snapPending) {
                        snapToView(getCenterView());
                    }
                    snapPending = false;
                    settling = false;
                    View centerView = getCenterView();
                    if (centerView != null) {
                        if (getNormalizedDistance(centerView) > 0) {
                            snapToView(centerView);
                        }
                    }
                    updateSelection();
                } else if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    settling = true;
                }
                scrollState = newState;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Margins and scale are recomputed on every scroll step.
                updateChildLayouts();
                LinearLayoutManager lm = (LinearLayoutManager) getLayoutManager();
                int firstPosition = lm.findFirstVisibleItemPosition();
                // Only positions above 0 are reported here, so position 0 and NO_POSITION (-1)
                // never produce a mid-scroll callback.
                if (firstPosition > 0) {
                    // Report the new position while the list is still scrolling
                    if (onViewSelectedListener != null && firstPosition != selectedPosition) {
                        onViewSelectedListener.onViewSelected(null, firstPosition);
                    }
                    selectedPosition = firstPosition;
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * Half the measured size on the primary axis, e.g. a width of 1080 gives 540.
     */
    private int getCenterLocation() {
        return (orientation == Orientation.VERTICAL ? getMeasuredHeight() : getMeasuredWidth()) / 2;
    }

    private View getCenterView() {
        return findChildNearest(getCenterLocation());
    }


    /**
     * Returns the attached child whose center is closest to targetLocation, or null with no
     * children. The strict < keeps the earlier child on a tie. With target 540 and centers 300 and
     * 700, the distances are -240 and 160, so the second child wins.
     */
    private View findChildNearest(int targetLocation) {
        int count = getChildCount();
        if (count <= 0) return null;

        View resultView = null;
        // A child 9999 px or more from the target is never chosen.
        int nearestDistance = 9999; // starting distance, replaced by the first closer child
        for (int ix = 0; ix < getChildCount(); ix++) {
            View child = getChildAt(ix);
            int childCenter = (int) layoutHelper.getCenter(child);
            int distance = childCenter - targetLocation;
            if (Math.abs(distance) < Math.abs(nearestDistance)) {
                resultView = child;
                nearestDistance = distance;
            }
        }
        return resultView;
    }

    /**
     * Absolute offset divided by (center + child size). Example: center 540, a 360 px child
     * centered at 900 gives 360 / 900 = 0.4.
     */
    private float getNormalizedDistance(View centerView) {
        float centerLocation = getCenterLocation();
        float viewCenter = layoutHelper.getCenter(centerView);
        float distance = Math.max(centerLocation, viewCenter) - Math.min(centerLocation, viewCenter);
        return distance / (centerLocation + layoutHelper.getSize(centerView));
    }

    /**
     * Positive when the view lies past the center, so scrolling by this value brings it onto the
     * center.
     */
    private int getOffsetFromCenter(View view) {
        int viewCenter = (int) layoutHelper.getCenter(view);
        return viewCenter - getCenterLocation();
    }

    private void init() {
        // setOrientation installs the layout manager before the scroll listeners are added.
        setHasFixedSize(true);
        setOrientation(orientation);
        setupListeners();
    }

    private void updateSelection() {
        View centerView = getCenterView();
        int newSelection = getChildAdapterPosition(centerView);
        if (onViewSelectedListener != null && newSelection != selectedPosition) {
            onViewSelectedListener.onViewSelected(centerView, newSelection);
        }
        selectedPosition = newSelection;
    }

    private void snapToView(View view) {
        if (view == null) {
            return;
        }
        // Stopping any fling first makes the smooth scroll start from the current position.
        stopScroll();
        int distance = getOffsetFromCenter(view);

        if (distance != 0) {
            scrollByOffset(distance);
        }
    }

    private void updateChildLayouts() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            setMarginsForChild(child);
            if (scaleEnabled) {
                float normalizedDistance = getNormalizedDistance(child);
                // Scale falls by a quarter of the normalized distance; 0.4 gives 0.9, and a
                // centered child keeps 1.
                normalizedDistance = 1 - .25f * normalizedDistance;
                child.setScaleX(normalizedDistance);
                child.setScaleY(normalizedDistance);
            }
        }
    }

    /**
     * Only the first and last adapter positions get a leading or trailing margin equal to the
     * center location, so a one-item list gets both. Every other child gets zero, which also
     * clears margins left on a recycled view. With a width of 1080 the first item starts at 540
     * px.
     */
    private void setMarginsForChild(View view) {
        int count = getLayoutManager().getItemCount();
        int viewPosition = getChildAdapterPosition(view);

        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        if (this.orientation == Orientation.VERTICAL) {
            if (viewPosition == 0) {
                top = getCenterLocation();
            }
            if (viewPosition == count - 1) {
                bottom = getCenterLocation();
            }
        } else {
            if (viewPosition == 0) {
                left = getCenterLocation();
            }
            if (viewPosition == count - 1) {
                right = getCenterLocation();
            }
        }

        // In RTL layouts, marginStart and marginEnd correspond to the right and left margins
        if (this.orientation == Orientation.HORIZONTAL && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ((MarginLayoutParams) view.getLayoutParams()).setMarginStart(left);
            ((MarginLayoutParams) view.getLayoutParams()).setMarginEnd(right);
        }

        // Left and right are swapped for right-to-left children so the margin stays on the leading
        // or trailing side.
        if (ViewCompat.getLayoutDirection(view) == View.LAYOUT_DIRECTION_RTL) {
            ((MarginLayoutParams) view.getLayoutParams()).setMargins(right, top, left, bottom);
        } else {
            ((MarginLayoutParams) view.getLayoutParams()).setMargins(left, top, right, bottom);
        }

        // Apply the new margins unless a layout pass is already running
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && !view.isInLayout()) {
            view.requestLayout();
        }
    }

    @Override
    public void onChildAttachedToWindow(View child) {
        super.onChildAttachedToWindow(child);

        // Only the first child attached while idle triggers the snap; later attachments skip it.
        if (!initialSnapDone) {
            if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                initialSnapDone = true;
                snapToView(getCenterView());
                updateChildLayouts();
            }
        }
    }

    /**
     * Enables or disables scaling during scrolling
     */
    public void setScaleEnabled(boolean scaleEnabled) {
        this.scaleEnabled = scaleEnabled;
    }

    public void scrollByOffset(int offset) {
        if (orientation == Orientation.VERTICAL) {
            super.smoothScrollBy(0, offset);
        } else {
            super.smoothScrollBy(offset, 0);
        }
    }

    /**
     * Refreshes margins and scale, centers the nearest child if it is off center, then reports it.
     */
    public void snapToCenter() {
        updateChildLayouts();
        View centerView = getCenterView();
        if (centerView != null && getNormalizedDistance(centerView) > 0) {
            snapToView(centerView);
        }
        // Notifies the listener even if the selection did not change
        int newSelection = getChildAdapterPosition(centerView);
        if (onViewSelectedListener != null) {
            onViewSelectedListener.onViewSelected(centerView, newSelection);
        }
        selectedPosition = newSelection;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        long currentTime = System.currentTimeMillis();
        // Two events under 20 ms apart while a fling is settling and a drag is reported mark a
        // snap for the next idle state.
        if (settling && scrollState == RecyclerView.SCROLL_STATE_DRAGGING && (currentTime - lastTouchTime < 20)) {
            snapPending = true;
        }
        lastTouchTime = currentTime;

        View tappedView = findChildNearest(orientation == Orientation.VERTICAL ? (int) ev.getY() : (int) ev.getX());

        // An up on an off-center child, with no snap pending, snaps that child and is consumed so
        // the list does not handle the release.
        if (!snapPending && ev.getAction() == MotionEvent.ACTION_UP && tappedView != getCenterView()) {
            snapToView(tappedView);
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    public int getScrollOffset() {
        if (orientation == Orientation.VERTICAL) {
            return computeVerticalScrollOffset();
        } else {
            return computeHorizontalScrollOffset();
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    // Scrolls by the item distance, assuming every item has the size of the first child
    @Override
    public void smoothScrollToPosition(int position) {
        // The distance assumes the selected item is centered. Example: selected 2, target 5, first
        // child 300 px wide gives 900.
        int delta = position - getSelectedPosition();
        View centerView = getChildAt(0);
        int size = layoutHelper.getSize(centerView);
        int offset = delta * size;
        scrollByOffset(offset);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // An event whose nearest child is not the centered one is taken from the children; with no
        // children both lookups are null and it goes to super.
        View nearestChild = findChildNearest(orientation == Orientation.VERTICAL ? (int) ev.getY() : (int) ev.getX());
        if (nearestChild != getCenterView()) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setOnViewSelectedListener(OnViewSelectedListener onViewSelectedListener) {
        this.onViewSelectedListener = onViewSelectedListener;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
        // Each call builds a new AxisHelper and a non-reversed LinearLayoutManager for the new
        // axis.
        this.layoutHelper = new AxisHelper(orientation);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), this.orientation.getLayoutOrientation(), false);
        setLayoutManager(layoutManager);
    }

    private static class AxisHelper {

        private final Orientation orientation;

        public AxisHelper(Orientation orientation) {
            this.orientation = orientation;
        }

        public float getCenter(View child) {
            // getSize(child) / 2 is integer division, so a 301 px child starting at 0 has center
            // 150.
            return getStart(child) + getSize(child) / 2;
        }

        public float getStart(View child) {
            if (orientation == Orientation.VERTICAL) {
                return child.getY();
            } else {
                return child.getX();
            }
        }

        public int getSize(View child) {
            if (orientation == Orientation.VERTICAL) {
                return child.getHeight();
            } else {
                return child.getWidth();
            }
        }

    }

}
