/*
 * Draws a bar with two thumbs selecting a sub-range of minValue..maxValue, keeping both positions
 * as fractions 0..1 of the bar. The chained setters only store numbers, and apply() turns the
 * start values into positions and reports them. A press picks the nearer thumb. Each move snaps
 * the finger's position to a step, keeps the thumbs from crossing and reports the pair to the
 * change listener. Release reports the pair once more to the final listener.
 */
package com.media.zatashima.studio.view.seekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.media.zatashima.studio.R;
import com.media.zatashima.studio.utils.Utils;

/**
 * Two-thumb range bar over minValue..maxValue. Values are set with the chained setters and take
 * effect on apply(); selected values are whole steps, reported as Integers.
 */
public class CrystalRangeSeekbar extends View {

    public interface OnRangeSeekbarChangeListener {
        void valueChanged(Number minValue, Number maxValue);
    }

    public interface OnRangeSeekbarFinalValueListener {
        void finalValue(Number minValue, Number maxValue);
    }

    private final Paint paint = Utils.newPaint();
    private final float density;
    private final int activeColor;
    private float minValue = 0f;
    private float maxValue = 100f;
    private float minStartValue = 0f;
    private float maxStartValue = 100f;
    private float steps = 1f;
    // selected values as fractions 0..1 of the bar
    private float normalizedMin = 0f;
    private float normalizedMax = 1f;
    // 0 = min thumb, 1 = max thumb, -1 = none
    private int pressedThumb = -1;
    private OnRangeSeekbarChangeListener changeListener;
    private OnRangeSeekbarFinalValueListener finalValueListener;

    public CrystalRangeSeekbar(Context context) {
        this(context, null);
    }

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        activeColor = context.getResources().getColor(R.color.active_color);
    }

    /**
     * Like the other chained setters, this only stores the number; positions and reports change on
     * the next apply().
     */
    public CrystalRangeSeekbar setMinValue(float minValue) {
        this.minValue = minValue;
        return this;
    }

    public CrystalRangeSeekbar setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        return this;
    }

    public CrystalRangeSeekbar setMinStartValue(float minStartValue) {
        this.minStartValue = minStartValue;
        return this;
    }

    public CrystalRangeSeekbar setMaxStartValue(float maxStartValue) {
        this.maxStartValue = maxStartValue;
        return this;
    }

    public CrystalRangeSeekbar setSteps(float steps) {
        this.steps = steps;
        return this;
    }

    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        this.changeListener = listener;
    }

    public void setOnRangeSeekbarFinalValueListener(OnRangeSeekbarFinalValueListener listener) {
        this.finalValueListener = listener;
    }

    /**
     * Places the thumbs at the start values (clamped to the range) and reports them.
     */
    public void apply() {
        normalizedMin = toNormalized(minStartValue);
        // The max thumb never starts left of the min thumb, even if the start values are reversed.
        normalizedMax = Math.max(normalizedMin, toNormalized(maxStartValue));
        invalidate();
        if (changeListener != null) {
            changeListener.valueChanged(getSelectedMinValue(), getSelectedMaxValue());
        }
    }

    public Number getSelectedMinValue() {
        return toValue(normalizedMin);
    }

    public Number getSelectedMaxValue() {
        return toValue(normalizedMax);
    }

    private float toNormalized(float value) {
        float range = maxValue - minValue;
        // An empty or inverted range maps every value to 0.
        if (range <= 0) {
            return 0f;
        }
        return Math.max(0f, Math.min(1f, (value - minValue) / range));
    }

    private Integer toValue(float normalized) {
        float value = minValue + normalized * (maxValue - minValue);
        if (steps > 0) {
            // Snaps to the nearest multiple of steps counted from minValue; steps of 0 or less
            // turns snapping off. With 0..100 and steps 5, a fraction of 0.43 gives 43, which is
            // 8.6 steps, rounded to 9, so 45.
            value = minValue + Math.round((value - minValue) / steps) * steps;
        }
        // Clamped into the range (an inverted range collapses to minValue) and rounded to a whole
        // number, so a fractional step such as 0.5 still comes out as an Integer.
        return Math.round(Math.max(minValue, Math.min(Math.max(minValue, maxValue), value)));
    }

    private float thumbRadius() {
        return 9 * density;
    }

    private float barLeft() {
        // The bar is inset by one thumb radius on each side, so thumbs at either end are drawn
        // whole.
        return getPaddingLeft() + thumbRadius();
    }

    private float barWidth() {
        return getWidth() - getPaddingRight() - thumbRadius() - barLeft();
    }

    private float thumbX(float normalized) {
        return barLeft() + normalized * barWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Preferred height fits a thumb's diameter plus 8 dp, plus padding.
        int height = (int) (thumbRadius() * 2 + 8 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float minX = thumbX(normalizedMin);
        float maxX = thumbX(normalizedMax);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3 * density);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(barLeft(), cy, barLeft() + barWidth(), cy, paint);
        paint.setColor(activeColor);
        canvas.drawLine(minX, cy, maxX, cy, paint);
        paint.setStyle(Paint.Style.FILL);
        // The pressed thumb is drawn 1.2 times larger.
        canvas.drawCircle(minX, cy, pressedThumb == 0 ? thumbRadius() * 1.2f : thumbRadius(), paint);
        canvas.drawCircle(maxX, cy, pressedThumb == 1 ? thumbRadius() * 1.2f : thumbRadius(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float toMin = Math.abs(x - thumbX(normalizedMin));
                float toMax = Math.abs(x - thumbX(normalizedMax));
                // on overlapping thumbs, the side of the touch decides which one moves
                if (toMin == toMax) {
                    // When both thumbs sit at the same spot, a touch left of them takes the min
                    // thumb and any other takes the max, so either thumb can be pulled away.
                    pressedThumb = x < thumbX(normalizedMin) ? 0 : 1;
                } else {
                    pressedThumb = toMin < toMax ? 0 : 1;
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                // Moving right away makes the chosen thumb jump to the finger.
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The release point is applied first, so the final listener gets the values where
                // the finger lifted.
                moveThumb(x);
                pressedThumb = -1;
                getParent().requestDisallowInterceptTouchEvent(false);
                invalidate();
                if (finalValueListener != null) {
                    finalValueListener.finalValue(getSelectedMinValue(), getSelectedMaxValue());
                }
                return true;
            default:
                return true;
        }
    }

    private void moveThumb(float x) {
        // With no thumb held, or a bar with no width, the positions stay unchanged.
        if (pressedThumb < 0 || barWidth() <= 0) {
            return;
        }
        // snap to a step, then keep the thumbs from crossing
        float normalized = toNormalized(toValue(Math.max(0f, Math.min(1f, (x - barLeft()) / barWidth()))));
        if (pressedThumb == 0) {
            // A min thumb pushed past the max thumb stops on it, and the max thumb likewise stops
            // on the min.
            normalizedMin = Math.min(normalized, normalizedMax);
        } else {
            normalizedMax = Math.max(normalized, normalizedMin);
        }
        invalidate();
        // The change listener is called on every move, even when the snapped values did not
        // change.
        if (changeListener != null) {
            changeListener.valueChanged(getSelectedMinValue(), getSelectedMaxValue());
        }
    }
}
