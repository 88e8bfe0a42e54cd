/*
 * Draws a rounded horizontal bar filled with a left-to-right gradient of seed colors and a
 * circular thumb, and turns touches into a progress value from 0 to 255 and a color sampled from
 * the seeds. Touch X is stored in thumbX, converted to progress by updateFromEvent and to a color
 * by getColor, and reported to a ColorChangeListener on down, move, and up or cancel. The width is
 * unknown until onSizeChanged, so the gradient and thumb position are built there, and setProgress
 * and setColorSeeds redraw only once viewWidth is positive.
 */
package com.media.zatashima.studio.view.seekbar.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.media.zatashima.studio.utils.ColorMath;
import com.media.zatashima.studio.utils.Styleables;
import com.media.zatashima.studio.utils.UiHelpers;

public final class ColorPickerSeekBar extends View {

	public interface ColorChangeListener {
		void onColorChanged(ColorPickerSeekBar seekBar, int color, int progress);

		void onStartTrackingTouch(int progress);

		void onStopTrackingTouch(ColorPickerSeekBar seekBar, int color, int progress);
	}
	
	public int[] colors;
	public final float halfStrokeWidth;
	public int strokeColor = Color.BLACK;
	public float thumbX;
	public final int thumbFillColor;
	public final Paint gradientPaint;
	public final Paint thumbPaint;
	public final Rect clipBounds;
	public final RectF barRect;
	public ColorChangeListener colorChangeListener;
	public int progress;
	public int viewWidth;
	
	
	public ColorPickerSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		thumbFillColor = 0xFFFAFAFA;
		colors = new int[]{
            0xffff0000
            , 0xffffff00
            , 0xff00ff00
            , 0xff00ffff
            , 0xff0000ff
            , 0xffff00ff
            , 0xffff0000
            , 0xff4e342e
            , 0xffffffff
            , 0xff000000
        };
		clipBounds = new Rect();
		barRect = new RectF();
		gradientPaint = UiHelpers.newPaint();
		thumbPaint = UiHelpers.newPaint();
		
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleables.ColorPickerSeekBar);
		// Index 0 names a color array resource that replaces the ten default seeds. In the layout
		// editor it is read as color strings; at run time it is read as a typed array whose
		// entries default to opaque black.
		int resourceId = typedArray.getResourceId(0, 0);
	    if (resourceId != 0) {
	        int colorArray[];
	        if (isInEditMode()) {
	            String colorNames[] = getContext().getResources().getStringArray(resourceId);
	            colorArray = new int[colorNames.length];
	            int index = 0;
	            for(int count = colorNames.length; index < count; index++)
	                colorArray[index] = Color.parseColor(colorNames[index]);

	        } else
	        {
	            TypedArray colorTypedArray = getContext().getResources().obtainTypedArray(resourceId);
	            colorArray = new int[colorTypedArray.length()];
	            int index = 0;
	            for(int count = colorTypedArray.length(); index < count; index++)
	                colorArray[index] = colorTypedArray.getColor(index, 0xff000000);

	
	            colorTypedArray.recycle();
	        }
	        setColorSeeds(colorArray);
	    }
	    // The stroke width defaults to 2 and the stroke color to opaque black. The initial
	    // progress is only stored here, because viewWidth is still zero.
	    float strokeWidth = typedArray.getDimension(1, 2F);
	    strokeColor = typedArray.getColor(2, 0xff000000);
	    setProgress(typedArray.getInteger(3, 0));
	    UiHelpers.recycle(typedArray);
	    halfStrokeWidth = strokeWidth / 2.0F;
		gradientPaint.setStyle(Paint.Style.FILL);
		thumbPaint.setStrokeWidth(strokeWidth);
	}
	
	private void setColorSeeds(int[] colorSeeds)
	{
	    colors = colorSeeds;
	    if(viewWidth > 0)
	    {
	        LinearGradient lineargradient = new LinearGradient(0.0F, 0.0F, viewWidth, 0.0F, colors, null, android.graphics.Shader.TileMode.CLAMP);
	        gradientPaint.setShader(lineargradient);
	        invalidate();
	    }
	}
	
	public final void updateFromEvent(MotionEvent event)
	{
	    thumbX = event.getX();
	    invalidate();
	    // Progress is linear in X and kept within 0..255. On a 400 px bar, a touch at x = 100
	    // gives (int)(255 × 0.25) = 63, and any touch at or past the right edge gives 255.
	    if(thumbX <= 0.0F)
	    {
	        setProgress(0);
	    } else
	    {
	        int i = viewWidth;
	        setProgress(thumbX < (float)i ? (int)(255F * (thumbX / (float)i)) : 255);
	    }
	}
	
	/**
	 * Spreads the thumb's fraction f of the width over the n - 1 gaps between seeds and blends the
	 * two neighbours by the fractional part. With ten seeds, f = 0.5 lands at 4.5, so colors[4]
	 * and colors[5] are mixed by 0.5. The two ends return the first or last seed directly, which
	 * keeps index + 1 in range.
	 */
	public final int getColor()
	{
	    float f = thumbX / (float)getWidth();
	    if(f <= 0.0)
	        return colors[0];
	    if(f >= 1.0F)
	        return colors[-1 + colors.length];
	    else
	        return ColorMath.interpolate(colors[(int)(f * (float)(-1 + colors.length))], f * (float)(-1 + colors.length) - (float)(int)(f * (float)(-1 + colors.length)), colors[1 + (int)(f * (float)(-1 + colors.length))]);
	}
	
	public final int getProgress()
	{
	    return progress;
	}
	
	@Override
	public final void onDraw(Canvas canvas)
	{
	    super.onDraw(canvas);
	    canvas.getClipBounds(clipBounds);
	    barRect.set(clipBounds);
	    // A corner radius of half the height gives the bar round ends, and the thumb uses the same
	    // radius so that it fills the bar's height.
	    float radius = barRect.height() / 2.0F;
	    canvas.drawRoundRect(barRect, radius, radius, gradientPaint);
	    
	    if (thumbX < barRect.left)
	    	thumbX = barRect.left;
	    else if (thumbX > barRect.right)
	    	thumbX = barRect.right;
	    
	    float x = barRect.width();
	    float thumbRadius = radius;
	    float diameterFactor = 2.0F;
	    // Maps thumbX into [radius, width - radius] so the whole circle stays on the bar. For a
	    // 300 × 40 bar, r = 20; thumbX = 150 gives 260 × 0.5 + 20 = 150, and thumbX = 0 gives 20.
	    x = (x - diameterFactor * radius) * (thumbX / x) + radius;
	    float centerY = barRect.centerY();
	    int i = thumbFillColor;
	    Paint paint = thumbPaint;
	    // One paint is reused for both shapes: first a filled disc, then a ring inset by half the
	    // stroke width so that the stroke's outer edge meets the disc's edge.
	    paint.setColor(i);
	    paint.setStyle(Paint.Style.FILL);
	    canvas.drawCircle(x, centerY, thumbRadius, paint);
	    paint.setColor(strokeColor);
	    paint.setStyle(Paint.Style.STROKE);
	    canvas.drawCircle(x, centerY, thumbRadius - halfStrokeWidth, paint);
	}
	
	@Override
	public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
	{
	    super.onSizeChanged(width, height, oldWidth, oldHeight);
	    viewWidth = width;
	    // The gradient spans exactly the new width, and thumbX is recomputed from the stored
	    // progress, so a progress value set before layout shows up here.
	    LinearGradient lineargradient = new LinearGradient(0.0F, 0.0F, width, 0.0F, colors, null, android.graphics.Shader.TileMode.CLAMP);
	    gradientPaint.setShader(lineargradient);
	    thumbX = progress / 255.0F * (float)width;
	}
	
	@Override
	public final boolean onTouchEvent(MotionEvent motionevent)
	{
	    // A disabled bar declines the event; when enabled, every action is consumed, including a
	    // null event.
	    if(!isEnabled())
	        return false;
	    Integer integer = null;
	    if(motionevent != null)
	        integer = Integer.valueOf(motionevent.getAction());
	    // Action 0 is ACTION_DOWN, 2 is ACTION_MOVE, 1 is ACTION_UP and 3 is ACTION_CANCEL. A down
	    // event only stops the parent from intercepting and reports the current progress; it does
	    // not move the thumb.
	    if(integer == null || integer.intValue() != 0)
	    {
	        if(integer == null || integer.intValue() != 2)
	        {
	            if(integer != null && integer.intValue() == 1 || integer != null && integer.intValue() == 3)
	            {
	                // Up and cancel both take the final position, then let the parent intercept
	                // again before the stop is reported.
	                updateFromEvent(motionevent);
	                getParent().requestDisallowInterceptTouchEvent(false);
	                ColorChangeListener listener = colorChangeListener;
	                if(listener != null)
	                    listener.onStopTrackingTouch(this, getColor(), progress);
	                invalidate();
	            }
	            return true;
	        }
	        updateFromEvent(motionevent);
	        ColorChangeListener listener = colorChangeListener;
	        if(listener != null)
	        {
	            listener.onColorChanged(this, getColor(), progress);
	            return true;
	        }
	    } else
	    {
	        getParent().requestDisallowInterceptTouchEvent(true);
	        ColorChangeListener listener = colorChangeListener;
	        if(listener != null)
	        {
	            getColor();
	            listener.onStartTrackingTouch(progress);
	            return true;
	        }
	    }
	    return true;
	}
	
	public final void setOnColorChangeListener(ColorChangeListener colorchangelistener)
	{
	    colorChangeListener = colorchangelistener;
	}
	
	public final void setProgress(int j)
	{
	    // The value is stored as given, without being limited to 0..255, and the thumb follows
	    // only once the width is known.
	    progress = j;
	    if(viewWidth > 0)
	    {
	        thumbX = j / 255.0F * (float)viewWidth;
	        invalidate();
	    }
	}
}
