/*
 * Shows a finished GIF in a full-screen dialog with playback, a frame seek bar, file details,
 * share and delete actions, and a mode-specific action. onCreateView builds the views, wires the
 * listeners and starts loadGif on a worker thread. loadGif decodes the file into gifDrawable and
 * hands off to showGif on the UI thread, which attaches the drawable, tap handling and seek bar,
 * or closes the dialog if decoding failed. Playback, the frame counter kept by the draw transform
 * and the seek bar all work on the shared gifDrawable, which releaseGif resets and onDestroyView
 * recycles. The mode argument picks the title, which buttons show, and whether the done action
 * compresses, converts to video or saves one frame.
 */
package com.media.zatashima.studio.editor;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.controller.ExportDialogs;
import com.media.zatashima.studio.controller.RemoteConfigManager;
import com.media.zatashima.studio.model.RateUsHelper;
import com.media.zatashima.studio.utils.ScreenUtils;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.video.utils.TimeFormat;
import com.media.zatashima.studio.view.MaxHeightFrameLayout;
import com.media.zatashima.studio.view.SelectableTintDrawable;
import com.media.zatashima.studio.view.seekbar.control.DiscreteSeekBar;
import com.media.zatashima.studio.view.LoadingDialog;

import photo.view.zoom.gesture.GifFrameAnimator;

import java.io.File;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import pl.droidsonroids.gif.transforms.Transform;

public class GifResultFragment extends BaseAdDialog {

    private View rootView;
    /**
     * URIs from the "selected_list" argument; every use reads only element 0, so an empty list
     * throws at each of those points.
     */
    private ArrayList<Uri> selectedUris;
    private ExportDialogs controller;
    /**
     * Set once by releaseGif; after that, later dismiss calls leave the drawable alone.
     */
    private boolean released = false;
    /**
     * True from onCreateView until showGif ends; while it holds, onDialogKey swallows every Back
     * key event.
     */
    private boolean loading = false;
    /**
     * Written on the loader thread in loadGif and read on the UI thread after runOnUiThread. It is
     * null when decoding failed or after onDestroyView, so most users check for null and for
     * recycling first.
     */
    private GifDrawable gifDrawable = null;
    private View bottomBar = null;
    private GifImageView gifPreview;
    private RelativeLayout controlBar;
    private DiscreteSeekBar frameSeekBar;
    private TextView countText, totalText;
    private Handler frameHandler;
    /**
     * Zero-based index of the frame last drawn, advanced by frameListener on each draw and -1
     * before the first one. handleFrameMessage sets it one below the target, so the next draw
     * lands on the target index.
     */
    private int frameIndex = -1;
    /**
     * Read from the "MODE" argument; setupTitle, button visibility, the interstitial check and
     * actionClickListener each branch on the values 0 to 4.
     */
    private int mode = 0;
    /**
     * Starts from AppUtils.showAds and is replaced in onCreate when arguments exist; onCreate only
     * considers the interstitial while it is true.
     */
    private boolean highQuality = AppUtils.showAds;
    /**
     * Length in bytes of the loaded file, set by loadGif and formatted by showFileInfo.
     */
    private long fileSize = 0;
    private BroadcastReceiver connectivityReceiver;
    private TextView titleText;
    private View adsFullView;
    private LinearLayout shareContainer, detailContainer;
    private ImageView doneButton, proButton, playPauseButton;
    /**
     * Routes taps on and around the preview to togglePlayback; any old instance is cleaned up
     * before a new one replaces it, and again in onDestroyView.
     */
    private GifFrameAnimator attacher;

    // Back action: leave the share panel, or close the dialog
    private void toggleDetails() {
        if (shareContainer.getVisibility() == View.VISIBLE) {
            hideDetails();
        } else {
            // The overridden dismissAllowingStateLoss also resets the drawable; the rate prompt is
            // offered only while ads are shown.
            dismissAllowingStateLoss();
            if (AppUtils.showAds) RateUsHelper.showRateDialogIfDue(getContext(), false);
        }
    }

    /**
     * The containers are swapped only when the slide-down animation ends, so the detail rows are
     * refilled and faded in after the share panel is out of sight.
     */
    private void hideDetails() {
        Animation slide = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                shareContainer.setVisibility(View.GONE);
                detailContainer.setVisibility(View.VISIBLE);
                showFileInfo();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        shareContainer.startAnimation(slide);
    }

    /**
     * Runs dismissal 750 ms later on the main looper. With no activity attached, getActivity()
     * throws; that is caught and logged, and no dismissal is posted.
     */
    private void dismissDelayed() {
        try {
            new Handler(getActivity().getMainLooper()).postDelayed(this::dismissAllowingStateLoss, 750);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    // share image
    private void shareGif() {
        // Both branches send the first URI through an ACTION_SEND chooser typed image/gif. API 23
        // and later adds read and write URI grant flags and starts from the fragment; older
        // releases start from the activity without those flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent replyIntent = new Intent();
            replyIntent.setAction(Intent.ACTION_SEND);
            replyIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            replyIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Parcelable contentProviderUri;
            if (selectedUris.get(0).toString().startsWith("file://")) {
                String path = selectedUris.get(0).getPath();
                File file = new File(path);
                contentProviderUri = AppUtils.getImageContentUri(getActivity(), file);
            } else {
                contentProviderUri = selectedUris.get(0);
            }
            replyIntent.putExtra(Intent.EXTRA_STREAM, contentProviderUri);
            replyIntent.setType("image/gif");
            startActivity(Intent.createChooser(replyIntent, getResources().getString(R.string.share_new)));
        } else {

            Intent share = new Intent(Intent.ACTION_SEND);
            Parcelable contentProviderUri;
            if (selectedUris.get(0).toString().startsWith("file://")) {
                String path = selectedUris.get(0).getPath();
                File file = new File(path);
                contentProviderUri = AppUtils.getImageContentUri(getActivity(), file);
            } else {
                contentProviderUri = selectedUris.get(0);
            }
            share.putExtra(Intent.EXTRA_STREAM, contentProviderUri);
            share.setType("image/gif");
            getActivity().startActivity(Intent.createChooser(share, getResources().getText(R.string.share_new)));
        }
    }

    /**
     * Clicks on the full-screen ad area go to onDetailsClick, and the area starts hidden either
     * way. The banner is loaded once for the current network state and then refreshed on each
     * connectivity broadcast, each time through updateAds.
     */
    private void setupConnectivityAds() {
        adsFullView.setOnClickListener(this::onDetailsClick);
        adsFullView.setVisibility(!AppUtils.showAds ? View.GONE : View.GONE);
        updateAds(AppUtils.isNetworkAvailable(getActivity()));

        connectivityReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                updateAds(AppUtils.isNetworkAvailable(context));
            }
        };

        // Unregistered in onDestroyView. Each registration here needs that matching unregister.
        getContext().registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    /**
     * Needs gifDrawable to be non-null, so it is called only from showGif's success branch. The
     * seek bar runs one-based from 1 to the frame count, for example 1 to 24 for a 24-frame GIF.
     */
    private void setupSeekBar() {
        if (controlBar != null) {
            countText = controlBar.findViewById(R.id.text_count);
            totalText = controlBar.findViewById(R.id.text_total);
            frameSeekBar = controlBar.findViewById(R.id.control_seekbar);
            frameSeekBar.setMax(gifDrawable.getNumberOfFrames());
            frameSeekBar.setMin(1);
            frameSeekBar.setProgress(1);
            frameSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                    // Only user drags act. Each change drops pending messages and posts the new
                    // value as the message code after 15 ms, so a fast drag through 5, 6, 7 ends
                    // in a single seek to 7.
                    if (frameHandler != null && fromUser) {
                        frameHandler.removeCallbacksAndMessages(null);
                        frameHandler.sendEmptyMessageDelayed(value, 15);
                    }
                }
            });
            // Created after the listener; until it exists the listener's null check ignores
            // changes.
            frameHandler = new Handler(this::handleFrameMessage);
        }
    }

    /**
     * Fills the detail rows from the first URI's real path and from gifDrawable, so it needs a
     * loaded, non-null drawable. The size row turns red in mode 1, the compression result.
     */
    private void showFileInfo() {
        File file = new File(AppUtils.getRealPathFromUri(getActivity(), selectedUris.get(0)));
        String title = file.getName();
        String size = Formatter.formatFileSize(getActivity(), fileSize);
        String resolution = gifDrawable.getIntrinsicWidth() + "x" + gifDrawable.getIntrinsicHeight();
        String frameCount = String.valueOf(gifDrawable.getNumberOfFrames());
        String duration = TimeFormat.formatTime(gifDrawable.getDuration());
        // replaceFirst reads its first argument as a regular expression; a parent folder under the
        // external storage root is shown with the device label in place of that root.
        String path = file.getParent().replaceFirst(Environment.getExternalStorageDirectory().getAbsolutePath(), getResources().getString(R.string.allshare_nearby_my_device));

        ((TextView) rootView.findViewById(R.id.title)).setText(getResources().getString(R.string.title) + ": " + title);
        ((TextView) rootView.findViewById(R.id.resolution)).setText(getResources().getString(R.string.picture_size_title) + ": " + resolution);
        ((TextView) rootView.findViewById(R.id.size)).setText(getResources().getString(R.string.file_size_new) + ": " + size);
        ((TextView) rootView.findViewById(R.id.size)).setTextColor(mode == 1 ? Color.RED : getResources().getColor(R.color.bottom_normal_text));
        ((TextView) rootView.findViewById(R.id.path)).setText(getResources().getString(R.string.path) + ": " + path);
        ((TextView) rootView.findViewById(R.id.noOfFrame)).setText(getResources().getString(R.string.detail_no_of_frame) + ": " + frameCount);
        ((TextView) rootView.findViewById(R.id.duration)).setText(getResources().getString(R.string.duration) + ": " + duration);

        // Index 0 is the title; the loop from 1 to 5 skips it, so the title shows at once while
        // the other five rows start 150, 300, 450, 600 and 750 ms later.
        int[] viewIds = {R.id.title, R.id.size, R.id.resolution, R.id.noOfFrame, R.id.duration, R.id.path};


        // Apply staggered fade-in to the rows after the title
        for (int i = 1; i <= 5; i++) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_detail);
            anim.setStartOffset(i * 150); // delay each item by 150ms
            rootView.findViewById(viewIds[i]).startAnimation(anim);
        }
        // Selecting a TextView is what lets a marquee-ellipsized row scroll, when its layout asks
        // for marquee.
        rootView.findViewById(R.id.path).setSelected(true);
    }

    private void findShareContainer() {
        shareContainer = rootView.findViewById(R.id.share_container);
        shareContainer.setVisibility(View.GONE);
    }

    /**
     * Shows an interstitial through the host activity, which must be a StudioActivity or the cast
     * throws.
     */
    private void onDetailsClick(View view) {
        if (getActivity() != null) {
            StudioActivity activity = (StudioActivity) getActivity();
            activity.showInterstitialOrDefault();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 is DialogFragment.STYLE_NORMAL, so only the theme changes the look.
        setStyle(0, R.style.FullScreenDialogStyle);

        Bundle bundle = getArguments();

        if (bundle != null) {
            selectedUris = bundle.getParcelableArrayList("selected_list");
            mode = bundle.getInt("MODE", 0);
            // With the flag set, highQuality passes only at the remote-configured chance,
            // defaulting to 0; without it highQuality is true. With no arguments, selectedUris
            // stays null and highQuality keeps its field default.
            highQuality = bundle.getBoolean("is_very_high_quality_result") ?
                    AppUtils.isWithinChance(RemoteConfigManager.getInstance().getLong("show_full_screen_ads_after_reward_ads", 0)) : true;
        }
        // An interstitial is considered only in modes 0 and 4, and then shown at a
        // remote-configured chance that defaults to 70. A failure, such as a host that is not a
        // StudioActivity, is logged and creation goes on.
        try {
            if (highQuality && (mode == 0 || mode == 4)
                    && AppUtils.shouldShowFullScreenAd(getActivity()))
                if (AppUtils.isWithinChance(RemoteConfigManager.getInstance().getLong("gif_result_show_ads", 70))) {
                    ((StudioActivity) getActivity()).showInterstitialOrDefault();
                }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host must be a StudioActivity; its menu controller builds the confirm, progress,
        // compress, speed and pro dialogs used below.
        controller = ((StudioActivity) getActivity()).getMenuController();
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.share_fragment, container, false);
        // bottomBar must be assigned before setupTitle, since mode 4 pads it there.
        bottomBar = rootView.findViewById(R.id.share_bottombar);
        gifPreview = rootView.findViewById(R.id.gif_preview);
        playPauseButton = rootView.findViewById(R.id.controlBtn);
        playPauseButton.setOnClickListener(controlClickListener);
        gifPreview.setOnClickListener(controlClickListener);
        controlBar = rootView.findViewById(R.id.control_bar);
        // adView, a field of the base class, gets a fresh AdView on each view creation, before
        // setupConnectivityAds uses it.
        adView = new AdView(getActivity());
        doneButton = rootView.findViewById(R.id.done_btn);
        proButton = rootView.findViewById(R.id.update_to_pro_btn);
        titleText = rootView.findViewById(R.id.actionbar_title);
        adsFullView = rootView.findViewById(R.id.ads_full);
        detailContainer = rootView.findViewById(R.id.detail_container);
        // Modes 0 and 4 show the pro button instead of the done button; the other modes show done.
        doneButton.setVisibility(mode == 0 || mode == 4 ? View.GONE : View.VISIBLE);
        proButton.setVisibility(mode == 0 || mode == 4 ? View.VISIBLE : View.GONE);
        doneButton.setOnClickListener(actionClickListener);
        // The compress row appears only in mode 4 and shares actionClickListener with the done
        // button.
        rootView.findViewById(R.id.bottom_compress).setVisibility(mode != 4 ? View.GONE : View.VISIBLE);
        setupTitle();
        // find share container
        findShareContainer();

        // Setup ads
        setupConnectivityAds();
        setupBottomTints();
        setupButtons();
        // Set before the thread starts so Back is swallowed until showGif finishes on either
        // branch.
        loading = true;
        Thread thread = new Thread(this::loadGif);
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Balances the single registration made in setupConnectivityAds during onCreateView.
        getContext().unregisterReceiver(connectivityReceiver);
        if (attacher != null) attacher.cleanup();
        attacher = null;
        if (gifPreview != null) gifPreview.setImageDrawable(null);
        gifPreview = null;
        // The view is cleared first, then the drawable is recycled and dropped so later checks see
        // null.
        if (gifDrawable != null && !gifDrawable.isRecycled()) gifDrawable.recycle();
        gifDrawable = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // When gifDrawable is null, the call throws; the exception is logged and pausing is
            // skipped.
            if (gifDrawable.isPlaying())
                pausePlayback();
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on each resume. With the dialog not cancelable, Back and outside touches do not
        // dismiss it directly; Back goes through onDialogKey.
        setCancelable(false);
        getDialog().setOnKeyListener((dialog, keyCode, event) -> onDialogKey(dialog, keyCode, event));
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();

        if (d != null) {
            // Stretches the dialog window to fill the screen after the base class has created it.
            d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss();
        // Runs after the base dismissal, so every dismissal path in this class also resets the
        // drawable.
        releaseGif();
    }

    public void onBottomBarOnClick(View view) {
        int id = view.getId();
        // Set-as and share use the first URI; delete first asks through the controller's confirm
        // dialog, whose OK button runs confirmDelete.
        if (id == R.id.bottom_setas) {
            AppUtils.setAsImage(getActivity(), selectedUris.get(0), true);
        } else if (id == R.id.bottom_share) {
            shareGif();
        } else if (id == R.id.bottom_delete) {
            DialogInterface.OnClickListener okClick = (dialog, which) -> confirmDelete(dialog, which);
            String title = getResources().getString(R.string.delete_selection_one);
            androidx.appcompat.app.AlertDialog dialog = controller.buildConfirmDialog(title, okClick, null).create();
            AppUtils.styleDialog(getActivity(), dialog);

        }
    }

    /**
     * msg.what holds the one-based seek bar value. For value 3, frameIndex becomes 1 and the
     * drawable seeks to zero-based frame 2; the draw that follows raises frameIndex to 2, matching
     * the frame shown. The counter text updates even when the drawable is gone.
     */
    private boolean handleFrameMessage(Message msg) {
        countText.setText(String.valueOf(msg.what));
        if (gifDrawable != null && !gifDrawable.isRecycled()) {
            frameIndex = msg.what - 2;
            gifDrawable.seekToFrame(msg.what - 1);
        }
        return true;
    }

    private void onPlayButtonClick(View view) {
        togglePlayback();
    }

    private void confirmDelete(DialogInterface dialog, int which) {
        // Starts a fresh task on each confirmation; it runs on the AsyncTask executor while the UI
        // thread shows progress.
        new DeleteGifTask().execute();
    }

    /**
     * Runs on the UI thread once loadGif ends, and branches on whether decoding produced a usable
     * drawable.
     */
    private void showGif() {
        if (gifDrawable != null && !gifDrawable.isRecycled()) {
            gifPreview.setImageDrawable(gifDrawable);
            gifPreview.setVisibility(View.VISIBLE);
            // The transform is attached before the seek so each drawn frame passes through
            // frameListener and advances frameIndex.
            gifDrawable.setTransform(frameListener);
            gifDrawable.seekToFrame(0);
            // Seeking to frame 0 and stopping leaves the first frame paused; updatePlayIcon(false)
            // below then shows the play button and opens the control bar.
            gifDrawable.stop();
            if (attacher != null) attacher.cleanup();
            attacher = null;
            attacher = new GifFrameAnimator(gifPreview);
            // A tap on the image and a tap outside it both toggle playback.
            attacher.setOnTapListener(new GifFrameAnimator.OnTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    togglePlayback();
                }

                @Override
                public void onOutsideTap() {
                    togglePlayback();
                }
            });
            bottomBar.setVisibility(View.VISIBLE);
            setupSeekBar();
            updatePlayIcon(false);
            showFileInfo();


            Animation bottomCardSlide = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up_90);
            rootView.findViewById(R.id.bottom_card).startAnimation(bottomCardSlide);
            Animation topCardSlide = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down_90);
            rootView.findViewById(R.id.top_card).startAnimation(topCardSlide);

            bottomCardSlide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The busy cover comes down only once the bottom card has slid in, and only
                    // while the activity exists and is not finishing.
                    if (StudioActivity.getInstance() != null &&
                            !StudioActivity.getInstance().isFinishing())
                        StudioActivity.getInstance().setHackFrameVisible(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            // If loading failed, gifDrawable is null and the dialog closes instead of showing an
            // empty preview.
            // The busy cover that the opener put up comes down as well.
            if (StudioActivity.getInstance() != null && !StudioActivity.getInstance().isFinishing())
                StudioActivity.getInstance().setHackFrameVisible(false);
            dismissAllowingStateLoss();
        }
        // Cleared on both branches, so Back works normally afterwards.
        loading = false;
    }

    /**
     * Runs on a worker thread. Any exception, such as an unreadable path, a decode error or an
     * empty list, leaves gifDrawable null, which showGif treats as failure.
     */
    private void loadGif() {
        try {
            gifDrawable = new GifDrawable(AppUtils.getRealPathFromUri(getActivity(), selectedUris.get(0)));
            // Resolves the same real path a second time to read its length in bytes.
            fileSize = new File(AppUtils.getRealPathFromUri(getActivity(), selectedUris.get(0))).length();
        } catch (Exception e) {
            AppUtils.logException(e);
            gifDrawable = null;
        }

        getActivity().runOnUiThread(this::showGif);
    }

    private boolean onDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // While loading, both the press and the release of Back are consumed and nothing happens.
        if (loading && KeyEvent.KEYCODE_BACK == keyCode) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
            toggleDetails();
            return true;
        }
        return false;
    }

    private void onCloseClick(View view) {
        toggleDetails();
    }

    private void onProClick(View view) {
        controller.showProDialog(getActivity());
    }

    /**
     * Acts only while the drawable is playing; the icon and the control bar then follow the paused
     * state.
     */
    private void pausePlayback() {
        if (gifDrawable != null && !gifDrawable.isRecycled() && gifDrawable.isPlaying()) {
            gifDrawable.pause();
            updatePlayIcon(gifDrawable.isRunning());
        }
    }

    /**
     * For example, a running GIF is paused, isRunning turns false, the play button shows and the
     * control bar opens with the seek bar synced to the current frame.
     */
    private void togglePlayback() {
        if (gifDrawable != null && !gifDrawable.isRecycled()) {
            if (gifDrawable.isRunning()) {
                gifDrawable.pause();
            } else {
                gifDrawable.start();
            }
            updatePlayIcon(gifDrawable.isRunning());

        }
    }

    /**
     * reset only rewinds the animation; the drawable's memory is freed by recycle in
     * onDestroyView.
     */
    private void releaseGif() {
        // The released flag makes this run at most once, however often dismissAllowingStateLoss is called.
        if (!released) {
            if (gifDrawable != null && !gifDrawable.isRecycled()) {
                gifDrawable.reset();
            }

            released = true;
        }
    }

    private void setupButtons() {
        ImageView closeButton = rootView.findViewById(R.id.btn_close);
        // nightMode, from the base class, picks the light or dark back icon.
        closeButton.setImageResource(nightMode ? R.drawable.ic_back : R.drawable.ic_back_black);
        closeButton.setOnClickListener(this::onCloseClick);
        rootView.findViewById(R.id.bottom_share).setOnClickListener(this::onBottomBarOnClick);
        rootView.findViewById(R.id.bottom_delete).setOnClickListener(this::onBottomBarOnClick);
        rootView.findViewById(R.id.bottom_setas).setOnClickListener(this::onBottomBarOnClick);
        rootView.findViewById(R.id.bottom_compress).setOnClickListener(actionClickListener);
        proButton.setOnClickListener(this::onProClick);
    }

    private void setupBottomTints() {
        // tint 4 main icons in bottom bar
        final TextView shareTxt = rootView.findViewById(R.id.bottom_share_txt);
        final TextView deleteTxt = rootView.findViewById(R.id.bottom_delete_txt);
        final TextView setAsTxt = rootView.findViewById(R.id.bottom_setas_txt);
        final TextView compressTxt = rootView.findViewById(R.id.bottom_compression_txt);
        final int normalColor = getResources().getColor(R.color.active_color);
        // Index 1 of getCompoundDrawables is the top drawable, which is wrapped in a
        // SelectableTintDrawable with the active color and put back in the same place.
        shareTxt.setCompoundDrawablesWithIntrinsicBounds(null, new SelectableTintDrawable(shareTxt.getCompoundDrawables()[1], normalColor), null, null);
        deleteTxt.setCompoundDrawablesWithIntrinsicBounds(null, new SelectableTintDrawable(deleteTxt.getCompoundDrawables()[1], normalColor), null, null);
        setAsTxt.setCompoundDrawablesWithIntrinsicBounds(null, new SelectableTintDrawable(setAsTxt.getCompoundDrawables()[1], normalColor), null, null);
        compressTxt.setCompoundDrawablesWithIntrinsicBounds(null, new SelectableTintDrawable(compressTxt.getCompoundDrawables()[1], normalColor), null, null);
    }

    /**
     * refresh is true when the network is up. With ads off, both ad areas are hidden and nothing
     * loads; any exception is logged.
     */
    private void updateAds(boolean refresh) {
        try {
            if (!AppUtils.showAds) {
                rootView.findViewById(R.id.ads_container).setVisibility(View.GONE);
                adsFullView.setVisibility(View.GONE);
                return;
            }

            if (adView == null) return;

            // lastAdTime is set only when a banner loads. A broadcast 400 ms after a load is
            // skipped, while one 1500 ms after it reloads.
            if (refresh && System.currentTimeMillis() - lastAdTime <= 1000L) return;

            if (adView.isLoading()) return;

            AdSize adSize = ScreenUtils.getBannerSize(getActivity());
            MaxHeightFrameLayout adContainer = rootView.findViewById(R.id.ads_container);
            // The banner is placed in its container on both branches; offline it is then hidden.
            AppUtils.addAdToLayout(adContainer, adView, adSize);
            if (refresh) {
                // Set ad size and unit ID before loading
                if (adView.getAdSize() == null) adView.setAdSize(adSize);
                AppUtils.setAdUnitIdIfChanged(adView, AppUtils.getBannerAdUnitId(getActivity(), 4));

                AdRequest adRequest = new AdRequest.Builder().build();

                adView.loadAd(adRequest);

                // The listener hides the banner on a failed load and shows it on success,
                // recording that time for the throttle above.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        super.onAdFailedToLoad(adError);
                        if (adView != null) adView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        if (adView != null) {
                            adView.setVisibility(View.VISIBLE);
                            lastAdTime = System.currentTimeMillis();
                        }
                    }
                });

                AppUtils.handleAdLoad(getActivity(), this, adView);
            } else {
                adView.setVisibility(View.GONE);
            }
        } catch (
                Exception e) {
            AppUtils.logException(e);
        }
    }

    private void showGuideToast() {
        Toast.makeText(getActivity(), R.string.gif_to_frame_guide, Toast.LENGTH_LONG).show();
    }

    private void setupTitle() {
        // Mode 3 also shows a toast guide; modes 2 and 3 use arrowed titles from GIF to video or
        // images.
        switch (mode) {
            case 1:
                titleText.setText(R.string.bottom_compress);
                break;
            case 2:
                AppUtils.setArrowedText(titleText, "GIF", getString(R.string.video));
                break;
            case 3:
                AppUtils.setArrowedText(titleText, "GIF", getString(R.string.images));
                showGuideToast();
                break;
            // Mode 4 has no break: after padding the bottom bar by the arrow width it falls
            // through to the plain GIF title.
            case 4:
                int arrowWidth = getResources().getDimensionPixelSize(R.dimen.arrow_width);
                bottomBar.setPadding(arrowWidth, 0, arrowWidth, 0);
            case 0:
            default:
                titleText.setText(R.string.setting_gif);
        }
    }

    /**
     * Called by updatePlayIcon on every play state change; a failure, such as the seek bar not yet
     * found or no view attached, is logged.
     */
    private void animateControlBar(boolean open) {
        try {
            Animation modeSlide;

            if (open) {
                // Sync seekbar to current frame
                frameSeekBar.setProgress(frameIndex >= 0 ? frameIndex + 1 : 1);
                countText.setText(String.valueOf(frameSeekBar.getProgress()));
                totalText.setText(String.valueOf(gifDrawable.getNumberOfFrames()));

                // Scale the bar in vertically, anchored at its bottom edge
                modeSlide = new ScaleAnimation(
                        1f, 1f,   // no horizontal scaling
                        0f, 1f,   // scale vertically from 0 to 1
                        Animation.RELATIVE_TO_SELF, 0.5f,  // pivot at center X
                        Animation.RELATIVE_TO_SELF, 1f     // pivot at bottom
                );

                modeSlide.setDuration(getResources().getInteger(R.integer.short_animation_open));
                controlBar.setVisibility(View.VISIBLE);

                // The divider stays hidden while the bar is open and comes back when the closing
                // animation ends.
                getView().findViewById(R.id.divider).setVisibility(View.GONE);

            } else {
                // Kept visible while it scales out; onAnimationEnd hides it.
                controlBar.setVisibility(View.VISIBLE);

                // Scale the bar out toward its bottom edge
                modeSlide = new ScaleAnimation(
                        1f, 1f,
                        1f, 0f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 1f
                );

                modeSlide.setDuration(getResources().getInteger(R.integer.short_animation_open));
                modeSlide.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (controlBar != null) controlBar.setVisibility(View.GONE);
                        getView().findViewById(R.id.divider).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }

            controlBar.startAnimation(modeSlide);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * The play button shows only while paused; pausing opens the control bar and playing closes
     * it.
     */
    private void updatePlayIcon(boolean isPlaying) {
        if (playPauseButton != null)
            playPauseButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        animateControlBar(!isPlaying);
    }

    /**
     * Used as the drawable's transform so every rendered frame passes through onDraw.
     */
    private final Transform frameListener = new Transform() {
        @Override
        public void onBoundsChange(Rect frame) {

        }

        @Override
        public void onDraw(Canvas canvas, Paint savedPaint, Bitmap frameBitmap) {
            // Wraps at the frame count: with 10 frames, index 9 advances to 10 and is reset to 0.
            frameIndex++;
            if (frameIndex >= gifDrawable.getNumberOfFrames())
                frameIndex = 0;
            // An identity matrix draws the frame unchanged at the canvas origin.
            canvas.drawBitmap(frameBitmap, new Matrix(), savedPaint);
        }
    };

    /**
     * Shared by the play button and the preview image, so a tap on either toggles playback.
     */
    private final View.OnClickListener controlClickListener = this::onPlayButtonClick;

    /**
     * Deletes the first file off the UI thread behind a progress dialog, then closes the result
     * dialog when the file is gone.
     */
    public class DeleteGifTask extends AsyncTask<Void, Void, Void> {
        private LoadingDialog progressDialog;
        private long startTime = 0;
        /**
         * True when delete succeeded or the file no longer exists; only then does the dialog close
         * with a toast.
         */
        private boolean deleted = false;

        private void showDoneAndDismiss() {
            try {
                if (progressDialog != null) progressDialog.dismiss();
                // A failed delete only removes the progress dialog and leaves the result dialog
                // open without a message.
                if (!deleted) return;
                Toast.makeText(getActivity(), R.string.done, Toast.LENGTH_LONG).show();
                dismissAllowingStateLoss();
            } catch (Exception e) {
                AppUtils.logException(e);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            File file = new File(AppUtils.getRealPathFromUri(getActivity(), selectedUris.get(0)));
            // A file that is already missing counts as deleted.
            deleted = file.delete() || !file.exists();
            // The media index drops the entry too, so the gallery no longer lists the file.
            AppUtils.scanMediaFile(getActivity(), file.getAbsolutePath());
            return null;
        }

        @Override
        protected void onPostExecute(Void o) {
            super.onPostExecute(o);
            Runnable onDone = () -> showDoneAndDismiss();
            long currentTime = System.currentTimeMillis();
            // Keeps the progress dialog up at least 550 ms: a delete done after 200 ms posts the
            // finish 350 ms later. Without a controller startTime stays 0, so the finish runs at
            // once.
            if (currentTime - startTime < 550) {
                new Handler().postDelayed(onDone, 550 - (currentTime - startTime));
            } else {
                onDone.run();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (controller != null) {
                progressDialog = controller.createProgressDialog(true, 1.0f);
                progressDialog.setMessage(getResources().getString(R.string.processing_msg));
                progressDialog.setBackgroundResource(R.drawable.dialog_background);
                progressDialog.show(false);
                startTime = System.currentTimeMillis();
            }
        }
    }

    private final View.OnClickListener actionClickListener = new View.OnClickListener() {
        // Passed as the completion callback of the compress and speed dialogs, closing this dialog
        // 750 ms after they finish.
        private void dismissResult() {
            dismissDelayed();
        }

        @Override
        public void onClick(View view) {
            // Playback is paused first so the chosen action works on a still drawable. Mode 0
            // matches no case and does nothing.
            pausePlayback();
            String inputFile = AppUtils.getRealPathFromUri(getActivity(), selectedUris.get(0));
            switch (mode) {
                case 1:
                case 4:
                    // The compressed copy gets a timestamp name under AppUtils.savePath; the
                    // drawable supplies width, height and frame count.
                    String outputCompressGifFilePath = AppUtils.savePath + "/" + AppUtils.getTimestampString() + ".gif";
                    controller.showCompressDialog(inputFile, outputCompressGifFilePath, this::dismissResult,
                            gifDrawable.getIntrinsicWidth(), gifDrawable.getIntrinsicHeight(), gifDrawable.getNumberOfFrames());
                    break;
                case 3:
                    // Saves the frame the seek bar points at, one-based as shown to the user.
                    new SaveFrameTask().execute(frameSeekBar.getProgress());
                    break;
                case 2:
                    String outputGifAsVideoFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_MOVIES;
                    File file = new File(outputGifAsVideoFile);
                    // mkdir is tried when the path does not exist or names a regular file; the
                    // video goes to the Movies folder under external storage with a timestamp
                    // name.
                    if (file.isFile() || !file.exists()) {
                        file.mkdir();
                    }
                    outputGifAsVideoFile = outputGifAsVideoFile + "/" + AppUtils.getTimestampString() + ".mp4";
                    controller.showSpeedDialog(getActivity(), inputFile, outputGifAsVideoFile, gifDrawable.getNumberOfFrames(), gifDrawable.getDuration(), this::dismissResult, gifDrawable.getNumberOfFrames());

                    break;
            }
        }
    };

    /**
     * Saves one frame as a picture off the UI thread, then opens it in an ImageResultFragment and
     * closes this dialog.
     */
    private class SaveFrameTask extends AsyncTask<Integer, Void, String> {
        private LoadingDialog progressDialog;

        @Override
        protected String doInBackground(Integer... frames) {
            if (gifDrawable != null && !gifDrawable.isRecycled()) {
                // The seek bar progress is 1-based, while seekToFrameAndGet takes a 0-based index.
                Bitmap bitmap = gifDrawable.seekToFrameAndGet(frames[0] - 1);
                // ImageResultFragment sizes and labels its images from these two.
                AppUtils.selectMode = bitmap.getWidth();
                AppUtils.tempCounter = bitmap.getHeight();
                // The saved path is returned, or null when nothing was saved; the bitmap is
                // recycled once written.
                String p = AppUtils.saveBitmapToPictures(bitmap, AppUtils.getTimestampString());
                AppUtils.recycleBitmap(bitmap);
                return p;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String outputFilePath) {
            super.onPostExecute(outputFilePath);
            // A null path skips all other UI work.
            progressDialog.dismiss();
            if (outputFilePath != null) {
                // Indexes the new file so other apps can see it before the image result opens.
                AppUtils.scanMediaFile(getActivity(), outputFilePath);
                try {
                    Bundle bundle = new Bundle();
                    ArrayList<Uri> uris = new ArrayList<>();
                    // The frame is handed over as a single file URI under the same "selected_list"
                    // key this dialog reads.
                    uris.add(Uri.fromFile(new File(outputFilePath)));
                    bundle.putParcelableArrayList("selected_list", uris);
                    bundle.putInt("input_type", 4359);
                    ImageResultFragment imageResultFragment = new ImageResultFragment();
                    imageResultFragment.setArguments(bundle); // hand uri list to image result fragment

                    // Show the result fragment
                    imageResultFragment.show(getActivity().getSupportFragmentManager().beginTransaction(), null);
                    // Closes this dialog 750 ms later, after the image result has been shown.
                    dismissDelayed();
                    return;
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
                // Fallback when the image result could not be shown; the path is shortened to
                // start at its parent folder's name, so a path ending in Album/frame.png shows as
                // Album/frame.png.
                String pathOnUI = outputFilePath.substring(outputFilePath.indexOf(new File(outputFilePath).getParentFile().getName()));
                Toast.makeText(getActivity(), getString(R.string.saved_in_ps, pathOnUI), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the same progress dialog as DeleteGifTask, but needs a non-null controller.
            progressDialog = controller.createProgressDialog(true, 1.0f);
            progressDialog.setMessage(getResources().getString(R.string.processing_msg));
            progressDialog.setBackgroundResource(R.drawable.dialog_background);
            progressDialog.show(false);
        }
    }
}
