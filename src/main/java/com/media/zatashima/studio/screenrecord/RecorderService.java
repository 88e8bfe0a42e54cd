/*
 * Runs a draggable floating record button over other apps, plus the status notification for a
 * screen recording. ScreenRecorderActivity binds through LocalBinder, calls enterForeground once
 * capture is allowed, and then hands over the running ScreenRecorder with attachRecorder. A short
 * tap on the button either broadcasts a "start" intent or, while recording, sends this service a
 * "stop" intent, the same intent the notification and the cancel button send. onStartCommand
 * handles "stop" by cancelling the notification, stopping the recorder, scanning the file and
 * opening it in StudioActivity, then stopping the service. Both touch handlers share the overlay
 * view, its layout params and the drag state.
 */
package com.media.zatashima.studio.screenrecord;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.media.zatashima.studio.R;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.utils.AppUtils;

import java.io.File;

public class RecorderService extends Service {

    private final String tag = RecorderService.class.getSimpleName();
    /**
     * One id serves the foreground start, notify and cancel, so cancelling it in onStartCommand
     * removes whichever of these notifications is showing.
     */
    private final int notificationId = 234324244;
    private WindowManager windowManager;
    private ImageView overlayImage;
    private AppCompatImageView cancelButton;
    private View overlayView;
    /**
     * Last pointer position on screen; each move adds the change since this point to the overlay
     * position.
     */
    private float lastRawX, lastRawY;
    /**
     * Time of the last ACTION_DOWN, which onIconTouch uses to tell a tap from a drag.
     */
    private long pressTime;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Null until attachRecorder runs, and set back to null by stopRecorder, so a second stop does
     * nothing.
     */
    private ScreenRecorder recorder;
    /**
     * Kept after the recorder is cleared, because the stop path needs it to scan and open the
     * file.
     */
    private String outputPath;
    /**
     * True between a start tap and a stop request; showOverlay resets it to false.
     */
    private boolean recording = false;

    public RecorderService() {
    }

    private NotificationCompat.Builder buildNotification(Context context) {

        NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = context.getString(R.string.screen_record);
        String content = context.getResources().getString(R.string.stop_screen_record);
        // Tapping the notification sends this service the "stop" action, which onStartCommand
        // handles.
        Intent notificationIntent = new Intent(context, RecorderService.class);
        notificationIntent.setAction("stop");

        // FLAG_UPDATE_CURRENT reuses any existing PendingIntent with request code 0 and refreshes
        // it. Android 12 and later require a mutability flag, hence FLAG_IMMUTABLE.
        PendingIntent intent = PendingIntent.getService(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The channel is set up before the builder refers to channel id "GIF".
        AppUtils.createNotificationChannel(context, mNotifyManager);

        // The ongoing flag keeps the notification from being swiped away while recording.
        return new NotificationCompat.Builder(context, "GIF")
                .setSmallIcon(R.drawable.ic_pause_circle_outline_black_24dp)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setWhen(0);

    }

    /**
     * Builds the overlay once, from onCreate; the show and remove methods depend on overlayView
     * and layoutParams being set here.
     */
    private void setupOverlay() {
        //setting layout parameters
        layoutParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) getApplication().getSystemService(WINDOW_SERVICE);

        //Setting the parameter of the layout.
        layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        // Not focusable, so key presses and the keyboard still go to the app underneath.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Left-top gravity makes x and y offsets from the screen's top-left corner, which the drag
        // code adds to.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        //getting the widget layout from layout resource file.
        overlayView = LayoutInflater.from(getApplication()).inflate(R.layout.recorder_service_layout, null);

        //getting the reference of the widget component from the layout.
        overlayImage = overlayView.findViewById(R.id.window_iv);
        cancelButton = overlayView.findViewById(R.id.cancel);
        // The icon consumes its own touches, so this handler sees only touches on the rest of the
        // overlay; the cancel button takes clicks.
        overlayView.setOnTouchListener((view, event) -> onOverlayTouch(view, event));
        overlayImage.setOnTouchListener((view, event) -> onIconTouch(view, event));
        cancelButton.setOnClickListener(view -> onCancelClick(view));
    }

    private boolean onOverlayTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            // ACTION_DOWN has no break and falls into ACTION_UP, so a press also stores the
            // starting point.
            case MotionEvent.ACTION_DOWN:
                pressTime = System.currentTimeMillis();
            case MotionEvent.ACTION_UP:
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                return true;

            // For example, a last rawX of 100 and a current rawX of 130 moves the window 30 px
            // right. The stored point is then reset, so the next move adds only its own change.
            case MotionEvent.ACTION_MOVE:
                //Calculate the X and Y coordinates of the view.
                layoutParams.x += (int) (event.getRawX() - lastRawX);
                layoutParams.y += (int) (event.getRawY() - lastRawY);

                lastRawX = event.getRawX();
                lastRawY = event.getRawY();

                //Update the layout with new X & Y coordinate
                windowManager.updateViewLayout(overlayView, layoutParams);
                return true;
        }
        // Every event is consumed, including cancel and any other action.
        return true;
    }

    private boolean onIconTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressTime = System.currentTimeMillis();
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                return true;

            case MotionEvent.ACTION_UP:
                // A short tap toggles recording
                long dur = System.currentTimeMillis() - pressTime;
                // A release within 150 ms of the press counts as a tap; a slower release ends a
                // drag without toggling recording.
                if (dur <= 150) {
                    if (!recording) {
                        recording = true;
                        Intent intent = new Intent();
                        intent.setAction("start");
                        // The broadcast carries only the "start" action, with no target set on the
                        // intent.
                        sendBroadcast(intent);
                        // With notifications on, the overlay is removed and the notification's
                        // stop action takes over. Without them the icon stays on screen and
                        // becomes a stop button.
                        if (NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled()) {
                            removeOverlay();
                        } else {
                            overlayImage.setImageResource(R.drawable.ic_stop_record);
                        }
                    } else {
                        recording = false;
                        // Stopping goes through onStartCommand, the same path the notification and
                        // the cancel button use.
                        Intent notificationIntent = new Intent(getApplicationContext(), RecorderService.class);
                        notificationIntent.setAction("stop");
                        getApplicationContext().startService(notificationIntent);
                    }
                }
                // Reset even after a tap, so a later move starts from this point.
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                return true;

            case MotionEvent.ACTION_MOVE:
                //Calculate the X and Y coordinates of the view.
                layoutParams.x += (int) (event.getRawX() - lastRawX);
                layoutParams.y += (int) (event.getRawY() - lastRawY);

                lastRawX = event.getRawX();
                lastRawY = event.getRawY();

                //Update the layout with new X & Y coordinate
                windowManager.updateViewLayout(overlayView, layoutParams);
                return true;
        }
        return true;
    }

    /**
     * Stops the recorder first. The "stop" command then finds it null, so its own stopRecorder
     * call does nothing, and it goes on to scan and open the file.
     */
    private void onCancelClick(View view) {
        recording = false;
        stopRecorder();
        Intent notificationIntent = new Intent(getApplicationContext(), RecorderService.class);
        notificationIntent.setAction("stop");
        getApplicationContext().startService(notificationIntent);
    }

    public void showOverlay() {
        recording = false;
        overlayImage.setImageResource(R.drawable.window_record_play);
        // Removing the view first avoids adding a view that is already attached, which
        // WindowManager rejects.
        removeOverlay();
        windowManager.addView(overlayView, layoutParams);
    }

    public void showNotification(Context context) {
        // Nothing is posted when the user has turned off notifications for the app.
        if (!NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled())
            return;
        NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyManager.notify(notificationId, buildNotification(context).build());
    }

    public void removeOverlay() {
        // The view has a parent only while it is attached, so repeated calls do nothing.
        if (overlayView.getParent() != null)
            windowManager.removeView(overlayView);
    }

    public void stopRecorder() {
        if (recorder != null) {
            // The overlay is removed before the recorder stops.
            removeOverlay();
            recorder.stop();
            recorder = null;
        }
    }

    public void attachRecorder(ScreenRecorder recorder) {
        this.recorder = recorder;
        // The path is saved here for the later "stop" handling.
        outputPath = recorder.getOutputPath();
        // Posts the stop notification under the shared id.
        showNotification(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder; getService returns this instance, so callers call its
        // methods directly.
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before the other methods, since they use the overlay fields.
        setupOverlay();

        // On O and later, the service runs in the foreground under the same notificationId, so
        // cancel(notificationId) also removes this notification. From Android 14 a mediaProjection
        // service may enter the foreground only after the capture consent (enterForeground).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 8 to 13 enter the foreground here; Android 14 and later wait for
            // enterForeground.
            startForeground(notificationId, buildNotification(getApplicationContext()).build());
        }
    }

    /**
     * Called by ScreenRecorderActivity once capture is allowed, before getMediaProjection.
     */
    public void enterForeground() {
        // Below Android 14 this does nothing, because onCreate already entered the foreground on
        // Android 8 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(notificationId, buildNotification(getApplicationContext()).build(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the overlay window when the service ends.
        removeOverlay();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The intent is null after a sticky restart, and then nothing happens.
        if (intent != null && "stop".equals(intent.getAction())) {
            //remove the notification
            String ns = Context.NOTIFICATION_SERVICE;
            NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(ns);
            nMgr.cancel(notificationId);

            recording = false;

            stopRecorder();
            // When this extra is true, no file is scanned or opened; only the notification, the
            // recorder and the service are stopped.
            boolean hasError = intent.getBooleanExtra("error_record_screen", false);
            if (!hasError) {
                //add the video to the MediaStore
                AppUtils.scanMediaFile(getApplicationContext(), outputPath);

                try {
                    // Open the recording in the main activity
                    Intent previewIntent = new Intent();
                    previewIntent.setAction(Intent.ACTION_MAIN);
                    previewIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // NEW_TASK is needed to start an activity from a service context. CLEAR_TASK
                    // replaces any existing task, so StudioActivity starts fresh with the
                    // recording.
                    previewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    previewIntent.setComponent(new ComponentName(getApplicationContext().getPackageName(), StudioActivity.class.getName()));
                    // The recorded file's path travels in the "video_record" extra.
                    previewIntent.putExtra("video_record", outputPath);
                    getApplicationContext().startActivity(previewIntent);
                    // Cleared only after the launch succeeds, so the catch branch below can still
                    // read it.
                    outputPath = null;

                } catch (Exception ex) {
                    AppUtils.logException(ex);

                    File f = new File(outputPath);
                    // Trims the path so it starts at the parent folder name. For example,
                    // .../ScreenRecorder/record-720x1280-x.mp4 becomes
                    // ScreenRecorder/record-720x1280-x.mp4 for the toast.
                    int index = outputPath.indexOf(f.getParentFile().getName());
                    String savePath = outputPath.substring(index);
                    Toast.makeText(getApplicationContext(),
                            getApplicationContext().getResources().getString(R.string.saved_in_ps, savePath),
                            Toast.LENGTH_LONG).show();
                }
            }

            //stop service
            this.stopSelf();
        }
        // 1 is START_STICKY, so the system may restart the service after killing it, with a null
        // intent.
        return 1;
    }

    public class LocalBinder extends Binder {
        public RecorderService getService() {
            return RecorderService.this;

        }
    }
}
