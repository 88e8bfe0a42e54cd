/*
 * An image view whose size and position are read and written as plain ints through its layout
 * params. Width and height are the params' own fields; x and y are the left and top margins, so
 * the parent must give it MarginLayoutParams or the cast throws ClassCastException. Each setter
 * hands the params back through setLayoutParams, which requests a new layout.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

public class ExpandedImageView extends AppCompatImageView {
    public ExpandedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getContentHeight() {
        // Returns the requested size from the params, which can be the negative MATCH_PARENT or
        // WRAP_CONTENT constants rather than measured pixels.
        return getLayoutParams().height;
    }

    public int getContentWidth(){
        return getLayoutParams().width;
    }

    public int getContentX() {
        return ((ViewGroup.MarginLayoutParams) getLayoutParams()).leftMargin;
    }

    public int getContentY() {
        return ((ViewGroup.MarginLayoutParams) getLayoutParams()).topMargin;
    }

    public void setContentHeight(int newHeight) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.height = newHeight;
        // Reassigning the params is what triggers the relayout; changing the field alone would
        // not.
        setLayoutParams(layoutParams);
    }

    public void setContentWidth(int newWidth){
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.width = newWidth;
        setLayoutParams(layoutParams);
    }

    public void setContentX(int newX) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
        layoutParams.leftMargin = newX;
        setLayoutParams(layoutParams);
    }

    public void setContentY(int newY) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
        layoutParams.topMargin = newY;
        setLayoutParams(layoutParams);
    }

}
