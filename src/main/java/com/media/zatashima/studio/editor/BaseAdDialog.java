package com.media.zatashima.studio.editor;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.ads.AdView;
import com.media.zatashima.studio.utils.AppUtils;

public class BaseAdDialog extends DialogFragment {

    protected AdView adView;

    protected boolean nightMode = false;

    protected long lastAdTime = 0;

    @Override
    public void D0(Bundle savedInstanceState) {
        super.D0(savedInstanceState);
        if(AppUtils.isAtLeastMarshmallow()){
            // nightMode stays false below Marshmallow, whatever the system setting.
            nightMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        }
    }

    @Override
    public void I0() {
        super.I0();
        // adView is optional. Ad calls happen only when ads are shown and a view was set.
        if(AppUtils.showAds && adView != null) {
            adView.a();
        }
    }

    @Override
    public void T0() {
        super.T0();
        if(AppUtils.showAds && adView != null) {
            adView.d();
        }
    }

    @Override
    public void Y0() {
        super.Y0();
        AppUtils.applyNavigationBarStyle(null, j2());
        if (AppUtils.showAds && adView != null) {
            adView.e();
        }
    }

    @Override
    public void a1() {
        // The window is not focusable while super.a1() runs. The flag is cleared afterwards so the
        // dialog can take input again.
        j2().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        AppUtils.applyNavigationBarStyle(null, j2());
        super.a1();
        j2().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

}
