// Stand-in for BoomMenu (com.nightonke:boommenu) HamButton and its Builder: a row with an image and a text.
package com.nightonke.boommenu.BoomButtons;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HamButton extends BoomButton {

    HamButton(Context context, Builder b) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(b.normalColor);
        shape.setCornerRadius(b.buttonCornerRadius);
        setBackground(new RippleDrawable(ColorStateList.valueOf(b.highlightedColor), shape, null));
        setClickable(true);

        ImageView image = new ImageView(context);
        image.setImageResource(b.normalImageRes);
        // Only the rect's width and left are read, giving a square image with a left margin,
        // whereas the library places the image inside the whole rect, so its top and height are
        // ignored here.
        int imageSize = b.imageRect != null ? b.imageRect.width() : LayoutParams.WRAP_CONTENT;
        LayoutParams imageParams = new LayoutParams(imageSize, imageSize);
        if (b.imageRect != null) imageParams.leftMargin = b.imageRect.left;
        addView(image, imageParams);

        TextView text = new TextView(context);
        text.setText(b.normalText);
        text.setTextColor(0xFFFFFFFF);
        text.setGravity(b.textGravity);
        text.setMaxLines(b.maxLines);
        text.setEllipsize(TextUtils.TruncateAt.END);
        if (b.typeface != null) text.setTypeface(b.typeface);
        if (b.textSize > 0) text.setTextSize(TypedValue.COMPLEX_UNIT_SP, b.textSize);
        LayoutParams textParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
        // Only textRect.left counts, turned into a margin after the image, whereas the library
        // places the text inside the whole rect. For example, left 70 with a 60-wide image at left
        // 10 gives a margin of 0.
        if (b.textRect != null) textParams.leftMargin = Math.max(0, b.textRect.left - imageSize - imageParams.leftMargin);
        addView(text, textParams);
        setLayoutParams(new LinearLayout.LayoutParams(b.buttonWidth > 0 ? b.buttonWidth : LayoutParams.MATCH_PARENT,
                b.buttonHeight > 0 ? b.buttonHeight : LayoutParams.WRAP_CONTENT));
    }

    public static class Builder {
        int normalImageRes;
        String normalText;
        int normalColor = 0xFF3F51B5;
        int highlightedColor = 0xFF303F9F;
        int maxLines = 1;
        Typeface typeface;
        int buttonHeight;
        int buttonWidth;
        int textGravity = Gravity.CENTER_VERTICAL | Gravity.START;
        Rect textRect;
        int textSize;
        Rect imageRect;
        int buttonCornerRadius;

        public Builder normalImageRes(int res) {
            normalImageRes = res;
            return this;
        }

        public Builder normalText(String text) {
            normalText = text;
            return this;
        }

        public Builder normalColor(int color) {
            normalColor = color;
            return this;
        }

        public Builder highlightedColor(int color) {
            highlightedColor = color;
            return this;
        }

        public Builder maxLines(int lines) {
            maxLines = lines;
            return this;
        }

        public Builder typeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Builder buttonHeight(int height) {
            buttonHeight = height;
            return this;
        }

        public Builder buttonWidth(int width) {
            buttonWidth = width;
            return this;
        }

        public Builder textGravity(int gravity) {
            textGravity = gravity;
            return this;
        }

        public Builder textRect(Rect rect) {
            textRect = rect;
            return this;
        }

        public Builder textSize(int size) {
            textSize = size;
            return this;
        }

        public Builder imageRect(Rect rect) {
            imageRect = rect;
            return this;
        }

        public Builder buttonCornerRadius(int radius) {
            buttonCornerRadius = radius;
            return this;
        }

        public HamButton build(Context context) {
            return new HamButton(context, this);
        }
    }
}
