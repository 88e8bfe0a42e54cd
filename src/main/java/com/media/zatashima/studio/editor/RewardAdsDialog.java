/*
 * Bottom-sheet prompt offering a rewarded ad in return for use of a feature, with yes and no
 * buttons. The question text is the string resource whose id is featureId, formatted with 3, and
 * an English fallback replaces it if that lookup or formatting fails. Yes reports onYes, while
 * both no and a cancel report onNo. Dragging the sheet hidden dismisses the fragment. An instance
 * with featureId 0 closes itself in onCreate.
 */
package com.media.zatashima.studio.editor;

import android.content.Context;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentActivity;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.utils.AppUtils;

public class RewardAdsDialog extends BottomSheetDialogFragment {

    public interface RewardAdsListener {
        void onYes();
        void onNo();
    }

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

    /**
     * Id of a string resource holding the question; 0 marks an instance that must close at once.
     */
    private final int featureId;
    /**
     * Fixed at construction and null with the no-argument form, in which case the buttons only
     * close the sheet.
     */
    private final RewardAdsListener listener;

    public RewardAdsDialog(int _featureId, RewardAdsListener callback)
    {
        featureId = _featureId;
        listener = callback;
    }

    // Android re-creates a shown dialog with this one; without a feature it closes again.
    public RewardAdsDialog() {
        this(0, null);
    }

    private void onYesClick(View unused) {

        // dismissAllowingStateLoss() runs before the listener is notified.
        dismissAllowingStateLoss();

        if(listener != null) {
            listener.onYes();
        }
    }

    /**
     * Dismisses, then reports onNo, in the same order as onYesClick.
     */
    private void onNoClick(View unused) {

        dismissAllowingStateLoss();

        if(listener != null) {
            listener.onNo();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.RateDialog);
        // setStyle runs first; for featureId 0 the dialog window is suppressed and the fragment is
        // dismissed.
        if (featureId == 0) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    /**
     * Below KitKat nothing changes, and from KitKat to before Lollipop only the translucent flag
     * is cleared. From O the bar gets navigation_color with light icons; Lollipop up to O uses
     * navigation_lollipop_color. Called again from onResume so the style returns whenever the
     * sheet is brought back.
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
        // The color is set while the window is still unfocusable, before super.onStart() runs.
        applyNavigationBarColor();
        super.onStart();
        getDialog().getWindow().clearFlags(8);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel counts as a refusal and reports onNo directly, inside onCancel.
        if(listener != null) {
            listener.onNo();
        }
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.reward_ads_dialog, null);
        dialog.setContentView(contentView);
        CoordinatorLayout.Behavior layoutParams = ((CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams()).getBehavior();
        if (layoutParams instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) layoutParams).addBottomSheetCallback(sheetCallback);
        }

        String title;
        try {
            // Formats the resource with 3 as its argument; an id that is not a string resource
            // throws, is logged, and the fallback text is used.
            title = getString(featureId, 3);
        } catch (Exception ex)
        {
            AppUtils.logException(ex);
            title = "Would you like to watch an advertisement to use this feature for 3 days?";
        }

        ((TextView)contentView.findViewById(R.id.reward_question)).setText(title);
        contentView.findViewById(R.id.yes).setOnClickListener(this::onYesClick);
        contentView.findViewById(R.id.no).setOnClickListener(this::onNoClick);

        setCancelable(true);
    }
}
