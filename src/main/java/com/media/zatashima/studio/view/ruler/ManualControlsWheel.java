/*
 * A horizontal ruler picker: each value gets one tick in a fixed-width slot, the ticks scroll
 * sideways under a fixed center indicator, and the value whose tick is centered is the selection.
 * The scroll X maps to an index as round(scrollX / itemWidth). So index 0 is centered at scrollX 0
 * and the last index at getScrollRange(). Touch drags move the content through overScrollBy, fast
 * releases start flingScroller, and drag ends or finished flings snap through snapScroller.
 * computeScroll advances whichever scroller is running. The selected text is parsed as a float and
 * sent to a ProgressListener when a touch starts, while scrolling and when scrolling ends. Saved
 * state keeps only the committed index.
 */
package com.media.zatashima.studio.view.ruler;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.EdgeEffect;
import android.widget.OverScroller;

import androidx.core.graphics.ColorUtils;

import com.media.zatashima.studio.AttrIds;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.utils.AppUtils;

import java.util.Arrays;

/**
 * Ticks are drawn sideItems slots to the right of the content origin, so scrolling by k *
 * itemWidth centers tick k. For example, width 400 with no padding and sideItems 8 gives itemWidth
 * 25, and 11 values give a scroll range of 250.
 */
public class ManualControlsWheel extends View {

    public ManualControlsWheel(Context context, final AttributeSet set) {
        this(context, set, 0);
    }

    public ManualControlsWheel(Context context, final AttributeSet set, final int defStyle) {
        super(context, set, defStyle);

        // Styleable entries are read by index from AttrIds.MANUAL_CONTROLS_WHEEL. When an entry is
        // absent, the current field value or a resource color is used instead.
        final TypedArray a = context.getTheme().obtainStyledAttributes(set, AttrIds.MANUAL_CONTROLS_WHEEL, defStyle, 0);
        // sideItems keeps its field default of 8 when the attribute is absent.
        sideItems = a.getInt(7, sideItems);
        boolean showOnlyValues = a.getBoolean(6, false);

        hintColor = getResources().getColor(R.color.edit_hint);

        // Init indicator values and paint
        trianglePaint = new Paint();
        triangleStroke = getResources().getDimension(R.dimen.manual_controls_wheel_triangle_stroke);
        trianglePaint.setStrokeWidth(triangleStroke);
        activeColor = a.getColor(8, getResources().getColor(R.color.active_color));
        trianglePaint.setColor(activeColor);
        trianglePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        trianglePaint.setAntiAlias(true);
        trianglePaint.setStrokeCap(Paint.Cap.ROUND);
        trianglePaint.setStrokeJoin(Paint.Join.ROUND);

        // Init ruler values and paint
        lineStroke = getResources().getDimensionPixelSize(R.dimen.manual_controls_wheel_line_stroke);
        longLineHeight = getResources().getDimensionPixelSize(R.dimen.manual_controls_wheel_long_line_height);
        shortLineHeight = getResources().getDimensionPixelSize(R.dimen.manual_controls_wheel_short_line_height);
        lineMargin = getResources().getDimensionPixelSize(R.dimen.manual_controls_wheel_line_margin);
        triangleBaseSize = getResources().getDimension(R.dimen.manual_controls_wheel_triangle_base_size);
        triangleHeight = getResources().getDimension(R.dimen.manual_controls_wheel_triangle_height);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);

        // Use primary color for main dash lines but use the color supplied by the user through attributes if it is defined
        lineColor = a.getColor(2, getResources().getColor(R.color.colorPrimary));
        selectedLineColor = a.getColor(2, getResources().getColor(R.color.colorPrimary));
        linePaint.setStrokeWidth(lineStroke);
        linePaint.setStrokeCap(Paint.Cap.ROUND);

        // Save the corrected value for default number of items to show on either side of within the ruler
        int tempNumItems = sideItems;

        // flingScroller runs flings and tap-driven smooth scrolls, and its end triggers
        // commitSelection. snapScroller runs the 800 ms decelerating alignment onto a tick.
        flingScroller = new OverScroller(context);
        snapScroller = new OverScroller(context, new DecelerateInterpolator(2.5f));

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        // The maximum fling velocity is set as a fraction of the value provided by ViewConfiguration
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity() / 6;

        overscrollDistance = configuration.getScaledOverscrollDistance();

        // Integer.MIN_VALUE marks that no scroller step has been taken yet. continueScroll then
        // replaces it with the scroller's start X.
        lastFlingStartX = Integer.MIN_VALUE;

        // The values field is still null here, so this resolves to the CharSequence[] overload.
        // applyValues then only sets label to empty and does no layout.
        setValues(values);
        // setSideItems must run before setShowOnlyValues, because it copies the attribute count
        // into defaultSideItems. setShowOnlyValues then derives sideItems from that copy; with the
        // order reversed it would start from the default of 1.
        setSideItems(tempNumItems);
        setShowOnlyValues(showOnlyValues);

        a.recycle();
    }

    /**
     * The arrays are compared by reference, so only a different array triggers relayout. Editing
     * the current array in place does not refresh the ruler. Before the first layout getWidth() is
     * 0, and the usable slot width is set later by onSizeChanged.
     */
    public void applyValues(CharSequence[] text, String label) {
        if (this.label != label) {
            this.label = label;
        }
        if (values != text) {
            this.values = text;
            updateLayout(getWidth());
            requestLayout();
            invalidate();
        }
    }

    /**
     * In onDraw every (linesCount + 1)th tick is drawn as a divider. With the default of 1, ticks
     * 0, 2, 4 and so on are dividers.
     */
    public void setLinesCountBetweenMainDividerLines(int linesCount) {
        this.linesBetweenDividers = linesCount;
        invalidate();
    }

    public void setOnProgressChangeListener(final ProgressListener onProgressChangeListener_) {
        this.progressListener = onProgressChangeListener_;
    }

    /**
     * Edge effects exist only while over-scroll is allowed. With OVER_SCROLL_NEVER both fields
     * become null, and the release calls in onTouchEvent check for that.
     */
    @Override
    public void setOverScrollMode(int mode) {
        if (mode != OVER_SCROLL_NEVER) {
            final Context context = getContext();
            leftEdgeEffect = new EdgeEffect(context);
            rightEdgeEffect = new EdgeEffect(context);
        } else {
            leftEdgeEffect = rightEdgeEffect = null;
        }
        super.setOverScrollMode(mode);
    }

    /**
     * The index is neither checked nor clamped, and the view scrolls to it at once without
     * animation. If the text is not numeric, values is null or the index is out of range, the
     * exception is caught and the listener receives 30.
     */
    public void setSelectedItem(int index) {

        selectedIndex = index;
        scrollToIndex(selectedIndex);
        if (progressListener != null) {
            float value;
            try {
                value = Float.parseFloat(values[selectedIndex].toString());
            } catch (Exception e) {
                value = 30;
            }
            progressListener.onProgressChanged(value);
        }

        invalidate();
    }

    /**
     * Integer halving of the saved count gives 4 side items for a default of 8. The slot width is
     * then recomputed, so each item becomes twice as wide.
     */
    public void setShowOnlyValues(boolean showOnlyValues) {
        this.showOnlyValues = showOnlyValues;
        sideItems = (showOnlyValues) ? (defaultSideItems / 2) : defaultSideItems;
        updateLayout(getWidth());
    }

    /**
     * Used to determine the displayed items to either sides of the center item
     */
    public void setSideItems(int count) {
        if (sideItems < 0)
            return;
        if (sideItems != count) {
            sideItems = count;
            updateLayout(getWidth());
        }
        // The accepted count is saved here so setShowOnlyValues can later halve it or restore it.
        defaultSideItems = sideItems;
    }

    // Allow/disallow updating value during scrolling
    public void setUpdateValueDuringScrolling(boolean doUpdate) {
        this.updateValueDuringScrolling = doUpdate;
    }

    // Set the values of the ruler from a series of floating point numbers
    public void setValues(float[] values) {
        // Arrays.toString gives text such as "[1.5, 2.0]". The brackets are stripped and the rest
        // is split on commas, giving {"1.5", "2.0"}. An empty array becomes a single empty string,
        // which fails to parse and reports 30.
        applyValues(Arrays.toString(values).replaceAll("[\\[\\]]", "").split("\\s*,\\s*"), "");
    }

    // Set the values of the ruler from a series of integers
    public void setValues(int[] values) {
        // {10, 20} becomes "[10, 20]", which becomes {"10", "20"}.
        applyValues(Arrays.toString(values).replaceAll("[\\[\\]]", "").split("\\s*,\\s*"), "");
    }

    // Set values of the ruler from a character sequence
    public void setValues(CharSequence[] values) {
        applyValues(values, "");
    }

    /**
     * Only drawing changes, through applyDisabledTint; touch handling still follows isEnabled().
     */
    public void setVisuallyDisabled(boolean disabled) {
        if (disabled != visuallyDisabled) {
            visuallyDisabled = disabled;
            invalidate();
        }
    }

    // Value selection and initial layout
    private void animateToSelected() {
        final int currentX = getScrollX();
        // Example: itemWidth 25 and scrollX 63 give round(2.52) = 3, a target X of 75 and a deltaX
        // of 12 for the snap animation.
        int currentValueIndex = pixelToIndex(currentX);

        // Clamp the value index
        if (currentValueIndex < 0) {
            currentValueIndex = 0;
        } else if (currentValueIndex > values.length - 1) {
            currentValueIndex = values.length - 1;
        }
        // selectedIndex is set before the animation runs, so callers such as commitSelection can
        // read the final value at once.
        selectedIndex = currentValueIndex;

        final int selectedX = (int) ((itemWidth * currentValueIndex));
        final int deltaX = selectedX - currentX;
        // The sentinel is reset so continueScroll measures the first step from the snap scroller's
        // own start X.
        lastFlingStartX = Integer.MIN_VALUE;
        snapScroller.startScroll(currentX, 0, deltaX, 0, 800);

        invalidate();
    }

    /**
     * Update the ruler layout for the given view width
     */
    private void updateLayout(final int width) {
        if (values == null) {
            return;
        }

        // The content width is split into 2 * sideItems slots, so sideItems slots fit on each side
        // of the center. wheelBounds is one slot wide and tall enough for two long lines plus
        // margin, stroke and bottom padding.
        itemWidth = ((float) (width - getPaddingLeft() - getPaddingRight()) / (sideItems * 2));
        wheelBounds = new RectF(0, 0, Math.round(itemWidth),
                Math.round(longLineHeight * 2 + lineMargin + lineStroke + getPaddingBottom()));

        // The selected item is re-centered because a new slot width changes its pixel position.
        scrollToIndex(selectedIndex);
    }

    private void continueScroll() {
        try {
            // The fling scroller takes priority while it runs; otherwise the snap animation is
            // advanced.
            final OverScroller scroller = flingScroller.isFinished() ? snapScroller : flingScroller;
            if (scroller.isFinished()) {
                return;
            }

            if (scroller.computeScrollOffset()) {
                final int currentX = scroller.getCurrX();
                if (lastFlingStartX == Integer.MIN_VALUE) {
                    lastFlingStartX = scroller.getStartX();
                }

                final int range = getScrollRange();

                // A scroller crossing from inside the range to beyond an end passes its speed to
                // that end's glow. For example, a start of 10 and a current X of -5 trigger the
                // left glow.
                if (lastFlingStartX >= 0 && currentX < 0) {
                    leftEdgeEffect.onAbsorb((int) scroller.getCurrVelocity());
                } else if (lastFlingStartX <= range && currentX > range) {
                    rightEdgeEffect.onAbsorb((int) scroller.getCurrVelocity());
                }

                // Each step moves by the distance since the last step, with lastFlingStartX
                // standing in for the current scroll X. overScrollBy allows overscrollDistance
                // past either end and applies the result through onOverScrolled.
                overScrollBy(currentX - lastFlingStartX, 0, lastFlingStartX, getScrollY(), getScrollRange(), 0, overscrollDistance, 0, false);

                lastFlingStartX = currentX;
                // A finished fling leads to commitSelection, which starts the snap. A finished
                // snap ends the chain.
                if (scroller.isFinished()) {
                    onScrollerFinished(scroller);
                }
                // Each frame schedules another redraw, and therefore another computeScroll, until
                // the scroller finishes.
                postInvalidate();
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Draw the center indicator
     */
    private void drawIndicator(Canvas canvas) {
        // The clip bounds are in scrolled content coordinates, so their center follows the visible
        // center of the view.
        canvas.getClipBounds(clipRect);

        // Calculate the vertical position of the tip of the indicator
        final float triTipY = clipRect.top + wheelBounds.height() + longLineHeight;
        // Set the indicator color and style
        trianglePaint.setColor(applyDisabledTint(activeColor));
        // The stroke is drawn 2 px wider than the dimension. A vertical line of triangleHeight
        // length then rises from triTipY.
        trianglePaint.setStrokeWidth(triangleStroke + 2);

        // Draw the indicator over the ruler
        canvas.drawLine(clipRect.exactCenterX(), triTipY, clipRect.exactCenterX(), triTipY - triangleHeight, trianglePaint);
    }

    /**
     * Draws a tick line for ruler using supplied values as well as  whether the current tick corresponds to a label value
     */
    private void drawTick(Canvas canvas, int tickIndex, boolean clipped, boolean selected) {
        // clipped is true only when the whole slot survived the current clip. Ticks whose slot
        // crosses the visible edge are not drawn.
        if (clipped) {
            float lineDiff = longLineHeight - shortLineHeight;
            // Don't draw the tick if it lies outside of drawable canvas area
            final float tickCenter = clipRect.exactCenterX();
            final float tickStart;
            final float tickEnd;
            // Set the style of the ticks
            if (showOnlyValues || tickIndex % (linesBetweenDividers + 1) == 0) {
                linePaint.setColor(applyDisabledTint((selected) ? selectedLineColor : lineColor));
                linePaint.setStrokeWidth(lineStroke);
                tickStart = clipRect.bottom - lineMargin - getPaddingBottom();
                tickEnd = clipRect.bottom - lineMargin;
                lineDiff = longLineHeight;
            } else {
                linePaint.setColor(applyDisabledTint((selected) ? selectedLineColor : lineColor));
                linePaint.setStrokeWidth(lineStroke);
                tickStart = clipRect.bottom - lineMargin - lineDiff - getPaddingBottom();
                tickEnd = clipRect.bottom - lineMargin - shortLineHeight;
            }

            canvas.drawLine(tickCenter, tickStart, tickCenter, tickEnd - lineDiff - getPaddingBottom(), linePaint);
        }
    }

    /**
     * By the time onScrollEnd fires, animateToSelected has already set selectedIndex to the snap
     * target, so the listener gets the final value while the animation is still running.
     */
    private void commitSelection() {
        animateToSelected();

        ignoreNextScroll = false;
        if (progressListener != null) {
            float value;
            try {
                value = Float.parseFloat(values[selectedIndex].toString());
            } catch (Exception e) {
                value = 30;
            }
            progressListener.onScrollEnd(value);
        }
    }

    private void fling(final int velocity) {
        lastFlingStartX = Integer.MIN_VALUE;
        // The velocity is negated because a rightward finger motion (positive velocity) must lower
        // scrollX. The fling is bounded to 0..(n-1)*itemWidth, with up to half the view width of
        // overshoot.
        flingScroller.fling(getScrollX(), getScrollY(), -velocity, 0, 0, (int) (itemWidth * (values.length - 1)), 0, 0, getWidth() / 2, 0);
        invalidate();
    }

    /**
     * @return The maximum amount that that can be scrolled within the ruler
     */
    private int getScrollRange() {
        // A null or empty array gives 0. Otherwise the range is the offset that centers the last
        // item, for example 25 * 10 = 250 for 11 values.
        if (values == null || values.length == 0)
            return 0;
        return Math.max(0, (int) (itemWidth * (values.length - 1)));
    }

    // Clamp a scroll position to the ruler range
    private int clampScroll(int scroll) {
        // This assumes values is non-null and keeps the scroll within 0..(n-1)*itemWidth.
        if (scroll < 0) {
            scroll = 0;
        } else if (scroll > (itemWidth * (values.length - 1))) {
            scroll = (int) (itemWidth * (values.length - 1));
        }

        return scroll;
    }

    public CharSequence[] getValues() {
        return values;
    }

    /**
     * @return The index of the center item in the ruler
     */
    public int getSelectedItem() {
        // The result comes from the live scroll and is not clamped, so mid-animation or overscroll
        // it can differ from the committed index. For example, scrollX -20 with itemWidth 25 gives
        // round(-0.8) = -1.
        return pixelToIndex(getScrollX());
    }

    public boolean getIsScrolling() {
        return isScrolling;
    }

    /**
     * This reads the last committed index, not the live scroll position, and falls back to 30 when
     * parsing fails.
     */
    public float getCurrentProgress() {
        float value;
        try {
            value = Float.parseFloat(values[selectedIndex].toString());
        } catch (Exception e) {
            value = 30;
        }
        return value;
    }

    /**
     * Convert pixels to tick items in the ruler
     *
     * @param pixelModulo Number of pixels to convert
     * @return Number of item ticks along the ruler
     */
    private int pixelToIndex(final int pixelModulo) {
        // Math.round chooses the nearest slot. With itemWidth 25, 37 px gives 1 and 38 px gives 2.
        return Math.round(pixelModulo / itemWidth);
    }

    /**
     * Convert a touch event to the corresponding item ticks within the ruler
     *
     * @param touchX X coordinate of the touch
     */
    private int touchToIndex(final float touchX) {
        // This locates the tick under a touch in content space. With sideItems 8, itemWidth 25, no
        // padding and scrollX 0, touchX 230 gives (int)(230 - 212.5) = 17 and round(0.68) = 1.
        return pixelToIndex((int) (getScrollX() - getPaddingLeft() - (itemWidth * (0.5f + sideItems)) + touchX));
    }

    private int viewXToIndex(final float x) {
        // Rounds to the nearest slot boundary, since each tick sits on the left edge of its slot.
        return Math.round((x - getPaddingLeft()) / itemWidth);
    }

    /**
     * This returns only the part of the move that stays in range. For example, scrollX 240, range
     * 250 and deltaX 50 give 10.
     */
    private int clampScrollDelta(final int deltaX) {
        final int x = getScrollX();
        return clampScroll(x + deltaX) - x;
    }

    private int applyDisabledTint(int color) {
        // Alpha 76 out of 255 draws the color at about 30% opacity.
        return visuallyDisabled ? ColorUtils.setAlphaComponent(color, 76) : color;
    }

    private void onScrollerFinished(OverScroller scroller) {
        // Only the end of flingScroller commits a selection. When snapScroller ends, nothing more
        // happens.
        if (scroller == flingScroller) {
            commitSelection();
        }
    }

    private void scrollToIndex(int index) {
        // The jump is immediate, and onScrollChanged fires for it.
        scrollTo((int) (itemWidth * index), 0);
    }

    private void snapToCenter() {
        animateToSelected();
    }

    private void smoothScrollToIndex(int deltaIndex) {
        // The step is clamped so a tap near an end never scrolls past the first or last item. It
        // runs on flingScroller, so its end commits and snaps like a fling.
        final int delta = clampScrollDelta((int) (itemWidth * deltaIndex));
        lastFlingStartX = Integer.MIN_VALUE;
        flingScroller.startScroll(getScrollX(), 0, delta, 0);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // When the flag is set, one frame is skipped and the flag is cleared.
        if (ignoreNextScroll) {
            ignoreNextScroll = false;
        } else {
            continueScroll();
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        canvas.getClipBounds(clipRect);

        int count = canvas.getSaveCount();
        canvas.save();
        canvas.getClipBounds(clipRect);
        // Clipping to the padded area keeps ticks out of the horizontal padding.
        clipRect.set(clipRect.left + getPaddingLeft(), clipRect.top + 0, clipRect.right - getPaddingRight(), clipRect.bottom);
        canvas.clipRect(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom);
        //DRAW RULER
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                int count2 = canvas.getSaveCount();
                canvas.save();
                //Calculate position of the ruler line
                canvas.translate((getPaddingLeft() - itemWidth / 2) + (sideItems * itemWidth) + (itemWidth * i), getHeight() - getPaddingBottom() - wheelBounds.height());
                canvas.getClipBounds(clipRect);
                canvas.clipRect(wheelBounds);
                canvas.getClipBounds(clipRect);
                //Draw ruler line in the position
                drawTick(canvas, i, clipRect.left == Math.round(wheelBounds.left) && clipRect.right == Math.round(wheelBounds.right)
                        && clipRect.top == Math.round(wheelBounds.top)
                        && clipRect.bottom == Math.round(wheelBounds.bottom), false);
                canvas.restoreToCount(count2);
            }
        }

        canvas.restoreToCount(count);
        //DRAW INDICATOR
        int count1 = canvas.getSaveCount();
        canvas.save();
        canvas.getClipBounds(clipRect);
        canvas.clipRect(clipRect);
        canvas.restoreToCount(count1);
        // The indicator is drawn after the tick clip is restored, so it paints on top of the
        // ticks.
        drawIndicator(canvas);
        clipRect.set(clipRect.left + getPaddingLeft(), clipRect.top + 0, clipRect.right - getPaddingRight(), clipRect.bottom);
        canvas.clipRect(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom);
        canvas.restoreToCount(count);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // When the height is not exact, the wanted height is the vertical padding plus one long
        // line. AT_MOST caps that height at the given size, and UNSPECIFIED uses it as is. The
        // width is always taken from the spec.
        if (heightMode != MeasureSpec.EXACTLY) {
            final int desiredHeight = (int) (getPaddingTop() + longLineHeight + getPaddingBottom());
            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, desiredHeight);
            } else {
                height = desiredHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // overScrollBy delivers its result here, and this is where the scroll position is actually
        // applied.
        super.scrollTo(scrollX, scrollY);

        if (flingScroller != null && !flingScroller.isFinished()) {
            if (clampedX) {
                // A fling clamped at an end springs back into 0..range.
                flingScroller.springBack(scrollX, scrollY, 0, getScrollRange(), 0, 0);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof WheelSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        final WheelSavedState ss = (WheelSavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // The index is re-applied through setSelectedItem, which scrolls with the current slot
        // width and notifies the listener.
        setSelectedItem(ss.selectedItem);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final WheelSavedState ss = new WheelSavedState(superState);
        // Only the committed index is saved; a scroll offset in progress is lost.
        ss.selectedItem = selectedIndex;
        return ss;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        try {
            // Update the observer with every ruler scroll
            if (updateValueDuringScrolling) {
                if (progressListener != null) {
                    int lastSelectedIndex = pixelToIndex(getScrollX());
                    float value;
                    try {
                        value = Float.parseFloat(values[lastSelectedIndex].toString());
                    } catch (Exception e) {
                        value = 30;
                    }
                    progressListener.onProgressChanged(value);
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        updateLayout(width);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        // Returning false while disabled leaves the gesture to other views.
        if (!isEnabled())
            return false;

        // One tracker is used per gesture and recycled on ACTION_UP.
        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);

        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN: //Occurs when user touches the ruler for the first time (followed by UP or MOVE)
                isScrolling = true;
                // Abort any running animation
                if (!snapScroller.isFinished()) {
                    snapScroller.forceFinished(true);
                } else if (!flingScroller.isFinished()) {
                    flingScroller.forceFinished(true);
                } else {
                    dragging = false;
                }

                lastTouchX = event.getX();
                // Save the item under the touch at Action Down
                if (!dragging)
                    touchDownItem = touchToIndex(event.getX());
                invalidate();

                if (progressListener != null) {
                    float value;
                    try {
                        value = Float.parseFloat(values[selectedIndex].toString());
                    } catch (Exception e) {
                        value = 30;
                    }
                    // onScrollStart receives the committed value, not the value under the finger.
                    progressListener.onScrollStart(value);
                }
                break;

            case MotionEvent.ACTION_MOVE: //Occurs when user swipes the ruler to scroll through values
                isScrolling = true;
                final float x = event.getX();
                // A positive delta means the finger moved left, which raises scrollX.
                int deltaX = (int) (lastTouchX - x);

                // If not dragging yet, wait until the movement exceeds the touch slop
                if (!dragging && (Math.abs(deltaX) <= touchSlop || values == null || values.length <= 0)) {
                    return true;
                }

                //Start dragging with initial movement
                if (!dragging) {
                    // The move that crosses the slop is swallowed so the content does not jump by
                    // the slop distance. From then on the parent may no longer intercept the
                    // gesture.
                    deltaX = 0;
                    touchDownItem = -1;
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }

                // A clamped move clears the tracker, so releasing while pressed against an end
                // does not fling.
                if (overScrollBy(deltaX, 0, getScrollX(), 0, getScrollRange(), 0, overscrollDistance, 0, true)) {
                    velocityTracker.clear();
                }

                // Handle overscroll edge effects
                final int scrollX = getScrollX();
                final float leftOffset = scrollX + deltaX;
                final int rightBound = getScrollRange();
                if (leftOffset < 0) {
                    // The near-edge glow is pulled by the move as a fraction of the view width,
                    // and the opposite glow is released.
                    leftEdgeEffect.onPull((float) deltaX / getWidth());
                    if (!rightEdgeEffect.isFinished()) {
                        rightEdgeEffect.onRelease();
                    }
                } else if (leftOffset > rightBound) {
                    rightEdgeEffect.onPull((float) deltaX / getWidth());
                    if (!leftEdgeEffect.isFinished()) {
                        leftEdgeEffect.onRelease();
                    }
                }

                lastTouchX = x;
                invalidate();
                break;

            case MotionEvent.ACTION_UP: //Occurs if user lifts up finger after touching the ruler
                isScrolling = false;
                //compute the velocity to allow ruler to "fling" over a number of values
                final VelocityTracker velocityTracker = this.velocityTracker;
                // The velocity is in px/s and capped at maxFlingVelocity.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                final int initialVelocity = (int) velocityTracker.getXVelocity();

                // A fling happens only after a real drag that is faster than the minimum fling
                // speed. Slower releases and taps fall through to snapping.
                if (dragging && (Math.abs(initialVelocity) > minFlingVelocity)) {
                    fling(initialVelocity);
                } else {
                    if (values != null) {
                        final float x_ = event.getX();
                        if ((!dragging))
                        // User tapped without dragging
                        {
                            // A tap moves by the slot offset from the center. With itemWidth 25
                            // and sideItems 8, a tap at x 262 gives round(10.48) = 10, which is 2
                            // items to the right. A tap at 200 gives 0 and only snaps.
                            int valuesDelta = viewXToIndex(x_) - sideItems;
                            if (valuesDelta == 0) {
                                snapToCenter();
                            } else {
                                smoothScrollToIndex(valuesDelta);
                            }
                        } else {
                            // User dragged and stopped
                            if (dragging) { // was dragging, ensure lined up with tick marks
                                commitSelection();
                            }
                        }
                    }
                }
                velocityTracker.recycle();
                this.velocityTracker = null;
                if (leftEdgeEffect != null) {
                    leftEdgeEffect.onRelease();
                    rightEdgeEffect.onRelease();
                }
                // fall through
            case MotionEvent.ACTION_CANCEL: //Occurs if user sends cancel action while touching the ruler
                isScrolling = false;
                touchDownItem = -1;
                invalidate();
                if (leftEdgeEffect != null) {
                    leftEdgeEffect.onRelease();
                    rightEdgeEffect.onRelease();
                }
                break;
        }

        return true;
    }

    /**
     * onScrollStart fires on touch down, onProgressChanged fires on scroll changes and on
     * setSelectedItem, and onScrollEnd fires after a selection is committed.
     */
    public interface ProgressListener {
        void onScrollStart(float value);
        void onProgressChanged(float value);
        void onScrollEnd(float value);
    }

    /**
     * writeToParcel stores the super state and then the selected index. The private constructor
     * must read them back in that same order.
     */
    public static class WheelSavedState extends BaseSavedState {
        public static final Creator<WheelSavedState> CREATOR = new Creator<WheelSavedState>() {
            public WheelSavedState createFromParcel(Parcel in) {
                return new WheelSavedState(in);
            }

            public WheelSavedState[] newArray(int size) {
                return new WheelSavedState[size];
            }
        };
        private int selectedItem;

        public WheelSavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public String toString() {
            return "ManualControlsWheel.SavedState" + "{" + Integer.toHexString(System.identityHashCode(this)) + " selItem=" + selectedItem + "}";
        }

        private WheelSavedState(Parcel in) {
            super(in);
            selectedItem = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(selectedItem);
        }
    }

    //Ruler value variables and strings
    private CharSequence[] values;
    private CharSequence label;
    /**
     * This is the number of short ticks between two divider ticks.
     */
    private int linesBetweenDividers = 1;
    /**
     * This is the slot width in pixels per value. It is recomputed by updateLayout and used by
     * every pixel-to-index conversion.
     */
    private float itemWidth;
    private ProgressListener progressListener;
    /**
     * This is the committed index. It changes in setSelectedItem and animateToSelected, not on
     * every drag step.
     */
    private int selectedIndex;

    //Colors and resources
    private final int hintColor;
    private final int lineColor;
    private final int selectedLineColor;
    private final int activeColor;
    private final float longLineHeight;
    private final float shortLineHeight;
    private final float lineMargin;
    private final float triangleBaseSize;
    private final float triangleHeight;

    //Paths and clip - allocate drawing instances outside drawing calls
    private final Rect clipRect = new Rect();
    private final Paint trianglePaint;
    private final Path trianglePath = new Path();
    private final Paint linePaint;

    //Drawing boundaries and status
    private boolean showOnlyValues = false;
    private boolean visuallyDisabled = false;
    private RectF wheelBounds;
    /**
     * This is the side-item count before any halving by setShowOnlyValues.
     */
    private int defaultSideItems = 1;
    private int sideItems = 8;
    private int touchDownItem = -1;

    //ruler motion
    private final float triangleStroke;
    private final int lineStroke;
    private boolean updateValueDuringScrolling = true;
    private final OverScroller flingScroller;
    private final OverScroller snapScroller;
    private EdgeEffect leftEdgeEffect;
    private EdgeEffect rightEdgeEffect;
    private float lastTouchX;
    private VelocityTracker velocityTracker;
    /**
     * This is the scroller X at the previous step, or Integer.MIN_VALUE before the first step of a
     * new animation.
     */
    private int lastFlingStartX;
    private final int overscrollDistance;
    private boolean ignoreNextScroll;
    private boolean isScrolling = false;

    //Touch detection thresholds
    private final int minFlingVelocity;
    /**
     * This is set to one sixth of the system maximum fling velocity in the constructor.
     */
    private final int maxFlingVelocity;
    private final int touchSlop;
    private boolean dragging;
}
