/*
 * Broadcast receiver that, on the "notification_action" broadcast, counts the images and videos on
 * the device and saves the counts to preferences. If either count has grown since the previous
 * saved value, it may post one notification that opens StudioActivity. The notification depends on
 * the notification setting and on the app having been opened within the last three days. A chance
 * check at the start can drop a broadcast before any counting.
 */
package com.media.zatashima.studio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.media.zatashima.studio.utils.AppUtils;

import java.util.concurrent.TimeUnit;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to -1 when the app was never opened. The difference then equals the current
        // time plus 1 ms, far beyond three days, so no notification is posted.
        long last_time_opened = prefs.getLong("last_time_opened", -1);

        // When AppUtils.isWithinChance(25) is true, the broadcast is ignored and the saved counts
        // are not updated.
        boolean skipNotification = AppUtils.isWithinChance(25);
        if (skipNotification) return;
        try {
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "notification_action":
                        int noOfImage = AppUtils.countImages(context);
                        int noOfVideo = AppUtils.countVideos(context);

                        int savedNoImage = prefs.getInt("no_of_image_key", -1);
                        int savedNoVideo = prefs.getInt("no_of_video_key", -1);

                        // The new counts are saved before the setting check, so the baseline stays
                        // current even while notifications are turned off.
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putInt("no_of_image_key", noOfImage);
                        edit.putInt("no_of_video_key", noOfVideo);
                        edit.apply();

                        boolean canShowInfo = prefs.getBoolean("setting_notification", true);
                        if (!canShowInfo)
                            return;

                        // Only a positive saved count that has since grown counts as new media, so
                        // the first run (saved -1) or a saved 0 never triggers. Example: 10 saved
                        // images, 12 now, and last opened one day ago posts the notification.
                        boolean addShowed = (savedNoImage > 0 && savedNoImage < noOfImage)
                                || (savedNoVideo > 0 && savedNoVideo < noOfVideo);
                        long currentTime = System.currentTimeMillis();
                        long difference = (currentTime - last_time_opened);
                        long int3days = TimeUnit.DAYS.toMillis(3);
                        if (addShowed && difference < int3days) {
                            showNotification(context, context.getString(R.string.notification_msg));
                        }
                        break;
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    public void showNotification(Context context, String msg) {
        String appName = context.getString(R.string.app_name);
        Intent notificationIntent = new Intent(context, StudioActivity.class);

        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        AppUtils.createNotificationChannel(context, notificationManager);
        // A fixed id means each new notification replaces the previous one instead of stacking.
        int notificationId = 234324243;
        Notification notification = new NotificationCompat.Builder(context, "GIF")
                .setSmallIcon(R.mipmap.icon)
                .setTicker(msg)
                .setContentTitle(appName)
                .setContentText(msg)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .build();
        notificationManager.notify(notificationId, notification);
    }
}
