/*
 * Asks for screen capture consent and starts a recording after a short countdown. onCreate binds
 * RecorderService and launches the consent screen. onActivityResult moves the service into the
 * foreground, gets the MediaProjection and runs a CountDownTimer; when the timer finishes, it
 * sizes the encoder, creates the output file and starts a ScreenRecorder. The recorder is handed
 * to the service through attachRecorder, and then the activity unbinds and closes. A refusal stops
 * and unbinds the service and broadcasts a "stop" intent marked as an error.
 */
package com.media.zatashima.studio.screenrecord;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.media.zatashima.studio.R;
import com.media.zatashima.studio.model.EncoderInfo;
import com.media.zatashima.studio.utils.AppUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ScreenRecorderActivity extends AppCompatActivity {
	private MediaProjectionManager projectionManager;
	/**
	 * Taken from the consent result and passed to ScreenRecorder.
	 */
	MediaProjection mediaProjection;
	private ScreenRecorder screenRecorder;
	/**
	 * Set in onServiceConnected; onActivityResult uses it, so the connection must be made before
	 * the consent result arrives.
	 */
	private RecorderService recorderService;
	private TextView countText;

	//region initialization methods
	private void findViews() {
		countText = (TextView)findViewById(R.id.countText);
	}

	@SuppressLint("WrongConstant")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void startProjection() {

		projectionManager = (MediaProjectionManager) getSystemService("media_projection");
		// Kept so that a refusal can stop this same service.
		serviceIntent = new Intent(this, RecorderService.class);
		// BIND_AUTO_CREATE creates the service if it is not running, which runs its overlay setup
		// in onCreate.
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		Intent captureIntent = projectionManager.createScreenCaptureIntent();
		// Uses request code 1, which onActivityResult does not check.
		startActivityForResult(captureIntent, 1);
	}
	//endregion

	//region Service Connection for RecorderService
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			recorderService = ((RecorderService.LocalBinder) iBinder).getService();


		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {

		}
	};
	//endregion

	private Intent serviceIntent;
	@Override
	public void finish() {
		super.finish();
		// Replaces the exit animation with a fade and uses no enter animation.
		overridePendingTransition(0, R.anim.fade_out);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try {

			if (resultCode == Activity.RESULT_OK) {
				// On Android 14 and later, the service must be a media projection foreground
				// service before getMediaProjection is called.
				recorderService.enterForeground();
				mediaProjection = projectionManager.getMediaProjection(resultCode, data);
				if (mediaProjection == null)
					return;

				// With notifications on, a visible count is shown. Without them the count is
				// hidden and the wait is shortened to one second.
				final boolean shouldShowCount = NotificationManagerCompat.from(ScreenRecorderActivity.this).areNotificationsEnabled();
				// For example, 3500 ms with 500 ms ticks gives about seven ticks, counting down
				// through 3, 2 and 1.
				int millisInFuture = shouldShowCount? 3500 : 1000;
				int countDownInterval = 500;

				countText.setVisibility(shouldShowCount ? View.VISIBLE : View.GONE);
				countText.setText("3");

				new CountDownTimer(millisInFuture, countDownInterval){

					@Override
					public void onTick(long millisUntilFinished) {
						if (shouldShowCount) {
							Handler mainHandler = new Handler(Looper.getMainLooper());
							mainHandler.post(() -> updateCountdown(millisUntilFinished));
						}
					}

					@Override
					public void onFinish() {
						Handler mainHandler = new Handler(Looper.getMainLooper());
						mainHandler.post(() -> startRecording());
					}

					private void updateCountdown(long millisUntilFinished){
						if (countText != null) {
							// Integer division: 2499 ms shows "2" and 900 ms shows "0"; below 500
							// ms the text is made fully transparent.
							String timerText = String.valueOf(millisUntilFinished/1000);
							countText.setText(timerText);
							if (millisUntilFinished < countDownInterval)
								countText.setAlpha(0);
						}
					}

					private void startRecording() {
						Display display = getWindowManager().getDefaultDisplay();
						DisplayMetrics metrics = new DisplayMetrics();
						display.getRealMetrics(metrics);
						int width = metrics.widthPixels;
						int height = metrics.heightPixels;
						int px = width * height;
						// Screens under 1080×1920 pixels get 6 Mbps and larger ones 10 Mbps. For
						// example, 720×1280 is 921,600 pixels, which gives 6,000,000 bps.
						double bitSecond = px < 1080*1920 ? 6.0 : 10.0;
						int bitrate = (int) (bitSecond * 1000000);
						EncoderInfo info = AppUtils.computeEncodeParams(MediaFormat.MIMETYPE_VIDEO_AVC,
                                width, height, bitrate);
                        AppUtils.logDebug("TAG1234", "EncoderInfo: " + info.toString());
						// The helper's size and bitrate replace the screen values, so the file
						// name shows the encoded size.
						width = info.width;
						height = info.height;
						bitrate = info.bitrate;

						// Recordings go to a ScreenRecorder folder at the root of external
						// storage.
						File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ScreenRecorder");
						if (!folder.exists())
							folder.mkdirs();

						// The file name holds the encoded size and the local time to the second.
						File output = new File(folder.getAbsolutePath() + File.separator + "record-" + width + "x" + height + "-" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".mp4");

						// The screen density in dpi is passed along with the projection.
						screenRecorder = new ScreenRecorder(width, height, bitrate, getResources().getDisplayMetrics().densityDpi, mediaProjection, output.getAbsolutePath());
						screenRecorder.start();
						// The service now holds the recorder, and the activity unbinds and closes
						// without stopping it.
						recorderService.attachRecorder(screenRecorder);
						unbindService(serviceConnection);
						finish();
					}
				}.start();

			} else {
				// No recorder is attached yet at this point, so this call returns without effect.
				recorderService.stopRecorder();
				if (serviceConnection != null)
					unbindService(serviceConnection);
				if (serviceIntent != null)
					stopService(serviceIntent);

				// The broadcast carries the "stop" action and the error flag, with no target set.
				Intent stopDissolveIntent = new Intent();
				stopDissolveIntent.setAction("stop");
				stopDissolveIntent.putExtra("error_record_screen", true);
				sendBroadcast(stopDissolveIntent);
				finish();
			}
		} catch (Exception e) {
			// Failures are logged, and the activity is closed.
			AppUtils.logException(e);
			// Any exception is logged and then ends the activity.
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen_recorder);
		findViews();
		startProjection();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
