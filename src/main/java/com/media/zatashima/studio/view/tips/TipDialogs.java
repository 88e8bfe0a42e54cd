/*
 * Keeps one tip dialog at a time: a message above an end-aligned button, built in code, with an
 * optional TipCallback told when it opens and closes. Both show methods go through open, which
 * first dismisses whatever current holds, so a new tip replaces the old one. The dismiss listener
 * clears current only while it still points at its own dialog, so a late dismissal of an old tip
 * leaves the newer one in place.
 */
package com.media.zatashima.studio.view.tips;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One tip at a time: a small dialog with a message and a button. Opening a tip closes the one
 * before it.
 */
public final class TipDialogs {

    /**
     * The tip showing now, or null after it is dismissed.
     */
    private static Dialog current;

    private TipDialogs() {
    }

    /**
     * Clears any tip still open before a new one is shown.
     */
    public static void prepare(Context context) {
        dismiss(context);
    }

    public static void show(Activity activity, int messageRes, int buttonRes, View.OnClickListener onButton) {
        open(activity, messageRes, buttonRes, onButton, null);
    }

    public static void showTip(Context context, int messageRes, int buttonRes, TipCallback callback) {
        open(context, messageRes, buttonRes, null, callback);
    }

    public static void dismiss(Context context) {
        // Cleared before dismissing, so the old dialog's listener check fails and a replaced tip
        // cannot null out the next one.
        Dialog dialog = current;
        current = null;
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
                // the window is already gone with its activity
            }
        }
    }

    private static void open(Context context, int messageRes, int buttonRes,
                             View.OnClickListener onButton, TipCallback callback) {
        dismiss(context);
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 16 dp in pixels: at density 2.0, 32 px on three sides and 16 px at the bottom.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding / 2);
        TextView message = new TextView(context);
        message.setText(messageRes);
        Button button = new Button(context);
        button.setText(buttonRes);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.END;
        content.addView(message);
        content.addView(button, buttonParams);
        dialog.setContentView(content);

        // An array because lambdas capture only effectively final locals; the click sets it before
        // dismissing, so onTipClosed reports true.
        boolean[] byButton = {false};
        button.setOnClickListener(v -> {
            byButton[0] = true;
            if (onButton != null) {
                onButton.onClick(v);
            }
            dialog.dismiss();
        });
        dialog.setOnDismissListener(d -> {
            if (current == dialog) {
                current = null;
            }
            if (callback != null) {
                callback.onTipClosed(dialog, byButton[0]);
            }
        });
        current = dialog;
        dialog.show();
        if (callback != null) {
            callback.onTipOpened(dialog);
        }
    }
}
