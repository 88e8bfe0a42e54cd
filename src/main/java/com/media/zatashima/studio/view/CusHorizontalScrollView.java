/*
 * A horizontal scroller that can draw its own indicator along the bottom: a centered rounded bar
 * one third of the view width, with a highlighted segment over it. configure turns the indicator
 * on, reserves bottom padding for it and chooses whether the highlight moves in proportion to the
 * scroll position over scrollRange. onLayout sizes both rects and onScrollChanged records the
 * scroll x. onDraw shifts the rects by that offset so they stay put on screen while the content
 * scrolls under them.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.media.zatashima.studio.R;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.utils.ScreenUtils;

public class CusHorizontalScrollView extends HorizontalScrollView{

    private Paint overlayPaint, activePaint;

    private RectF thumbRect, activeThumbRect;

    /**
     * Indicator width as a fraction of the view width.
     */
    private final float thumbRatio = 0.3333f;

    private boolean overlayEnabled = false;

    private int scrollOffset, contentWidth, contentHeight, cornerRadius;
    private boolean proportional = false;
    private int scrollRange;

    public CusHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints(){
        cornerRadius = ScreenUtils.dpToPx(getContext(), 2.0f);
        overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        overlayPaint.setColor(getResources().getColor(R.color.image_overlay));
        activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        activePaint.setColor(getResources().getColor(R.color.active_color));
        thumbRect = new RectF();
        activeThumbRect = new RectF();
    }

    public void configure(boolean overlayEnabled, boolean proportional, int scrollRange){
        this.overlayEnabled = overlayEnabled;
        // Bottom padding equal to cornerRadius (2 dp), which is also the bar's height, keeps the
        // bar clear of the content.
        setPadding(0, 0, 0, overlayEnabled ?
                cornerRadius: 0);
        this.scrollRange = scrollRange;
        this.proportional = proportional;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(overlayEnabled) {
            // Shifted by the scroll offset only for drawing, then shifted back, so the stored rect
            // stays in unscrolled coordinates.
            thumbRect.offset(scrollOffset, 0f);
            canvas.drawRoundRect(thumbRect, cornerRadius / 2, cornerRadius / 2, overlayPaint);
            thumbRect.offset(-scrollOffset, 0f);

            float activeOffset = 0f;
            if(proportional){
                // Example: bar 300 px of a 900 px view, scrollRange 1000, scrolled 500: 0.5 × 300
                // = 150, halved to 75, so the half-width highlight moves from the bar's left half
                // to its middle; at full scroll it covers the right half.
                activeOffset = ((float)scrollOffset / (float)scrollRange) * (float)contentWidth * thumbRatio;
                activeOffset /= 2f;
            }
            else{
                // In non-proportional mode the highlight covers the whole bar.
                activeThumbRect.set(thumbRect);
            }
            activeThumbRect.offset(scrollOffset + activeOffset, 0f);
            canvas.drawRoundRect(activeThumbRect, cornerRadius / 2, cornerRadius / 2, activePaint);
            activeThumbRect.offset(-(scrollOffset + activeOffset), 0f);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        contentWidth = (r - l);
        contentHeight = (b - t);

        // Example for 900×120 px with a 6 px radius: left 300, right 600, top 114, bottom 120; the
        // highlight starts as the left half, from 300 to 450.
        float left = (float)contentWidth * ((1f - thumbRatio) / 2f);
        float top = (float)contentHeight - cornerRadius;
        float right = left + ((float)contentWidth * thumbRatio);
        float bottom = (float)contentHeight;

        thumbRect.set(left, top, right, bottom);
        activeThumbRect.set(left, top, (right + left) / 2f, bottom);

        if(!AppUtils.showAds) {
            thumbRect.offset(0f, -cornerRadius / 2f);
            activeThumbRect.offset(0f, -cornerRadius / 2f);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Horizontal scroll position in pixels, read by onDraw.
        scrollOffset = l;
    }
}
