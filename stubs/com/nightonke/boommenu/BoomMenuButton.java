// Stand-in for BoomMenu (com.nightonke:boommenu) BoomMenuButton: a round button that opens the Ham buttons added to it
// as a list in a dialog and reports the tapped index to its OnBoomListener.
package com.nightonke.boommenu;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum;
import com.nightonke.boommenu.BoomButtons.HamButton;
import com.nightonke.boommenu.Piece.PiecePlaceEnum;

import java.util.ArrayList;
import java.util.List;

public class BoomMenuButton extends View {
    private final List<HamButton.Builder> builders = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The button type and the button place enum are stored but never read, so every added builder
     * becomes a row, whereas the library lays out its buttons by these enums.
     */
    private ButtonEnum buttonEnum = ButtonEnum.Ham;
    private PiecePlaceEnum piecePlaceEnum = PiecePlaceEnum.HAM_3;
    private ButtonPlaceEnum buttonPlaceEnum = ButtonPlaceEnum.HAM_3;
    private int buttonRadius;
    /**
     * Only adds to the measured size; no shadow is drawn, unlike the library's button.
     */
    private int shadowRadius;
    private int normalColor = 0xFF3F51B5;
    private int highlightedColor = 0xFF303F9F;
    private long hideDelay;
    /**
     * Nothing is animated here: this value only delays onBoomDidHide, together with hideDelay.
     */
    private long hideDuration = 300L;
    private OnBoomListener onBoomListener;
    private Dialog dialog;

    public BoomMenuButton(Context context) {
        this(context, null);
    }

    public BoomMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        buttonRadius = Math.round(28 * getResources().getDisplayMetrics().density);
        setClickable(true);
        setOnClickListener(v -> boom());
    }

    public void addBuilder(HamButton.Builder builder) {
        builders.add(builder);
    }

    public void setButtonEnum(ButtonEnum buttonEnum) {
        this.buttonEnum = buttonEnum;
    }

    public void setPiecePlaceEnum(PiecePlaceEnum piecePlaceEnum) {
        this.piecePlaceEnum = piecePlaceEnum;
        invalidate();
    }

    public void setButtonPlaceEnum(ButtonPlaceEnum buttonPlaceEnum) {
        this.buttonPlaceEnum = buttonPlaceEnum;
    }

    public void setButtonRadius(int buttonRadius) {
        this.buttonRadius = buttonRadius;
        requestLayout();
    }

    public void setShadowRadius(int shadowRadius) {
        this.shadowRadius = shadowRadius;
        requestLayout();
    }

    public void setNormalColor(int normalColor) {
        this.normalColor = normalColor;
        invalidate();
    }

    public void setHighlightedColor(int highlightedColor) {
        this.highlightedColor = highlightedColor;
    }

    public void setHideDelay(long hideDelay) {
        this.hideDelay = hideDelay;
    }

    public void setHideDuration(long hideDuration) {
        this.hideDuration = hideDuration;
    }

    public void setOnBoomListener(OnBoomListener onBoomListener) {
        this.onBoomListener = onBoomListener;
    }

    public boolean isBoomed() {
        return dialog != null && dialog.isShowing();
    }

    /** Opens the menu: one row per added builder. */
    public void boom() {
        if (isBoomed()) return;
        if (onBoomListener != null) onBoomListener.onBoomWillShow();
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setGravity(Gravity.CENTER_HORIZONTAL);
        int gap = Math.round(8 * getResources().getDisplayMetrics().density);
        list.setPadding(gap, gap, gap, gap);
        for (int i = 0; i < builders.size(); i++) {
            HamButton button = builders.get(i).build(getContext());
            final int index = i;
            button.setOnClickListener(v -> {
                if (onBoomListener != null) onBoomListener.onClicked(index, button);
                reboom();
            });
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
            params.topMargin = i == 0 ? 0 : gap;
            list.addView(button, params);
        }
        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(list);
        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(d -> {
            if (onBoomListener != null) onBoomListener.onBackgroundClick();
            hidden();
        });
        dialog.show();
        if (onBoomListener != null) onBoomListener.onBoomDidShow();
    }

    /** Closes the menu after the hide delay. */
    public void reboom() {
        if (!isBoomed()) return;
        // The dialog simply closes after hideDelay, with no hide animation as in the library.
        postDelayed(dialog::dismiss, hideDelay);
        hidden();
    }

    private void hidden() {
        dialog = null;
        if (onBoomListener == null) return;
        onBoomListener.onBoomWillHide();
        OnBoomListener listener = onBoomListener;
        postDelayed(listener::onBoomDidHide, hideDelay + hideDuration);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = 2 * (buttonRadius + shadowRadius);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float r = Math.min(buttonRadius, Math.min(cx, cy));
        paint.setColor(isPressed() ? highlightedColor : normalColor);
        canvas.drawCircle(cx, cy, r, paint);
        // One bar per Ham piece, as the closed button shows them.
        int n = piecePlaceEnum.pieceNumber;
        float barW = r, barH = r / 8f, step = r * 0.9f / n;
        paint.setColor(0xFFFFFFFF);
        for (int i = 0; i < n; i++) {
            float y = cy - step * (n - 1) / 2f + i * step;
            canvas.drawRect(cx - barW / 2, y - barH / 2, cx + barW / 2, y + barH / 2, paint);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }
}
