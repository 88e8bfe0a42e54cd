/*
 * Holds style settings for a text overlay: the text, the text color with a Point stored beside it,
 * typeface and index, size, style, alpha, curve, spacing, and shadow color, size and offset. It
 * extends RushObject from the Rush ORM library. setTextColor, setTextColorPos and setShadowColor
 * copy the given Point, so later changes to the caller's point leave the stored one alone. The
 * getters return the stored Point itself.
 */
package com.media.zatashima.studio.model;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;

import co.uk.rushorm.core.RushObject;

public class TextInfo extends RushObject {
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_BOLD = 1;
    public static final int TYPE_ITALIC = 2;

    private String mText;
    private int mTextColor;
    private Typeface mFont;
    private int mTextSize;
    private int mFontStyle;
    private int mTextAlpha = 255;
    private int mTextCurve;
    private int mTextSpacing;
    private int mShadowColor;
    private int mShadowSize;
    private int mShadowX;
    private int mShadowY;

    private Point mTextColorPos = new Point(-12, -12);
    private Point mShadowColoPos = new Point(-1, -1);
    private int mFontPos = 0;

    public float originalScale = 1f;

    public TextInfo() {
        mText = "";
        // Style 1 equals TYPE_BOLD, so new text starts bold. The text size is never set here and
        // stays 0, and the typeface stays null until setFont is called.
        mFontStyle = 1;
        mTextColor = Color.parseColor("#ffffffff");
        mTextAlpha = 255;
        mTextCurve = 0;
        mTextSpacing = 0;
        // The shadow color is opaque, but shadow size and offsets start at 0.
        mShadowColor = 0xff37fee1;
        mShadowSize = 0;
        mShadowX = 0;
        mShadowY = 0;
    }

    public Typeface getFont() {
        return mFont;
    }

    public int getFontPos() {
        return mFontPos;
    }

    public int getFontStyle() {
        return mFontStyle;
    }

    public Point getShadowColoPos() {
        return mShadowColoPos;
    }

    public int getShadowColor() {
        return mShadowColor;
    }

    public int getShadowSize() {
        return mShadowSize;
    }

    public int getShadowX() {
        return mShadowX;
    }

    public int getShadowY() {
        return mShadowY;
    }

    public String getText() {
        return mText;
    }

    public int getTextAlpha() {
        return mTextAlpha;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public Point getTextColorPos() {
        return mTextColorPos;
    }

    public int getTextCurve() {
        return mTextCurve;
    }

    public int getTextSize() {
        return mTextSize;
    }

    public int getTextSpacing() {
        return mTextSpacing;
    }

    /**
     * The typeface and its index change only together, through this setter.
     */
    public void setFont(Typeface f, int p) {
        mFont = f;
        mFontPos = p;
    }

    public void setFontStyle(int s) {
        mFontStyle = s;
    }

    public void setShadowColor(int c, Point p) {
        mShadowColor = c;
        // A copy of p is stored. A null p throws a NullPointerException.
        mShadowColoPos = new Point(p.x, p.y);
    }

    public void setShadowSize(int s) {
        mShadowSize = s;
    }

    public void setShadowX(int x) {
        mShadowX = x;
    }

    public void setShadowY(int y) {
        mShadowY = y;
    }

    public void setText(String s) {
        mText = s;
    }

    public void setTextAlpha(int a) {
        mTextAlpha = a;
    }

    public void setTextColor(int c, Point p) {
        mTextColor = c;
        mTextColorPos = new Point(p.x, p.y);
    }

    public void setTextColorPos(Point p) {
        mTextColorPos = new Point(p.x, p.y);
    }

    public void setTextCurve(int c) {
        mTextCurve = c;
    }

    public void setTextSize(int s) {
        mTextSize = s;
    }

    public void setTextSpacing(int s) {
        mTextSpacing = s;
    }

}
