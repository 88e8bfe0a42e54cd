/*
 * Draws a two-handle trim bar and lets the user drag either handle. Each handle is a Thumb that
 * holds a pixel position and a value. A drag writes the position first, copies it into the value,
 * and then tells listeners. onTouchEvent picks a handle on down, clamps and moves it on move, and
 * reports the reset and release on up. onDraw paints the shaded areas outside the selection, then
 * the top and bottom strips between the handles, then the handle bitmaps. Drawing and dragging
 * share trackHeight (set in onSizeChanged), duration (set in updatePosition), thumbGap (set in
 * refreshThumbs) and the active and pressed indices.
 */
package com.media.zatashima.studio.video.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.media.zatashima.studio.R;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.utils.ScreenUtils;
import com.media.zatashima.studio.video.listener.RangeSeekBarListener;
import com.media.zatashima.studio.video.utils.DensityUtils;
import com.media.zatashima.studio.video.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class RangeSeekBarView extends View {

    private final Paint barPaint = new Paint();
    private final Paint shadowPaint = new Paint();
    private final Paint linePaint = new Paint();
    private final Paint leftTextPaint = new Paint();
    private final Paint rightTextPaint = new Paint();
    private final Paint pressedPaint = new Paint();
    private long startTime = 0;
    private long endTime = 0;
    private int scrollBarHeight = 0;
    /**
     * Index of the handle being dragged; onTouchEvent sets it on ACTION_DOWN and resets it to 0
     * after release.
     */
    private int activeThumb = 0;
    /**
     * When this is 0 or 1, drawThumbs tints that handle with pressedPaint.
     */
    private int pressedThumb = -1; // -1 for not pressed
    private List<Thumb> thumbs;
    private int measuredWidth;
    private List<RangeSeekBarListener> listeners;
    private int leftMargin;
    private int smallMargin;
    private float leftBound;
    /**
     * thumbGap is the widest span pushThumbs allows between the handles, captured by
     * refreshThumbs; thumbWidth is the first handle bitmap's width.
     */
    private float thumbGap, thumbWidth;
    private int trackHeight;
    private int maxWidth;
    /**
     * Pixels per dp, rounded to the nearest whole pixel, e.g. a density of 2.625 gives 3;
     * drawRangeBackground uses it as a tolerance.
     */
    private int dpUnit;
    /**
     * Pixel limit for the right handle and the right end of its shading, stored by updatePosition.
     */
    private long duration;

    public RangeSeekBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init();
    }

    public RangeSeekBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private static final String TAG = RangeSeekBarView.class.getSimpleName();
    private int thumbPadding;
    private int barMargin;
    private int barOffset;
    private int barThickness;

    /**
     * Moves a handle to match its value; offsetValue adds or subtracts 0, so the position becomes
     * the value itself. It fires no listener.
     */
    private void adjustThumbPosition(int index) {
        if (thumbs == null || thumbs.size() < 2 || index >= thumbs.size() || thumbs.isEmpty()) {
            return;
        }
        Thumb currentThumb = thumbs.get(index);
        float position = offsetValue(index, currentThumb.getValue());
        currentThumb.setPosition(position);
    }

    /**
     * Copies a handle's position into its value through snapValue, which returns it unchanged,
     * then reports the value through notifyThumbMoved (onCursorUp).
     */
    private void adjustThumbValue(int index) {
        if (thumbs == null || thumbs.size() < 2 || index >= thumbs.size() || thumbs.isEmpty()) {
            return;
        }
        Thumb currentThumb = thumbs.get(index);
        float value = snapValue(index, currentThumb.getPosition());
        currentThumb.setValue(value);
        notifyThumbMoved(this, index, currentThumb.getValue());
    }


    /**
     * Drags the other handle along so the two never end up more than thumbGap apart. For the right
     * branch the caller passes the left handle as activeThumb and the dragged right handle as
     * passiveThumb. Example: thumbGap 100, left at 200, right at 300. A left drag of dx -10 gives
     * 300-190=110>100, so the right handle goes to 290. A right drag of dx +10 gives 310-200=110,
     * so the left handle goes to 210.
     */
    private void pushThumbs(Thumb activeThumb, Thumb passiveThumb, float dx, boolean leftSlide) {
        if (leftSlide && dx < 0) { // left thumb moving to the left
            if ((passiveThumb.getPosition() - (activeThumb.getPosition() + dx)) > thumbGap) {
                passiveThumb.setPosition(activeThumb.getPosition() + dx + thumbGap);
                // Goes through setThumbPosition so the pulled handle's value is updated and
                // listeners hear of it too.
                setThumbPosition(1, passiveThumb.getPosition());
            }
        } else if (!leftSlide && dx > 0) {
            if ((passiveThumb.getPosition() + dx) - activeThumb.getPosition() > thumbGap) {
                activeThumb.setPosition((passiveThumb.getPosition() + dx) - thumbGap);
                setThumbPosition(0, activeThumb.getPosition());
            }
        }
    }

    private List<Thumb> getThumbs() {
        return thumbs;
    }

    /**
     * Shades the areas outside the selection in shadowPaint, with a height of
     * trackHeight+barThickness-scrollBarHeight; exceptions are logged and drawing goes on.
     */
    private void drawRangeBackground(Canvas canvas) {
        try {
            if (thumbs != null && thumbs.size() == 2) {
                Rect range = new Rect();
                for (Thumb thumb : thumbs) {
                    Paint paint;
                    if (thumb.getIndex() == 0) {
                        float position = thumb.getPosition();
                        // The left shade is drawn only once the left handle has left leftBound,
                        // and it ends at the handle's centre.
                        if (position > leftBound) {
                            range.set(leftMargin,
                                    0,
                                    (int) (position + thumbWidth / 2),
                                    0 + trackHeight + barThickness - scrollBarHeight);
                            paint = shadowPaint;
                        } else {
                            continue;
                        }
                    } else {
                        float left = thumb.getPosition() + leftMargin;
                        // Compares duration with maxWidth using one dpUnit as tolerance. Example:
                        // maxWidth 1000, dpUnit 3, duration 990 gives width -10, so the shade
                        // stops at 990. If duration is more than 3 px longer, it stops at
                        // maxWidth+leftMargin. Within ±3 it stops barThickness short of that.
                        long width = duration - maxWidth;
                        if (width < -dpUnit) {
                            range.set((int) left,
                                    0,
                                    (int) duration,
                                    0 + trackHeight + barThickness - scrollBarHeight);
                        } else if (width > dpUnit) {
                            range.set((int) left,
                                    0,
                                    maxWidth + leftMargin,
                                    0 + trackHeight + barThickness - scrollBarHeight);
                        } else {
                            range.set((int) left,
                                    0,
                                    maxWidth + leftMargin - barThickness,
                                    0 + trackHeight + barThickness - scrollBarHeight);
                        }
                        paint = shadowPaint;
                    }
                    canvas.drawRect(range, paint);
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Scales each handle bitmap into a rect the full view height tall. The left handle is shifted
     * right by paddingLeft+thumbPadding and the right one left by paddingRight; a null paint draws
     * the bitmap untinted.
     */
    private void drawThumbs(Canvas canvas) {
        if (thumbs != null && thumbs.size() == 2) {
            RectF rectF;
            Bitmap bitmap;
            Paint paint;
            for (Thumb currentThumb : thumbs) {
                if (currentThumb.getIndex() == 0) {
                    float left = currentThumb.getPosition() + getPaddingLeft() + thumbPadding;
                    rectF = new RectF(left, 0, left + currentThumb.getWidth(), 0 + getHeight());
                    bitmap = currentThumb.getBitmap();
                    paint = pressedThumb == 0 ? pressedPaint : null;
                } else {
                    float left = currentThumb.getPosition() - getPaddingRight();
                    rectF = new RectF(left, 0, left + currentThumb.getWidth(), 0 + getHeight());
                    bitmap = currentThumb.getBitmap();
                    paint = pressedThumb == 1 ? pressedPaint : null;
                }
                canvas.drawBitmap(bitmap, null, rectF, paint);
            }
        }
    }

    /**
     * Draws 2dp strips at the top and at trackHeight, from barMargin past the left handle to half
     * a handle width past the right handle minus paddingLeft. It reads both handles without a
     * guard and relies on init having created two.
     */
    private void drawBorders(Canvas canvas) {
        int left = (int) (getThumbs().get(0).getPosition() + barMargin);
        int right = (int) (getThumbs().get(1).getPosition() - getPaddingLeft() + thumbWidth / 2);
        Rect topRect = new Rect(left, 0, right, 0 + DensityUtils.dpToPx(2));
        canvas.drawRect(topRect, barPaint);
        Rect bottomRect = new Rect(left, trackHeight + 0, right, trackHeight + DensityUtils.dpToPx(2) + 0);
        canvas.drawRect(bottomRect, barPaint);
    }

    /**
     * Returns 0 when fewer than two handles exist; an out-of-range index is logged and also gives
     * 0.
     */
    public float getThumbValue(int index) {
        try {
            if (thumbs != null && thumbs.size() >= 2) {
                return thumbs.get(index).getValue();
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return 0;
    }

    public void refreshThumbs() {
        try {
            if (thumbs != null && thumbs.size() >= 2) {
                // The current span becomes the most pushThumbs will allow in later drags.
                thumbGap = thumbs.get(1).getPosition() - thumbs.get(0).getPosition();
                // Both values go out through notifyThumbReset, which calls onCursorDown on each
                // listener.
                notifyThumbReset(this, 0, thumbs.get(0).getValue());
                notifyThumbReset(this, 1, thumbs.get(1).getValue());
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * The list is created lazily; adding the same listener twice makes it receive each event
     * twice.
     */
    public void addListener(RangeSeekBarListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }

    public void updatePosition(long currentPosition, long duration) {
        try {
            // The stored duration caps right-handle drags and sets the right end of the shading.
            this.duration = duration;
            // Reports the active handle's value through onRangeFinished.
            notifyPlaybackChanged(this, activeThumb, getThumbValue(activeThumb));
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The order sets the layering: shading first, then the border strips, with the handle
        // bitmaps on top.
        drawRangeBackground(canvas);
        drawBorders(canvas);
        drawThumbs(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Asks for room for the padding, the minimum width and one handle.
        int expectedWidth = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth() + (int) thumbWidth;
        measuredWidth = resolveSizeAndState(expectedWidth, widthMeasureSpec, 1);
        // Height covers the padding, the track and two 2dp strips; trackHeight is still 0 until
        // the first onSizeChanged.
        int expectedHeight = 0 + getPaddingBottom() + getPaddingTop() + trackHeight +
                DensityUtils.dpToPx(2) * 2;
        int measuredHeight = resolveSizeAndState(expectedHeight, heightMeasureSpec, 1);
        setMeasuredDimension(measuredWidth, measuredHeight);
        leftBound = 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Places the bottom strip so it ends at the bottom edge: with h=100 and barThickness 4,
        // trackHeight is 96 and the strip spans 96..100.
        trackHeight = h - barThickness;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view still consumes the event but ignores it.
        if (!isEnabled()) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                activeThumb = findThumbAt(x);
                if (activeThumb == -1 || activeThumb > 1 ||
                        thumbs == null || thumbs.size() < 2) {
                    // Returning false on a miss means the view gets no further events for this
                    // gesture.
                    return false;
                }
                pressedThumb = activeThumb;
                Thumb currentThumb = thumbs.get(pressedThumb);
                currentThumb.setTouchX(x);
                currentThumb.setTouchY(y);
                notifyThumbPressed(this, activeThumb, currentThumb.getValue());
                break;
            }

            case MotionEvent.ACTION_MOVE:
                if (thumbs == null || thumbs.size() < 2 || activeThumb < 0) {
                    return false;
                }
                Thumb currentThumb = thumbs.get(activeThumb);
                Thumb passiveThumb = thumbs.get(activeThumb == 0 ? 1 : 0);
                // dx is measured from the last touch point stored on the handle. That point is
                // updated only in the free-move branches, so after a clamp the next dx is still
                // taken from the last unclamped touch.
                float dx = x - currentThumb.getTouchX();
                float absoluteThumbPosition = currentThumb.getPosition() + dx;
                if (activeThumb == 0) {
                    // The left handle may not overlap the right one or go below leftBound;
                    // otherwise it moves freely and pushThumbs may pull the right one along.
                    if (currentThumb.getWidth() + absoluteThumbPosition >= passiveThumb.getPosition()) {
                        absoluteThumbPosition = passiveThumb.getPosition() - currentThumb.getWidth();
                        currentThumb.setPosition(absoluteThumbPosition);
                    } else if (absoluteThumbPosition <= leftBound) {
                        currentThumb.setPosition(leftBound);
                    } else {
                        pushThumbs(currentThumb, passiveThumb, dx, true);
                        currentThumb.setPosition(currentThumb.getPosition() + dx);
                        currentThumb.setTouchX(x);
                        currentThumb.setTouchY(y);
                    }
                } else { // activeThumb == 1
                    // The right handle is clamped against the left handle's right edge, then
                    // maxWidth, then duration. maxWidth is tested first, so it wins when both
                    // limits are passed.
                    if (absoluteThumbPosition <= passiveThumb.getPosition() + passiveThumb.getWidth()) {
                        absoluteThumbPosition = passiveThumb.getPosition() + currentThumb.getWidth();
                        currentThumb.setPosition(absoluteThumbPosition);
                    } else if (absoluteThumbPosition >= maxWidth) {
                        absoluteThumbPosition = maxWidth;
                        currentThumb.setPosition(absoluteThumbPosition);
                    } else if (absoluteThumbPosition >= duration) {
                        absoluteThumbPosition = duration;
                        currentThumb.setPosition(absoluteThumbPosition);
                    } else {
                        pushThumbs(passiveThumb, currentThumb, dx, false);
                        currentThumb.setPosition(currentThumb.getPosition() + dx);
                        currentThumb.setTouchX(x);
                        currentThumb.setTouchY(y);
                    }
                }
                // Commits the position so the value follows and listeners get onCursorUp.
                setThumbPosition(activeThumb, currentThumb.getPosition());
                invalidate();
                return true;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_UP:
                if (activeThumb == -1) {
                    activeThumb = 0;
                    return false;
                }
                if (thumbs == null || thumbs.size() < 2) {
                    activeThumb = 0;
                    return false;
                }
                // Release sends onCursorDown and then onRangeChanged with the final value, then
                // clears the pressed tint and the active index.
                currentThumb = thumbs.get(activeThumb);
                notifyThumbReset(this, activeThumb, currentThumb.getValue());
                notifyThumbReleased(this, activeThumb, currentThumb.getValue());
                pressedThumb = -1;
                activeThumb = 0;
                break;

            default:
                return false;
        }

        invalidate();
        return true;
    }

    /**
     * A handle is hit when x lies between its position minus one handle width and its position
     * plus two. The loop keeps the last match, so the right handle wins where the windows overlap.
     * Example: thumbWidth 40, handles at 100 and 150, x=160 gives 1. Returns -1 on no hit.
     */
    private int findThumbAt(float x) {
        int index = -1;
        try {
            if (thumbs != null && thumbs.size() == 2) {
                for (int i = 0; i < thumbs.size(); i++) {
                    // x >= x point - touch gap
                    if (x >= thumbs.get(i).getPosition() - thumbWidth
                            // x <= x point + touch gap
                            && x <= (thumbs.get(i).getPosition() + thumbWidth) + thumbWidth) {
                        index = thumbs.get(i).getIndex();
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return index;
    }

    private void init() {
        smallMargin = ScreenUtils.dpToPx(getContext(), 10);
        // Usable track width is the screen width less 48dp.
        maxWidth = DisplayUtils.getScreenWidth() - ScreenUtils.dpToPx(getContext(), 48);
        dpUnit = (int) (getResources().getDisplayMetrics().density + 0.5f);
        thumbPadding = ScreenUtils.dpToPx(getContext(), 4);
        leftMargin = ScreenUtils.dpToPx(getContext(), 10);
        barMargin = ScreenUtils.dpToPx(getContext(), 10);
        barOffset = ScreenUtils.dpToPx(getContext(), 6);
        // Handles must exist before thumbWidth can be read from the first bitmap.
        thumbs = Thumb.createThumbs(getResources());
        thumbWidth = Thumb.getThumbWidth(thumbs);
        Thumb.getThumbHeight(thumbs);
        barThickness = DensityUtils.dpToPx(2);
        setFocusable(true);
        setFocusableInTouchMode(true);
        int lineIn = getContext().getResources().getColor(R.color.top_bottom);
        barPaint.setAntiAlias(true);
        barPaint.setColor(getContext().getResources().getColor(R.color.new_color_end));
        int interval = getContext().getResources().getColor(R.color.shadow_color);
        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(interval);
        int line = getContext().getResources().getColor(R.color.line_color);
        linePaint.setAntiAlias(true);
        linePaint.setColor(line);
        linePaint.setAlpha(200);
        leftTextPaint.setStrokeWidth(3);
        leftTextPaint.setARGB(255, 51, 51, 51);
        leftTextPaint.setTextSize(28);
        leftTextPaint.setAntiAlias(true);
        leftTextPaint.setColor(getResources().getColor(R.color.bottom_normal_text));
        leftTextPaint.setTextAlign(Paint.Align.LEFT);

        rightTextPaint.setStrokeWidth(3);
        rightTextPaint.setARGB(255, 51, 51, 51);
        rightTextPaint.setTextSize(28);
        rightTextPaint.setAntiAlias(true);
        rightTextPaint.setColor(getResources().getColor(R.color.bottom_normal_text));
        rightTextPaint.setTextAlign(Paint.Align.RIGHT);

        pressedPaint.setColor(getResources().getColor(R.color.active_color));
        pressedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        pressedPaint.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.thumb_press_color), PorterDuff.Mode.SRC_ATOP));
        rightTextPaint.setAntiAlias(true);
        // Draws the view through a hardware layer.
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    public void setHasScrollBar(boolean hasScrollBar) {
        // Lowers the shading by the scrollbar size; no invalidate is issued, so it shows on the
        // next draw.
        scrollBarHeight = hasScrollBar ? getResources().getDimensionPixelSize(R.dimen.frames_video_scrollbar_size) : 0;
    }

    public void setTimeRange(long startTime, long endTime) {
        // Both times are divided by 1000 with truncation, e.g. 1500 becomes 1.
        this.startTime = startTime / 1000;
        this.endTime = endTime / 1000;
    }

    /**
     * Forwards to onRangeFinished and, unlike the other notifiers, swallows any exception thrown
     * by a listener.
     */
    private void notifyPlaybackChanged(RangeSeekBarView rangeSeekBarView, int index, float value) {
        try {
            if (listeners == null) {
                return;
            }
            for (RangeSeekBarListener rangeSeekBarListener : listeners) {
                rangeSeekBarListener.onRangeFinished(rangeSeekBarView, index, value);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Forwards to onCursorDown on every listener.
     */
    private void notifyThumbReset(RangeSeekBarView rangeSeekBarView, int index, float value) {
        if (listeners == null) {
            return;
        }
        for (RangeSeekBarListener rangeSeekBarListener : listeners) {
            rangeSeekBarListener.onCursorDown(rangeSeekBarView, index, value);
        }
    }

    /**
     * Forwards to onCursorUp on every listener.
     */
    private void notifyThumbMoved(RangeSeekBarView rangeSeekBarView, int index, float value) {
        if (listeners == null) {
            return;
        }
        for (RangeSeekBarListener rangeSeekBarListener : listeners) {
            rangeSeekBarListener.onCursorUp(rangeSeekBarView, index, value);
        }
    }

    /**
     * Forwards to onCursorMove on every listener.
     */
    private void notifyThumbPressed(RangeSeekBarView rangeSeekBarView, int index, float value) {
        if (listeners == null) {
            return;
        }
        for (RangeSeekBarListener rangeSeekBarListener : listeners) {
            rangeSeekBarListener.onCursorMove(rangeSeekBarView, index, value);
        }
    }

    /**
     * Forwards to onRangeChanged on every listener.
     */
    private void notifyThumbReleased(RangeSeekBarView rangeSeekBarView, int index, float value) {
        if (listeners == null) {
            return;
        }
        for (RangeSeekBarListener rangeSeekBarListener : listeners) {
            rangeSeekBarListener.onRangeChanged(rangeSeekBarView, index, value);
        }
    }

    private float snapValue(int index, float position) {
        return position;
    }

    private float offsetValue(int index, float position) {
        if (index == 0)
            return position - 0;
        return position + 0;
    }

    /**
     * Sets a value from outside and moves the handle to match without notifying listeners; any
     * exception, including a bad index, is swallowed.
     */
    public void setThumbValue(int index, float value) {
        try {
            if (thumbs == null || thumbs.size() < 2) {
                return;
            }
            Thumb thumb = thumbs.get(index);
            thumb.setValue(value);
            adjustThumbPosition(index);
            invalidate();
        } catch (Exception ignored) {
        }
    }

    /**
     * Sets the position, then derives the value and notifies listeners, then redraws; used by
     * dragging and by pushThumbs.
     */
    private void setThumbPosition(int index, float position) {
        if (thumbs == null || thumbs.size() < 2) {
            return;
        }
        Thumb currentThumb = thumbs.get(index);
        currentThumb.setPosition(position);
        adjustThumbValue(index);
        invalidate();
    }

}
