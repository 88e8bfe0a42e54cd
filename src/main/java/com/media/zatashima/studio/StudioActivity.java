/*
 * Hosts one content fragment in content_frame, which loadFragment swaps, and relays layout clicks,
 * activity results and back presses to it. The toolbar menu is driven by one mode number: the show
 * and setup methods set it through setMode, which invalidates the menu, and onPrepareOptionsMenu
 * reads it to pick the visible items. A static instance is set in onCreate and cleared in
 * onDestroy. Screen recording starts with startRecorderService, continues through the receiver's
 * "start" action, and comes back as an intent whose "video_record" path opens the trimmer.
 * Interstitial ads are preloaded one at a time and replaced after each show.
 */
package com.media.zatashima.studio;

import android.Manifest;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.media.zatashima.studio.controller.ExportDialogs;
import com.media.zatashima.studio.editor.BaseMenuFragment;
import com.media.zatashima.studio.editor.EditorFragment;
import com.media.zatashima.studio.editor.GifBrowserFragment;
import com.media.zatashima.studio.editor.HomeFragment;
import com.media.zatashima.studio.editor.QuickEditFragment;
import com.media.zatashima.studio.model.RateUsHelper;
import com.media.zatashima.studio.screenrecord.RecorderService;
import com.media.zatashima.studio.screenrecord.ScreenRecorderActivity;
import com.media.zatashima.studio.utils.AppUtils;

import java.util.Arrays;

/**
 * The launcher: hosts the content fragments (0 home, 1 GIF browser, 2 editor, 3 quick edit), the
 * toolbar with its spinner and menu, the hack frame that covers screen swaps, and the ads.
 */
public class StudioActivity extends BaseActivity {
    /**
     * Request code that onRequestPermissionsResult matches to recognise the storage request.
     */
    private static final int REQUEST_STORAGE = 4353;
    private static final String PRO_PACKAGE = "pro.gif.videotogif.gifeditor.gifmaker";

    /**
     * Static handle on the activity for code without a context. It is null before onCreate and
     * after onDestroy, and onDestroy clears it only while it still points to this object, so an
     * activity created before the old one is destroyed keeps it.
     */
    private static StudioActivity instance;

    private ExportDialogs menuController;
    private final BarController barController = new BarController();
    private final FragmentNavigator fragmentNavigator = new FragmentNavigator();
    private Toolbar toolbar;
    private TextView titleText;
    private MaterialSpinner spinner;
    private ImageView hackFrame;
    private View loadingView;
    private FrameLayout adsContainer;
    /**
     * The requested ad visibility, kept so that a request made before adsContainer exists can be
     * applied in onCreate.
     */
    private boolean adVisible;
    private Menu menu;
    /**
     * Current menu mode, 0 to 5 as described at setMode. It starts at 0, so a first setMode(0)
     * does not invalidate the menu.
     */
    private int toolbarMode = 0;
    /**
     * Read by onPrepareOptionsMenu, and only in mode 5, to show undo and redo.
     */
    private boolean canUndo = false;
    /**
     * The last of home (0) or browser (1) that was loaded. Loading an editor (2 or 3) leaves it
     * unchanged, so it still names the screen the editor came from.
     */
    private int currentMode = 0;
    /**
     * The preloaded interstitial. It is null while none has loaded, after a failed load, and from
     * the moment one is shown.
     */
    private InterstitialAd interstitialAd;
    /**
     * Main-thread handler used by hideHackFrame for its delay. setHackFrameVisible clears
     * everything queued on it, which cancels a pending hide.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * On "start" it opens the recorder screen in a new task, the flag being needed because the
     * receiver's context is used. A "stop" shows the refusal toast only when error_record_screen
     * is true; any other stop is ignored.
     */
    private final BroadcastReceiver recordReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("start".equals(intent.getAction())) {
                Intent recorder = new Intent(context, ScreenRecorderActivity.class);
                recorder.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(recorder);
            } else if ("stop".equals(intent.getAction()) && intent.getBooleanExtra("error_record_screen", false)) {
                Toast.makeText(context, R.string.start_record_refused, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Used once per start. On connect it shows the overlay and then unbinds at once, so from then
     * on only startService keeps the service alive.
     */
    private final ServiceConnection recorderConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ((RecorderService.LocalBinder) service).getService().showOverlay();
            unbindService(this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * May return null before any onCreate or after the last onDestroy; callers must check.
     */
    public static StudioActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // A recreate after settings (HomeFragment) brings the new values into effect here.
        AppUtils.loadSettings(this);
        setContentView(R.layout.activity_studio);
        menuController = new ExportDialogs(this);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        titleText = findViewById(R.id.toolbar_title);
        hackFrame = findViewById(R.id.hack_frame);
        loadingView = findViewById(R.id.loading_view);
        adsContainer = findViewById(R.id.main_ads_container);
        // Applies any visibility request that fragments made before the container was found.
        setAdVisible(adVisible);
        spinner = findViewById(R.id.main_spinner);
        spinner.setItems(Arrays.asList(getResources().getStringArray(R.array.start_spinner_items)));
        // Spinner choices only matter to the GIF browser. The position is passed to setScreen, and
        // with any other fragment a selection does nothing.
        spinner.setOnItemSelectedListener((view, position, id, item) -> {
            Fragment fragment = getCurrentFragment();
            if (fragment instanceof GifBrowserFragment) {
                ((GifBrowserFragment) fragment).setScreen(position, false);
            }
        });

        // The receiver listens for the "start" and "stop" actions. From API 33 it is registered as
        // not exported, so other apps' broadcasts do not reach it.
        IntentFilter filter = new IntentFilter("start");
        filter.addAction("stop");
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(recordReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(recordReceiver, filter);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putLong("last_time_opened", System.currentTimeMillis()).apply();
        // The daily reminder is scheduled only while setting_notification is on, which is the
        // default. The first alarm comes one day from now, then roughly once a day, inexact and
        // without waking the device.
        if (prefs.getBoolean("setting_notification", true)) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                    AlarmManager.INTERVAL_DAY, AppUtils.getNotificationIntent(this));
        }
        loadInterstitialAd();

        // Only a fresh start loads home. After a recreate, the fragment manager restores the
        // previous content fragment, and loading home would replace it.
        if (savedInstanceState == null) {
            loadFragment(0, null);
        }
        // The launch intent may carry a finished recording; later ones arrive through onNewIntent.
        openRecording(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openRecording(intent);
    }

    private void openRecording(Intent intent) {
        // A null intent or a missing extra does nothing.
        String path = intent != null ? intent.getStringExtra("video_record") : null;
        if (path != null) {
            AppUtils.launchTrimmer(this, null, path, true);
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate.
        unregisterReceiver(recordReceiver);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public BaseMenuFragment getCurrentFragment() {
        // Null when the frame is empty or holds a fragment that is not a BaseMenuFragment; every
        // relay below checks for this.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return fragment instanceof BaseMenuFragment ? (BaseMenuFragment) fragment : null;
    }

    /**
     * Replaces the content fragment: 0 home, 1 GIF browser, 2 editor, 3 quick edit. The bundle
     * becomes its arguments. Home and the browser are the modes that the editors return to.
     */
    public void loadFragment(int mode, Bundle args) {
        BaseMenuFragment fragment;
        switch (mode) {
            case 1:
                fragment = new GifBrowserFragment();
                break;
            case 2:
                fragment = new EditorFragment();
                break;
            case 3:
                fragment = new QuickEditFragment();
                break;
            default:
                fragment = new HomeFragment();
                break;
        }
        // Only the home and browser modes are remembered. For example, browser then editor leaves
        // currentMode at 1.
        if (mode <= 1) {
            currentMode = mode;
        }
        fragment.setArguments(args);
        // Clears the toolbar menu to mode 0, and the new fragment sets its own mode through the
        // show and setup methods. The spinner is shown only for the browser.
        setMode(0);
        setSpinnerVisible(mode == 1);
        // Allowing state loss lets the swap happen even after onSaveInstanceState, for example
        // from a callback. The cost is that the swap can be lost if the activity is later restored
        // from that saved state.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
    }

    public int getCurrentMode() {
        return currentMode;
    }

    public ExportDialogs getMenuController() {
        return menuController;
    }

    public BarController getBarController() {
        return barController;
    }

    public FragmentNavigator getFragmentNavigator() {
        return fragmentNavigator;
    }

    // Toolbar

    public void setTitleText(String title) {
        titleText.setText(title);
    }

    public int getSpinnerIndex() {
        return spinner.getSelectedIndex();
    }

    public void setSpinnerIndex(int index) {
        spinner.setSelectedIndex(index);
    }

    public void setSpinnerVisible(boolean visible) {
        spinner.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setToolbarElevated(boolean elevated) {
        // The 4 is in dp and is converted to pixels, so density 2.0 gives 8 px.
        toolbar.setElevation(elevated ? getResources().getDisplayMetrics().density * 4 : 0);
    }

    public void showMainToolbar(boolean showSpinner, boolean elevated) {
        getSupportActionBar().show();
        setSpinnerVisible(showSpinner);
        // The title and spinner share the bar, so exactly one of them is visible.
        titleText.setVisibility(showSpinner ? View.GONE : View.VISIBLE);
        setToolbarElevated(elevated);
        setMode(1);
    }

    public void showSelectionToolbar(boolean elevated) {
        setSpinnerVisible(false);
        titleText.setVisibility(View.VISIBLE);
        setToolbarElevated(elevated);
        setMode(2);
    }

    public void setSelectedCount(int count) {
        // In selection mode the title shows the count as a plain number, for example "3".
        titleText.setText(String.valueOf(count));
    }

    public void showPreviewToolbar() {
        setSpinnerVisible(false);
        titleText.setVisibility(View.VISIBLE);
        setMode(3);
    }

    public void setupQuickActionBar() {
        // Mode 0: none of the six mode-driven items is shown.
        setMode(0);
    }

    public void setupSaveActionBar() {
        setMode(4);
    }

    public void setupEditActionBar(boolean canUndo) {
        this.canUndo = canUndo;
        setMode(5);
    }

    public void setBarsEnabled(boolean enabled) {
        // Disables each direct child of the toolbar and halves its alpha. Menu items are enabled
        // separately through setMenuItemEnabled.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            toolbar.getChildAt(i).setEnabled(enabled);
        }
        toolbar.setAlpha(enabled ? 1f : 0.5f);
    }

    /** The end of loading uncovers the screen: the hack frame fades out and the action bar that the home screen hid is back. */
    public void setLoadingState(int progress, boolean loading) {
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (!loading) {
            getSupportActionBar().show();
            // Waits 100 ms, then fades the frame out.
            hideHackFrame(100, true);
        }
    }

    public void setMenuItemVisible(int menuId, boolean visible) {
        // Does nothing before onCreateOptionsMenu has stored the menu, or for an id that is not in
        // it. For the six mode-driven items, the visibility set here is overwritten at the next
        // onPrepareOptionsMenu.
        MenuItem item = menu != null ? menu.findItem(menuId) : null;
        if (item != null) item.setVisible(visible);
    }

    public void setMenuItemEnabled(int menuId, boolean enabled) {
        MenuItem item = menu != null ? menu.findItem(menuId) : null;
        if (item != null) {
            item.setEnabled(enabled);
            // Items are drawn by their action views, so the view itself must be enabled and dimmed
            // for the change to show.
            if (item.getActionView() != null) {
                item.getActionView().setEnabled(enabled);
                item.getActionView().setAlpha(enabled ? 1f : 0.4f);
            }
        }
    }

    /**
     * 0 no items, 1 main, 2 selection (delete, cancel), 3 preview (detail), 4 save, 5 save with
     * undo and redo. The menu is rebuilt only when the mode changes.
     */
    private void setMode(int mode) {
        // Calling again with the same mode does not rebuild the menu.
        if (mode != toolbarMode) {
            toolbarMode = mode;
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so the setMenuItem methods can reach items later.
        getMenuInflater().inflate(R.menu.menu_studio, menu);
        this.menu = menu;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            ((TextView) item.getActionView().findViewById(R.id.action_text)).setText(item.getTitle());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recomputed from toolbarMode on each rebuild. For example, mode 4, or mode 5 with canUndo
        // false, shows only save, while modes 0 and 1 show none of these six.
        menu.findItem(R.id.action_delete).setVisible(toolbarMode == 2);
        menu.findItem(R.id.action_cancel).setVisible(toolbarMode == 2);
        menu.findItem(R.id.action_detail).setVisible(toolbarMode == 3);
        menu.findItem(R.id.action_save).setVisible(toolbarMode >= 4);
        menu.findItem(R.id.action_undo).setVisible(toolbarMode == 5 && canUndo);
        menu.findItem(R.id.action_redo).setVisible(toolbarMode == 5 && canUndo);
        return super.onPrepareOptionsMenu(menu);
    }

    // Hack frame

    public void setHackFrameVisible(boolean visible) {
        // Drops any pending hide and stops a running fade, then restores full alpha, so the next
        // show starts opaque.
        handler.removeCallbacksAndMessages(null);
        hackFrame.animate().cancel();
        hackFrame.setAlpha(1f);
        hackFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setHackBitmap(Bitmap bitmap) {
        hackFrame.setImageBitmap(bitmap);
    }

    public void hideHackFrame(int delayMs, boolean animate) {
        // After delayMs the frame either fades over animation_normal or hides at once. A later
        // setHackFrameVisible call cancels both the wait and the fade.
        handler.postDelayed(() -> {
            if (animate) {
                hackFrame.animate().alpha(0f).setDuration(getResources().getInteger(R.integer.animation_normal))
                        .withEndAction(() -> setHackFrameVisible(false)).start();
            } else {
                setHackFrameVisible(false);
            }
        }, delayMs);
    }

    // Ads

    /**
     * Fragments restored by a recreate ask this in their onCreate, before this activity's views
     * exist: the wish is kept and applied once the container is found.
     */
    public void setAdVisible(boolean visible) {
        adVisible = visible;
        if (adsContainer != null) {
            // The container shows only when the request and AppUtils.showAds are both true.
            adsContainer.setVisibility(visible && AppUtils.showAds ? View.VISIBLE : View.GONE);
        }
    }

    private void loadInterstitialAd() {
        // With ads off nothing is loaded, so showInterstitialOrDefault finds null and does
        // nothing.
        if (!AppUtils.showAds) return;
        InterstitialAd.load(this, getString(R.string.ads_full), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                interstitialAd = null;
            }
        });
    }

    /**
     * Shows the loaded interstitial, if any, and loads the next one.
     */
    public void showInterstitialOrDefault() {
        if (interstitialAd != null && AppUtils.showAds) {
            InterstitialAd ad = interstitialAd;
            // The field is cleared before show so the same ad is never shown twice. When no ad is
            // ready, nothing is shown and no new load starts here.
            interstitialAd = null;
            ad.show(this);
            loadInterstitialAd();
        }
    }

    /**
     * Loads and shows a rewarded ad. Only an earned reward stores the time under prefKey and runs
     * onReward; without an ad the user is told so.
     */
    public void showRewardedAd(Runnable onReward, String prefKey) {
        // Nothing is preloaded: each call fetches a new ad and shows it as soon as it arrives.
        // Unlike the interstitial, this does not check AppUtils.showAds.
        RewardedAd.load(this, getString(R.string.ads_reward), new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                ad.show(StudioActivity.this, reward -> {
                    PreferenceManager.getDefaultSharedPreferences(StudioActivity.this).edit()
                            .putLong(prefKey, System.currentTimeMillis()).apply();
                    onReward.run();
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                Toast.makeText(StudioActivity.this, R.string.start_no_reward_ad, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The pro version is a separate app: its store page opens; nothing unlocks here.
     */
    public void openPro(boolean fromSettings) {
        AppUtils.openPlayStore(this, PRO_PACKAGE);
    }

    // Permissions

    private String[] storagePermissions() {
        // From API 33 the media read permissions are requested; earlier versions ask for external
        // storage read and write.
        if (Build.VERSION.SDK_INT >= 33) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    public boolean hasStoragePermission() {
        // Returns true only when every permission in the set is granted; one missing returns
        // false.
        for (String permission : storagePermissions()) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void checkStoragePermission(boolean explain) {
        // The answer arrives in onRequestPermissionsResult under REQUEST_STORAGE.
        ActivityCompat.requestPermissions(this, storagePermissions(), REQUEST_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks the actual grants rather than grantResults, then initialises AppUtils and
        // refreshes the current fragment's menu. A denial does nothing.
        if (requestCode == REQUEST_STORAGE && hasStoragePermission()) {
            AppUtils.init(this);
            BaseMenuFragment fragment = getCurrentFragment();
            if (fragment != null) fragment.refreshMenu();
        }
    }

    public boolean canDrawOverlay() {
        // Below API 23 the overlay permission is granted at install, so it counts as held.
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(this);
    }

    public void showOverlayDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(R.string.start_overlay_permission)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> startActivity(
                        new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()))))
                .setNegativeButton(android.R.string.cancel, null);
        AppUtils.styleDialog(this, builder.create());
    }

    /**
     * Starts the recorder service and shows its floating button; a tap on it broadcasts "start".
     */
    public void startRecorderService() {
        Intent intent = new Intent(this, RecorderService.class);
        // startService comes before the bind so the service keeps running after recorderConnection
        // unbinds. Moving the task back leaves the floating button over other apps.
        startService(intent);
        bindService(intent, recorderConnection, Context.BIND_AUTO_CREATE);
        moveTaskToBack(true);
    }

    // What the layouts' android:onClick and the system hand to the current fragment

    public void onBottomBarOnClick(View view) {
        // This relay and the next two do nothing when no BaseMenuFragment is shown.
        BaseMenuFragment fragment = getCurrentFragment();
        if (fragment != null) fragment.onBottomBarOnClick(view);
    }

    public void onSubMenuOnClick(View view) {
        BaseMenuFragment fragment = getCurrentFragment();
        if (fragment != null) fragment.onSubMenuOnClick(view);
    }

    public void onActionBarClick(View view) {
        BaseMenuFragment fragment = getCurrentFragment();
        if (fragment != null) fragment.onActionBarClick(view);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes above 0xFFFF belong to the result registry, which has delivered them already.
        BaseMenuFragment fragment = getCurrentFragment();
        if (fragment != null && requestCode <= 0xFFFF) fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        BaseMenuFragment fragment = getCurrentFragment();
        // While the fragment reports its menu enabled, back is consumed and nothing happens.
        if (fragment != null && fragment.isMenuEnabled()) return;
        // Default back handling runs only when the rate helper returns false or null. When it
        // returns true, the activity stays.
        if (!Boolean.TRUE.equals(RateUsHelper.showRateDialogIfDue(this, true))) {
            super.onBackPressed();
        }
    }

    /** Puts the editor's bars back in their default state. */
    public class BarController {
        public void resetBars() {
            // Re-enables the toolbar children at full alpha and shows the action bar again.
            setBarsEnabled(true);
            getSupportActionBar().show();
        }
    }

    /** Clears the screen's own toolbar state before another content fragment is loaded. */
    public class FragmentNavigator {
        public void reset() {
            // Empties the menu and hides the hack frame at once, cancelling any delayed fade.
            setMode(0);
            setHackFrameVisible(false);
        }
    }
}
