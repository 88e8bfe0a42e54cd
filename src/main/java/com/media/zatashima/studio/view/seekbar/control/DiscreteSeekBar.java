/*
 * A hand-drawn horizontal seek bar over whole values from min to max, where touching anywhere
 * jumps the thumb to the finger and dragging moves it. Every value change goes through the private
 * setProgress. It clamps to min..max and calls the listener only when the value really changes,
 * marking whether the user caused it. A held thumb is drawn larger with the value written inside.
 * Release reports onStopTrackingTouch, then onProgressSettled.
 */
package com.media.zatashima.studio.view.seekbar.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.media.zatashima.studio.R;
import com.media.zatashima.studio.utils.Utils;

/**
 * Seek bar over whole values min..max. While the thumb is held it grows into a bubble that shows
 * the value.
 */
public class DiscreteSeekBar extends View {

    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);

        /**
         * Called after onStopTrackingTouch, once the released value is final.
         */
        default void onProgressSettled(DiscreteSeekBar seekBar) {
        }
    }

    private final Paint paint = Utils.newPaint();
    private final float density;
    private final int activeColor;
    private int min;
    private int max;
    private int value;
    private boolean dragging;
    private OnProgressChangeListener listener;

    public DiscreteSeekBar(Context context) {
        this(context, null);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        activeColor = context.getResources().getColor(R.color.active_color);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DiscreteSeekBar);
        // max is read before min, and the starting value is clamped into min..max, so a layout
        // value outside the range starts at the nearest end.
        max = a.getInteger(R.styleable.DiscreteSeekBar_dsb_max, 100);
        min = a.getInteger(R.styleable.DiscreteSeekBar_dsb_min, 0);
        value = Math.max(min, Math.min(max, a.getInteger(R.styleable.DiscreteSeekBar_dsb_value, 0)));
        a.recycle();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public int getProgress() {
        return value;
    }

    public void setMin(int min) {
        this.min = min;
        // Raising max to match keeps min <= max. The current value is then re-clamped, which tells
        // the listener (fromUser false) only if it moved.
        if (max < min) {
            max = min;
        }
        setProgress(value, false);
        invalidate();
    }

    public void setMax(int max) {
        this.max = max;
        if (min > max) {
            min = max;
        }
        setProgress(value, false);
        invalidate();
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    private void setProgress(int progress, boolean fromUser) {
        progress = Math.max(min, Math.min(max, progress));
        // Unchanged values fire nothing, so repeated touch moves within one step don't repeat the
        // callback.
        if (progress != value) {
            value = progress;
            if (listener != null) {
                listener.onProgressChanged(this, value, fromUser);
            }
            invalidate();
        }
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    private float thumbRadius() {
        return 7 * density;
    }

    private float trackLeft() {
        // The track is inset 16 dp from each padded side, so the enlarged thumb (radius 15.4 dp)
        // fits at either end.
        return getPaddingLeft() + 16 * density;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - 16 * density;
    }

    private float thumbX() {
        // An empty range (max == min) puts the thumb at the track's start instead of dividing by
        // zero.
        float fraction = max > min ? (value - min) / (float) (max - min) : 0f;
        return trackLeft() + fraction * (trackRight() - trackLeft());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Preferred height is 32 dp plus padding; resolveSize lets the parent's spec override it.
        int height = (int) (32 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float x = thumbX();
        int color = isEnabled() ? activeColor : Color.GRAY;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(trackLeft(), cy, trackRight(), cy, paint);
        paint.setColor(color);
        canvas.drawLine(trackLeft(), cy, x, cy, paint);
        paint.setStyle(Paint.Style.FILL);
        // A held thumb grows 2.2 times into the bubble.
        float radius = dragging ? thumbRadius() * 2.2f : thumbRadius();
        canvas.drawCircle(x, cy, radius, paint);
        if (dragging) {
            // the bubble shows the value while the thumb is held
            paint.setColor(Color.WHITE);
            paint.setTextSize(radius * 0.8f);
            // Shifting the baseline by half of (descent + ascent) centres the digits vertically on
            // the thumb.
            canvas.drawText(String.valueOf(value), x, cy - (paint.descent() + paint.ascent()) / 2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // There is no hit test: a press anywhere on the bar starts a drag and jumps the
                // value to the finger.
                getParent().requestDisallowInterceptTouchEvent(true);
                dragging = true;
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                updateFromTouch(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                updateFromTouch(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The release point counts as a final move before listeners learn the drag ended,
                // so onStopTrackingTouch and onProgressSettled see the final value.
                updateFromTouch(event.getX());
                getParent().requestDisallowInterceptTouchEvent(false);
                dragging = false;
                invalidate();
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                    listener.onProgressSettled(this);
                }
                return true;
            default:
                return true;
        }
    }

    private void updateFromTouch(float x) {
        float width = trackRight() - trackLeft();
        // Rounding picks the nearest whole value. With min 0, max 10 and a 200 px track, a touch
        // 130 px in gives 0.65 * 10 = 6.5, which rounds to 7. Touches past either end clamp to min
        // or max.
        float fraction = width > 0 ? (x - trackLeft()) / width : 0f;
        fraction = Math.max(0f, Math.min(1f, fraction));
        setProgress(min + Math.round(fraction * (max - min)), true);
        invalidate();
    }
}
