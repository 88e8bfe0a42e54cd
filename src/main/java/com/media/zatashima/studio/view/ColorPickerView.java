/*
 * A rectangular color picker: a horizontal rainbow gradient, composed with a vertical
 * white-to-black shade, is drawn in a rounded rect, and a ring marks the picked point. onLayout
 * builds the shader and also paints it into an offscreen bitmap. Touches are clamped to that
 * bitmap, the pixel under the finger becomes currentColor, and it is reported to the listener
 * together with the pointer. onMeasure caps the height at 125 dp, and touches rely on onLayout
 * having created the bitmap first.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

    private Paint gradientPaint, strokePaint;
    private int cornerRadius, maxSize;
    private Bitmap bitmap;
    private float pointerRadius = 0;
    private Point pickerPointer;
    private final RectF rect = new RectF();
    /**
     * strokeWidth is replaced with 1 dp in initPaints; currentColor starts at the same constant
     * getCenterColor returns.
     */
    private int strokeWidth = 4, currentColor = 0xff37fee1;
    private OnColorUpdatedListener listener;

    public ColorPickerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints(){
        gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Sizes are given in dp and converted for the screen density, e.g. 5 dp on a 3× screen is
        // a 15 px pointer radius.
        pointerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        strokeWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        pickerPointer = new Point();
        cornerRadius = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
        maxSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125, getResources().getDisplayMetrics());
    }

    /**
     * Uses the rect from the last layout; before any layout the rect is empty, so the pointer goes
     * to (0,0).
     */
    public void centerPicker(){
        pickerPointer.set((int) rect.centerX(), (int) rect.centerY());
        invalidate();
    }

    public void setPointerPosition(final int x, final int y){
        pickerPointer.set(x, y);
        invalidate();
    }

    /**
     * Hue stops across the width, from red back to red, so both edges show the same color.
     */
    private static final int[] GRADIENT_COLORS = new int[] { 0xffff0000, 0xffffff00,
            0xff00ff00, 0xff00ffff, 0xff0000ff, 0xffff00ff, 0xffff0000 };

    // {white, transparent, black}
    private static final int[] SHADE_COLORS = new int[] { 0xffffffff, 0x00000000, 0xff000000 };

    /**
     * A fixed constant, not the pixel currently at the center of the gradient.
     */
    public int getCenterColor() {
        return 0xff37fee1;
    }

    public int getCurrentColor() {
        return currentColor;
    }

    /**
     * Returns the live Point, not a copy; a caller that changes it moves the ring on the next
     * redraw.
     */
    public Point getPickerPointer() {
        return pickerPointer;
    }

    @Override
    protected void onDraw(final Canvas canvas){
        super.onDraw(canvas);
        // draw the gradient area
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, gradientPaint);
        // paint the outer stroke of the 'pointer'
        strokePaint.setColor(Color.parseColor("#a5a5a5"));
        // A grey ring 2 px wider is drawn first, then a near-white ring over it, giving a two-tone
        // outline that shows on light and dark areas.
        strokePaint.setStrokeWidth(strokeWidth + 2);
        strokePaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(pickerPointer.x, pickerPointer.y, pointerRadius, strokePaint);
        // paint the inner stroke of the 'pointer'
        strokePaint.setColor(Color.parseColor("#fafafa"));
        strokePaint.setStrokeWidth(strokeWidth);
        canvas.drawCircle(pickerPointer.x, pickerPointer.y, pointerRadius, strokePaint);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom){
        super.onLayout(changed, left, top, right, bottom);
        int w = right - left;
        int h = bottom - top;
        // Rebuilds the rect, shader and sample bitmap only when the bounds change, not on every
        // layout pass.
        if(changed){
            if(w > 0 && h > 0){
                rect.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
                pickerPointer.set((int) rect.centerX(), (int) rect.centerY());
                // The start and end y are the same, so the color varies only with x across the
                // padded area.
                final Shader gradient = new LinearGradient(rect.left, rect.bottom, rect.right, rect.bottom, GRADIENT_COLORS, null, Shader.TileMode.CLAMP);
                final Shader shade = new LinearGradient(rect.left, rect.top, rect.left, rect.bottom, SHADE_COLORS, null, Shader.TileMode.CLAMP);
                // SRC_OVER lays the shade over the hue: the top row is white, the middle shows the
                // pure hue through transparent, and the bottom row is black.
                final ComposeShader shader = new ComposeShader(gradient, shade, PorterDuff.Mode.SRC_OVER);
                gradientPaint.setShader(shader);
                // Only one sample bitmap is kept, so the old one is recycled before it is
                // replaced.
                if(bitmap != null && !bitmap.isRecycled()){
                    bitmap.recycle();
                }

                // bitmap used to sample the color under the pointer
                bitmap = Bitmap.createBitmap(w - getPaddingRight(), h - getPaddingBottom(), Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(bitmap);
                // drawPaint fills the whole bitmap, including the top and left padding, with a
                // shader placed in view coordinates, so bitmap pixel (x, y) matches touch point
                // (x, y).
                canvas.drawPaint(gradientPaint);

                invalidate();
            }
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, int heightMeasureSpec) {
        // Only the height is capped: UNSPECIFIED becomes at most maxSize, and AT_MOST or EXACTLY
        // sizes above maxSize are lowered to it. E.g. EXACTLY 400 px with a 375 px cap gives
        // EXACTLY 375.
        if (maxSize > 0) {
            int height = MeasureSpec.getSize(heightMeasureSpec);
            switch(MeasureSpec.getMode(heightMeasureSpec))
            {
                case MeasureSpec.UNSPECIFIED:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxSize, MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.AT_MOST:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(height, maxSize), MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.EXACTLY:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(height, maxSize), MeasureSpec.EXACTLY);
                    break;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int)event.getX();
        int y = (int)event.getY();

        // Clamps to the bitmap so getPixel stays inside it; a drag past the right edge of a 300 px
        // wide bitmap reads column 299.
        x = (x < 0) ? 0 : x;
        x = (x >= bitmap.getWidth()) ? (bitmap.getWidth() - 1) : x;
        y = (y < 0) ? 0 : y;
        y = (y >= bitmap.getHeight()) ? (bitmap.getHeight() - 1) : y;

        pickerPointer.set(x, y);
        currentColor = bitmap.getPixel(x, y);

        // Fires for every event of the gesture, moves and the final up included.
        if(listener != null) listener.onColorChanged(currentColor, pickerPointer);

        invalidate();

        // On down the parent is asked not to intercept, so a scrolling container cannot take over
        // the drag; on up or cancel it may intercept again.
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        // Always consumes the event, so the view keeps getting the rest of the gesture.
        return true;
    }

    public void setOnColorUpdated(OnColorUpdatedListener listener){
        this.listener = listener;
    }

    public interface OnColorUpdatedListener{
        void onColorChanged(final int selectedColor, final Point pickerPointer);
    }
}
