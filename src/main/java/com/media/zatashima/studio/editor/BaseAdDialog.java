/*
 * Base dialog fragment that records whether night mode is on and forwards lifecycle events to an
 * optional banner AdView. A subclass sets adView. onPause, onResume and onDestroy reach it only
 * while AppUtils.showAds is true and the field is non-null. onStart and onResume both reapply the
 * navigation bar style to the dialog.
 */
package com.media.zatashima.studio.editor;

import android.content.Intent;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdView;
import com.media.zatashima.studio.utils.AppUtils;

public class BaseAdDialog extends DialogFragment {

    /**
     * Stays null unless a subclass assigns it, and while it is null every ad call below is
     * skipped.
     */
    protected AdView adView;

    protected boolean nightMode = false;

    protected long lastAdTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(AppUtils.isAtLeastMarshmallow()){
            // Masking uiMode keeps only the night bits. On versions before Marshmallow nothing is
            // read and nightMode stays false.
            nightMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(AppUtils.showAds && adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(AppUtils.showAds && adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.applyNavigationBarStyle(null, getDialog());
        if (AppUtils.showAds && adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onStart() {
        // The window is not focusable while super.onStart() runs. The flag is cleared afterwards so the
        // dialog can take input again.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // The style is applied again here because onStart can run without a following onResume,
        // for example when the dialog is first shown.
        AppUtils.applyNavigationBarStyle(null, getDialog());
        super.onStart();
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

}
