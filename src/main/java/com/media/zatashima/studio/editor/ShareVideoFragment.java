/*
 * Shows an exported video in a full-screen dialog and lets the user play, seek, share or delete
 * it, with a banner ad below. The first URI in the "selected_list" argument drives everything:
 * onCreateView loads it into the VideoView, and onPrepared sizes the view and fills in the seek
 * bar and file details. Once onPrepared has run, the MediaPlayer it stores is shared by those
 * steps. A Handler on the main looper keeps the time label and seek bar in step while the video
 * plays. A connectivity receiver reloads the banner whenever the network changes, and
 * onDestroyView tears the player, ticker and receiver down.
 */
package com.media.zatashima.studio.editor;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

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

import java.io.File;
import java.util.ArrayList;

public class ShareVideoFragment extends BaseAdDialog {
	private View rootView;
	private ExportDialogs shareController;
	
	/**
	 * Set to null in onDestroyView, so playback helpers check it before use.
	 */
	private VideoView videoView;
	/**
	 * Only assigned in configureVideoSize, so methods that read it (setupSeekBar,
	 * showVideoDetails) need onPrepared to have run first.
	 */
	private MediaPlayer mediaPlayer;
	private ImageView playButton;

	// Seekbar
	private DiscreteSeekBar seekBar;
	private Handler progressHandler;
	private TextView countText;
	private TextView totalText;
	/**
	 * Whether the video was playing when a seek-bar drag began, so that releasing the drag resumes
	 * only in that case.
	 */
	private boolean wasPlaying = false;

	private RelativeLayout controlBar;
	private FrameLayout playView;

	private ArrayList<Uri> selectedUris;

	private LinearLayout detailContainer;
	private LinearLayout shareContainer;

	private View fullAdsView;

	/**
	 * Starts from the global ad switch; onCreate may override it from the arguments and only uses
	 * it to decide on the interstitial.
	 */
	private boolean showAds = AppUtils.showAds;

	private View bottomBar = null;

	private BroadcastReceiver connectivityReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(0, R.style.FullScreenDialogStyle);

		Bundle bundle = getArguments();
		if (bundle != null) {
			// The list must hold at least one URI, because onCreateView, sharing, details and
			// delete all read index 0.
			selectedUris = bundle.getParcelableArrayList("selected_list");
			boolean isHighQuality = bundle.getBoolean("is_very_high_quality_result", false);
            // A very-high-quality result shows ads only if the remote value (default 0) passes
            // AppUtils.isWithinChance; any other result always allows them. Without arguments the
            // global default stays.
            if (isHighQuality) {
                showAds = AppUtils.isWithinChance(RemoteConfigManager.getInstance()
                        .getLong("show_full_screen_ads_after_reward_ads", 0L));
            } else {
                showAds = true;
            }
		}

		// The interstitial needs all three checks: showAds, a chance check on the remote value
		// (default 70) and AppUtils.shouldShowFullScreenAd. Any exception here, such as a failed
		// cast of the host activity, is only logged.
		try {
			if (showAds && AppUtils.isWithinChance(RemoteConfigManager.getInstance()
					.getLong("video_result_show_ads", 70L))
					&& AppUtils.shouldShowFullScreenAd(getActivity())) {
				((StudioActivity)getActivity()).showInterstitialOrDefault();
			}
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Order matters below: registerConnectivityReceiver needs fullAdsView and rootView, and
		// setupListeners needs videoView, playView and playButton and creates progressHandler.
		shareController = ((StudioActivity)getActivity()).getMenuController();
		rootView = inflater.inflate(R.layout.share_video_fragment, container, false);
		bottomBar = rootView.findViewById(R.id.share_bottombar);
		videoView = rootView.findViewById(R.id.video_preview);
		playButton = rootView.findViewById(R.id.controlBtn);
		controlBar = rootView.findViewById(R.id.control_bar);
		playView = rootView.findViewById(R.id.play_view);
		adView = new AdView(getActivity());
		fullAdsView = rootView.findViewById(R.id.ads_full);
		detailContainer = rootView.findViewById(R.id.detail_container);
		initShareContainer();
		registerConnectivityReceiver();
		tintBottomBar();

		bottomBar.setVisibility(View.VISIBLE);

		setupListeners();

		// The URI is turned into a file path and parsed back into a URI for the VideoView;
		// preparation then completes in onPrepared.
		String path = AppUtils.getRealPathFromUri(getActivity(), selectedUris.get(0));
		videoView.setVideoURI(Uri.parse(path));
		videoView.getHolder().setFormat(PixelFormat.TRANSPARENT);

		videoView.requestFocus();

		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up_90);
		rootView.findViewById(R.id.bottom_card).startAnimation(animation);

		Animation animation2 = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down_90);
		rootView.findViewById(R.id.top_card).startAnimation(animation2);

		return rootView;
	}

	/**
	 * Slides the share panel out; only when the animation ends is it swapped for the details panel
	 * and the details refreshed.
	 */
	private void hideShareContainer() {
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			@Override
			public void onAnimationEnd(Animation arg0) {
				shareContainer.setVisibility(View.GONE);
				detailContainer.setVisibility(View.VISIBLE);
				showVideoDetails();
			}
		});
		shareContainer.startAnimation(animation);
	}

	/**
	 * One try block covers all steps, so an exception in any step skips the ones after it and is
	 * only logged.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			progressHandler.removeCallbacksAndMessages(null);
			getActivity().unregisterReceiver(connectivityReceiver);
			videoView.suspend();
			videoView = null;
			mediaPlayer.release();
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	/**
	 * Removing what 1 ends the progress ticker, so it does not run on while the video is paused in
	 * the background.
	 */
	@Override
	public void onPause() {
		super.onPause();
		try {
			if(videoView.isPlaying()){
				videoView.pause();
				progressHandler.removeMessages(1);
			}
		}catch(Exception e){
			AppUtils.logException(e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Not cancelable, so the dialog is not dismissed by default handling; back presses go
		// through onDialogKey to handleBackPress instead.
		setCancelable(false);
		getDialog().setOnKeyListener(this::onDialogKey);
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog d = getDialog();
		if (d != null) {
			// Stretches the dialog window to the full screen; with no dialog there is nothing to
			// size.
			d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Share opens the system chooser straight away. Delete first asks for confirmation, and only
	 * the confirm button runs onDeleteConfirmed, which starts DeleteVideoTask.
	 */
	public void onBottomBarOnClick(View v) {
		int id = v.getId();
		if (id == R.id.bottom_share) {
			shareVideo();
		} else if (id == R.id.bottom_delete) {
			DialogInterface.OnClickListener confirm = this::onDeleteConfirmed;
			String question = getResources().getString(R.string.delete_selection_one);
			AlertDialog dialog = shareController.buildConfirmDialog(question, confirm, null).create();
			AppUtils.styleDialog(getActivity(), dialog);
		}
	}

	/**
	 * Back first closes the share panel if it is open. Otherwise it dismisses the dialog and, when
	 * ads are on, may show the rate prompt.
	 */
	private void handleBackPress() {
		if (shareContainer.getVisibility() == View.VISIBLE) {
			hideShareContainer();
		} else {
			dismissAllowingStateLoss();
			if (AppUtils.showAds) {
				RateUsHelper.showRateDialogIfDue(getContext(), false);
			}
		}
	}

	private void shareVideo() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);

			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

			Parcelable newUri;
			if(selectedUris.get(0).toString().startsWith("file://")) {
				String realPath = selectedUris.get(0).getPath();
				File f = new File(realPath);
				newUri = AppUtils.getVideoContentUri(getActivity(), f);
			}else{
				newUri = selectedUris.get(0);
			}

			intent.putExtra(Intent.EXTRA_STREAM, newUri);

			intent.setType("video/*");
			startActivity(Intent.createChooser(intent,
					getResources().getString(R.string.share_new)));
		} else {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);

			Parcelable newUri;
			if(selectedUris.get(0).toString().startsWith("file://")){
				String realPath = selectedUris.get(0).getPath();
				File f = new File(realPath);
				newUri = AppUtils.getVideoContentUri(getActivity(), f);
			}else{
				newUri = selectedUris.get(0);
			}

			shareIntent.putExtra(Intent.EXTRA_STREAM, newUri);
			shareIntent.setType("video/*");
			Intent chooserIntent = Intent.createChooser(shareIntent, getResources().getText(R.string.share_new));
			getActivity().startActivity(chooserIntent);
		}
	}

	@SuppressLint("SetTextI18n")
	private void setupSeekBar() {
		if (controlBar != null) {
			countText = controlBar.findViewById(R.id.text_count);
			totalText = controlBar.findViewById(R.id.text_total);

			totalText.setText(TimeFormat.formatTime(mediaPlayer.getDuration()));

			seekBar = controlBar.findViewById(R.id.control_seekbar);
			seekBar.setMax(mediaPlayer.getDuration());
			seekBar.setMin(0);
			seekBar.setProgress(0);
			seekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
				@Override
				public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
					// removeMessages before sendEmptyMessage keeps a single what-1 chain running,
					// rather than two that tick at double rate.
					if (wasPlaying) {
						videoView.start();
						progressHandler.removeMessages(1);
						progressHandler.sendEmptyMessage(1);
					}
				}

				@Override
				public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
					// Only user drags seek; setProgress from the ticker also fires this callback
					// with fromUser false and must not seek back.
					if (fromUser) {
						countText.setText(TimeFormat.formatTime((long) value));
						seekTo(value);
					}
				}

				@Override
				public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
					// Pauses for the length of the drag so each seek lands on a still frame; the
					// prior state is kept for onStopTrackingTouch.
					wasPlaying = videoView.isPlaying();
					videoView.pause();
				}
			});
		}
	}

	@SuppressLint("SetTextI18n")
	private void showVideoDetails() {
		String path = AppUtils.getRealPathFromUri(getActivity(), selectedUris.get(0));
		File f = new File(path);
		String title = f.getName();
		String size = android.text.format.Formatter.formatFileSize(getActivity(), f.length());
		String res = mediaPlayer.getVideoWidth() + "x" + mediaPlayer.getVideoHeight();
		String duration = TimeFormat.formatTime(mediaPlayer.getDuration());
		// Shows the parent folder with the external storage root replaced by the localized device
		// label. replaceFirst treats the root path as a regular expression.
		String pathText = f.getParent().replaceFirst(
				android.os.Environment.getExternalStorageDirectory().getAbsolutePath(),
				getResources().getString(R.string.allshare_nearby_my_device));

		final String TITLE_STR = getResources().getString(R.string.title) + ": ";
		final String SIZE_STR = getResources().getString(R.string.file_size_new) + ": ";
		final String RES_STR = getResources().getString(R.string.detail_resoluton) + ": ";
		final String DURATION_STR = getResources().getString(R.string.duration) + ": ";
		final String PATH_STR = getResources().getString(R.string.path) + ": ";

		title = TITLE_STR + title;
		size = SIZE_STR + size;
		res = RES_STR + res;
		duration = DURATION_STR + duration;
		pathText = PATH_STR + pathText;

		((TextView) rootView.findViewById(R.id.title)).setText(title);
		((TextView) rootView.findViewById(R.id.resolution)).setText(res);
		((TextView) rootView.findViewById(R.id.size)).setText(size);
		((TextView) rootView.findViewById(R.id.path)).setText(pathText);
		((TextView) rootView.findViewById(R.id.duration)).setText(duration);
		int[] ids = {
				R.id.title, R.id.size,
				R.id.resolution,
				R.id.duration, R.id.path };
		for (int i = 1; i <= 4; i++) {
			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_detail);
			// Each row starts 150 ms after the one before it, e.g. i = 3 starts at 450 ms, so the
			// rows fade in one after another.
			int nextOffset = i * 150;
			animation.setStartOffset(nextOffset);
			rootView.findViewById(ids[i]).startAnimation(animation);
		}

		// Selecting the path text view lets a marquee-styled TextView scroll a long path.
		rootView.findViewById(R.id.path).setSelected(true);
	}

	private void initShareContainer() {
		shareContainer = rootView.findViewById(R.id.share_container);
		shareContainer.setVisibility(View.GONE);
	}

	/**
	 * Hides the full-screen ad view and loads the banner for the current network state. The
	 * receiver then reloads it on each connectivity change, and onDestroyView unregisters it.
	 */
	private void registerConnectivityReceiver() {
		fullAdsView.setVisibility(View.GONE);
		fullAdsView.setOnClickListener(this::onfullAdsViewClick);
		loadAds(AppUtils.isNetworkAvailable(getActivity()));

		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		connectivityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The broadcast's content is not read. The current network state is passed on.
				loadAds(AppUtils.isNetworkAvailable(context));
			}
		};
		getActivity().registerReceiver(connectivityReceiver, filter);
	}

	private void onProClick(View view) {
		shareController.showProDialog(getActivity());
	}

	private void onCloseClick(View view) {
		handleBackPress();
	}

	private void onfullAdsViewClick(View view) {
		StudioActivity activity = (StudioActivity)getActivity();
		activity.showInterstitialOrDefault();
	}

	private void onDeleteConfirmed(DialogInterface dialogInterface, int which) {
		(new DeleteVideoTask()).execute();
	}

	@SuppressWarnings("deprecation")
	private boolean onDialogKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
		if (KeyEvent.KEYCODE_BACK == keyCode && keyEvent.getAction() == 1) {
			handleBackPress();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Fades the overlay out over 300 ms and sets it GONE at the end, so it no longer covers the
	 * video.
	 */
	private void hideVideoOverlay() {
		try {
			AlphaAnimation animation = new AlphaAnimation(1.0f, 0f);
			animation.setDuration(300);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					rootView.findViewById(R.id.video_overlay).setVisibility(View.GONE);
				}
			});
			rootView.findViewById(R.id.video_overlay).startAnimation(animation);
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	/**
	 * configureVideoSize runs first because it stores the MediaPlayer that setupSeekBar and
	 * showVideoDetails read. The player is then left paused at position 0 with the play button
	 * shown, and the view fades to full opacity.
	 */
	private void onPrepared(MediaPlayer mp) {
		configureVideoSize(mp);
		setupSeekBar();
		showVideoDetails();
		seekTo(0L);
		videoView.pause();
		updateControls();
		videoView.animate().setDuration(getResources().getInteger(R.integer.short_animation_open)).alpha(1.0F).start();
	}

	/**
	 * Rewinds to the start. The ticker stops on its own at its next tick because isPlaying is then
	 * false.
	 */
	private void onCompletion(MediaPlayer mp) {
		resetPlayback();
	}

	private void onPreviewClick(View view) {
		togglePlayback();
	}

	private void onControlClick(View view) {
		togglePlayback();
	}

	private void togglePlayback() {
		// Guards against taps after onDestroyView has cleared the view.
		if (videoView == null) {
			return;
		} else {
			if (videoView.isPlaying()) {
				videoView.pause();
				progressHandler.removeMessages(1);
			} else {
				// Starting playback also starts the progress ticker with what 1. Pausing removes
				// it.
				videoView.start();
				progressHandler.sendEmptyMessage(1);
			}

			updateControls();
		}
	}

	private void resetPlayback() {
		seekTo(0L);
		updateControls();
	}

	/**
	 * Fits the video into playView while keeping its aspect ratio. A wider video fills the width,
	 * otherwise it fills the height. Example: a 1920x1080 video (ratio 1.78) in a 1000x800 area
	 * (ratio 1.25) gets width 1000 and height (int)(1000 / 1.78) = 562.
	 */
	private void configureVideoSize(MediaPlayer mp) {
		mediaPlayer = mp;
		ViewGroup.LayoutParams videoLp = videoView.getLayoutParams();
		float videoRatio = (float)mp.getVideoWidth() / (float)mp.getVideoHeight();
		int maxWidth = playView.getMeasuredWidth();
		int maxHeight = playView.getMeasuredHeight();
		float maxRatio = (float)maxWidth / (float)maxHeight;
		if (videoRatio > maxRatio) {
			videoLp.width = maxWidth;
			videoLp.height = (int)((float)videoLp.width / videoRatio);
		} else {
			videoLp.height = maxHeight;
			videoLp.width = (int)((float)videoLp.height * videoRatio);
		}

		videoView.setLayoutParams(videoLp);

		// The overlay is faded out 150 ms after the new layout params are set.
		videoView.postDelayed(() -> {
			hideVideoOverlay();
		}, 150L);
	}

	/**
	 * Positions are milliseconds; the long is narrowed to int for VideoView.seekTo.
	 */
	private void seekTo(long position) {
		if (videoView != null) {
			videoView.seekTo((int)position);
		}
	}

	private void updateControls() {
		if (controlBar != null && videoView != null) {
			// 8 and 0 are View.GONE and View.VISIBLE: the play button shows only while paused, and
			// the control bar is animated in when paused.
			playButton.setVisibility(videoView.isPlaying() ? 8 : 0);
			animateControlBar(!videoView.isPlaying());
		}
	}

	private void setupListeners() {
		ImageView backButton = rootView.findViewById(R.id.btn_close);
		backButton.setImageResource(nightMode ? R.drawable.ic_back : R.drawable.ic_back_black);
		backButton.setOnClickListener(this::onCloseClick);
		rootView.findViewById(R.id.bottom_share).setOnClickListener(this::onBottomBarOnClick);
		rootView.findViewById(R.id.bottom_delete).setOnClickListener(this::onBottomBarOnClick);

		rootView.findViewById(R.id.update_to_pro_btn).setOnClickListener(this::onProClick);
		rootView.findViewById(R.id.update_to_pro_btn).setVisibility(View.VISIBLE);

		videoView.setOnPreparedListener(this::onPrepared);
		videoView.setOnCompletionListener(this::onCompletion);

		playView.setOnClickListener(this::onPreviewClick);
        playButton.setOnClickListener(this::onControlClick);

		// Progress ticker on the main looper. What 1 reschedules itself every 50 ms while the
		// video plays. Any other message, or a stopped video, clears the queue and ends the loop.
		progressHandler = new Handler(getActivity().getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				try {
					// getCurrentPosition is in milliseconds, and the label gets whole seconds,
					// e.g. 65400 ms becomes 65. The seek bar gets the raw milliseconds to match
					// its max.
					int duration = videoView.getCurrentPosition() / 1000;
					String t = TimeFormat.formatDuration(duration);
					countText.setText(t);
					seekBar.setProgress(videoView.getCurrentPosition());
					if (message.what == 1 && videoView.isPlaying()) {
						progressHandler.sendEmptyMessageDelayed(1, 50L);
					} else {
						progressHandler.removeCallbacksAndMessages(null);
					}
				} catch (Exception e) {
					AppUtils.logException(e);
				}
			}
		};
	}

	/**
	 * Index 1 of getCompoundDrawables is the top drawable; it is wrapped in SelectableTintDrawable
	 * with the active color. The left, right and bottom drawables are cleared to null.
	 */
	private void tintBottomBar() {
		TextView shareTxt = rootView.findViewById(R.id.bottom_share_txt);
		TextView deleteTxt = rootView.findViewById(R.id.bottom_delete_txt);
		int pressColor = getResources().getColor(R.color.active_color);
		shareTxt.setCompoundDrawablesWithIntrinsicBounds(null,
				new SelectableTintDrawable(shareTxt.getCompoundDrawables()[1], pressColor), null, null);
		deleteTxt.setCompoundDrawablesWithIntrinsicBounds(null,
				new SelectableTintDrawable(deleteTxt.getCompoundDrawables()[1], pressColor), null, null);
	}

	/**
	 * Deletes the first selected video off the main thread. A progress dialog is shown for the
	 * duration, and the dialog closes only if the delete succeeds.
	 */
	public class DeleteVideoTask extends AsyncTask<Void, Void, Void> {
		private LoadingDialog progressDialog;
		/**
		 * Stays 0 when shareController is null and no dialog is shown; onPostExecute then sees a
		 * large elapsed time and finishes at once.
		 */
		private long startTime = 0;
		private boolean deleted = false;
		@Override
		protected Void doInBackground(Void... params) {
			String realPath = AppUtils.getRealPathFromUri(getActivity(), selectedUris.get(0));
			File f = new File(realPath);
			deleted = f.delete();
			// The media index drops the entry too, so the gallery no longer lists the file.
			AppUtils.scanMediaFile(getActivity(), realPath);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Runnable runable = this::finishDelete;
			long currentTime = System.currentTimeMillis();
			// keep the progress dialog visible for at least 550 ms
			if (currentTime - startTime < 550L) {
				Handler handler = new Handler();
				// Waits out the rest of the 550 ms, e.g. a delete that took 200 ms finishes after
				// 350 ms more.
				handler.postDelayed(runable, 550L - (currentTime - startTime));
			} else {
				runable.run();
			}
		}

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (shareController != null) {
                progressDialog = shareController.createProgressDialog(true, 1.0f);
                progressDialog.setMessage(getResources().getString(R.string.processing_msg));
                progressDialog.setBackgroundResource(R.drawable.dialog_background);
                progressDialog.show(false);
                startTime = System.currentTimeMillis();
            }
        }

		/**
		 * If the file was not deleted, the progress dialog still closes but the fragment stays
		 * open with no toast.
		 */
		private void finishDelete() {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// After a successful delete, the user sees a toast and the dialog closes.
			if (!deleted) {
				return;
			}
			Toast.makeText(getActivity(), R.string.done, Toast.LENGTH_LONG).show();
			dismissAllowingStateLoss();
		}
	}

	/**
	 * Does nothing unless the global ad switch is on; otherwise it hides the banner container and
	 * the full-screen ad view. Any exception is logged.
	 */
	private void loadAds(boolean isNetworkAvailable) {
		try {
            if (AppUtils.showAds) {
				if (adView != null) {
					// Reload when offline, or when more than 1000 ms have passed since the last
					// banner loaded (lastAdTime), and only if adView.isLoading() is false.
					if ((!isNetworkAvailable || System.currentTimeMillis() - lastAdTime > 1000) && !adView.isLoading()) {
						// The banner is placed in the container both online and offline; offline
						// it is placed but hidden.
						AdSize adSize = ScreenUtils.getBannerSize(getActivity());
						MaxHeightFrameLayout adViewContainer = rootView.findViewById(R.id.ads_container);
						AppUtils.addAdToLayout(adViewContainer, adView, adSize);
						if (isNetworkAvailable) {
							// The ad size is set only when none is set yet, and the unit ID only
							// when it has changed.
							if (adView.getAdSize() == null) {
								adView.setAdSize(adSize);
							}
							String appUnit = AppUtils.getBannerAdUnitId(getActivity(), 4);
							AppUtils.setAdUnitIdIfChanged(adView, appUnit);
							AdRequest adRequest = new AdRequest.Builder().build();
							adView.loadAd(adRequest);
							// A failed load hides the banner. A successful load shows it and
							// records lastAdTime, which the 1000 ms check above reads.
							adView.setAdListener(new AdListener() {
								@Override
								public void onAdFailedToLoad(LoadAdError error) {
									super.onAdFailedToLoad(error);
									if (adView != null) {
										adView.setVisibility(View.GONE);
									}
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
					}
				}
			} else {
				rootView.findViewById(R.id.ads_container).setVisibility(View.GONE);
				fullAdsView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	/**
	 * The scale runs on the Y axis, pivoting at the bottom center (0.5, 1.0), so the bar grows up
	 * from or shrinks down to its bottom edge. Showing hides the divider at once; hiding sets the
	 * bar GONE and shows the divider only when the animation ends.
	 */
	private void animateControlBar(boolean show) {
		Animation scaleAnim;
		if (show) {
			// show
			scaleAnim = new ScaleAnimation(1f, 1f, 0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
			scaleAnim.setDuration(getResources().getInteger(R.integer.short_animation_open));
			controlBar.setVisibility(View.VISIBLE);
			getView().findViewById(R.id.divider).setVisibility(View.GONE);
		} else {
			// hide
			controlBar.setVisibility(View.VISIBLE);
			scaleAnim = new ScaleAnimation(1f, 1f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
			scaleAnim.setDuration(getResources().getInteger(R.integer.short_animation_open));
			scaleAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					if (controlBar != null) {
						controlBar.setVisibility(View.GONE);
					}
					getView().findViewById(R.id.divider).setVisibility(View.VISIBLE);
				}
			});
		}
		controlBar.startAnimation(scaleAnim);
	}
}
