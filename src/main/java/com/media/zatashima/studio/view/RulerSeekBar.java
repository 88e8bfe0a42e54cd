/*
 * Horizontal ruler-style picker for an integer between minValue and maxValue: a fixed indicator
 * line sits at the centre and ticks scroll past it as the user drags or flings. Touch moves and
 * Scroller frames both add pixel distance to scrollOffset. updateProgressByScroll turns each whole
 * tick spacing of that distance into one step of progress and leaves the remainder to shift the
 * drawing. When a drag or fling ends, settleProgress rounds the remainder away, clamps the result
 * and clears the offset. Tick spacing and tick heights are only set once onSizeChanged has run.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.media.zatashima.studio.utils.ColorMixer;
import com.media.zatashima.studio.utils.NumberUtils;
import com.media.zatashima.studio.utils.PresetInterpolator;
import com.media.zatashima.studio.utils.RangeUtils;
import com.media.zatashima.studio.utils.Styleables;
import com.media.zatashima.studio.utils.ViewUtils;

public final class RulerSeekBar extends View {

    /**
     * fromUser is true for steps caused by dragging, flinging or settling, and false only for
     * calls through setProgress.
     */
    public interface OnProgressChangeListener {
        void onProgressChanged(RulerSeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch();

        void onStopTrackingTouch(int progress);
    }

    public final Paint paint;
    public final Scroller scroller;
    public final VelocityTracker velocityTracker;

    public float centerX;
    public final float halfStrokeWidth;
    public final float indicatorStrokeWidth;
    /**
     * Set while a Scroller fling is running; onTouchEvent ignores all touches until the fling
     * settles.
     */
    public boolean isFlinging;
    /**
     * Last pointer x during a drag, or the last Scroller x during a fling, which starts from 0.
     */
    public float lastTouchX;
    public final float maxFlingVelocity;
    public final int minFlingVelocity;
    /**
     * Pixel distance not yet turned into whole steps; a positive value moves progress upward, so
     * dragging to the left raises progress.
     */
    public float scrollOffset;
    public float tickSpacing;
    public final float tickStrokeWidth;
    /**
     * Inset from the top and bottom edges for a tick at distance i from the centre, read at index
     * min(i, 9); a larger inset draws a shorter tick.
     */
    public final float[] tickHeights;
    public final int[] tickColors;
    public final int lineColor;

    public final Rect clipBounds;
    public final RectF clipBoundsF;

    public int progress;
    public int maxValue;
    public int minValue;

    public OnProgressChangeListener progressListener;

    public final int visibleTickCount;
    public final int halfTickCount;
    public final float density;
    public final float minHeight;

    public RulerSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.scroller = new Scroller(context);
        VelocityTracker tracker = VelocityTracker.obtain();
        this.velocityTracker = tracker;
        this.density = context.getResources().getDisplayMetrics().density;
        Paint tickPaint = ViewUtils.createPaint();
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        this.paint = tickPaint;
        this.tickHeights = new float[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        this.tickColors = new int[5];
        this.clipBounds = new Rect();
        this.clipBoundsF = new RectF();
        this.progress = 50;
        this.maxValue = 100;

        TypedArray array = context.obtainStyledAttributes(attrs, Styleables.rulerSeekBar);
        // Attribute indexes refer to positions in Styleables.rulerSeekBar, and both colours share
        // the same default constant.
        int tickColor = array.getColor(5, -7829368);
        this.lineColor = array.getColor(0, -7829368);
        this.progress = array.getInt(4, 50);
        this.setMaxValue(array.getInt(1, 100));
        this.setMinValue(array.getInt(2, 0));
        this.tickStrokeWidth = array.getDimension(6, 4.0F);
        this.visibleTickCount = array.getInt(3, 41);
        array.recycle();

        int[] colors = this.tickColors;
        // Five shades mixed from the tick colour and the line colour at weights 0.8 down to 0.0;
        // every tick four or more steps from the centre uses the last shade.
        colors[0] = ColorMixer.mix(tickColor, 0.8F, this.lineColor);
        colors[1] = ColorMixer.mix(tickColor, 0.6F, this.lineColor);
        colors[2] = ColorMixer.mix(tickColor, 0.4F, this.lineColor);
        colors[3] = ColorMixer.mix(tickColor, 0.2F, this.lineColor);
        colors[4] = ColorMixer.mix(tickColor, 0.0F, this.lineColor);
        this.indicatorStrokeWidth = this.tickStrokeWidth + 2.0F;
        this.halfStrokeWidth = this.indicatorStrokeWidth / 2.0F;
        this.minHeight = 22.0F * this.density;
        // For the default of 41 visible ticks this gives 20 ticks on each side.
        this.halfTickCount = this.visibleTickCount >> 1;
        ViewConfiguration configuration = ViewConfiguration.get(this.getContext());
        this.minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        // Flings are capped at one eighth of the platform maximum velocity.
        this.maxFlingVelocity = (float) configuration.getScaledMaximumFlingVelocity() / 8.0F;
    }

    // Converts the accumulated scroll distance into whole tick steps.
    public final void updateProgressByScroll() {
        // Truncation toward zero makes whole steps, e.g. spacing 20 and offset 45 give ticks 2.25,
        // step 2 and a leftover offset of 5.
        float ticks = this.scrollOffset / this.tickSpacing;
        int step = (int) ticks;
        // Under one spacing, a drag past half a tick still counts as one step, e.g. offset 12
        // gives ticks 0.6, so step is 1 and the offset becomes -8.
        if (Math.abs(step) < 1) {
            if (Math.abs(ticks) > 0.5) {
                if (ticks < 0.0F) {
                    step = -1;
                } else {
                    step = 1;
                }
            }
        }

        int currentProgress = this.progress;
        if (Math.abs(step) > 0) {
            int newProgress = currentProgress + step;
            this.progress = newProgress;
            // Only the consumed distance is removed, so the leftover fraction keeps shifting the
            // ticks smoothly.
            this.scrollOffset -= (float) step * this.tickSpacing;
            // Past either end, progress is clamped, the offset is cleared and any fling is
            // stopped, which makes computeScroll settle it.
            if (newProgress < this.minValue || newProgress > this.maxValue) {
                this.progress = RangeUtils.clamp(newProgress, this.minValue, this.maxValue);
                this.scrollOffset = 0.0F;
                this.scroller.forceFinished(true);
            }

            OnProgressChangeListener listener = this.progressListener;
            if (listener != null) {
                listener.onProgressChanged(this, this.progress, true);
            }
        } else if (currentProgress <= this.minValue && this.scrollOffset < 0.0F
                || currentProgress >= this.maxValue && this.scrollOffset > 0.0F) {
            // At a range end with no whole step, any pull further outward is dropped so the ticks
            // cannot drift past the end.
            this.scrollOffset = 0.0F;
        }

        this.invalidate();
    }

    /**
     * Ends a drag or fling. notifyFinished decides whether onStopTrackingTouch follows the
     * progress callback.
     */
    public final void settleProgress(boolean notifyFinished) {
        // The leftover offset becomes whole steps through NumberUtils.roundToInt before clamping.
        int steps = NumberUtils.roundToInt(this.scrollOffset / this.tickSpacing);
        this.progress = RangeUtils.clamp(this.progress + steps, this.minValue, this.maxValue);
        // Resetting lastTouchX to 0 matches the fling, which starts at x 0, so computeScroll's
        // first delta is measured from 0.
        this.lastTouchX = 0.0F;
        this.scrollOffset = 0.0F;
        OnProgressChangeListener listener = this.progressListener;
        if (listener != null) {
            listener.onProgressChanged(this, this.progress, true);
        }

        if (notifyFinished) {
            listener = this.progressListener;
            if (listener != null) {
                listener.onStopTrackingTouch(this.progress);
            }
        }

        this.invalidate();
    }

    @Override
    public final void computeScroll() {
        super.computeScroll();
        Scroller scroller = this.scroller;
        // computeScrollOffset returns false once the scroller is finished, e.g. after
        // forceFinished at a range end.
        if (scroller.computeScrollOffset()) {
            if (scroller.isFinished()) {
                this.isFlinging = false;
                this.settleProgress(true);
            } else {
                float currX = (float) scroller.getCurrX();
                // The movement since the previous frame is applied the same way as a drag move, so
                // a fling steps progress in the same direction as the finger moved.
                this.scrollOffset = this.lastTouchX - currX + this.scrollOffset;
                this.updateProgressByScroll();
                this.lastTouchX = currX;
            }
        } else if (this.isFlinging) {
            // Catches flings stopped by forceFinished, which never reach the isFinished branch
            // above, so they still settle and report a stop.
            this.isFlinging = false;
            this.settleProgress(true);
        }
    }

    public final int getMaxValue() {
        return this.maxValue;
    }

    public final int getMinValue() {
        return this.minValue;
    }

    public final int getProgress() {
        return this.progress;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect bounds = this.clipBounds;
        RectF boundsF = this.clipBoundsF;
        int saveCount = canvas.save();
        try {
            // The clip is narrowed by one tick spacing on each side and then widened back, so only
            // the clip shrinks while the tick geometry keeps the full bounds.
            canvas.getClipBounds(bounds);
            boundsF.set(bounds);
            boundsF.inset(this.tickSpacing, 0.0F);
            canvas.clipRect(boundsF);
            boundsF.inset(-this.tickSpacing, 0.0F);

            // Ticks on both sides of the center, fading out towards the edges.
            for (int i = 0; i < this.halfTickCount; i++) {
                // Colour, stroke and alpha are set on every pass because the indicator below
                // changes the shared paint.
                this.paint.setColor(this.tickColors[Math.min(i, 4)]);
                this.paint.setStrokeWidth(this.tickStrokeWidth);
                // Alpha fades with distance: with 20 ticks per side, i 0 gives 300 capped to 255,
                // i 10 gives 172 and i 19 gives 57.
                this.paint.setAlpha(Math.min(255, (int) (300.0F - (float) i / (float) this.halfTickCount * 255.0F)));
                float tickInset = this.tickHeights[Math.min(i, 9)];

                // Ticks shift left as scrollOffset grows. A right tick is skipped once it passes
                // the end padding or lies beyond maxValue, so the ruler visibly ends at the range
                // limit.
                float rightX = this.centerX + (float) i * this.tickSpacing - this.scrollOffset;
                if ((float) this.getPaddingEnd() + rightX < (float) canvas.getWidth() && this.progress + i <= this.maxValue) {
                    canvas.drawLine(rightX, boundsF.top + tickInset + this.halfStrokeWidth + (float) this.getPaddingTop(),
                            rightX, boundsF.bottom - this.halfStrokeWidth - tickInset - (float) this.getPaddingBottom(), this.paint);
                }

                float leftX = this.centerX - (float) i * this.tickSpacing - this.scrollOffset;
                // The tick at i 0 passes both checks and is drawn twice at the same x.
                if (leftX > (float) this.getPaddingStart() && this.progress - i >= this.minValue) {
                    canvas.drawLine(leftX, boundsF.top + tickInset + this.halfStrokeWidth + (float) this.getPaddingTop(),
                            leftX, boundsF.bottom - this.halfStrokeWidth - tickInset - (float) this.getPaddingBottom(), this.paint);
                }
            }

            // Center indicator line
            this.paint.setColor(this.lineColor);
            // The indicator is wider than the ticks by 2 px, fully opaque, and spans the full
            // height inside the padding.
            this.paint.setStrokeWidth(this.indicatorStrokeWidth);
            this.paint.setAlpha(255);
            float indicatorX = boundsF.centerX();
            canvas.drawLine(indicatorX, boundsF.top + this.halfStrokeWidth + (float) this.getPaddingTop(),
                    indicatorX, boundsF.bottom - this.halfStrokeWidth - (float) this.getPaddingBottom(), this.paint);
        } finally {
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ViewGroup.LayoutParams params = this.getLayoutParams();
        // A height of -2 is WRAP_CONTENT, which gives a height of 22 dp plus vertical padding and
        // keeps the width from the spec.
        if (params.height == -2) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = (int) (this.minHeight + (float) this.getPaddingTop() + (float) this.getPaddingBottom());
            this.setMeasuredDimension(width, height);
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.centerX = (float) this.getWidth() / 2.0F;
        // e.g. a width of 820 px with 41 visible ticks gives a spacing of 20 px.
        this.tickSpacing = (float) this.getWidth() / (float) this.visibleTickCount;
        float maxInset = (float) this.getHeight() - (float) this.getPaddingTop() - (float) this.getPaddingBottom();
        // The largest inset is a quarter of the content height, e.g. 88 px of content gives 22 px.
        maxInset = 0.5F * maxInset * 0.5F;
        this.tickHeights[9] = maxInset;
        float[] heights = this.tickHeights;
        maxInset = heights[9];
        // Insets grow in tenths of the largest, from 2.2 px at index 0 to 22 px at index 9 in the
        // example above.
        heights[8] = 0.9F * maxInset;
        heights[7] = 0.8F * maxInset;
        heights[6] = 0.7F * maxInset;
        heights[5] = 0.6F * maxInset;
        heights[4] = 0.5F * maxInset;
        heights[3] = 0.4F * maxInset;
        heights[2] = 0.3F * maxInset;
        heights[1] = 0.2F * maxInset;
        heights[0] = maxInset * 0.1F;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Touches are refused while disabled or flinging, so the view receives no later events of
        // that gesture.
        if (!this.isEnabled()) {
            return false;
        } else if (this.isFlinging) {
            return false;
        } else {
            float x = event.getX();
            VelocityTracker tracker = this.velocityTracker;
            tracker.addMovement(event);
            int action = event.getAction();
            Scroller scroller = this.scroller;
            switch (action) {
                // ACTION_DOWN stops any running scroller and begins a new drag from zero offset.
                case 0:
                    OnProgressChangeListener listener = this.progressListener;
                    if (listener != null) {
                        listener.onStartTrackingTouch();
                    }

                    scroller.forceFinished(true);
                    this.lastTouchX = x;
                    this.scrollOffset = 0.0F;
                    break;
                // ACTION_UP or ACTION_CANCEL: progress is settled first without a stop callback,
                // and the stop callback comes from the fling's end or from the no-fling branch.
                case 1:
                case 3:
                    this.settleProgress(false);
                    // Velocity is in pixels per second, capped at maxFlingVelocity.
                    tracker.computeCurrentVelocity(1000, this.maxFlingVelocity);
                    float xVelocity = tracker.getXVelocity();
                    if (Math.abs(xVelocity) > (float) this.minFlingVelocity) {
                        this.isFlinging = true;
                        // The fling starts at x 0 with an unbounded range, and computeScroll turns
                        // each frame's change in x into scroll distance.
                        scroller.fling(0, 0, (int) xVelocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
                    } else {
                        this.settleProgress(true);
                    }

                    this.invalidate();
                    break;
                case 2:
                    // Moving the finger left makes lastTouchX - x positive, which raises the
                    // offset and then progress.
                    this.scrollOffset = this.lastTouchX - x + this.scrollOffset;
                    this.updateProgressByScroll();
                    this.lastTouchX = x;
            }

            return true;
        }
    }

    public final void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        this.invalidate();
    }

    public final void setMinValue(int minValue) {
        this.minValue = minValue;
        this.invalidate();
    }

    public final void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.progressListener = listener;
    }

    public final void setProgress(int progress) {
        // Visibility 0 is VISIBLE. A changed value on screen starts a 250 ms scaleY animation
        // toward 0, replacing any running one.
        if (this.getVisibility() == 0 && this.progress != progress) {
            this.animate().cancel();
            this.animate().scaleY(0.0F).setInterpolator(new PresetInterpolator((byte) 4)).setDuration(250L).start();
        }
        this.progress = progress;
        OnProgressChangeListener listener = this.progressListener;
        if (listener != null) {
            listener.onProgressChanged(this, progress, false);
        }
        // postInvalidate also allows this setter to be called off the UI thread.
        this.postInvalidate();
    }
}
