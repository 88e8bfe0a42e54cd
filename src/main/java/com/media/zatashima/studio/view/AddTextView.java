/*
 * An editable text view whose look comes from a TextInfo and which can render itself into a
 * sticker bitmap. setTextInfo copies the spacing, text, color with alpha, typeface, shadow and
 * alignment onto the view, and keeps the selection across the change. getTextSticker draws the
 * background and text into an ARGB bitmap, then rescales it by the factor
 * AppUtils.computeScaleFactor returns for a target of 0.75 × AppUtils.stickerSize. textScale is
 * public shared state: it is reset to 1, then set to the factor applied to the last sticker.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.media.zatashima.studio.model.TextInfo;
import com.media.zatashima.studio.utils.AppUtils;

public class AddTextView extends AppCompatEditText {

    /**
     * Scale applied to the bitmap from the last getTextSticker call; 1 means it was returned at
     * view size. Callers read it after that call.
     */
    public float textScale = 1f;

    /**
     * When false, onTouchEvent returns false without handling the event, so the event is not
     * consumed and passes back to the parent.
     */
    private boolean handleTouchEvent = true;

    private TextInfo textInfo;

    public AddTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayer();
    }

    private void initLayer() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void setTextInfo(TextInfo textInfo) {
        // The selection is read before setText because replacing the text resets the caret; it is
        // restored at the end.
        int selectionStart = getSelectionStart();
        int selectionEnd = getSelectionEnd();

        this.textInfo = textInfo;
        // Letter spacing is in ems, so a stored spacing of 5 becomes 0.5 em; below API 21 the
        // default spacing is kept.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) setLetterSpacing(textInfo.getTextSpacing()/10f);
        setText(this.textInfo.getText());
        // Packs the separate 0–255 alpha into the top byte and keeps only the RGB of the stored
        // color: alpha 128 with 0xFF00FF00 gives 0x8000FF00.
        setTextColor((textInfo.getTextAlpha() << 24) | (textInfo.getTextColor() & 0x00FFFFFF));
        setTypeface(Typeface.create(textInfo.getFont(), Typeface.NORMAL));
        setShadowLayer(textInfo.getShadowSize(), textInfo.getShadowX(),
                textInfo.getShadowY(), textInfo.getShadowColor());
        // 0 = left, 2 = right, anything else = centered
        switch(textInfo.getFontStyle()){
            case 0:
                setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                break;
            default:
                setGravity(Gravity.CENTER);
                break;
            case 2:
                setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                break;
        }


        invalidate();
        // If the new text is shorter than the old selection, the indices are out of range; the
        // exception is logged and the caret stays where setText left it.
        try {
            setSelection(selectionStart, selectionEnd);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    public TextInfo getTextInfo() {
        return textInfo;
    }

    /**
     * Hides the caret and sets a transparent background before drawing, so neither shows in the
     * sticker. Returns null when there is no text, when the view has a zero width or height, or
     * when no background drawable exists; in that last case the bitmap already made is recycled
     * first.
     */
    public Bitmap getTextSticker(){
        setCursorVisible(false);
        setBackgroundColor(Color.TRANSPARENT);
        // Reset before the early returns, so a null result leaves textScale at 1.
        textScale = 1f;
        clearComposingText();
        if(textInfo == null || textInfo.getText() == null || textInfo.getText().isEmpty()
                || getWidth() == 0 || getHeight() == 0){
            return null;
        }

        Bitmap stickerBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(stickerBitmap);
        Drawable background = getBackground();
        if (background != null)
            background.draw(canvas);
        else {
            stickerBitmap.recycle();
            return null;
        }
        draw(canvas);
        // Example: a factor of 0.5 for a 400×200 view gives a 200×100 filtered copy, and the
        // full-size bitmap is recycled.
        textScale = AppUtils.computeScaleFactor(getWidth(), getHeight(),
                (int)(AppUtils.stickerSize * 0.75f));

        // Exact float compare: any factor other than precisely 1 produces a scaled copy.
        if(Float.compare(textScale, 1f) != 0){
            Bitmap scaledTextSticker = Bitmap.createScaledBitmap(stickerBitmap,
                    (int)(getWidth() * textScale), (int)(getHeight() * textScale), true);
            stickerBitmap.recycle();
            return scaledTextSticker;
        }
        return stickerBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(handleTouchEvent){
            return super.onTouchEvent(event);
        }
        return handleTouchEvent;
    }

    public void setHandleTouchEvent(boolean handleTouchEvent) {
        this.handleTouchEvent = handleTouchEvent;
    }
}
