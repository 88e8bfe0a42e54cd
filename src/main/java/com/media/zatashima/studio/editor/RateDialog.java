/*
 * Bottom-sheet prompt asking the user to rate, with yes, no (labelled with send feedback), later
 * and, under stored conditions, don't-show buttons. Each button dismisses the sheet and reports to
 * an optional RateDialogListener. A cancel reports onLater through a posted message, and dragging
 * the sheet hidden dismisses the fragment. The "rateus" shared preferences decide whether
 * don't-show appears, and that button records the opt-out there.
 */
package com.media.zatashima.studio.editor;

import androidx.fragment.app.FragmentActivity;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.media.zatashima.studio.R;

public class RateDialog extends BottomSheetDialogFragment {

    public interface RateDialogListener {
        void onYes();
        void onNo();
        void onLater();
        void onDontShow();
    }

    /**
     * Dismisses the fragment once the sheet reaches the hidden state, so swiping it away also ends
     * the fragment.
     */
    private final BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }
    };

    private RateDialogListener listener;

    /**
     * Optional: every callback checks for null, so without a listener the buttons only close the
     * sheet.
     */
    public void setListener(RateDialogListener _listener) {
        this.listener = _listener;
    }

    /**
     * Dismisses first, then reports onYes; onNoClick and onDontShowClick keep the same order.
     */
    private void onYesClick(View unused) {

        dismissAllowingStateLoss();

        if(listener != null) {
            listener.onYes();
        }
    }

    private void onNoClick(View unused) {

        dismissAllowingStateLoss();

        if(listener != null) {
            listener.onNo();
        }
    }

    /**
     * Unlike the other buttons, this one notifies the listener before dismissAllowingStateLoss() runs.
     */
    private void onLaterClick(View unused) {

        if(listener != null) {
            listener.onLater();
        }

        dismissAllowingStateLoss();
    }

    /**
     * Stores notshow = true through the editor made in setupDialog. apply() updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    private void onDontShowClick(SharedPreferences.Editor editor, View unused) {

        editor.putBoolean("notshow", true);
        editor.apply();

        dismissAllowingStateLoss();

        if(listener != null) {
            listener.onDontShow();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.RateDialog);
    }

    /**
     * Called from both onStart and onResume, so the navigation bar style is reapplied whenever the
     * sheet comes back to the front. Below KitKat nothing changes, and from KitKat to before
     * Lollipop only the translucent flag is cleared. From O the bar gets navigation_color with
     * light icons; Lollipop up to O uses navigation_lollipop_color.
     */
    private void applyNavigationBarColor() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getDialog().getWindow().getDecorView()
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                getDialog().getWindow().setNavigationBarColor(getActivity().getResources().getColor(R.color.navigation_color, null));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getDialog().getWindow().setNavigationBarColor(getActivity().getResources().getColor(R.color.navigation_lollipop_color));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        applyNavigationBarColor();
    }

    @Override
    public void onStart() {
        // Start the window without focus and make it focusable again afterwards
        getDialog().getWindow().setFlags(8, 8);
        // The color is applied while the flags set above are still in place, before super.onStart().
        applyNavigationBarColor();
        super.onStart();
        getDialog().getWindow().clearFlags(8);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The listener runs in a later message on the current thread's looper, after
        // super.onCancel and the rest of the cancel handling have finished.
        android.os.Handler handler = new Handler();
        handler.post(this::dismissLater);
    }

    /**
     * A cancel counts as "later", the same callback the later button uses.
     */
    private void dismissLater() {
        if(listener != null) {
            listener.onLater();
        }
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.rate_layout_dialog, null);
        dialog.setContentView(contentView);
        // The content's parent is the sheet container; its CoordinatorLayout params carry the
        // behavior, and the hide callback is attached only when that behavior is a
        // BottomSheetBehavior.
        CoordinatorLayout.Behavior layoutParams = ((CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams()).getBehavior();
        if (layoutParams instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) layoutParams).addBottomSheetCallback(sheetCallback);
        }

        contentView.findViewById(R.id.yes).setOnClickListener(this::onYesClick);
        contentView.findViewById(R.id.no).setOnClickListener(this::onNoClick);
        contentView.findViewById(R.id.later).setOnClickListener(this::onLaterClick);

        SharedPreferences prefs = getActivity().getSharedPreferences("rateus", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Don't-show appears only when okclicked is true and NO_OF_CLICKED is above 3: a count of
        // 4 shows it and 3 hides it. A missing count defaults to 1, which keeps it hidden.
        boolean okclicked = prefs.getBoolean("okclicked",false);
        int countOfClicks = prefs.getInt("NO_OF_CLICKED", 1);

        contentView.findViewById(R.id.dont_show).setOnClickListener((view)->onDontShowClick(editor, view));
        contentView.findViewById(R.id.dont_show).setVisibility(okclicked && countOfClicks > 3 ? View.VISIBLE : View.GONE);
        setCancelable(true);
        ((TextView)contentView.findViewById(R.id.no)).setText(getString(R.string.no) + " (" + getString(R.string.menu_send_feedback) + ")");
    }
}
