/*
 * A seek bar for opacity that shows a bordered gradient from DrawableFactory and maps its 0–100
 * progress to a 0–255 alpha. setColor(int) redraws the track for a color and moves the thumb to
 * that color's alpha; setAlphaValue moves only the thumb. getColor returns the alpha alone, not a
 * full color, and hue, saturation and lightness are always reported as 0.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.media.zatashima.studio.R;

public class AlphaSeekBar extends ColorPickerBase{

    private int height = 0;

    public AlphaSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The track height is a fixed dimension in pixels; its width comes from the view's current
        // width.
        height = context.getResources().getDimensionPixelSize(R.dimen.text_alpha_seekbar_height);
    }

    public void setAlphaValue(int alpha){
        // Example: alpha 128 gives 50.19, truncated to progress 50; read back through getColor, 50
        // gives 127.
        float percent = ((float)alpha / 255f) * 100f;
        setProgress((int)percent);
    }

    @Override
    public void setColor(ColorValue color) {

    }

    @Override
    public void setColor(int color) {
        Drawable drawable = DrawableFactory.createBorderedGradient(this.getWidth(), this.height, color);
        this.setProgressDrawable(drawable);
        // The unsigned shift keeps the top byte positive, so an opaque color gives 255 rather than
        // -1.
        int alpha = color >>> 24;
        float percent = ((float)alpha / 255f) * 100f;
        setProgress((int)percent);
    }

    @Override
    public int getColor() {
        // Progress 100 gives 255, 0 gives 0; the result is the alpha byte only.
        float percent = (float)getProgress();
        return (int)((percent / 100f) * 255f);
    }

    @Override
    public float getHue() {
        return 0f;
    }

    @Override
    public float getSaturation() {
        return 0f;
    }

    @Override
    public float getLightness() {
        return 0f;
    }

    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);
        // Rebuilds the track at the new width with a black gradient and fixes the range at 100,
        // which the percent conversions rely on.
        Drawable drawable = DrawableFactory.createBorderedGradient(xNew, this.height, Color.BLACK);
        setProgressDrawable(drawable);
        setMax(100);
    }
}
