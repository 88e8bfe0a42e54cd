/*
 * Home screen that turns taps on its tiles into selector launches, dialogs or fragment swaps in
 * the host StudioActivity, and routes selector results back through onActivityResult. Most tile
 * handlers in onBottomBarOnClick check storage permission, raise the host's busy frame with
 * postShowBusy, then start a selector. The request code that comes back picks the onActivityResult
 * branch, which either loads an editor fragment or shows a result dialog. When the fragment is
 * opened with a "selected_list" argument, startOption replays a chosen request code straight into
 * onActivityResult and no selector is opened. Every handler casts getActivity() to StudioActivity,
 * so the host must be one.
 */
package com.media.zatashima.studio.editor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.media.zatashima.studio.ExportImageActivity;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.SettingActivity;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.controller.ExportDialogs;
import com.media.zatashima.studio.controller.RemoteConfigManager;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.view.FallbackTintDrawable;
import com.media.zatashima.studio.view.ItemClickListener;

import java.io.File;
import java.util.ArrayList;

public class HomeFragment extends BaseMenuFragment {

    /**
     * Inflated layout, set in onCreateView; every view lookup in this class reads it, so those
     * helpers only work after onCreateView.
     */
    private View rootView;
    /**
     * Dialog helper taken from the host activity in onCreateView; the option, pro, download,
     * confirm and progress dialogs all go through it.
     */
    private ExportDialogs menuController;
    /**
     * Found once in onCreateView so that updateBottomBar can hide it on each refresh.
     */
    private View playStoreView;

    /**
     * Posts showBusy to the main looper's queue instead of calling it directly, so the busy frame
     * is raised after the current main-thread message finishes; callers post it just before
     * launching a selector.
     */
    private void postShowBusy() {
        new Handler(Looper.getMainLooper()).post(() -> showBusy());
    }

    /**
     * Returns true only when getArguments() yields a bundle that holds a "selected_list" entry. The whole
     * bundle, not just the list, is later forwarded as the replayed result's extras.
     */
    private boolean handleSelectedItems() {
        final Bundle bundle = getArguments();
        if (bundle == null)
            return false;
        ArrayList<Parcelable> selectedList = bundle.getParcelableArrayList("selected_list");
        if (selectedList == null)
            return false;
        // The dialog passes the chosen index, and startOption turns that index into a request
        // code.
        menuController.showOptionDialog((which) -> startOption(bundle, which), nightMode);
        return true;
    }

    /**
     * The host's quick action bar is set up before the base onCreate runs, and ads are hidden
     * while this screen is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ((StudioActivity) getActivity()).setupQuickActionBar();
        super.onCreate(savedInstanceState);
        StudioActivity activity = (StudioActivity) getActivity();
        activity.setAdVisible(false);
    }

    /**
     * Wraps the drawable each bottom button already holds in a FallbackTintDrawable with the
     * pressed and normal colours, so it must run after rootView is inflated.
     */
    private void tintBottomButtons() {
        ImageButton removeAdButton = rootView.findViewById(R.id.remove_ads);
        ImageButton reportButton = rootView.findViewById(R.id.home_report);
        ImageButton proButton = rootView.findViewById(R.id.home_pro);

        int colorPressed = this.getActivity().getResources().getColor(R.color.home_bottom_button_pressed);
        int colorNormal = this.getActivity().getResources().getColor(R.color.home_small_icon_text);

        removeAdButton.setImageDrawable(new FallbackTintDrawable(removeAdButton.getDrawable(), colorPressed, colorNormal));
        reportButton.setImageDrawable(new FallbackTintDrawable(reportButton.getDrawable(), colorPressed, colorNormal));
        proButton.setImageDrawable(new FallbackTintDrawable(proButton.getDrawable(), colorPressed, colorNormal));
    }

    /**
     * Order matters: rootView must exist before setTextLabels, tintBottomButtons and
     * updateBottomBar look up views, and playStoreView must be found before updateBottomBar hides
     * it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.home_fragment, container, false);
        AppUtils.adjustHomeLayout(this.getActivity(), rootView);
        setTextLabels();
        menuController = ((StudioActivity) getActivity()).getMenuController();
        playStoreView = rootView.findViewById(R.id.home_play_store);
        tintBottomButtons();

        updateBottomBar();

        return rootView;
    }

    /**
     * Each label is optional in the layout, hence the null checks. The tiles that start from a GIF
     * pass "GIF" as the first part and the others pass it as the second.
     */
    private void setTextLabels() {
        TextView imageView = rootView.findViewById(R.id.home_image_text);
        if (imageView != null) {
            AppUtils.setArrowedText(imageView, getString(R.string.images), "GIF");
        }

        TextView videoView = rootView.findViewById(R.id.home_video_text);
        if (videoView != null) {
            AppUtils.setArrowedText(videoView, getString(R.string.video), "GIF");
        }

        TextView cameraView = rootView.findViewById(R.id.home_record_text);
        if (cameraView != null) {
            AppUtils.setArrowedText(cameraView, getString(R.string.camera), "GIF");
        }

        TextView screenView = rootView.findViewById(R.id.home_screen_record_text);
        if (screenView != null) {
            AppUtils.setArrowedText(screenView, getString(R.string.record_screen), "GIF");
        }

        TextView gifVideoView = rootView.findViewById(R.id.home_to_video_txt);
        if (gifVideoView != null) {
            AppUtils.setArrowedText(gifVideoView, "GIF", getString(R.string.video));
        }

        TextView gifImageView = rootView.findViewById(R.id.home_to_image_txt);
        if (gifImageView != null) {
            AppUtils.setArrowedText(gifImageView, "GIF", getString(R.string.images));
        }

        TextView livePhotoView = rootView.findViewById(R.id.home_live_photo_txt);
        if (livePhotoView != null) {
            AppUtils.setArrowedText(livePhotoView, getString(R.string.motion_photo), "GIF");
        }
    }

    /**
     * Public way for callers to re-read AppUtils.showAds; it needs onCreateView to have run,
     * because it uses rootView and playStoreView.
     */
    public void refreshBottomBar() {
        updateBottomBar();
    }

    private void updateBottomBar() {

        // The play-store entry is hidden on every call, whatever the ad state.
        playStoreView.setVisibility(View.GONE);

        View bottomBar = rootView.findViewById(R.id.bottom_bar);
        // The bottom bar holds the ad-related buttons and is shown only while AppUtils.showAds is
        // true.
        if (AppUtils.showAds) {
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            bottomBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SharedPreferences helpPref = this.getActivity().getSharedPreferences("help", Context.MODE_PRIVATE);
        // Runs first because it both shows the option dialog and reports whether it did; the
        // tutorial must not open on top of that dialog.
        boolean isShowingOption = handleSelectedItems();
        boolean helpClicked = helpPref.getBoolean("helpClicked_v2", false);
        // The tutorial is shown only when no option dialog is up and "helpClicked_v2" in the
        // "help" preferences is still false, which is its default.
        if (!isShowingOption && !helpClicked) {
            // Posted so the dialog opens after the current view setup finishes.
            new Handler(this.getActivity().getMainLooper()).post(() -> showHelpDialog());
        }
    }

    // Maps the chosen option to the matching request code
    private void startOption(Bundle extras, int which) {
        Intent intent = new Intent();
        // The whole argument bundle becomes the replayed result's extras, so the onActivityResult
        // branches that read "selected_list" find it there.
        intent.putExtras(extras);
        int requestType;
        // Example: which 0 gives 4104 and which 1 gives 4105, and the editor branch of
        // onActivityResult loads fragment 2 and fragment 3 for them; which 2 gives 4113
        // (GifResultFragment MODE 1) and which 3 gives 4112 (MODE 2).
        switch (which) {
            case 0:
                requestType = 4104;
                break;
            case 1:
                requestType = 4105;
                break;
            case 2:
                requestType = 4113;
                break;
            case 3:
                requestType = 4112;
                break;
            case 4:
                // Option 4 does not go through onActivityResult and opens ExportImageActivity
                // directly with the same extras.
                Intent share = new Intent(this.getActivity(), ExportImageActivity.class);
                share.putExtras(extras);
                startActivity(share);
                this.getActivity().overridePendingTransition(R.anim.fade_in, 0);
                return;
            default:
                // Any other index does nothing.
                return;
        }
        // Calls this fragment's own onActivityResult with RESULT_OK, so the normal result path
        // runs as if a selector had returned.
        onActivityResult(requestType, Activity.RESULT_OK, intent);
    }

    /**
     * Guarded because it runs 3500 ms after being posted, when getActivity() may be null; failures are only
     * logged.
     */
    private void hideBusy() {
        try {
            if (this.getActivity() != null) {
                StudioActivity activity = (StudioActivity) getActivity();
                activity.setHackFrameVisible(false);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public void refreshMenu() {

    }

    @Override
    public boolean isMenuEnabled() {
        return false;
    }

    @Override
    public void onActionBarClick(View v) {

    }

    @Override
    public void onBottomBarOnClick(View v) {
        // The whole dispatch is inside one try block, so an exception from any branch is logged
        // and that click does nothing more.
        try {
            StudioActivity activity = ((StudioActivity) getActivity());
            // The title is set before dispatch, whatever view was tapped.
            activity.setTitleText(getResources().getString(R.string.setting_gif));
            int resId = v.getId();

            // A click on the play-store entry matches no branch and is ignored.
            if (resId != R.id.home_play_store) {
                if (resId == R.id.remove_ads) {
                    activity.openPro(false);
                } else if (resId == R.id.home_pro) {
                    menuController.showProDialog(this.getActivity());
                } else if (resId == R.id.btn_close) {
                    this.getActivity().onBackPressed();
                } else if (resId == R.id.home_more) {
                    // The tools sheet's actions arrive through onItemLongClick; onItemClick is
                    // empty, so only the long-click ids below do anything.
                    menuController.showHomeConvertTools(new ItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {

                        }

                        @Override
                        public void onItemLongClick(View view, int position) {
                            // Shadows the outer resId: this is the id of the view clicked in the
                            // sheet, not the bottom-bar button.
                            int resId = view.getId();
                            // A download needs storage permission first and then a network
                            // connection; without a network only the toast appears.
                            if (resId == R.id.home_download) {
                                if (((StudioActivity) getActivity()).hasStoragePermission()) {
                                    if (!AppUtils.isNetworkAvailable(getActivity())) {
                                        Toast.makeText(getActivity(), R.string.no_internet,
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        menuController.showDownloadLinkDialog((StudioActivity) getActivity());
                                    }
                                } else {
                                    ((StudioActivity) getActivity()).checkStoragePermission(false);
                                }

                            } else if (resId == R.id.home_fast_video_to_gif) {

                                // Wrapped in a Runnable so the same selector launch can run at
                                // once or later from the rewarded-ad callback.
                                Runnable action = () -> {
                                    if (((StudioActivity) getActivity()).hasStoragePermission()) {

                                        postShowBusy();
                                        AppUtils.launchVideoSelector(getActivity(), HomeFragment.this, true);

                                    } else {
                                        ((StudioActivity) getActivity()).checkStoragePermission(false);
                                    }
                                };

                                final SharedPreferences sharedPreferences = PreferenceManager
                                        .getDefaultSharedPreferences(getActivity());
                                // A default of 0 means that, while ads are shown, a user who has
                                // never been rewarded always counts as expired.
                                long lastRewardTime = sharedPreferences.getLong("latest_reward2_time", 0);
                                // a reward is only needed when ads are shown and the last one is older than 5 days
                                boolean rewardExpired = AppUtils.showAds && 5L * 24L * 3600000L < (System.currentTimeMillis() - lastRewardTime);
                                if (!rewardExpired) {
                                    action.run();
                                } else {
                                    // When expired, the user must accept and watch a rewarded ad
                                    // before the fast conversion runs.
                                    RewardAdsDialog rewardAdsDialog = new RewardAdsDialog(R.string.fast_convert_video_to_gif_explain, new RewardAdsDialog.RewardAdsListener() {
                                        @Override
                                        public void onYes() {
                                            ((StudioActivity) getActivity()).showRewardedAd(() -> {
                                                // The timestamp is read again after the ad, so the
                                                // action runs only if the time stored under
                                                // "latest_reward2_time" is now within five days.
                                                // This second check does not look at
                                                // AppUtils.showAds.
                                                long lastRewardTime = sharedPreferences.getLong("latest_reward2_time", 0);
                                                boolean rewardExpired = 5L * 24L * 3600000L < (System.currentTimeMillis() - lastRewardTime);
                                                if (!rewardExpired) {
                                                    action.run();
                                                }
                                            }, "latest_reward2_time");
                                        }

                                        // Declining leaves the action unrun and the stored time
                                        // unchanged.
                                        @Override
                                        public void onNo() {

                                        }
                                    });
                                    rewardAdsDialog.show(getActivity().getSupportFragmentManager(),
                                            null);
                                }

                            }

                        }
                    });
                } else if (resId == R.id.home_download) {

                    // Same permission and network checks as the download item in the tools sheet.
                    if (((StudioActivity) getActivity()).hasStoragePermission()) {
                        if (!AppUtils.isNetworkAvailable(getActivity())) {
                            Toast.makeText(getActivity(), R.string.no_internet,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            menuController.showDownloadLinkDialog((StudioActivity) getActivity());
                        }
                    } else {
                        ((StudioActivity) getActivity()).checkStoragePermission(false);
                    }

                } else if (resId == R.id.home_live_photo) {

                    if (((StudioActivity) getActivity()).hasStoragePermission()) {
                        // The busy frame is raised before the selector opens; the selector's
                        // result comes back through onActivityResult.
                        postShowBusy();
                        AppUtils.launchImageSelectorNoThumbnail(getActivity(), this,
                                1, 2,
                                true, true, false, 2, true);

                    } else {
                        ((StudioActivity) getActivity()).checkStoragePermission(false);
                    }

                } else if (resId == R.id.home_report) {

                    // Only the positive button has a handler, which sends feedback through
                    // onReportDialogOk; a null is passed for the other handler.
                    AlertDialog dialog = menuController.buildConfirmDialog(getString(R.string.send_feedback_question), (dlg, id) -> onReportDialogOk(dlg, id), null).create();
                    AppUtils.styleDialog(this.getActivity(), dialog);

                } else if (resId == R.id.home_setting) {

                    Intent intentSettings = new Intent(this.getActivity(), SettingActivity.class);
                    intentSettings.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Started through the activity with request code 4371; the 4371 branch of
                    // onActivityResult either recreates the activity or reloads settings.
                    this.getActivity().startActivityForResult(intentSettings, 4371);
                    this.getActivity().overridePendingTransition(R.anim.up_in, 0);

                } else if (resId == R.id.home_image) {

                    if (((StudioActivity) getActivity()).hasStoragePermission()) {
                        postShowBusy();
                        AppUtils.launchMultiImageSelector(getActivity(), HomeFragment.this,
                                AppUtils.frameSize, 1, true,
                                true, true, 0);
                    } else {
                        ((StudioActivity) getActivity()).checkStoragePermission(false);
                    }

                } else if (resId == R.id.home_video) {

                    if (((StudioActivity) getActivity()).hasStoragePermission()) {
                        AppUtils.launchVideoSelector(getActivity(), HomeFragment.this, false);
                    } else {
                        ((StudioActivity) getActivity()).checkStoragePermission(false);
                    }

                } else if (resId == R.id.home_record) {

                    if (((StudioActivity) getActivity()).hasStoragePermission()) {
                        AppUtils.launchVideoCapture(this.getActivity(), null);
                    } else {
                        ((StudioActivity) getActivity()).checkStoragePermission(false);
                    }

                } else if (resId == R.id.home_record_screen) {
                    if (((StudioActivity) getActivity()).hasStoragePermission()) {

                        // Screen recording needs API 21 or later; on older devices only an
                        // explanatory message dialog is built.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // When AppUtils.isAlwaysFinishActivities reports true, the
                            // developer-settings dialog is shown instead of recording. Otherwise
                            // recording starts only if overlay drawing is allowed, and if it is
                            // not, the overlay dialog is shown.
                            if (AppUtils.isAlwaysFinishActivities(getActivity())) {
                                menuController.showDeveloperSettingsDialog(getActivity());
                            } else {
                                if (((StudioActivity) getActivity()).canDrawOverlay()) {
                                    ((StudioActivity) getActivity()).startRecorderService();
                                } else {
                                    ((StudioActivity) getActivity()).showOverlayDialog();
                                }
                            }

                        } else {
                            AlertDialog dialog = menuController.buildMessageDialog(getString(R.string.screen_record_msg)).create();
                            AppUtils.styleDialog(this.getActivity(), dialog);
                        }
                    } else {
                        ((StudioActivity) getActivity()).checkStoragePermission(false);
                    }

                } else if (resId == R.id.home_edit) {

                    if (((StudioActivity) getActivity()).hasStoragePermission()) {
                        postShowBusy();
                        // The 4104 passed here matches the editor branch of onActivityResult,
                        // which loads fragment 2.
                        AppUtils.launchImageSelectorNoPreview(getActivity(), HomeFragment.this,
                                1, 2, true,
                                false, false, 4104, true);
                    } else {
                        ((StudioActivity) getActivity()).checkStoragePermission(false);
                    }

                } else if (resId == R.id.home_quick_edit) {

                    if (((StudioActivity) getActivity()).hasStoragePermission()) {
                        postShowBusy();
                        // The 4105 matches the editor branch too, but runPendingAction loads
                        // fragment 3 for it.
                        AppUtils.launchImageSelectorNoPreview(getActivity(), HomeFragment.this,
                                1, 2, true,
                                false, false, 4105, true);
                    } else {
                        ((StudioActivity) getActivity()).checkStoragePermission(false);
                    }
                } else {

                    if (resId == R.id.home_my_gif) {
                        if (((StudioActivity) getActivity()).hasStoragePermission()) {

                            Bundle args = new Bundle();
                            // current_screen 0 here and 1 in openGifStudio choose which screen
                            // fragment 1 opens, and the title text changes to match.
                            args.putInt("current_screen", 0);
                            ((StudioActivity) getActivity()).loadFragment(1, args);
                            ((StudioActivity) getActivity()).setTitleText(getResources().getString(R.string.spinner_gif));
                            // May show an interstitial, with a 25 percent default chance that
                            // remote config can override.
                            maybeShowAd(REQ_AD_PROBABILITY);


                        } else {
                            ((StudioActivity) getActivity()).checkStoragePermission(false);
                        }
                    } else if (resId == R.id.home_to_video) {

                        if (((StudioActivity) getActivity()).hasStoragePermission()) {
                            postShowBusy();
                            // The 4112 comes back to the branch that opens GifResultFragment in
                            // MODE 2.
                            AppUtils.launchImageSelectorNoPreview(getActivity(), HomeFragment.this,
                                    1, 2, true,
                                    false, false, 4112, false);
                        } else {
                            ((StudioActivity) getActivity()).checkStoragePermission(false);
                        }
                    } else if (resId == R.id.home_to_image) {

                        if (((StudioActivity) getActivity()).hasStoragePermission()) {
                            postShowBusy();
                            AppUtils.launchImageSelectorWithDefaults(this.getActivity(), HomeFragment.this,
                                    1, 2, true,
                                    false, false,
                                    4114);
                        } else {
                            ((StudioActivity) getActivity()).checkStoragePermission(false);
                        }
                    } else if (resId == R.id.home_compress) {

                        if (((StudioActivity) getActivity()).hasStoragePermission()) {
                            postShowBusy();
                            // The 4113 opens GifResultFragment in MODE 1.
                            AppUtils.launchImageSelectorNoPreview(getActivity(), HomeFragment.this,
                                    1, 2, true,
                                    false, false, 4113, false);
                        } else {
                            ((StudioActivity) getActivity()).checkStoragePermission(false);
                        }
                    } else if (resId == R.id.home_gif_studio) {
                        openGifStudio();
                    }
                }

            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    private void showHelpDialog() {

        try {
            // Any exception, such as a null activity when the posted call runs, is caught and
            // logged, so the tutorial is simply skipped.
            new TutorialDialog().show(getActivity().getSupportFragmentManager().beginTransaction(), null);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    private void onReportDialogOk(DialogInterface dialog, int id) {
        AppUtils.sendFeedbackEmail(getActivity(), false);
    }

    @Override
    public void onSubMenuOnClick(View v) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {

        // The settings (4371) and 4120 branches run before the result-code check, so they act even
        // when the result is cancelled or carries no data.
        if (requestCode == 4371) {
            if (dataIntent != null && (dataIntent.getBooleanExtra("update_key", false)
                    || dataIntent.getBooleanExtra("update_theme_key", false)
                    || dataIntent.getBooleanExtra("reset_setting_key", false))) {
                // Recreating the activity ends handling here, so no busy-frame or other result
                // code is touched on the activity being rebuilt.
                this.getActivity().recreate();
                return;
            } else {
                AppUtils.loadSettings(this.getActivity());
            }
        } else if (requestCode == 4120) {
            // After a 4120 result there is a 50 percent chance of an interstitial.
            if (AppUtils.isWithinChance(50)) {
                ((StudioActivity) getActivity()).showInterstitialOrDefault();
            }
        }

        // Every later branch needs RESULT_OK and a data intent; otherwise the busy frame is
        // cleared and nothing else happens.
        if (resultCode != Activity.RESULT_OK || dataIntent == null) {
            ((StudioActivity) getActivity()).setHackFrameVisible(false);
            return;
        }

        if (requestCode == 4370) {

            ((StudioActivity) getActivity()).setHackFrameVisible(true);
            // The returned Uri is turned into a file path for the trimmer.
            Uri videoUri = dataIntent.getData();
            String path = AppUtils.getRealPathFromUri(getActivity(), videoUri);
            AppUtils.launchTrimmer(getActivity(), HomeFragment.this, path, true);
            // The busy frame is cleared 3500 ms later by hideBusy, which checks for a missing
            // activity.
            new Handler().postDelayed(() -> hideBusy(), 3500);
        } else if (requestCode == 4116) {

        } else if (requestCode == 4129) {
            // Needs the result's extras to hold "selected_list"; the list is copied into fresh
            // arguments for the dialog fragment.
            final ArrayList<Parcelable> selectedItems = dataIntent.getExtras()
                    .getParcelableArrayList("selected_list");
            Bundle args = new Bundle();
            args.putParcelableArrayList("selected_list", selectedItems);
            VideoToGifFragment fragment = new VideoToGifFragment();
            fragment.setArguments(args);
            fragment.show(getActivity().getSupportFragmentManager(), null);
        } else if (requestCode == 4112 || requestCode == 4113) {
            final ArrayList<Parcelable> selectedItems = dataIntent.getExtras()
                    .getParcelableArrayList("selected_list");
            Bundle args = new Bundle();
            args.putParcelableArrayList("selected_list", selectedItems);

            args.putInt("input_type", 4361);
            GifResultFragment fragment = new GifResultFragment();
            if (requestCode == 4112) {


                // For MODE 2 the Movies directory under external storage is created when it does
                // not exist as a directory.
                final File out1 = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES);
                if (!out1.exists() || out1.isFile()) {
                    out1.mkdir();
                }

                args.putInt("MODE", 2);
            } else if (requestCode == 4113) {
                args.putInt("MODE", 1);
            }

            fragment.setArguments(args);
            fragment.show(getActivity().getSupportFragmentManager(), null);
        } else if (requestCode == 4101
                || requestCode == 4104
                || requestCode == 4102
                || requestCode == 4105) {

            // Editor branch: a result with no extras shows the error toast and clears the busy
            // frame instead of loading a fragment.
            final Bundle extras = dataIntent.getExtras();
            if (extras == null) {
                Toast.makeText(this.getActivity(), R.string.error_pay, Toast.LENGTH_LONG).show();
                ((StudioActivity) getActivity()).setHackFrameVisible(false);
                return;
            }

            StudioActivity activity = ((StudioActivity) getActivity());

            // The preview bitmap fills the host's frame, the action bar is hidden and the progress
            // dialog is shown before the editor fragment loads.
            activity.setHackBitmap(AppUtils.getPreviewBitmap());
            activity.setHackFrameVisible(true);
            activity.setAdVisible(AppUtils.showAds);
            activity.getSupportActionBar().hide();
            // noinspection ConstantConditions
            menuController.getProgressDialog().setMessage(getResources().getString(R.string.processing_msg));
            menuController.getProgressDialog().show(false);
            // The fragment load is posted, so the frame and progress dialog are set up before
            // runPendingAction runs on a later message.
            new Handler().post(() -> runPendingAction(requestCode, extras));
        } else {
            ((StudioActivity) getActivity()).setHackFrameVisible(false);
        }
    }

    private void runPendingAction(int requestCode, Bundle extras) {
        // 4101, 4104 and 4102 load fragment 2 and 4105 loads fragment 3, each with the result
        // extras; any other code does nothing.
        if (requestCode == 4101 || requestCode == 4104
                || requestCode == 4102) {
            ((StudioActivity) getActivity()).loadFragment(2, extras);

        } else if (requestCode == 4105) {
            ((StudioActivity) getActivity()).loadFragment(3, extras);
        }
    }

    private void showBusy() {
        // Unlike hideBusy there is no null check, so this must run while the fragment is attached;
        // postShowBusy runs it on the main thread.
        StudioActivity activity = (StudioActivity) getActivity();
        activity.setHackFrameVisible(true);
    }

    private void openGifStudio() {

        if (((StudioActivity)getActivity()).hasStoragePermission()) {

            Bundle args = new Bundle();
            args.putInt("current_screen", 1);
            ((StudioActivity) getActivity()).loadFragment(1, args);
            ((StudioActivity) getActivity()).setTitleText(getResources().getString(R.string.spinner_other));
            maybeShowAd(REQ_AD_PROBABILITY);

        } else {
            ((StudioActivity) getActivity()).checkStoragePermission(false);
        }

    }

    /**
     * Percent chance used when remote config has no "all_gif_show_ads" value.
     */
    private static final int REQ_AD_PROBABILITY = 25;

    private void maybeShowAd(int defaultProbability) {

        try {
            // An ad needs both AppUtils.shouldShowFullScreenAd and a random draw against the
            // configured percentage; any exception is logged and no ad is shown.
            if (AppUtils.shouldShowFullScreenAd(getActivity())
                    && AppUtils.isWithinChance(
                    RemoteConfigManager.getInstance().getLong("all_gif_show_ads",
                            defaultProbability))) {

                StudioActivity activity = (StudioActivity) getActivity();
                activity.showInterstitialOrDefault();
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

}
