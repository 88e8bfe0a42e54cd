/*
 * Hosts a video trimming view for the path passed in the "path" extra and returns the chosen range
 * to the caller. When the trimmer reports a thumbnail through onThumbnailReady, the activity puts
 * the file Uri, start and end into the result, hands the thumbnail to AppUtils, and closes; back
 * press or onEmpty closes with RESULT_CANCELED instead. A banner ad is refreshed at start and
 * again whenever a connectivity broadcast finds the network up, and the receiver is unregistered
 * in onDestroy. Closing also sets the hack frames of StudioActivity and VideoSelectorActivity.
 */
package com.media.zatashima.studio.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.databinding.DataBindingUtil;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.media.zatashima.studio.BaseActivity;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.databinding.ActivityTrimmerBinding;
import com.media.zatashima.studio.editor.HomeFragment;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.utils.ScreenUtils;
import com.media.zatashima.studio.video.listener.ThumbnailListener;

import java.io.File;
import java.util.ArrayList;

public class TrimmerActivity extends BaseActivity
    implements ThumbnailListener {
  private String videoPath;
  private ActivityTrimmerBinding binding;
  private BroadcastReceiver connectivityReceiver;

  /**
   * The flag picks between the normal and the fast exit animation; the StudioActivity hack frame
   * is hidden on every close, so a caller that wants it shown must turn it on again afterwards.
   */
  private void closeWithAnimation(boolean scale) {
    finish();
    overridePendingTransition(0, scale ? R.anim.trim_video_dow_out : R.anim.trim_video_dow_out_fast);
    if (StudioActivity.getInstance() != null) {
      StudioActivity.getInstance().setHackFrameVisible(false);
    }
  }

  /**
   * With updateRequest true a new ad is requested unless one loaded within the last 1000 ms or a
   * load is in flight; with false the banner is only placed in its container and hidden. With ads
   * off the whole banner area is hidden. Any exception is swallowed.
   */
  private void refreshAd(boolean updateRequest) {
    try {
      if (AppUtils.showAds) {
        if (adView == null) return;

        if (updateRequest && System.currentTimeMillis() - lastAdLoadTime <= 1000) return;
        if (adView.isLoading()) return;

        AdSize size = ScreenUtils.getBannerSize(this);
        AppUtils.addAdToLayout(binding.adsContainer, adView, size);

        if (updateRequest) {
          if (adView.getAdSize() == null) adView.setAdSize(size);
          AppUtils.setAdUnitIdIfChanged(adView, AppUtils.getBannerAdUnitId(this, 1));

          AdRequest adRequest = new AdRequest.Builder().build();
          adView.loadAd(adRequest);
          // The banner becomes visible only once an ad has loaded, which also restarts the 1000 ms
          // throttle.
          adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
              super.onAdFailedToLoad(loadAdError);
              if(adView != null) adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
              super.onAdLoaded();
              if(adView != null) {
                adView.setVisibility(View.VISIBLE);
                lastAdLoadTime = System.currentTimeMillis();
              }
            }

            @Override
            public void onAdClosed() {
              super.onAdClosed();
              adView.setVisibility(View.GONE);
            }
          });
          AppUtils.handleAdLoad(this, this, adView);
        } else {
          adView.setVisibility(View.GONE);
        }
      } else {
        binding.bannerRoot.setVisibility(View.GONE);
      }
    } catch (Exception ignored) {
    }
  }

  @Override
  public void onEmpty() {
    setResult(RESULT_CANCELED);
    closeWithAnimation(false);
  }

  public void bottomBarClick(View v) {
    AppUtils.openPlayStore(this, getPackageName());
  }

  @Override
  public void onBackPressed() {
    onEmpty();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    binding = DataBindingUtil.setContentView(this, R.layout.activity_trimmer);

    // Without extras videoPath stays null; if the setup below throws, the activity finishes with
    // an error toast.
    final Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      videoPath = bundle.getString("path");
    }

    try {
      adView = new AdView(this);
      binding.trimmerView.setOnTrimVideoListener(this);
      binding.trimmerView.setVideoURI(Uri.parse(videoPath));
      refreshAd(AppUtils.isNetworkAvailable(this));
      connectivityReceiver =
          new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
              // A new ad is requested only when ads are enabled; otherwise the call just hides the
              // banner.
              if (AppUtils.isNetworkAvailable(context)) {
                refreshAd(AppUtils.showAds);
              }
            }
          };
      registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    } catch (Exception e) {
      finish();
      Toast.makeText(this, R.string.video_err, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    binding.trimmerView.release();
    if (connectivityReceiver != null) unregisterReceiver(connectivityReceiver);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Marks the trimmer to restore its playback state when the activity returns.
    binding.trimmerView.pauseVideoIfPlaying();
    binding.trimmerView.setRestoreState(true);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onThumbnailReady(Uri uri, long start, long end, Bitmap thumbnail) {
    ArrayList<Uri> list = new ArrayList<>();
    // A non-null Uri is read as a file path string and wrapped again as a file Uri; a null one
    // falls back to the untrimmed source path.
    list.add(0, uri != null ? Uri.fromFile(new File(uri.toString())) : Uri.fromFile(new File(videoPath)));

    final Bundle bundle = new Bundle();
    bundle.putParcelableArrayList("selected_list", list);
    bundle.putLong("video_start", start);
    bundle.putLong("video_end", end);
    bundle.putInt("input_type", 4360);

    setResult(RESULT_OK, new Intent().putExtras(bundle));
    AppUtils.setPreviewBitmap(thumbnail);
    // When the selector is still alive it shows its own hack frame with the preview before this
    // activity closes.
    if (VideoSelectorActivity.getInstance() != null) {
      VideoSelectorActivity.getInstance().showHackFrame();
      closeWithAnimation(true);
    } else {
      // closeWithAnimation hides the StudioActivity hack frame, so it is turned back on after the
      // call, and only while the home fragment is current.
      closeWithAnimation(true);
      if (StudioActivity.getInstance() != null) {
        Object fragment = StudioActivity.getInstance().getCurrentFragment();
        if (fragment instanceof HomeFragment) StudioActivity.getInstance().setHackFrameVisible(true);
      }
    }
  }
}
