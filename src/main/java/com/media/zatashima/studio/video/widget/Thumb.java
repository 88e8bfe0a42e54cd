/*
 * Holds one trim handle's state: its pixel position, its value, its last touch point, its index,
 * and its bitmap with that bitmap's size. createThumbs builds exactly two: index 0 uses the
 * left-trim drawable and index 1 the right. setBitmap records width and height from the bitmap,
 * and the static size getters read the first handle only.
 */
package com.media.zatashima.studio.video.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.media.zatashima.studio.R;

import java.util.List;
import java.util.Vector;

public class Thumb {

    private float value = 0f;
    private float position = 0f;
    private int index;
    private Bitmap bitmap;
    private float touchX;
    private float touchY;
    private int width;
    private int height;

    private Thumb() {
        super();
    }

    private int getHeight() {
        return height;
    }

    public static int getThumbHeight(List<Thumb> thumbs) {
        return thumbs.get(0).getHeight();
    }

    public static int getThumbWidth(List<Thumb> thumbs) {
        return thumbs.get(0).getWidth();
    }

    private void setIndex(int index) {
        this.index = index;
    }

    public static List<Thumb> createThumbs(Resources resources) {
        // Index i doubles as the list position, so thumbs.get(i).getIndex() equals i.
        List<Thumb> thumbs = new Vector<>();
        for (int i = 0; i < 2; i++) {
            Thumb thumb = new Thumb();
            thumb.setIndex(i);
            thumb.setBitmap(BitmapFactory.decodeResource(resources, i == 0 ? R.drawable.ic_left_slide_trim : R.drawable.ic_right_slide_trim));
            thumbs.add(thumb);
        }
        return thumbs;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    private void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
    }

    public int getIndex() {
        return index;
    }

    public float getTouchX() {
        return touchX;
    }

    public float getPosition() {
        return position;
    }

    public float getValue() {
        return value;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Stores the raw x passed in; the view compares it with the next event's x to get the drag
     * delta.
     */
    public void setTouchX(float normalizedTouchX) {
        this.touchX = normalizedTouchX;
    }

    public void setTouchY(float touchY) {
        this.touchY = touchY;
    }

    public void setPosition(float position) {
        this.position = position;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
