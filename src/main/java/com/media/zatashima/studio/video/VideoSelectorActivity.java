/*
 * Lists device videos grouped by folder and lets the user pick one, either returning it straight
 * away in fast convert mode or passing it on to the trimmer. onCreate shows a progress dialog,
 * builds the views and listeners, then starts VideoFolderLoader, whose callback onMediaLoaded
 * fills the folder spinner and shows the first folder sorted by date with date headers. Choosing a
 * folder or a sort option rebuilds the adapter's list through sortItems. A static reference to the
 * live instance lets TrimmerActivity call showHackFrame; onDestroy clears it along with the
 * receiver, Glide caches and the copied bitmap.
 */
package com.media.zatashima.studio.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.media.zatashima.studio.BaseActivity;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.adapter.ImageGridAdapter;
import com.media.zatashima.studio.controller.ExportDialogs;
import com.media.zatashima.studio.editor.HomeFragment;
import com.media.zatashima.studio.model.MediaFile;
import com.media.zatashima.studio.model.MediaFolder;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.utils.ScreenUtils;
import com.media.zatashima.studio.view.FolderPopupWindow;
import com.media.zatashima.studio.view.LoadingDialog;
import com.media.zatashima.studio.view.MaxHeightFrameLayout;
import com.jaredrummler.materialspinner.MaterialSpinner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoSelectorActivity extends BaseActivity {
  /**
   * Defaults that onCreate overrides before setupViews passes them to the adapter constructor.
   */
  private int gridSpan = 9;
  private int selectMode = 1;
  private boolean showHeaders = true;
  private boolean fastConvertMode = false;
  private ImageGridAdapter adapter;
  private RecyclerView folderList;
  private LinearLayout folderLayout;
  private TextView folderNameView;
  private View bottomBar;
  private BroadcastReceiver connectivityReceiver;
  private FolderPopupWindow folderPopup;
  private List<MediaFolder> folders;
  private MaterialSpinner spinner;
  private View noItemView;

  private ExportDialogs menuController;
  private LoadingDialog progressHandler;
  /**
   * Moment the progress dialog was shown, used to keep it visible for a minimum span.
   */
  private long startTime;

  /**
   * Set in onCreate and cleared in onDestroy, so getInstance returns null when no selector is
   * alive.
   */
  private static VideoSelectorActivity current;
  /**
   * Index into folders, matching the spinner position chosen last.
   */
  private int selectedFolderIndex;
  private ImageView hackFrame;
  /**
   * Copy of the preview bitmap shown in hackFrame; this activity owns it and recycles it in
   * onDestroy.
   */
  private Bitmap blurBitmap;

  /**
   * Called from the folder popup; replaces the grid contents with that folder's files as given,
   * unsorted and without headers.
   */
  private void showFolder(String item, List<MediaFile> list) {
    folderPopup.dismiss();

    adapter.setItems(list);
    folderNameView.setText(item);
  }

  /**
   * Throttles like the trimmer banner: no new request within 1000 ms of the last successful load
   * or while a load runs. A valid adaptive anchored size is enlarged through
   * ScreenUtils.getBigBannerSize, and the banner stays hidden until onAdLoaded. Exceptions are
   * logged, not thrown.
   */
  private void refreshAd(boolean updateRequest) {
    try {
      if (AppUtils.showAds) {
        if (adView == null) return;

        if (updateRequest && System.currentTimeMillis() - lastAdLoadTime <= 1000) return;
        if (adView.isLoading()) return;

        AdSize size = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, ScreenUtils.getScreenWidthDp(this));

        // Falls back to the standard banner when the adaptive size is null, equals AdSize.INVALID, or
        // has a zero dimension.
        if (size == null || size == AdSize.INVALID || size.getWidth() == 0 || size.getHeight() == 0) {
          size = ScreenUtils.getBannerSize(this);
        } else {
          size = ScreenUtils.getBigBannerSize(this, size);
        }

        MaxHeightFrameLayout adsContainer = findViewById(R.id.ads_container);
        AppUtils.addAdToLayout(adsContainer, adView, size);

        if (updateRequest) {
          if (adView.getAdSize() == null) adView.setAdSize(size);
          AppUtils.setAdUnitIdIfChanged(adView, AppUtils.getBannerAdUnitId(this, 0));

          AdRequest adRequest = new AdRequest.Builder().build();
          adView.loadAd(adRequest);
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
          });

          AppUtils.handleAdLoad(this, this, adView);
          return;
        }
        // Reached only when no new request was asked for; the banner is placed but kept hidden.
        adView.setVisibility(View.GONE);
      } else {
        adView.setVisibility(View.GONE);
      }
    } catch (Exception e) {
      AppUtils.logException(e);
    }
  }

  /**
   * An index past the end of folders leaves the grid unchanged.
   */
  private void sortItems(SortOrder sortOrder) {
    if (folders.size() <= selectedFolderIndex) {
      return;
    }
    List<MediaFile> newList = new ArrayList<>();
    List<MediaFile> list = folders.get(selectedFolderIndex).getItems();
    // Time orders use MediaFile's natural ordering, reversed for descending, sorting that list
    // object in place and putting a header item before each run of items that share a date string.
    if (sortOrder == SortOrder.TIME_ASC || sortOrder == SortOrder.TIME_DSC) {
      Collections.sort(list);
      if (sortOrder == SortOrder.TIME_DSC) {
        Collections.reverse(list);
      }

      // assign header
      final String itemsDate = list.get(0).getDateString();
      // A header is a MediaFile with an empty path, flagged favorite, orientation 0 and dated like
      // the first item of its group; its index is its own position in newList.
      MediaFile header = new MediaFile("");
      long dateTaken = list.get(0).getDateTaken();
      header.setDateTaken(dateTaken);
      header.setFavorite(true);
      header.setOrientation(0);
      newList.add(header);
      header.setIndex(newList.size() - 1);

      String textDate = itemsDate;
      // Example: dates A, A, B give [header A, a1, a2, header B, b1]; a1 and a2 carry index 0, b1
      // carries 3, and the headers' play counts end at 2 and 1, so each header counts its group.
      // Date strings are compared ignoring case.
      for (MediaFile item : list) {
        if (!item.getDateString().equalsIgnoreCase(textDate)) {
          header = new MediaFile("");
          header.setFavorite(true);
          header.setOrientation(0);
          dateTaken = item.getDateTaken();
          header.setDateTaken(dateTaken);

          newList.add(header);
          header.setIndex(newList.size() - 1);
          textDate = header.getDateString();
        }
        item.setIndex(header.getIndex());
        newList.add(item);
        header.incrementPlayCount();
      }
    } else {
      // Name orders compare whole path strings, so files in one folder fall in file-name order; no
      // headers are added.
      Collections.sort(
          list,
          (arg0, arg1) ->
              sortOrder == SortOrder.NAME_ASC
                  ? arg0.getPath().compareTo(arg1.getPath())
                  : arg1.getPath().compareTo(arg0.getPath()));
      newList.addAll(list);
    }

    // Replays the layout animation and scrolls to the top so each re-sort starts from the first
    // row.
    LayoutAnimationController controller =
        AnimationUtils.loadLayoutAnimation(this, R.anim.recycle_animation);
    folderList.setLayoutAnimation(controller);

    adapter.setItems(newList);
    folderList.scheduleLayoutAnimation();
    folderList.scrollToPosition(0);
  }

  public static VideoSelectorActivity getInstance() {
    return current;
  }

  private void populateFolderSpinner() {
    List<String> strings = new ArrayList<>();
    for (MediaFolder folder : folders) {
      strings.add(folder.getName());
    }

    spinner.setItems(strings);
    spinner.setOnItemSelectedListener((MaterialSpinner.OnItemSelectedListener<String>) (view, position, id, item) -> onFolderSelected(view, position, id, item));
    // The text size is given in pixels, read from the dimension resource.
    spinner.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.actionbar_text_size));
    String lang =
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
            .getString("setting_language", "en");
    // The default typeface is kept when the language preference is Korean, and on devices before
    // Lollipop.
    if (!lang.equalsIgnoreCase("ko") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      spinner.setTypeface(ResourcesCompat.getFont(this, R.font.roboto_medium));
    }
  }

  private void onFolderSelected(MaterialSpinner spinner, int position, long id, String item) {
    // The sort menu button is hidden for the first folder, and each folder switch resets the order
    // to time ascending.
    findViewById(R.id.more_option).setVisibility(position == 0 ? View.GONE : View.VISIBLE);
    selectedFolderIndex = position;
    sortItems(SortOrder.TIME_ASC);
  }

  private void hideProgress() {
    if (progressHandler != null) progressHandler.dismiss();
  }

  /**
   * An empty result shows the no-items view and refreshes the ad; otherwise the first folder is
   * selected and sorted.
   */
  private void onMediaLoaded(List<MediaFolder> result) {
    if (result.isEmpty()) {
      adapter.notifyDataSetChanged();
      noItemView.setVisibility(View.VISIBLE);
      folderList.setVisibility(View.GONE);
      refreshAd(AppUtils.isNetworkAvailable(this));
    } else {
      noItemView.setVisibility(View.GONE);
      folderList.setVisibility(View.VISIBLE);

      folders = result;

      populateFolderSpinner();
      selectedFolderIndex = 0;
      sortItems(SortOrder.TIME_ASC);
    }

    // Keeps the progress dialog up for at least 550 ms from onCreate: a load taking 200 ms hides
    // it 350 ms later, one over 550 ms hides it at once.
    long time = System.currentTimeMillis() - startTime;
    new Handler().postDelayed(() -> hideProgress(), time > 550 ? 0 : 550 - time);
  }

  /**
   * Ids other than the four sort buttons leave sortOrder null, and nothing happens.
   */
  private void onSortOptionSelected(View v) {
    int id = v.getId();
    SortOrder sortOrder = null;

    if (id == R.id.sort_time_asc) {
      sortOrder = SortOrder.TIME_ASC;
    } else if (id == R.id.sort_time_dsc) {
      sortOrder = SortOrder.TIME_DSC;
    } else if (id == R.id.sort_name_asc) {
      sortOrder = SortOrder.NAME_ASC;
    } else if (id == R.id.sort_name_dsc) {
      sortOrder = SortOrder.NAME_DSC;
    }

    if (sortOrder != null) {
      sortItems(sortOrder);
    }
  }

  private void toggleFolderPopup(View v) {
    if (folderPopup.isShowing()) {
      folderPopup.dismiss();
    } else {
      // The popup drops down anchored to the bottom bar.
      folderPopup.showAsDropDown(bottomBar);
    }
  }

  public void onFileClicked(String path, View view) {
    try {
      // Fast convert mode returns the picked file as a one-element "selected_list" and closes;
      // otherwise the trimmer is launched and the hack frame fades in over twice the medium close
      // duration. Failures only show a toast.
      if (fastConvertMode) {
        final Bundle bundle = new Bundle();
        File file = new File(path);
        ArrayList<Uri> result = new ArrayList<>(Collections.singletonList(Uri.fromFile(file)));
        bundle.putParcelableArrayList("selected_list", result);
        setResult(RESULT_OK, new Intent().putExtras(bundle));
        finish();
        overridePendingTransition(0, R.anim.down_out);
      } else {
        AppUtils.launchTrimmer(this, null, path, true);
        ImageView frame = findViewById(R.id.hack_frame);
        frame.setVisibility(View.VISIBLE);
        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        alpha.setDuration(getResources().getInteger(R.integer.medium_animation_close) * 2L);
        frame.startAnimation(alpha);
      }
    } catch (Exception e) {
      Toast.makeText(this, R.string.error_pay, Toast.LENGTH_LONG).show();
    }
  }

  public void setupListeners() {
    folderLayout.setOnClickListener(v -> toggleFolderPopup(v));

    // A short tap returns without opening the item; only a long press passes the path to
    // onFileClicked.
    adapter.setSelectionListener(new ImageGridAdapter.SelectionListener() {
      @Override
      public void onItemClick(View view, MediaFile item, int position) {
        final File file = new File(item.getPath());
        if (file.exists() && !file.isFile()) return;
      }

      @Override
      public void onItemLongClick(MediaFile item, View view, int position) {
        onFileClicked(item.getPath(), view);
      }

      @Override
      public void onSelectionChanged(List<MediaFile> items, int position, boolean isChecked) {
      }
    });
    folderPopup.setFolderListener((itemName, items) -> showFolder(itemName, items));
  }

  /**
   * Called by TrimmerActivity before it closes. With the home fragment current and a usable
   * preview bitmap from AppUtils, a private copy is shown in the hack frame; the root view is
   * hidden in every case.
   */
  public void showHackFrame() {
    if (StudioActivity.getInstance() != null) {
      Object fragment = StudioActivity.getInstance().getCurrentFragment();
      if (fragment instanceof HomeFragment) {
        Bitmap bitmap = AppUtils.getPreviewBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
          blurBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
          hackFrame.setImageBitmap(blurBitmap);
          hackFrame.setVisibility(View.VISIBLE);
        }
      }
    }
    findViewById(R.id.root_view).setVisibility(View.GONE);
  }

  public void hideHackFrame() {
    if (hackFrame != null) hackFrame.setVisibility(View.GONE);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A successful result for request 4102 is forwarded unchanged as this activity's result, and
    // the selector closes with the StudioActivity hack frame shown if the home fragment is
    // current; any other outcome just hides the faded-in hack frame.
    if (resultCode == RESULT_OK && requestCode == 4102) {
      setResult(RESULT_OK, data);
      if (StudioActivity.getInstance() != null) {
        Object fragment = StudioActivity.getInstance().getCurrentFragment();
        if (fragment instanceof HomeFragment) StudioActivity.getInstance().setHackFrameVisible(true);
      }
      finish();
      overridePendingTransition(0, R.anim.trim_video_dow_out);
    } else {
      findViewById(R.id.hack_frame).setVisibility(View.GONE);
    }
  }

  @Override
  public void onBackPressed() {
    // Back first closes an open folder popup, and leaves the activity only when no popup is
    // showing.
    if (folderPopup.isShowing()) {
      folderPopup.dismiss();
    } else {
      super.onBackPressed();
      overridePendingTransition(0, R.anim.fade_out);
    }
  }

  public void onClose(View v) {
    onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.video_select_layout);

    fastConvertMode = getIntent().getBooleanExtra("fast_convert_video_to_gif", false);

    ((ImageView) findViewById(R.id.btn_close)).setImageResource(isDarkTheme ? R.drawable.ic_back : R.drawable.ic_back_black);

    current = this;
    // A single-span, headerless adapter with select mode 2; these values must be set before
    // setupViews creates the adapter.
    gridSpan = 1;
    selectMode = 2;
    showHeaders = false;

    spinner = findViewById(R.id.spinner);
    noItemView = findViewById(R.id.no_item);

    menuController = new ExportDialogs(this);
    progressHandler = menuController.createProgressDialog(false, 1);
    progressHandler.show(false);
    startTime = System.currentTimeMillis();

    // setupViews must run first because setupListeners uses the popup, adapter and folder layout
    // it creates.
    setupViews();
    setupListeners();

    VideoFolderLoader loader = new VideoFolderLoader(this);
    loader.loadFolders(this::onMediaLoaded);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Detaches the adapter and clears Glide's caches so the grid thumbnails are released before
    // the adapter is cleared.
    folderList.setAdapter(null);
    unregisterReceiver(connectivityReceiver);
    Glide.get(this).getBitmapPool().clearMemory();
    Glide.get(this).clearMemory();

    adapter.clearAll();

    current = null;

    // The hack frame lets go of blurBitmap before the bitmap is recycled.
    if (hackFrame != null) hackFrame.setImageBitmap(null);
    if (blurBitmap != null && !blurBitmap.isRecycled()) {
      blurBitmap.recycle();
    }
  }

  public void onMoreOptionClick(View v) {
    menuController.showSortDialog(this, view -> onSortOptionSelected(view));
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  public void setupViews() {
    hackFrame = findViewById(R.id.hack_frame);
    // Pads the hack frame to leave room for the action bar and the bottom bar, plus the banner
    // height when ads are shown.
    int headerSize = getResources().getDimensionPixelSize(R.dimen.actionbar_height);
    int footerSize = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height_main_edit)
            + (AppUtils.showAds ? getResources().getDimensionPixelSize(R.dimen.ads_banner_height) : 0);
    hackFrame.setPadding(0, headerSize, 0, footerSize);

    folderPopup = new FolderPopupWindow(this);

    folderLayout = findViewById(R.id.folder_layout);
    folderNameView = findViewById(R.id.folder_name);
    bottomBar = findViewById(R.id.bottombar);

    int numOfRows = getResources().getInteger(R.integer.number_of_row);
    folderList = findViewById(R.id.folder_list);
    final GridLayoutManager layoutManager = new GridLayoutManager(this, numOfRows);
    folderList.setLayoutManager(layoutManager);
    folderList.setHasFixedSize(true);

    folderList.getItemAnimator().setAddDuration(AppUtils.animDuration);
    folderList.getItemAnimator().setChangeDuration(AppUtils.animDuration);
    folderList.getItemAnimator().setMoveDuration(AppUtils.animDuration);

    folderList.addOnScrollListener(
        new RecyclerView.OnScrollListener() {
          @Override
          public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
          }

          @Override
          public void onScrolled(RecyclerView view, int dx, int dy) {
            super.onScrolled(view, dx, dy);
            if (VideoSelectorActivity.this == null || isFinishing()) return;

            // isDestroyed exists only from Jelly Bean MR1, so older devices skip that check.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
                || !isDestroyed()) {
              if (bottomBar == null) return;
              // The bottom bar gets elevation, or on older devices the divider background, only
              // while the list can still scroll up, that is while it is not at the top.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bottomBar.setBackgroundColor(getResources().getColor(R.color.window_bg));
                bottomBar.setElevation(
                    view.canScrollVertically(-1)
                        ? getResources().getDimensionPixelOffset(R.dimen.elevation)
                        : 0.0f);
                AppUtils.applyShadowColors(VideoSelectorActivity.this, isDarkTheme, bottomBar);
              } else {
                bottomBar.setBackgroundResource(
                    view.canScrollVertically(-1)
                        ? R.drawable.actionbar_bg_divider
                        : R.drawable.actionbar_bg_no_divider);
              }
            }
          }
        });

    adapter = new ImageGridAdapter(this, gridSpan, selectMode, false, showHeaders, true);
    folderList.setAdapter(adapter);
    layoutManager.setSpanSizeLookup(
        new GridLayoutManager.SpanSizeLookup() {
          @Override
          public int getSpanSize(int position) {
            // Header items fill a whole row; all other items take one span.
            if (adapter.isHeaderAt(position)) {
              return layoutManager.getSpanCount();
            }
            return 1;
          }
        });

    adView = new AdView(VideoSelectorActivity.this);
    refreshAd(AppUtils.isNetworkAvailable(this));
    connectivityReceiver =
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            // A new ad is requested on reconnection only when ads are enabled.
            if (AppUtils.isNetworkAvailable(context)) {
              refreshAd(AppUtils.showAds);
            }
          }
        };

    registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
  }

  enum SortOrder {
    TIME_ASC,
    TIME_DSC,
    NAME_ASC,
    NAME_DSC
  }
}
