/*
 * Folder picker rooted at external storage that returns the chosen directory path to its caller.
 * The start directory comes from the "save_Path" extra, and loadDirectory redraws both the
 * breadcrumb bar and the list of visible subdirectories. Taps on list rows (through
 * directoryListener), taps on breadcrumbs, and back presses all feed loadDirectory, which keeps
 * currentDir in step. The OK action writes currentDir back under the same extra key, and a
 * connectivity receiver retries the banner load while the activity lives.
 */
package com.media.zatashima.studio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.media.zatashima.studio.adapter.FileListAdapter;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.utils.ScreenUtils;
import com.media.zatashima.studio.view.DirectoryItemView;
import com.media.zatashima.studio.view.MaxHeightFrameLayout;
import com.media.zatashima.studio.view.NewFolderDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileChooserActivity extends BaseActivity implements NewFolderDialog.OnNameEnteredListener {
    /**
     * Fixed top of navigation: back presses stop here and the breadcrumb walk never goes past it.
     */
    private final File rootDir = Environment.getExternalStorageDirectory();
    private FileListAdapter adapter;
    private File currentDir;
    private RecyclerView recyclerView;
    private View emptyView;
    private HorizontalScrollView scrollView;
    private LinearLayout pathContainer;
    private BroadcastReceiver connectivityReceiver;

    /**
     * Handed to the adapter, so a tapped row loads that directory directly.
     */
    private final DirectoryListener directoryListener = this::loadDirectory;

    private void setupConnectivityMonitor() {
        // The first load uses the current connection state. After that, each connectivity
        // broadcast that finds a network calls loadAd again.
        boolean isConnected = AppUtils.isNetworkAvailable(this);
        loadAd(isConnected);
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isConnected = AppUtils.isNetworkAvailable(context);
                if (isConnected) {
                    boolean isShowAds = AppUtils.showAds;
                    loadAd(isShowAds);
                }
            }
        };
        // The receiver stays registered until onDestroy unregisters it.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private boolean isRootDirectory(File dir) {
        // Compares absolute paths, so two File objects for the same path count as the root. A null
        // dir is never the root.
        return dir != null && rootDir.getAbsolutePath().equals(dir.getAbsolutePath());
    }

    private View header = null;

    private void onActionOkClicked(MenuItem item, View v) {
        // The menu item uses a custom action view, so its click is forwarded by hand to the normal
        // menu handler.
        onOptionsItemSelected(item);
    }

    private void onNewFolderClicked(View v) {
        showCreateFolderDialog();
    }


    private void onPathItemClicked(View v) {
        if (v instanceof DirectoryItemView) {
            // Each crumb holds its full path, so a tap jumps straight to that ancestor.
            File dir = new File(((DirectoryItemView) v).getPath());
            loadDirectory(dir);
        }
    }

    private void scrollPathToEnd() {
        scrollView.fullScroll(View.FOCUS_RIGHT);
    }

    /**
     * The breadcrumb walk stops when it reaches the root path, or the top of the file system for a
     * directory outside rootDir. Each crumb is inserted at index 0, so they read outermost first.
     * Example: with root /storage/emulated/0 and /storage/emulated/0/DCIM/Camera, the crumbs are
     * DCIM, Camera, and only Camera is marked current. The root itself never gets a crumb.
     */
    private void loadDirectory(File directory) {
        pathContainer.removeAllViews();
        String path = directory.getAbsolutePath();

        while (path != null && !path.equals(rootDir.getAbsolutePath())) {
            DirectoryItemView view = new DirectoryItemView(this, path,
                    path.equals(directory.getAbsolutePath()));
            pathContainer.addView(view, 0,
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
            path = new File(path).getParent();
            view.setOnClickListener(this::onPathItemClicked);
        }
        // Posted so the scroll happens after the new crumbs are laid out and have width, leaving
        // the deepest folder in view.
        scrollView.post(this::scrollPathToEnd);

        currentDir = directory;
        // A directory with no subdirectories shows the empty view instead of the list.
        if (AppUtils.countSubDirectories(currentDir) == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            File[] files = directory.listFiles();
            ArrayList<File> filtered = new ArrayList<>();
            for (File file : files) {
                // Plain files and names starting with a dot are left out, so only visible folders
                // are listed.
                if (file.isDirectory() && !file.getName().startsWith("."))
                    filtered.add(file);
            }
            // Sorts by File's natural path order.
            Collections.sort(filtered);

            adapter.setFiles(filtered);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Plays only an exit animation that slides the screen down.
        overridePendingTransition(0, R.anim.down_out);
    }

    public void goToRoot(View view) {
        loadDirectory(rootDir);
    }

    /**
     * Reached only when currentDir is not the root and has a parent.
     */
    private void goToParent() {
        File parent = currentDir.getParentFile();
        currentDir = parent;
        loadDirectory(parent);
    }

    @Override
    public void onBackPressed() {
        // Leaving from the root or the top of the file system cancels the picker. Any other
        // directory steps up one level.
        if (isRootDirectory(currentDir) || currentDir.getParentFile() == null) {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        } else
            goToParent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_choose_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // isDarkTheme is already set by the base onCreate, so the back icon contrasts with the
        // theme.
        int drawable = isDarkTheme ? R.drawable.ic_back : R.drawable.ic_back_black;
        actionBar.setHomeAsUpIndicator(drawable);


        scrollView = findViewById(R.id.scroll);
        pathContainer = findViewById(R.id.container);

        header = findViewById(R.id.header);
        emptyView = findViewById(R.id.empty_view);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new FileListAdapter(this, directoryListener);
        recyclerView.setAdapter(adapter);

        Intent intent = getIntent();
        String path = intent.getStringExtra("save_Path");
        File startDir;
        // Without a "save_Path" extra the picker opens at the root. A given path is used as is,
        // even if it is outside the root.
        if (path == null) {
            startDir = rootDir;
        } else {
            startDir = new File(path);
        }
        currentDir = startDir;
        loadDirectory(startDir);

        // The AdView must exist before setupConnectivityMonitor, because loadAd returns at once
        // while adView is null.
        adView = new AdView(this);
        setupConnectivityMonitor();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (header == null)
                    return;

                // Before Lollipop, elevation is unavailable, so a background with or without a
                // divider line marks the scrolled state.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    header.setBackgroundResource(recyclerView.canScrollVertically(-1) ?
                            R.drawable.actionbar_bg_divider : R.drawable.actionbar_bg_no_divider);
                } else {
                    header.setBackgroundColor(getResources().getColor(R.color.window_bg));
                    // canScrollVertically(-1) is true once the list has scrolled away from its
                    // top, which is when the header gets its elevation. Back at the top the
                    // elevation returns to 0.
                    float elevation = recyclerView.canScrollVertically(-1)
                            ? getResources().getDimensionPixelOffset(R.dimen.elevation)
                            : 0;
                    header.setElevation(elevation);
                    AppUtils.applyShadowColors(FileChooserActivity.this, isDarkTheme, header);
                }
            }
        });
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
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.files_list_single_choice, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_ok);
        // Both action views are LinearLayouts with their own click listeners, set each time the
        // menu is prepared.
        LinearLayout btnOk = (LinearLayout) item.getActionView();
        btnOk.setOnClickListener(v -> onActionOkClicked(item, v));

        MenuItem newItem = menu.findItem(R.id.action_new);
        LinearLayout btnNew = (LinearLayout) newItem.getActionView();
        btnNew.setOnClickListener(this::onNewFolderClicked);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Finishing here sets no result, so the caller gets the default canceled result.
                finish();
                break;
            case R.id.action_ok:
                Intent i = getIntent();
                // Reuses the launching intent, so the caller reads the chosen path under the same
                // "save_Path" key it sent.
                i.putExtra("save_Path", currentDir.getAbsolutePath());
                setResult(RESULT_OK, i);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadAd(boolean networkConnected) {
        try {
            boolean adEnabled = AppUtils.showAds;
            // Nothing happens while ads are off or before the AdView exists.
            if (!adEnabled) {
                return;
            } else if (adView == null) {
                return;
            }
            if (networkConnected) {
                long current = System.currentTimeMillis();
                // Within 1000 ms of the last successful load, stamped in onAdLoaded() below, the call
                // is
                // skipped. Example: a load stamped at 10000 and a call at 10800 returns here.
                if ((current - lastAdLoadTime) <= 1000) return;
            }

            // A load already in flight is not started again.
            if (adView.isLoading()) return;

            AdSize calculatedSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(FileChooserActivity.this,
                    ScreenUtils.getScreenWidthDp(FileChooserActivity.this));
            AdSize selectedSize;
            // The adaptive anchored size is used when it is valid and non-zero. Otherwise the
            // plain banner size from ScreenUtils is used.
            if (calculatedSize != null && calculatedSize != AdSize.INVALID
                    && calculatedSize.getWidth() != 0 && calculatedSize.getHeight() != 0)
                selectedSize = ScreenUtils.getBigBannerSize(FileChooserActivity.this, calculatedSize);
            else
                selectedSize = ScreenUtils.getBannerSize(FileChooserActivity.this);
            // The banner is placed in its container even when offline. The offline branch below
            // then hides it.
            AppUtils.addAdToLayout((MaxHeightFrameLayout) findViewById(R.id.ads_container), adView, selectedSize);
            if (networkConnected) {
                // The size is set only while the AdView has none, because an AdView accepts its
                // size once.
                if (adView.getAdSize() == null) {
                    adView.setAdSize(selectedSize);
                }
                // Unit index 2 selects this screen's banner; SettingActivity uses 1.
                String adUnitId = AppUtils.getBannerAdUnitId(FileChooserActivity.this, 2);
                AppUtils.setAdUnitIdIfChanged(adView, adUnitId);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                // A failure hides the banner. onAdLoaded() shows it and restarts the 1000 ms throttle
                // window.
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
                        lastAdLoadTime = System.currentTimeMillis();
                    }
                });

                AppUtils.handleAdLoad(this, FileChooserActivity.this, adView);
            } else {
                // Without a network the banner stays hidden until a later broadcast retries.
                adView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
    }

    private void showCreateFolderDialog() {
        NewFolderDialog dialog = new NewFolderDialog(this);
        dialog.setListener(this);
        dialog.show();
    }

    @Override
    public void onNameEntered(String name) {
        // An empty name does nothing.
        if (name.length() > 0) {
            File newDir = new File(currentDir, name);
            // The listing is reloaded when the folder is created or a file or folder of that name
            // already exists. A failed mkdir leaves the view unchanged.
            if (newDir.exists() || newDir.mkdir()) {
                loadDirectory(currentDir);
            }
        }
    }

    /**
     * Callback through which the adapter reports a tapped file. Here it is bound to loadDirectory.
     */
    public interface DirectoryListener {
        void onFileSelected(File file);
    }
}
