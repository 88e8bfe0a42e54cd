/*
 * Implements a horizontal two-thumb trim selector that shades the area outside the chosen range,
 * draws border lines between the thumbs, shows a progress marker, and lets the user drag either
 * thumb. The thumbs list holds the left thumb at index 0 and the right thumb at index 1, and each
 * thumb's position and value are kept equal in pixel units. A touch goes through three phases:
 * down picks the thumb, move clamps it, pushes the other thumb and calls setThumbPosition, and up
 * reports the final value. onSizeChanged supplies contentHeight and viewWidth, which onDraw needs,
 * and every callback goes to the listeners list when one is set.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.media.zatashima.studio.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import unnamed.DisplayUtils;
import unnamed.RangeSeekBarListener;
import unnamed.Thumb;
import unnamed.Utils;

/**
 * Custom View whose whole state is held in public fields shared by the touch handling, the drawing
 * code and the setters below.
 */
public class RangeSeekBarView extends View {
    public final int greyColor;
    public final int markerStrokeWidth;
    public final Paint linePaint;
    public final Paint thumbPaint;
    public final Paint markerPaint;
    public final Paint selectedPaint;
    public final int maxWidth;
    public final float thumbWidth;
    /**
     * Exactly two Thumb objects, in index order: 0 is the left thumb and 1 is the right thumb;
     * most methods do nothing unless the size is at least 2.
     */
    public final Vector thumbs;
    public final int thumbColor;
    public final int strokeWidth;
    /**
     * Listener callbacks are skipped while this is null; it is never assigned in this class.
     */
    public ArrayList listeners;
    /**
     * Right edge of the right-hand shadow rectangle, updated in onSizeChanged.
     */
    public int viewWidth;
    public final int markerOffset;
    public final RectF trackRect;
    public final RectF thumbRect;
    public final Paint shadowPaint;
    /**
     * Side margin of the thumb list minus the timeline margin; added to the right thumb's position
     * when drawing its shadow, the border lines, the marker span and the thumb bitmap.
     */
    public final int timelineInset;
    /**
     * Used by the right-thumb drag as an extra upper bound on its pixel position.
     */
    public long currentTime;
    /**
     * Height between the top and bottom border strokes, computed in onSizeChanged and 0 until
     * then.
     */
    public int contentHeight;
    /**
     * Maximum allowed distance between the thumbs while pushing; it changes only when
     * refreshThumbs records the current gap.
     */
    public float thumbSpan;
    /**
     * Index of the thumb being dragged; set to -1 on a down event that hits no thumb, and reset to
     * 0 after an up event.
     */
    public int activeThumb = 0;
    /**
     * Index of the thumb drawn with the tinted selectedPaint, or -1 when none is pressed.
     */
    public int pressedThumb = -1;
    /**
     * Fraction along the range where the marker line is drawn; 0 puts it just inside the left
     * thumb, 1 just inside the right thumb.
     */
    public float progress;
    public boolean showMarker = true;

    public RangeSeekBarView(Context context) {
        this(context, null);
    }

    public RangeSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint = Utils.createPaint();
        selectedPaint = Utils.createPaint();
        markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackRect = new RectF();
        thumbRect = new RectF();

        // Hardware layer so the bitmaps and colour filter are composited on the GPU.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);


        Resources res = getContext().getResources();
        final int timelineSideMargin = res.getDimensionPixelSize(R.dimen.trim_thumb_list_horizontal_margin);

        // Right-thumb drags are capped at this value, which is the screen width minus the side
        // margin on both sides.
        int screenWidth = (getContext().getResources().getDisplayMetrics().widthPixels - timelineSideMargin * 2);
        this.maxWidth = screenWidth;
        markerOffset = DisplayUtils.dpToPx(getContext(), 1);
        timelineInset = timelineSideMargin - res.getDimensionPixelSize(R.dimen.trim_time_line_horizontal_margin);
        Vector<Thumb> thumbs = new Vector<Thumb>();

        Resources rr = getResources();
        // Creates the left thumb (index 0) and then the right thumb (index 1); both start at
        // position and value 0.
        for (int i = 0; i < 2; i++) {
            Thumb th = new Thumb();
            th.value = 0;
            th.position = 0;
            th.index = i;

            Bitmap b;
            if (i == 0) {
                b = BitmapFactory.decodeResource(rr, R.drawable.ic_left_slide_trim);
                th.bitmap = b;
                b.getWidth();
                b.getHeight();
            } else {
                b = BitmapFactory.decodeResource(rr, R.drawable.ic_right_slide_trim);
                th.bitmap = b;
                b.getWidth();
                b.getHeight();
            }
            thumbs.add(th);
        }
        this.thumbs = thumbs;
        this.thumbWidth = DisplayUtils.dpToPx(getContext(), 16);
        this.strokeWidth = DisplayUtils.dpToPx(getContext(), 2);
        setFocusable(true);
        setFocusableInTouchMode(true);

        linePaint.setColor(getContext().getColor(R.color.active_color));
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeCap(Paint.Cap.ROUND);

        markerStrokeWidth = DisplayUtils.dpToPx(getContext(), 4);
        thumbColor = getContext().getColor(R.color.range_seek_bar_thumb);
        greyColor = getContext().getColor(R.color.grey);
        markerPaint.setColor(greyColor);
        markerPaint.setStrokeWidth(markerStrokeWidth);
        markerPaint.setStyle(Paint.Style.FILL);
        markerPaint.setStrokeCap(Paint.Cap.ROUND);

        shadowPaint.setColor(getContext().getColor(R.color.shadow_color));


        selectedPaint.setColor(getContext().getColor(R.color.active_color));
        selectedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // SRC_ATOP tints only the non-transparent pixels of a thumb bitmap with the half-tone
        // active colour, which marks the pressed thumb in onDraw.
        selectedPaint.setColorFilter(new PorterDuffColorFilter(getContext().getColor(R.color.active_color_50), PorterDuff.Mode.SRC_ATOP));
    }

    private List<Thumb> getThumbs() {
        return this.thumbs;
    }

    // Moves the other thumb so the distance between the thumbs does not exceed thumbSpan.
    public final void pushOtherThumb(Thumb pushThumb, Thumb otherThumb, float offsetInPixels, boolean insertRivalContainsThumb) {
        // Example with thumbSpan 200, left at 100 and right at 300: dragging the left thumb by -20
        // gives a span of 220, so the right thumb moves to 280. Dragging the right thumb by +20
        // instead (called with the arguments swapped) moves the left thumb to 120. Each moved
        // thumb goes through setThumbPosition, so listeners get onSeek for it.
        if (insertRivalContainsThumb && offsetInPixels < 0) {
            float spanPx1 = otherThumb.position - (pushThumb.position + offsetInPixels);
            if (spanPx1 > this.thumbSpan) {
                otherThumb.position = pushThumb.position + offsetInPixels + this.thumbSpan;
                setThumbPosition(1, otherThumb.position);
            }
        } else if (!insertRivalContainsThumb && offsetInPixels > 0) {
            float spanPx1 = otherThumb.position + offsetInPixels - pushThumb.position;
            if (spanPx1 > this.thumbSpan) {
                pushThumb.position = otherThumb.position + offsetInPixels - this.thumbSpan;
                setThumbPosition(0, pushThumb.position);
            }
        }
    }

    /**
     * Records the current gap as thumbSpan, which caps the distance in pushOtherThumb, and tells
     * listeners about both thumbs; any exception is swallowed.
     */
    public final void refreshThumbs() {
        List<Thumb> thumbs = this.thumbs;
        if (thumbs == null) return;
        try {
            if (thumbs.size() >= 2) {
                this.thumbSpan = thumbs.get(1).position - thumbs.get(0).position;
                this.notifyValueChanged(this, 0, thumbs.get(0).value);
                this.notifyValueChanged(this, 1, thumbs.get(1).value);
            }
        } catch (Exception ex) {
            String tag = Utils.TAG;
        }
    }

    /**
     * Only the stored value matters elsewhere: the right-thumb drag in onTouchEvent clamps its
     * pixel position to it.
     */
    public final void setCurrentTime(long currentTime) {
        try {
            this.currentTime = currentTime;
            int selectedId = this.activeThumb;
            List<Thumb> selected = this.thumbs;
            if (selected != null) {
                try {
                    if (selected.size() >= 2) {
                        float thumbPos0 = selected.get(selectedId).value;
                    }
                } catch (Exception ex) {
                    String tag = Utils.TAG;
                }
            }
            try {
                List<RangeSeekBarListener> ls = this.listeners;
                if (ls == null) return;
                int len = ls.size();

                for (int i = 0; i < len; ++i) {
                    RangeSeekBarListener listener = ls.get(i);
                    listener.getClass();
                }
            } catch (Exception ex) {
                String tag = Utils.TAG;
            }
        } catch (Exception ex) {
            String tag = Utils.TAG;
        }
    }

    /**
     * Calls onRangeUpdated once on each registered listener; src, index and value are not passed
     * to the listener.
     */
    public final void notifyValueChanged(RangeSeekBarView src, int index, float value) {
        List<RangeSeekBarListener> ls = this.listeners;
        if (ls != null) {
            int len = ls.size();
            for (int i = 0; i < len; ++i) {
                RangeSeekBarListener listener = ls.get(i);
                listener.onRangeUpdated();
            }
        }
    }

    /**
     * Pixel-driven setter used while dragging: it updates the position, copies it into the value,
     * sends onSeek(id, value) to each listener and redraws.
     */
    public final void setThumbPosition(int id, float newPositionPX) {
        List<Thumb> th = this.thumbs;
        if (th != null && th.size() >= 2) {
            th.get(id).position = newPositionPX;
            if (th != null && th.size() >= 2) {
                if (id < th.size()) {
                    Thumb t = th.get(id);
                    // Value and position share the same unit here, so the reported value is the
                    // raw pixel position.
                    t.value = t.position;
                    List<RangeSeekBarListener> ls = this.listeners;
                    if (ls != null) {
                        int len = ls.size();
                        for (int i = 0; i < len; ++i) {
                            RangeSeekBarListener listener = ls.get(i);
                            listener.onSeek(id, t.value);
                        }
                    }
                }
            }
            invalidate();
        }
    }

    /**
     * Counterpart of setThumbPosition driven from outside: it sets the value, mirrors it into the
     * position and redraws without calling any listener. Exceptions such as an index out of range
     * are swallowed.
     */
    public final void setThumbValue(int index, float value) {
        List<Thumb> thumbs = this.thumbs;
        if (thumbs == null) return;
        try {
            if (thumbs.size() >= 2) {
                thumbs.get(index).value = value;
                if (thumbs != null && thumbs.size() >= 2) {
                    if (index < thumbs.size()) {
                        Thumb t = thumbs.get(index);
                        // Mirroring keeps position and value equal, which the drag code relies on
                        // when it reads position and reports value.
                        t.position = t.value;
                    }
                }
                this.invalidate();
            }
        } catch (Exception ex) {
            String tag = Utils.TAG;
        }
    }

    /**
     * Draws in layers: the shadows outside the range, the top and bottom border lines, the
     * progress marker, and finally both thumb bitmaps on top.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        float pxOuterHeight;
        float thumbPad = this.timelineInset;
        float thumbScale = this.strokeWidth;
        List<Thumb> thumbs = this.thumbs;
        float thumbWidth = this.thumbWidth;
        super.onDraw(canvas);
        if (thumbs != null) {
            try {
                if (thumbs.size() == 2) {
                    for (Thumb item : thumbs) {
                        trackRect.setEmpty();

                        if (item.index == 0) {
                            // Left shadow runs from x 0 to the middle of the left thumb; its
                            // height covers contentHeight plus both stroke widths.
                            trackRect.set(0, getPaddingTop(), (item.position + thumbWidth / 2), contentHeight + getPaddingTop() + (thumbScale) * 2);
                        } else {
                            // Right shadow starts at the right thumb's position shifted by
                            // timelineInset and runs to viewWidth.
                            trackRect.set(item.position + thumbPad, getPaddingTop(), viewWidth, contentHeight + getPaddingTop() + (thumbScale) * 2);
                        }
                        canvas.drawRect(trackRect, shadowPaint);
                    }
                }
            } catch (Exception ex) {
                String tag = Utils.TAG;
            }
        }

        float xStartLine, xStopLine;

        // Border lines run from the middle of the left thumb to the right thumb's position
        // adjusted by the left padding and timelineInset.
        xStartLine = getThumbs().get(0).position + (thumbWidth / 2);
        xStopLine = getThumbs().get(1).position;
        xStopLine = (xStopLine - getPaddingLeft()) + thumbPad;

        pxOuterHeight = getPaddingTop() + thumbScale / 2;
        canvas.drawLine(xStartLine, pxOuterHeight, xStopLine, pxOuterHeight, linePaint);

        // Bottom line sits half a stroke below contentHeight plus one stroke, mirroring the top
        // line at half a stroke below the padding.
        pxOuterHeight = getPaddingTop() + contentHeight + (thumbScale * 3) / 2;
        canvas.drawLine(xStartLine, pxOuterHeight, xStopLine, pxOuterHeight, linePaint);

        if (thumbs != null && thumbs.size() == 2) {

            if (showMarker) {
                markerPaint.setColor(greyColor);
                markerPaint.setStrokeWidth(markerStrokeWidth);
                float y1, y2, x;

                y1 = getPaddingTop() + (thumbScale) + ((float) markerStrokeWidth / 2);
                y2 = getPaddingTop() + contentHeight + (thumbScale) * 2 - (float) markerStrokeWidth;
                xStartLine = thumbs.get(0).position + getPaddingLeft() + thumbWidth;
                xStartLine -= markerOffset;
                // Length of the marker track, measured from its start point to just inside the
                // right thumb; abs keeps it non-negative if the thumbs overlap in this geometry.
                xStopLine = (float) Math.abs((thumbs.get(1).position - getPaddingRight()) + thumbPad - thumbWidth / 2 + markerOffset - xStartLine);
                // Example: a start of 116, a track of 200 and progress 0.5 put the marker at x
                // 216.
                x = xStartLine + progress * xStopLine;

                canvas.drawLine(x, y1, x, y2, markerPaint);
                markerPaint.setColor(thumbColor);
                markerPaint.setStrokeWidth(markerStrokeWidth - 2);
                canvas.drawLine(x, y1, x, y2, markerPaint);
            }

            for (Thumb item : thumbs) {
                float xPosThumb = 0;

                thumbRect.setEmpty();

                xPosThumb = item.position;

                if (item.index == 0) {
                    // Left thumb bitmap starts at its position plus the left padding and spans
                    // thumbWidth; the rectangle's height is the full view height, offset by the
                    // top padding.
                    xPosThumb = xPosThumb + getPaddingLeft();
                    float heightThumb = getHeight();
                    float paddingPx = getPaddingTop();

                    thumbRect.set(xPosThumb, paddingPx, xPosThumb + thumbWidth, heightThumb + paddingPx);
                    canvas.drawBitmap(item.bitmap, null, thumbRect, pressedThumb == 0 ? selectedPaint : thumbPaint);

                } else {
                    // Right thumb bitmap is shifted by timelineInset and centred on the adjusted
                    // position, so its left edge sits half a thumb width before it.
                    xPosThumb = (xPosThumb - getPaddingRight()) + thumbPad - thumbWidth / 2;
                    float heightThumb = getHeight();
                    float paddingPx = getPaddingTop();

                    thumbRect.set(xPosThumb, paddingPx, xPosThumb + thumbWidth, heightThumb + paddingPx);
                    canvas.drawBitmap(item.bitmap, null, thumbRect, pressedThumb == 1 ? selectedPaint : thumbPaint);
                }
            }
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Desired width is the padding plus one thumb width plus the suggested minimum. Height is
        // the padding plus contentHeight plus two strokes, so before the first onSizeChanged it
        // asks only for the padding and two strokes.
        int w = this.getPaddingLeft() + this.getPaddingRight() + this.getSuggestedMinimumWidth() + (int) this.thumbWidth;
        int h = this.getPaddingBottom() + this.getPaddingTop() + this.contentHeight + this.strokeWidth * 2;
        this.setMeasuredDimension(resolveSizeAndState((int) w, widthMeasureSpec, 1), resolveSizeAndState((int) h, heightMeasureSpec, 1));
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: a height of 120 with no padding and a strokeWidth of 6 gives a contentHeight of 108.
        this.contentHeight = h - this.getPaddingTop() - this.getPaddingBottom() - this.strokeWidth * 2;
        this.viewWidth = w;
    }

    /**
     * Returns true only while a thumb is hit or being dragged, so a down event that misses both
     * thumbs is not consumed.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!this.isEnabled())
            return false;

        float x = event.getX();
        float y = event.getY();
        List<Thumb> thumbs = this.thumbs;
        float thumbWidth = this.thumbWidth;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Hit test: each thumb accepts x from position - thumbWidth to position + 2 *
                // thumbWidth. With thumbWidth 16 and a thumb at 100, that is 84 to 132. When both
                // ranges match, the later thumb (index 1) wins.
                activeThumb = -1;
                if (thumbs != null) {
                    try {
                        if (thumbs != null && thumbs.size() == 2) {
                            for (int i = 0; i < thumbs.size(); i++) {
                                float xEndThumb = thumbs.get(i).position + thumbWidth;
                                if (x >= thumbs.get(i).position - thumbWidth && x <= xEndThumb + thumbWidth) {
                                    activeThumb = thumbs.get(i).index;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        String tag = Utils.TAG;
                    }
                }
                // A hit records touchX as the drag anchor, marks the thumb pressed and sends
                // onSeekStart.
                if (activeThumb != -1 && activeThumb <= 1 && thumbs != null && thumbs.size() >= 2) {
                    pressedThumb = activeThumb;
                    thumbs.get(pressedThumb).touchX = x;
                    List<RangeSeekBarListener> ls = this.listeners;
                    if (ls != null) {
                        int len = ls.size();
                        for (int i = 0; i < len; ++i) {
                            RangeSeekBarListener listener = ls.get(i);
                            listener.onSeekStart();
                        }
                    }
                    invalidate();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                Thumb currentThumb, otherThumb;
                float positionPx;
                if (thumbs != null && thumbs.size() >= 2) {
                    if (activeThumb < 0) {
                        return false;
                    }
                    currentThumb = thumbs.get(activeThumb);
                    otherThumb = thumbs.get(activeThumb == 0 ? 1 : 0);
                    // The offset is measured from the last touch that moved the thumb freely,
                    // because the clamping branches below leave touchX unchanged.
                    float offsetPx = x - currentThumb.touchX;
                    positionPx = currentThumb.position + offsetPx;

                    if (activeThumb == 0) {
                        // Left thumb is kept at least one thumbWidth left of the right thumb and
                        // at x 0 or above; only inside those limits can it push the right thumb.
                        if (positionPx + thumbWidth >= otherThumb.position) {
                            positionPx = otherThumb.position - thumbWidth;
                            currentThumb.position = positionPx;
                        } else if (positionPx <= 0) {
                            positionPx = 0;
                            currentThumb.position = positionPx;
                        } else {
                            pushOtherThumb(currentThumb, otherThumb, offsetPx, true);
                            positionPx = currentThumb.position + offsetPx;
                            currentThumb.position = positionPx;
                            currentThumb.touchX = x;
                        }
                    } else {
                        if (positionPx <= otherThumb.position + thumbWidth) {
                            positionPx = otherThumb.position + thumbWidth;
                            currentThumb.position = positionPx;
                        } else if (positionPx >= maxWidth) {
                            positionPx = maxWidth;
                            currentThumb.position = positionPx;
                        } else if (positionPx >= currentTime) {
                            positionPx = currentTime;
                            currentThumb.position = positionPx;
                        } else {
                            // Arguments are swapped so that pushOtherThumb's false branch treats
                            // the left thumb as the one to drag along.
                            pushOtherThumb(otherThumb, currentThumb, offsetPx, false);
                            positionPx = currentThumb.position + offsetPx;
                            currentThumb.position = positionPx;
                            currentThumb.touchX = x;
                        }
                    }
                    setThumbPosition(activeThumb, positionPx);
                    invalidate();

                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case 4:
                // Ends a gesture that never hit a thumb: activeThumb goes back to 0 and the event
                // is not consumed.
                if (activeThumb == -1) {
                    activeThumb = 0;
                    return false;
                }
                if (thumbs != null && thumbs.size() >= 2) {
                    Thumb selectedThumb = thumbs.get(activeThumb);
                    // Listeners first get onRangeUpdated and then onSeekStop with the thumb index
                    // and its final value.
                    this.notifyValueChanged(this, activeThumb, selectedThumb.value);
                    List<RangeSeekBarListener> ls = this.listeners;
                    float thumbValue = selectedThumb.value;
                    if (ls != null) {
                        int len = ls.size();

                        for (int i = 0; i < len; ++i) {
                            RangeSeekBarListener listener = ls.get(i);
                            listener.onSeekStop(activeThumb, thumbValue);
                        }
                    }
                    // Clears the pressed tint and resets the drag state before redrawing.
                    pressedThumb = -1;
                    activeThumb = 0;
                    invalidate();
                    return true;
                }
                activeThumb = 0;
                return false;
        }
        return false;
    }

    /**
     * Only stores the fraction and redraws; onDraw maps it onto the span between the thumbs.
     */
    public void setCurrentProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setShadowColor(int color) {
        shadowPaint.setColor(color);
    }
}
