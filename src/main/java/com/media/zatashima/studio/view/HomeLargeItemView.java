/*
 * A text tile that draws a background drawable sized to a fixed item box and an optional icon
 * above its text. initAttributes reads the drawables, sizes and color from theme attributes and
 * derives heightLimit and iconOffset from them. onMeasure turns the space it is given into padding
 * and a background size, and onDraw uses those values to center the background, place the icon
 * against it and shift the text below the icon. A background appears only after onMeasure has run,
 * since backgroundWidth and backgroundHeight start at 0.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.google.android.material.textview.MaterialTextView;
import com.media.zatashima.studio.R;

import com.media.zatashima.studio.utils.FontLoader;
import com.media.zatashima.studio.utils.Styleable;
import com.media.zatashima.studio.utils.Utils;

public class HomeLargeItemView extends MaterialTextView {

    public Drawable iconDrawable = null;
    public Drawable backgroundDrawable = null;
    public final Rect iconBounds = new Rect();
    public final Rect clipBounds = new Rect();
    public final Rect backgroundBounds = new Rect();
    public int itemWidth = 0;
    public int heightLimit = 0;
    public int iconPadding = 0;
    public int backgroundWidth = 0;
    public int backgroundHeight = 0;
    public int horizontalPadding = 0;
    public int minPadding = 0;
    public int iconOffset = 0;
    public final Paint backgroundPaint = Utils.newPaint();

    public HomeLargeItemView(Context context) {
        super(context);
        initAttributes(null);
    }

    public HomeLargeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    /**
     * Called from both constructors; without attrs only the default width and the derived values
     * are set.
     */
    public final void initAttributes(AttributeSet attrs) {
        // Default item width from resources, used when the attribute is missing or not positive.
        int itemWidth = getContext().getResources().getDimensionPixelSize(R.dimen.home_large_item_width);
        int color = Color.TRANSPARENT;
        if(attrs != null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, Styleable.HomeLargeItemView, 0, 0);
            try {
                this.iconDrawable = a.getDrawable(6);
                this.backgroundDrawable = a.getDrawable(0);
                this.itemWidth = a.getDimensionPixelSize(3, itemWidth);
                this.iconPadding = a.getDimensionPixelSize(2, 0);
                this.horizontalPadding = a.getDimensionPixelSize(5, 0);
                this.minPadding = a.getDimensionPixelSize(4,0);
                color = a.getColor(1, color);
                // The font is applied only when attributes are present, and is skipped if any
                // earlier read in this block throws.
                setTypeface(FontLoader.load(getContext(), R.font.roboto_regular), 0);
            } catch (Exception ignored) {
                // do nothing
            } finally {
                Utils.recycle(a);
            }
        }
        // Without an icon the text is centered; with one, gravity is left as styled.
        if(iconDrawable == null) {
            setGravity(Gravity.CENTER);
        }
        // Whichever width wins is copied into the local so the heightLimit below uses it.
        if (this.itemWidth <= 0) {
            this.itemWidth = itemWidth;
        } else {
            itemWidth = this.itemWidth;
        }
        // Half the width, rounded, plus iconPadding, then cleared to even: width 301 with
        // iconPadding 4 gives 150.5 + 0.5 + 4 = 155, so 154.
        this.heightLimit = ((int) ((itemWidth / 2f) + 0.5f + iconPadding)) & ~1;
        this.backgroundPaint.setColor(color);
        // Horizontal shift for the text in onDraw, equal to the icon's left inset of 2 *
        // iconPadding.
        this.iconOffset = (iconPadding << 1);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Rect cBound = clipBounds;
        Rect iBound = iconBounds;
        int saveCount = canvas.save();
        Drawable bg = backgroundDrawable;
        Rect bBound = backgroundBounds;
        // Skipped until onMeasure has set a positive background size.
        if(bg != null && backgroundWidth > 0 && backgroundHeight > 0) {
            try {
                canvas.getClipBounds(cBound);
                // Centers the background in the clip rectangle: width 300 in a 400px clip starts
                // at 200 - 150 = 50.
                bBound.left = cBound.centerX() - (backgroundWidth >> 1);
                bBound.top = cBound.centerY() - (backgroundHeight >> 1);
                bBound.right = bBound.left + backgroundWidth;
                bBound.bottom = bBound.top + backgroundHeight;
                backgroundDrawable.setBounds(bBound);
                backgroundDrawable.draw(canvas);
            } catch (Exception e) {
                String tag = Utils.TAG;
            }
        }
        // The icon is placed from bBound, which keeps its last values, or zeros at first, when the
        // background branch was skipped.
        if(iconDrawable != null) {
            try {
                iBound.left = bBound.left + (iconPadding << 1);
                // The icon's bottom lands iconPadding below the background's vertical center, and
                // its left edge sits 2 * iconPadding inside the background.
                iBound.top = bBound.centerY() - iconDrawable.getIntrinsicHeight() + iconPadding;
                iBound.right = iBound.left + iconDrawable.getIntrinsicWidth();
                iBound.bottom = iBound.top + iconDrawable.getIntrinsicHeight();
                iconDrawable.setBounds(iBound);
                iconDrawable.draw(canvas);
                // Moves the text origin so the top padding ends at half the measured height plus
                // iconPadding, putting the text under the icon and shifted right by iconOffset.
                canvas.translate(iconOffset,
                        (getMeasuredHeight() / 2f) - getPaddingTop() + iconPadding);
            } catch (Exception e) {
                String tag = Utils.TAG;
            }
        }
        super.onDraw(canvas);
        // Undoes the translation and any other change made after the save, so none of it carries
        // into later drawing.
        canvas.restoreToCount(saveCount);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);

        // Half of any height above heightLimit becomes top and bottom padding; otherwise 0.
        int verticalPadding = this.heightLimit > 0 && height > this.heightLimit ? (height - this.heightLimit) >> 1 : 0;
        // Width 400, itemWidth 300 and minPadding 20 give max(50, 20) = 50, so backgroundWidth is
        // 400 - 100 = 300.
        int horizontalPadding = Math.max(this.itemWidth > 0 && width > this.itemWidth ? (width - this.itemWidth) >> 1 : 0, this.minPadding);
        this.backgroundWidth = (width - (horizontalPadding << 1)) & ~1;
        // Height 200 with heightLimit 154 gives 23 above, and max(20 >> 1 = 10, 23) keeps 23, so
        // backgroundHeight is 200 - 46 = 154.
        verticalPadding = Math.max(this.minPadding >> 1, verticalPadding);
        this.backgroundHeight = (height - (verticalPadding << 1)) & ~1;
        // The text gets an extra inset of twice the horizontalPadding attribute on each side: a
        // value of 8 adds 16, giving 66.
        horizontalPadding = horizontalPadding + (this.horizontalPadding << 1);
        // Padding is set before super.onMeasure so the text is measured with it.
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
