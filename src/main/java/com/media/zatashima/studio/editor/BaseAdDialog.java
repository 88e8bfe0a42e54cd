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

    protected AdView adView;

    protected boolean nightMode = false;

    protected long lastAdTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(AppUtils.isAtLeastMarshmallow()){
            // nightMode stays false below Marshmallow, whatever the system setting.
            nightMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // adView is optional. Ad calls happen only when ads are shown and a view was set.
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
        AppUtils.applyNavigationBarStyle(null, j2());
        if (AppUtils.showAds && adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onStart() {
        // The window is not focusable while super.a1() runs. The flag is cleared afterwards so the
        // dialog can take input again.
        j2().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        AppUtils.applyNavigationBarStyle(null, j2());
        super.onStart();
        j2().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    // The shrunk names these dialogs call, kept as plain delegates.
    public final FragmentActivity x() { return getActivity(); }
    public final Bundle C() { return getArguments(); }
    public final Context E() { return getContext(); }
    public final Resources Z() { return getResources(); }
    public final String f0(int resId) { return getString(resId); }
    public final View i0() { return getView(); }
    public final void Y1(Intent intent) { startActivity(intent); }
    public final Dialog j2() { return getDialog(); }
    public void h2() { dismissAllowingStateLoss(); }
    public final void q2(boolean cancelable) { setCancelable(cancelable); }
    public final void r2(int style, int theme) { setStyle(style, theme); }
    public final void O1(Bundle args) { setArguments(args); }
    public final int t2(FragmentTransaction transaction, String tag) { return show(transaction, tag); }
    public final void u2(FragmentManager manager, String tag) { show(manager, tag); }
}
