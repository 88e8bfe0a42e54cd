/*
 * Settings screen that hosts SettingsFragment under a toolbar and shows a bottom banner. The
 * banner load is retried on connectivity broadcasts, and every banner attempt also tries to
 * preload an interstitial. Callers use showInterstitialThen to run an action either right away or
 * after the interstitial closes. updateToolbarStyle is the public hook that switches the toolbar
 * between flat and elevated.
 */
package com.media.zatashima.studio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.media.zatashima.studio.controller.RemoteConfigManager;
import com.media.zatashima.studio.editor.SettingsFragment;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.utils.ScreenUtils;
import com.media.zatashima.studio.view.MaxHeightFrameLayout;

public class SettingActivity extends BaseActivity {
    private Toolbar toolbar;
    private BroadcastReceiver connectivityReceiver;
    private InterstitialAd interstitialAd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_layout);

        // The fragment replaces whatever is in the container, so a recreated activity shows a
        // single settings fragment.
        SettingsFragment frag = new SettingsFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, frag)
                .commit();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        int drawable = isDarkTheme ? R.drawable.ic_back : R.drawable.ic_back_black;
        actionBar.setHomeAsUpIndicator(drawable);

        // adView is created before the first load, since loadBannerAd returns while it is null.
        adView = new AdView(this);
        boolean isNetworkAvailable = AppUtils.isNetworkAvailable(this);
        loadBannerAd(isNetworkAvailable);

        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isConnected = AppUtils.isNetworkAvailable(context);
                if (isConnected) {
                    // A restored connection retries the banner, which also retries the
                    // interstitial preload.
                    loadBannerAd(AppUtils.showAds);
                }
            }
        };
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void loadInterstitialAd() {
        try {
            // The remote value defaults to 0 when absent, and isWithinChance decides from it
            // whether this screen may show a full-screen ad.
            long chance = RemoteConfigManager.getInstance().getLong("show_full_screen_ads_in_settings_screen", 0L);
            boolean showHere = AppUtils.isWithinChance(chance);
            // Each call re-evaluates the chance. A call that fails it, or finds ads turned off,
            // discards any interstitial already loaded.
            if (!AppUtils.showAds || !showHere) {
                interstitialAd = null;
                return;
            }

            // A new load starts only when none is held. The loaded ad reaches the field
            // asynchronously through onAdLoaded.
            if (interstitialAd == null) {
                AdRequest adRequest = new AdRequest.Builder().build();
                InterstitialAd.load(SettingActivity.this,
                        getString(R.string.ads_full), adRequest, new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                super.onAdFailedToLoad(loadAdError);
                                interstitialAd = null;
                            }

                            @Override
                            public void onAdLoaded(InterstitialAd interstitialAd) {
                                super.onAdLoaded(interstitialAd);
                                SettingActivity.this.interstitialAd = interstitialAd;
                            }
                        });
            }
        } catch (Exception e) {
            AppUtils.logException(e);
            interstitialAd = null;
        }
    }

    private void loadBannerAd(boolean networkConnected) {
        try {
            // The interstitial preload runs on every banner attempt, before any of the early
            // returns.
            loadInterstitialAd();
            if (!AppUtils.showAds) {
                // With ads off the banner is hidden rather than left showing an earlier ad.
                adView.setVisibility(View.GONE);
                return;
            } else if (adView == null) {
                return;
            }
            if (networkConnected) {
                long current = System.currentTimeMillis();
                // Same 1000 ms throttle as the file picker, stamped in onAdLoaded() below.
                if ((current - lastAdLoadTime) <= 1000) return;
            }
            if (adView.isLoading()) return;
            AdSize calculatedSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(SettingActivity.this,
                    ScreenUtils.getScreenWidthDp(SettingActivity.this));
            AdSize selectedSize;
            // The adaptive anchored size is used when valid and non-zero. Otherwise the plain
            // banner size is used.
            if (calculatedSize != null && calculatedSize != AdSize.INVALID
                    && calculatedSize.getWidth() != 0 && calculatedSize.getHeight() != 0)
                selectedSize = ScreenUtils.getBigBannerSize(SettingActivity.this, calculatedSize);
            else
                selectedSize = ScreenUtils.getBannerSize(SettingActivity.this);
            AppUtils.addAdToLayout((MaxHeightFrameLayout) findViewById(R.id.ads_container), adView, selectedSize);
            if (networkConnected) {
                // An AdView accepts its size once, so it is set only while unset.
                if (adView.getAdSize() == null) {
                    adView.setAdSize(selectedSize);
                }
                // Unit index 1 selects this screen's banner.
                String adUnitId = AppUtils.getBannerAdUnitId(SettingActivity.this, 1);
                AppUtils.setAdUnitIdIfChanged(adView, adUnitId);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        super.onAdFailedToLoad(adError);
                        adView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        if (adView == null)
                            return;

                        adView.setVisibility(View.VISIBLE);
                        // Stamps the time that the 1000 ms throttle above compares against.
                        lastAdLoadTime = System.currentTimeMillis();
                    }
                });
                AppUtils.handleAdLoad(this, SettingActivity.this, adView);
            } else {
                // Offline, the banner stays hidden until a connectivity broadcast retries.
                adView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.down_out);
    }

    /**
     * Returns false and runs action at once when no ad can be shown. Otherwise it returns true and
     * action runs from the dismiss callback onAdDismissedFullScreenContent or the show-failure callback.
     */
    public boolean showInterstitialThen(Runnable action) {
        if (!AppUtils.showAds || interstitialAd == null) {
            action.run();
            return false;
        }

        // A finishing or destroyed activity cannot host the ad, so the action runs directly.
        // isDestroyed is checked only from API 17, where it exists.
        if (isFinishing() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
            action.run();
            return false;
        }

        // The ad's immersive mode follows the "hide_navigation_v2" preference, which defaults to
        // false.
        boolean isHidden = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("hide_navigation_v2", false);
        interstitialAd.setImmersiveMode(isHidden);
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            // onAdDismissedFullScreenContent runs the deferred action, then clears the used ad and starts loading the next
            // one.
            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                action.run();
                interstitialAd = null;
                loadInterstitialAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                action.run();
                interstitialAd = null;
                loadInterstitialAd();
            }

            // onAdShowedFullScreenContent only clears the reference, so this ad object is not shown again.
            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
                interstitialAd = null;
            }
        });

        interstitialAd.show(SettingActivity.this);

        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button closes the screen with the slide-down exit defined in finish().
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * summaryMode true gives the toolbar its divider or elevation, and false makes it flat.
     */
    public void updateToolbarStyle(boolean summaryMode) {
        if (toolbar == null)
            return;

        // Before Lollipop there is no elevation, so background drawables with or without a divider
        // are used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setBackgroundResource(summaryMode ?
                    R.drawable.actionbar_bg_divider : R.drawable.actionbar_bg_no_divider);
        } else {
            toolbar.setBackgroundColor(getResources().getColor(R.color.window_bg));
            float elevation = summaryMode
                    ? getResources().getDimensionPixelOffset(R.dimen.elevation) : 0;
            toolbar.setElevation(elevation);
            AppUtils.applyShadowColors(this, isDarkTheme, toolbar);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered after the superclass teardown. The check covers a receiver that was never
        // created.
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
    }
}
