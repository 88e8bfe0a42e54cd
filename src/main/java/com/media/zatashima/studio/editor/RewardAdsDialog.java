package com.media.zatashima.studio.editor;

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
import com.google.android.material.bottomsheet.b_2;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.utils.AppUtils;

/**
 * Bottom sheet offering an ad for a feature. The answer goes to a listener fixed at construction,
 * which may be null.
 */
public class RewardAdsDialog extends b_2 {

    public interface RewardAdsListener {
        void onYes();
        void onNo();
    }

    private final BottomSheetBehavior.f_2 sheetCallback = new BottomSheetBehavior.f_2() {

        @Override
        public void a(View bottomSheet, float slideOffset) {
        }

        @Override
        public void b(View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                g2();
            }
        }
    };

    private final int featureId;
    private final RewardAdsListener listener;

    public RewardAdsDialog(int _featureId, RewardAdsListener callback)
    {
        featureId = _featureId;
        listener = callback;
    }

    private void onYesClick(View unused) {

        // h2() runs before the listener is notified.
        h2();

        if(listener != null) {
            listener.onYes();
        }
    }

    private void onNoClick(View unused) {

        h2();

        if(listener != null) {
            listener.onNo();
        }
    }

    @Override
    public void D0(Bundle savedInstanceState) {
        super.D0(savedInstanceState);
        r2(b_2.STYLE_NORMAL, R.style.RateDialog);
    }

    private void applyNavigationBarColor() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            j2().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                j2().getWindow().getDecorView()
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                j2().getWindow().setNavigationBarColor(x().getResources().getColor(R.color.navigation_color, null));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                j2().getWindow().setNavigationBarColor(x().getResources().getColor(R.color.navigation_lollipop_color));
            }
        }
    }

    @Override
    public void Y0() {
        super.Y0();
        applyNavigationBarColor();
    }

    @Override
    public void a1() {
        // Start the window without focus and make it focusable again afterwards
        j2().getWindow().setFlags(8, 8);
        applyNavigationBarColor();
        super.a1();
        j2().getWindow().clearFlags(8);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling counts as a refusal, the same as the No button.
        if(listener != null) {
            listener.onNo();
        }
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void s2(Dialog dialog, int style) {
        super.s2(dialog, style);
        View contentView = View.inflate(E(), R.layout.reward_ads_dialog, null);
        dialog.setContentView(contentView);
        CoordinatorLayout.c_2 layoutParams = ((CoordinatorLayout.f_2) ((View) contentView.getParent()).getLayoutParams()).f();
        if (layoutParams instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) layoutParams).M(sheetCallback);
        }

        String title;
        try {
            // If building the question from featureId throws, the exception is logged and a fixed
            // English question is shown instead, so the text view is never left unset.
            title = g0(featureId, 3);
        } catch (Exception ex)
        {
            AppUtils.logException(ex);
            title = "Would you like to watch an advertisement to use this feature for 3 days?";
        }

        ((TextView)contentView.findViewById(R.id.reward_question)).setText(title);
        contentView.findViewById(R.id.yes).setOnClickListener(this::onYesClick);
        contentView.findViewById(R.id.no).setOnClickListener(this::onNoClick);

        q2(true);
    }
}
