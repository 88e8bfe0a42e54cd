/*
 * A horizontal ruler view that draws one tick for each value in an array and reports the value
 * under a fixed centre indicator. Item i is centred when scrollX equals itemSpacing * i, so the
 * scroll offset is the state that ties drawing, touch handling and listener callbacks together.
 * Touches drag the content through overScrollBy. On release, the view either flings with
 * flingScroller, snaps with snapScroller, or steps toward a tapped tick. computeScroll advances
 * whichever scroller is running, one frame at a time. Spacing and item bounds are rebuilt when the
 * values or the width change.
 */
package com.media.zatashima.studio.view.ruler;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.EdgeEffect;
import android.widget.OverScroller;

import androidx.core.graphics.ColorUtils;

import resources.Colors;
import resources.Dimens;
import resources.Styleable;

import util.Utils;

public class RulerControlsWheel extends View {

    /**
     * onTrackingStarted fires on ACTION_DOWN. onProgressChanged fires on every scroll change and
     * from setSelectedItem. onTrackingStopped fires only from onScrollFinished, after a released
     * drag or a completed flingScroller animation.
     */
    public interface OnProgressChangeListener {
        void onTrackingStarted(float progress);
        void onProgressChanged(float progress);
        void onTrackingStopped(float progress);
    }

    /**
     * Returned by getValueAt whenever values is null or the index falls outside the array, for
     * example while overscrolled past either end.
     */
    private float defaultValue;
    private final Paint mainLinePaint = Utils.createPaint();
    private final Paint tickPaint = Utils.createPaint();
    private final float indicatorLength;
    private final float majorTickLength;
    private final float minorTickLength;
    private final float tickMargin;
    private final int tickStrokeWidth;
    private final int mainColor;
    private final int tickColor;
    private int leftPadding;
    private int rightPadding;
    private int bottomPadding;
    private float itemSpacing;
    /**
     * Drives flings and tap steps. When it completes, onScrollFinished runs, which snaps to the
     * nearest tick and ends tracking.
     */
    private final OverScroller flingScroller;
    /**
     * Animates only the final snap to the nearest tick. Its completion does not call
     * onScrollFinished.
     */
    private final OverScroller snapScroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final int overscrollDistance;
    private EdgeEffect leftEdgeEffect;
    private EdgeEffect rightEdgeEffect;
    /**
     * Last x that a scroller frame applied. Integer.MIN_VALUE means unset, so the next
     * advanceScroll frame seeds it from the new animation's start X.
     */
    private int scrollOrigin;
    private float lastTouchX;
    private boolean dragging;
    /**
     * When true, the next computeScroll call consumes the flag and does not advance any scroller.
     */
    private boolean skipNextScroll;
    /**
     * Number of item cells on each side of the centre. The content width is split into 2 *
     * sideItemCount cells.
     */
    private int sideItemCount = 8;
    private float[] values;
    private boolean scrolling = false;
    /**
     * Index last chosen by setSelectedItem or by snapping. getCurrentProgress and the tracking
     * callbacks read this value rather than the live scroll offset.
     */
    private int selectedIndex;
    private final Rect itemBounds = new Rect();
    private final Rect clipBounds = new Rect();
    private final Rect visibleRect = new Rect();
    private int layoutHeight;
    /**
     * With 1, every second tick is major: positions 0, 2, 4 and so on.
     */
    private int linesBetweenMainDividers = 1;
    private boolean visuallyDisabled = false;
    private VelocityTracker velocityTracker;
    private OnProgressChangeListener listener;

    public RulerControlsWheel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RulerControlsWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setLayerType(LAYER_TYPE_HARDWARE, null);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, Styleable.RulerControlsWheel, defStyle, 0);

        sideItemCount = a.getInt(Styleable.RulerControlsWheel_sideItems, sideItemCount);

        // The indicator stroke is the dimension plus 2 pixels.
        mainLinePaint.setStrokeWidth(getResources().getDimension(Dimens.ruler_indicator_stroke_width) + 2);
        mainColor = a.getColor(Styleable.RulerControlsWheel_indicatorColor, Utils.resolveColor(getContext(), Colors.ruler_indicator));
        mainLinePaint.setColor(mainColor);
        mainLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mainLinePaint.setStrokeCap(Paint.Cap.ROUND);
        mainLinePaint.setStrokeJoin(Paint.Join.ROUND);
        tickStrokeWidth =
                getResources().getDimensionPixelSize(Dimens.ruler_tick_stroke_width);
        majorTickLength =
                getResources().getDimensionPixelSize(Dimens.ruler_major_tick_length);
        minorTickLength =
                getResources().getDimensionPixelSize(Dimens.ruler_minor_tick_length);
        tickMargin =
                getResources().getDimensionPixelSize(Dimens.ruler_tick_margin);
        indicatorLength = getResources().getDimension(Dimens.ruler_indicator_length);

        tickColor = a.getColor(Styleable.RulerControlsWheel_tickColor, Utils.resolveColor(getContext(), Colors.ruler_tick));

        tickPaint.setStrokeWidth(tickStrokeWidth);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);

        flingScroller = new OverScroller(context);
        snapScroller = new OverScroller(context, new DecelerateInterpolator(2.5f));

        final ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        // Flings are capped at one eighth of the system maximum. For example, a limit of 8000 px/s
        // becomes 1000 px/s.
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity() / 8;
        overscrollDistance = vc.getScaledOverscrollDistance();
        scrollOrigin = Integer.MIN_VALUE;

        setValues(values);
        setSideItems(sideItemCount);

        Utils.recycle(a);
    }

    /**
     * Sets the values and recalculates the layout
     */
    public void setValues(float[] values) {
        // The check compares references only, so changing the same array in place does not trigger
        // a new layout.
        if (this.values != values) {
            this.values = values;
            // Before the first layout the width is 0. onSizeChanged computes the spacing again
            // once the real width is known.
            recalculateLayout(getWidth());
            requestLayout();
            invalidate();
        }
    }

    /**
     * Returns the currently set values
     */
    public float[] getValues() {
        return values;
    }

    /**
     * Gets if the ruler is currently being touched or scrolled
     */
    public boolean getIsScrolling() {
        return scrolling;
    }

    /**
     * Sets the default value
     */
    public void setDefaultValue(float defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Gets the current position of the selected item
     */
    public int getSelectedItem() {
        // Derived from the live scroll offset, so it can differ from selectedIndex mid-scroll. For
        // example, scrollX 47 with 20 px spacing rounds 2.35 to index 2.
        return this.pixelToIndex(getScrollX());
    }

    /**
     * Scrolls the ruler so that the item with the given position is on the center.
     *
     * @param itemPosition the position for the item to be on the center
     */
    public void setSelectedItem(int itemPosition) {
        // Jumps without animation. If the scroll actually changes, onScrollChanged also notifies
        // the listener, so it may receive onProgressChanged twice.
        this.selectedIndex = itemPosition;
        scrollToItem(itemPosition);

        if (listener != null) {
            listener.onProgressChanged(getValueAt(this.selectedIndex));
        }

        invalidate();
    }

    /**
     * Sets the amount of items on the sides of the ruler
     *
     * @param items the amount of items to be shown on each side of the ruler
     */
    public void setSideItems(int items) {
        // The count is replaced and the spacing recomputed only when the stored count is positive
        // and differs from the new one.
        if (sideItemCount > 0 && sideItemCount != items) {
            sideItemCount = items;
            recalculateLayout(getWidth());
        }
    }

    /**
     * Sets the lines between main divider lines to be drawn in the ruler
     *
     * @param linesCount lines between main divider lines
     */
    public void setLinesCountBetweenMainDividerLines(int linesCount) {
        // Affects only which ticks drawTick treats as major. Spacing is unchanged.
        linesBetweenMainDividers = linesCount;
        invalidate();
    }

    /**
     * Sets whether the ruler is drawn as disabled
     */
    public void setVisuallyDisabled(boolean disabled) {
        if (disabled != visuallyDisabled) {
            visuallyDisabled = disabled;
            invalidate();
        }
    }

    /**
     * Rounds the current offset to an item index and clamps it at the low end. It then animates to
     * index * itemSpacing over 800 ms. For example, scrollX 47 with 20 px spacing gives index 2, a
     * target of 40 and dx -7.
     */
    private void smoothScrollToNearestIndex() {
        int currentScrollX = getScrollX();
        int index = pixelToIndex(currentScrollX);
        if (index < 0) {
            index = 0;
        } else if (index > values.length) {
            index = values.length;
        }

        selectedIndex = index;

        final int newScrollX = (int) (itemSpacing * index);
        final int dx = newScrollX - currentScrollX;
        // Reset so advanceScroll measures frames from this animation's start X instead of a stale
        // fling position.
        scrollOrigin = Integer.MIN_VALUE;

        final int duration = 800;
        snapScroller.startScroll(currentScrollX, 0, dx, 0, duration);

        invalidate();
    }

    private void recalculateLayout(int width) {
        if (values == null) {
            // Nothing to do
            return;
        }

        // Example: a width of 340 with 10 px padding on each side and 8 side items gives 320 / 16
        // = 20 px spacing.
        itemSpacing = (float)(width - getPaddingLeft() - getPaddingRight()) / (sideItemCount * 2);

        // One cell wide and tall enough for two major tick lengths plus margin, stroke and bottom
        // padding. onDraw clips each tick to it, and drawIndicator uses its height.
        itemBounds.set(0, 0, Math.round(itemSpacing),
            Math.round(majorTickLength * 2 + tickMargin + tickStrokeWidth + getPaddingBottom()));
        // Reapplies the selected index with the new spacing, so the same item stays centred after
        // a resize.
        scrollToItem(this.selectedIndex);
    }

    /**
     * Calculates the current position of the scroller and invalidates the view.
     */
    private void advanceScroll() {
        try {
            // A running fling takes priority. The snap scroller is advanced only once the fling
            // has finished.
            final OverScroller scroller = flingScroller.isFinished() ? snapScroller : flingScroller;
            if (scroller.isFinished()) {
                return;
            }

            boolean keepGoing = scroller.computeScrollOffset();
            if (keepGoing) {
                final int range = getScrollRange();
                final int newX = scroller.getCurrX();

                if (scrollOrigin == Integer.MIN_VALUE) {
                    scrollOrigin = scroller.getStartX();
                }

                // Edge glows absorb the current velocity only on the frame that crosses from
                // inside the range to beyond 0 or beyond the range.
                if (scrollOrigin >= 0 && newX < 0) {
                    leftEdgeEffect.onAbsorb((int) scroller.getCurrVelocity());
                } else if (scrollOrigin <= range && newX > range) {
                    rightEdgeEffect.onAbsorb((int) scroller.getCurrVelocity());
                }

                // Applies the change since the last frame. overScrollBy allows up to
                // overscrollDistance past either end and hands the result to onOverScrolled.
                overScrollBy(newX - scrollOrigin, 0, scrollOrigin, getScrollY(),
                    getScrollRange(), 0, overscrollDistance, 0, false);

                scrollOrigin = newX;

                // Only a finished fling reaches onScrollFinished, which then starts the snap.
                if (scroller.isFinished()) {
                    onScrollerFinished(scroller);
                }

                // The next frame calls computeScroll again, so the animation keeps running until
                // computeScrollOffset returns false.
                postInvalidate();
            }
        } catch (Exception e) {
            Utils.handleException(e);
        }
    }

    @Override
    public void computeScroll() {
        if (skipNextScroll) {
            skipNextScroll = false;
            return;
        }

        advanceScroll();
    }

    /**
     * Returns the max scroll amount for the ruler
     */
    private int getScrollRange() {
        if (values == null || values.length == 0) {
            return 0;
        }

        // The last item is centred at itemSpacing * (length - 1). For example, 11 values at 20 px
        // spacing give a range of 200.
        return Math.max(0, (int) (itemSpacing * (values.length - 1)));
    }

    /**
     * Keeps an offset within [0, scroll range]. Requires values to be non-null.
     */
    private int clampScrollX(int scrollX) {
        if (scrollX < 0) {
            scrollX = 0;
        } else if (scrollX > itemSpacing * (values.length - 1)) {
            scrollX = (int) (itemSpacing * (values.length - 1));
        }
        return scrollX;
    }

    private int pixelToIndex(int x) {
        // Math.round rounds halves upward. For example, 30 / 20 = 1.5 gives index 2.
        return Math.round(x / itemSpacing);
    }

    private int xToIndex(float x) {
        // Rounds to the nearest item, since each item is centred on its cell's left edge.
        return Math.round((x - getPaddingLeft()) / itemSpacing);
    }

    /**
     * Returns the part of delta that stays in range. For example, at scrollX 180 with a range of
     * 200, a delta of 60 clamps 240 to 200 and returns 20.
     */
    private int clampScrollDelta(int delta) {
        int currentScrollX = getScrollX();
        int testValue = delta + currentScrollX;
        int bouncedValue = clampScrollX(testValue);
        return bouncedValue - currentScrollX;
    }

    private int applyDisabledAlpha(int color) {
        // An alpha of 76 out of 255 is roughly 30% opacity.
        return visuallyDisabled ? ColorUtils.setAlphaComponent(color, 76) : color;
    }

    /**
     * Runs after the canvas is restored, so the clip bounds cover the whole visible view. Its
     * centre follows scrollX, which keeps the line at the view's middle. The line runs upward by
     * indicatorLength from the top + item height + majorTickLength.
     */
    private void drawIndicator(Canvas canvas) {
        canvas.getClipBounds(clipBounds);
        float x =
                clipBounds.top + itemBounds.height() + majorTickLength;
        mainLinePaint.setColor(applyDisabledAlpha(mainColor));
        float xStart = clipBounds.exactCenterX();
        canvas.drawLine(xStart, x, xStart, x - indicatorLength, mainLinePaint);
    }

    /**
     * clipBounds here still holds the per-item clip set by onDraw, so its centre is the tick's x.
     * lineStopX is the lower y end of the line and lineY its length.
     */
    private void drawTick(Canvas canvas, int position) {
        float itemMiddleX = clipBounds.exactCenterX();
        float lineStopX;
        float lineY;
        if (position % (linesBetweenMainDividers + 1) == 0) {
            tickPaint.setColor(applyDisabledAlpha(tickColor));
            tickPaint.setStrokeWidth(tickStrokeWidth);
            // Major ticks end at bottom - tickMargin - bottomPadding and rise majorTickLength.
            lineStopX = clipBounds.bottom - tickMargin - bottomPadding;
            lineY = majorTickLength;
        } else {
            // Minor ticks end higher by (major - minor) and rise minorTickLength. Their top end
            // therefore matches the major ticks' top, and they are shorter from below.
            float lineStartX = clipBounds.bottom - this.tickMargin - (majorTickLength - minorTickLength);
            tickPaint.setColor(applyDisabledAlpha(tickColor));
            tickPaint.setStrokeWidth(this.tickStrokeWidth);
            lineStopX = lineStartX - bottomPadding;
            lineY = minorTickLength;
        }
        canvas.drawLine(itemMiddleX, lineStopX, itemMiddleX, lineStopX - lineY, tickPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int restoreCount = canvas.getSaveCount();
        // Saved so the padding clip below does not affect drawIndicator after the restore.
        canvas.save();

        canvas.getClipBounds(clipBounds);
        clipBounds.set(clipBounds.left + leftPadding, clipBounds.top, clipBounds.right - rightPadding, clipBounds.bottom);
        canvas.clipRect(clipBounds);

        if (values != null) {
            // Cell i starts half a cell left of its tick, so tick i sits at leftPadding +
            // itemSpacing * (sideItemCount + i). For example, with 10 px padding, 20 px spacing
            // and 8 side items, tick 0 is at 170, the centre of a 340 px view at scrollX 0.
            float offsetX = leftPadding - itemSpacing / 2 + itemSpacing * sideItemCount;
            // Bottom-aligns each cell just above the bottom padding.
            int offsetY = layoutHeight - bottomPadding - itemBounds.height();

            for (int i = 0; i < values.length; i++) {
                float itemX = offsetX + i * itemSpacing;

                final int itemRestoreCount = canvas.getSaveCount();

                canvas.save();
                canvas.translate(itemX, offsetY);
                canvas.clipRect(itemBounds);
                // Check the clip bounds to see if the tick is visible.
                canvas.getClipBounds(clipBounds);
                visibleRect.set(clipBounds);
                // Add some slop to the visible rect so ticks that are really close still get drawn.
                visibleRect.inset(-2, -2);
                // After clipping, the bounds shrink for cells partly outside the view. Only cells
                // fully visible within a 2 px slop are drawn.
                if (visibleRect.contains(itemBounds)) {
                    drawTick(canvas, i);
                }
                canvas.restoreToCount(itemRestoreCount);
            }
        }
        canvas.restoreToCount(restoreCount);

        // draw indicator last so it overlaps ticks
        drawIndicator(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Cached for onDraw and drawTick, which read these values on every frame.
        leftPadding = getPaddingLeft();
        rightPadding = getPaddingRight();
        bottomPadding = getPaddingBottom();
        layoutHeight = bottom - top;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size;
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        // Width is always taken from the spec. An unconstrained height becomes top padding + major
        // tick length + bottom padding, capped by the spec size under AT_MOST.
        if (heightSpecMode != MeasureSpec.EXACTLY) {
            int desired = (int) (getPaddingTop() + majorTickLength + getPaddingBottom());

            if (heightSpecMode == MeasureSpec.AT_MOST) {
                size = Math.min(heightSpecSize, desired);
            } else {
                size = desired;
            }

            heightSpecSize = size;
        }
        setMeasuredDimension(widthSpecSize, heightSpecSize);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // Applies the offset directly. If it was clamped during a fling, the fling springs back
        // into [0, scroll range].
        super.scrollTo(scrollX, scrollY);
        if (flingScroller != null && !flingScroller.isFinished() && clampedX) {
            flingScroller.springBack(scrollX, scrollY, 0,
                    getScrollRange() , 0, 0);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Reports the value under the indicator on every scroll change. Overscrolled offsets map
        // to out-of-range indexes and report defaultValue.
        try {
            if (listener != null) {
                int newIndex = pixelToIndex(getScrollX());
                listener.onProgressChanged(getValueAt(newIndex));
            }
        } catch (Exception e) {
            Utils.handleException(e);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        recalculateLayout(w);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            // Disabled views let the event pass on. setVisuallyDisabled only changes colours and
            // does not block touches.
            if (!isEnabled()) {
                return false;
            }

            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }
            velocityTracker.addMovement(ev);

            final int action = ev.getActionMasked();

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    scrolling = true;
                    // Interrupting a running animation leaves dragging as it was. After a fling,
                    // dragging is still true, so movement resumes at once without a new slop
                    // check. dragging is reset only when the view is idle.
                    if (!snapScroller.isFinished()) {
                        snapScroller.forceFinished(true);
                    } else if (!flingScroller.isFinished()) {
                        flingScroller.forceFinished(true);
                    } else {
                        dragging = false;
                    }
                    lastTouchX = ev.getX();
                    invalidate();
                    if (listener != null) {
                       listener.onTrackingStarted(getValueAt(selectedIndex));
                    }
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    scrolling = true;
                    final float x = ev.getX();
                    // Positive when the finger moves left, which increases scrollX.
                    int deltaX = (int) (lastTouchX - x);
                    // A drag starts once movement exceeds touch slop and there is at least one
                    // value. The crossing delta is zeroed so the content does not jump by the
                    // slop, and the parent is stopped from intercepting.
                    if (!dragging && (Math.abs(deltaX) > touchSlop && values != null ? values.length > 0 : false)) {
                        // squash the scroll to acknowledge this is a drag now
                        deltaX = 0;
                        dragging = true;
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }

                    if (dragging) {
                        final int range = getScrollRange();
                        // A true return means the scroll hit its clamp. Clearing the tracker then
                        // prevents a fling on release at an edge.
                        if (overScrollBy(deltaX, 0, getScrollX(), 0, range,
                                0, overscrollDistance, 0, true)) {
                            velocityTracker.clear();
                        }

                        // The pull is a fraction of the view width. Pulling one edge releases the
                        // opposite glow.
                        final float newX = getScrollX() + deltaX;
                        if (newX < 0) {
                            leftEdgeEffect.onPull((float) deltaX / getWidth());
                            if (!rightEdgeEffect.isFinished()) {
                                rightEdgeEffect.onRelease();
                            }
                        } else if (newX > range) {
                            rightEdgeEffect.onPull((float) deltaX / getWidth());
                            if (!leftEdgeEffect.isFinished()) {
                                leftEdgeEffect.onRelease();
                            }
                        }

                        // Updated only while dragging, so moves before the slop is crossed keep
                        // measuring from the down position.
                        lastTouchX = x;
                        invalidate();
                    }
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    scrolling = false;
                    final VelocityTracker velocityTracker = this.velocityTracker;
                    // Velocity is in pixels per second, capped at maxFlingVelocity.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    final int initialVelocity = (int) velocityTracker.getXVelocity();

                    // A fling needs an active drag and a speed above the system minimum. A slow
                    // drag or a tap falls through to settling.
                    if (dragging && Math.abs(initialVelocity) > minFlingVelocity) {
                        fling(initialVelocity);
                    } else if (values != null) {
                        // Not a fling: settle after a drag, otherwise handle this as a tap
                        final float x = ev.getX();

                        if (dragging) {
                            onScrollFinished();
                        } else {
                            // Taps are measured in item cells from the left padding, relative to
                            // the centre cell. With 320 px of content, 8 side items and 20 px
                            // spacing, a tap at x = 245 gives 12 - 8 = 4 items to the right; a tap
                            // in the centre cell gives 0 and only settles.
                            final int index = xToIndex(x) - sideItemCount;

                            if (index == 0) {
                                settleOnNearestIndex();
                            } else {
                                scrollByItems(index);
                            }
                        }
                    }
                    // Released on each up event. The next ACTION_DOWN obtains a new tracker.
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                    if (leftEdgeEffect != null) {
                        leftEdgeEffect.onRelease();
                        rightEdgeEffect.onRelease();
                    }
                    scrolling = false;
                    invalidate();
                    if (leftEdgeEffect != null) {
                        leftEdgeEffect.onRelease();
                        rightEdgeEffect.onRelease();
                    }
                    break;
                }

                case MotionEvent.ACTION_CANCEL: {
                    scrolling = false;
                    invalidate();
                    if (leftEdgeEffect != null) {
                        leftEdgeEffect.onRelease();
                        rightEdgeEffect.onRelease();
                    }
                    break;
                }
            }
        } catch(Exception e) {
            Utils.handleException(e);
        }
        return true;
    }

    @Override
    public void setOverScrollMode(int mode) {
        // Edge effects exist only when overscroll is allowed. The touch and scroll paths call them
        // directly once the content goes past either end.
        if (mode != OVER_SCROLL_NEVER) {
            final Context context = getContext();
            leftEdgeEffect = new EdgeEffect(context);
            rightEdgeEffect = new EdgeEffect(context);
        } else {
            leftEdgeEffect = rightEdgeEffect = null;
        }
        super.setOverScrollMode(mode);
    }

    private void onScrollFinished() {
        // The snap sets selectedIndex to the target index at once, so onTrackingStopped reports
        // the final value before the animation ends.
        smoothScrollToNearestIndex();
        dragging = false;
        if (listener != null) {
            listener.onTrackingStopped(getValueAt(selectedIndex));
        }
    }

    private void fling(int velocityX) {
        scrollOrigin = Integer.MIN_VALUE;
        // Velocity is negated because a rightward swipe must reduce scrollX. The fling may
        // overshoot by half the view width before springing back into [0, range].
        flingScroller.fling(getScrollX(), getScrollY(), -velocityX, 0, 0,
                (int) (itemSpacing * (values.length -1)), 0, 0, getWidth() / 2, 0);
        invalidate();
    }

    private void onScrollerFinished(OverScroller scroller) {
        // Snap completions are ignored here, since a snap is itself the last step.
        if (scroller == flingScroller) {
            onScrollFinished();
        }
    }

    private void scrollToItem(int itemPosition) {
        // Before the first layout itemSpacing is 0, so this scrolls to 0 whatever the index.
        scrollTo((int) (itemSpacing * itemPosition), 0);
    }

    private void settleOnNearestIndex() {
        smoothScrollToNearestIndex();
    }

    private void scrollByItems(int numItems) {
        // For example, 4 items at 20 px spacing is 80 px, trimmed by clampScrollDelta to stay
        // within range. flingScroller animates it with its default duration, and its end triggers
        // onScrollFinished and a snap.
        int dx = clampScrollDelta((int) (numItems * itemSpacing));
        scrollOrigin = Integer.MIN_VALUE;
        flingScroller.startScroll(getScrollX(), 0, dx, 0);
        invalidate();
    }

    private float getValueAt(int index) {
        if (values != null && index >= 0 && index < values.length) {
            return values[index];
        } else {
            return defaultValue;
        }
    }

    /**
     * Gets the current value of the ruler
     */
    public float getCurrentProgress() {
        try {
            // Uses selectedIndex, not the live offset, so mid-drag it returns the last settled
            // value.
            return getValueAt(selectedIndex);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Registers the listener callbacks for the ruler
     * @param listener the listener that will receive the callbacks
     */
    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }
}
