/*
 * Covers the studio's first-run tutorial, the rate prompt shown on Back with its store and mail
 * answers, and the daily new-media notification, then pins down the rules behind the prompt and
 * the notification with tables of cases. Fragments are looked up by type after idling the main
 * looper. Chance decisions are set by replacing AppUtils' private static random field through
 * reflection. Because that field and AppUtils.showAds are static, restore() resets both after
 * every test. MediaCounts answers the media queries with as many rows as a test sets, so the
 * receiver sees chosen image and video counts.
 */
package com.media.zatashima.studio.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.media.zatashima.studio.JobSupport;
import com.media.zatashima.studio.NotificationReceiver;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.model.RateUsHelper;
import com.media.zatashima.studio.utils.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;

/**
 * The tutorial on first run, the rate dialog on Back from home with its store and
 * feedback-mail answers, and the new-media notification of the daily alarm; then the rules they
 * rest on (RateUsHelper's waits, NotificationReceiver's conditions).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class NotificationJobTest {
    /**
     * One hour in milliseconds, for the time arithmetic with preferences.
     */
    private static final long HOUR = 3_600_000L;

    /**
     * Static state survives between tests in the same JVM, so it is reset here even when a test
     * fails.
     */
    @After
    public void restore() throws Exception {
        // -1 puts back an ordinary Random instead of a fixed roll.
        setRoll(-1);
        AppUtils.showAds = true;
    }

    @Test
    public void tutorialOnFirstRunAndTheRateDialogOnBack() throws Exception {
        StudioActivity first = JobSupport.startStudio();
        TutorialDialog tutorial = find(first, TutorialDialog.class);
        ViewPager pager = tutorial.requireView().findViewById(R.id.tut_viewpager);
        // Clicks next on each page, or tut_no where next is hidden, as many times as the pager has
        // pages.
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            View next = tutorial.requireView().findViewById(R.id.tut_next);
            (next.getVisibility() == View.VISIBLE ? next : tutorial.requireView().findViewById(R.id.tut_no)).performClick();
            // The idle lets each click's page change or dismissal take effect before the next
            // lookup.
            ShadowLooper.idleMainLooper();
        }
        // Finishing the tutorial is expected to store helpClicked_v2 in the help preferences and
        // close the dialog.
        assertTrue(first.getSharedPreferences("help", 0).getBoolean("helpClicked_v2", false));
        assertNull(find(first, TutorialDialog.class));

        // Preferences persist within the test, so the second launch finds the flag and shows no
        // tutorial.
        StudioActivity studio = JobSupport.startStudio();
        assertNull(find(studio, TutorialDialog.class));
        studio.onBackPressed();
        // Back on the home screen opens RateDialog; yes leads to a confirmation alert, whose
        // positive button opens the store page.
        find(studio, RateDialog.class).requireDialog().findViewById(R.id.yes).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=" + studio.getPackageName(), shadowOf(studio).getNextStartedActivity().getDataString());
        SharedPreferences rateus = studio.getSharedPreferences("rateus", 0);
        // The yes answer is expected to be counted once in NO_OF_CLICKED.
        assertEquals(1, rateus.getInt("NO_OF_CLICKED", 0));
        assertFalse(studio.isFinishing());

        // A second Back is expected to skip the prompt and close the activity.
        studio.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(find(studio, RateDialog.class));
        assertTrue(studio.isFinishing());

        // Setting the stored prompt time to 0 puts the last prompt far in the past, so the next
        // launch's Back prompts again.
        rateus.edit().putLong("date_firstlaunch", 0).apply();
        studio = JobSupport.startStudio();
        studio.onBackPressed();
        // no is expected to open a feedback mail and close the activity.
        find(studio, RateDialog.class).requireDialog().findViewById(R.id.no).performClick();
        Intent mail = shadowOf(studio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + studio.getString(R.string.apputils_feedback_email), mail.getDataString());
        assertEquals(studio.getString(R.string.app_name) + " 1.6.688_J - " + studio.getString(R.string.apputils_feedback),
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(studio.isFinishing());
    }

    @Test
    public void theDailyAlarmNotifiesOfNewMedia() throws Exception {
        // MediaStore's authority is media, so the app's media queries reach MediaCounts.
        MediaCounts media = Robolectric.setupContentProvider(MediaCounts.class, "media");
        StudioActivity studio = JobSupport.startStudio();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(studio);
        // Startup is expected to record when the app was last opened, which the receiver checks
        // later.
        assertTrue(prefs.getLong("last_time_opened", -1) > 0);
        // The next alarm the studio scheduled, whose PendingIntent is sent by hand below.
        PendingIntent alarm = shadowOf(studio.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation;
        // A roll of 99 is at or above 25, so the chance skip that
        // newMediaNotificationNeedsTheSettingARecentOpenAndGrowth shows for low rolls does not
        // happen.
        setRoll(99);
        // Robolectric does not register the manifest's receivers: the one the manifest declares for
        // the alarm's intent is registered here, and the alarm's PendingIntent is sent to it.
        Application app = RuntimeEnvironment.getApplication();
        Intent fired = shadowOf(alarm).getSavedIntent();
        // The manifest must resolve the alarm's intent to NotificationReceiver before that
        // receiver is registered here.
        assertEquals(NotificationReceiver.class.getName(), app.getPackageManager().queryBroadcastReceivers(fired, 0).get(0).activityInfo.name);
        app.registerReceiver(new NotificationReceiver(), new IntentFilter(fired.getAction()), Context.RECEIVER_NOT_EXPORTED);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        // With 4 images the first run only records the count and posts nothing.
        media.images = 4;
        alarm.send();
        ShadowLooper.idleMainLooper();
        assertEquals(4, prefs.getInt("no_of_image_key", -1));
        assertEquals(0, shadowOf(notifications).size());

        // 6 images is growth over the stored 4, so a notification is expected under this ID,
        // opening StudioActivity.
        media.images = 6;
        alarm.send();
        ShadowLooper.idleMainLooper();
        Notification notification = shadowOf(notifications).getNotification(234324243);
        assertEquals(studio.getString(R.string.notification_msg), shadowOf(notification).getContentText().toString());
        assertEquals(StudioActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void rateDialogWaitsLongerAfterOkAndWithoutAds() throws Exception {
        StudioActivity studio = JobSupport.startStudio();
        SharedPreferences rateus = studio.getSharedPreferences("rateus", 0);
        assertTrue(RateUsHelper.showRateDialogIfDue(studio, false));
        dismissRateDialog(studio);
        // The prompt just shown saved its time in date_firstlaunch; the cases move that time back
        // to set the hours since it.
        long now = rateus.getLong("date_firstlaunch", 0);
        // showAds, okclicked, hours since the last prompt, shown
        Object[][] cases = {{true, false, 1.6, false}, {true, false, 1.7, true}, {false, false, 16.6, false},
                {false, false, 16.8, true}, {true, true, 3.9, false}, {true, true, 4.1, true}};
        for (Object[] c : cases) {
            AppUtils.showAds = (Boolean) c[0];
            // commit writes before returning, so the helper reads this case's values.
            rateus.edit().putBoolean("okclicked", (Boolean) c[1]).putLong("date_firstlaunch", now - (long) ((Double) c[2] * HOUR)).commit();
            assertEquals(Arrays.toString(c), c[3], RateUsHelper.showRateDialogIfDue(studio, false));
            dismissRateDialog(studio);
        }

        // After 4 recorded clicks the dialog is expected to offer dont_show.
        rateus.edit().putInt("NO_OF_CLICKED", 4).putLong("date_firstlaunch", 0).commit();
        RateUsHelper.showRateDialogIfDue(studio, false);
        ShadowLooper.idleMainLooper();
        View dontShow = find(studio, RateDialog.class).requireDialog().findViewById(R.id.dont_show);
        assertEquals(View.VISIBLE, dontShow.getVisibility());
        dontShow.performClick();
        rateus.edit().putLong("date_firstlaunch", 0).commit();
        // Once dont_show is chosen, no prompt follows, even with the last prompt time far in the
        // past.
        assertFalse(RateUsHelper.showRateDialogIfDue(studio, false));
    }

    @Test
    public void newMediaNotificationNeedsTheSettingARecentOpenAndGrowth() throws Exception {
        MediaCounts media = Robolectric.setupContentProvider(MediaCounts.class, "media");
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        long now = System.currentTimeMillis();
        // The device reports 3 videos throughout this test.
        media.videos = 3;
        // setting, days since opened, stored video count, roll of the 25% skip
        Object[][] cases = {{true, 1, 2, 10}, {false, 1, 2, 99}, {true, 4, 2, 99}, {true, 1, 3, 99}, {true, 1, 0, 99}};
        for (Object[] c : cases) {
            prefs.edit().putBoolean("setting_notification", (Boolean) c[0]).putLong("last_time_opened", now - (Integer) c[1] * 24 * HOUR)
                    .putInt("no_of_video_key", (Integer) c[2]).commit();
            setRoll((Integer) c[3]);
            new NotificationReceiver().onReceive(app, new Intent("notification_action"));
            // A skipped roll leaves the stored count alone; in every other case the receiver
            // stores the current 3.
            assertEquals(Arrays.toString(c), (Integer) c[3] < 25 ? (Integer) c[2] : 3, prefs.getInt("no_of_video_key", -1));
            assertEquals(Arrays.toString(c), 0, shadowOf(notifications).size());
        }
        // The setting is on and the stored count is 2, while the last open of 1 day and the roll
        // of 99 carry over from the final case, so every condition holds.
        prefs.edit().putBoolean("setting_notification", true).putInt("no_of_video_key", 2).commit();
        new NotificationReceiver().onReceive(app, new Intent("notification_action"));
        assertEquals(1, shadowOf(notifications).size());
    }

    /**
     * Idles first so pending fragment transactions commit, then returns the first fragment of the
     * type, or null if there is none.
     */
    private static <T extends Fragment> T find(StudioActivity activity, Class<T> type) {
        ShadowLooper.idleMainLooper();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /**
     * Tolerates a missing dialog, since some cases never show one.
     */
    private static void dismissRateDialog(StudioActivity studio) {
        RateDialog dialog = find(studio, RateDialog.class);
        if (dialog != null) dialog.dismiss();
        ShadowLooper.idleMainLooper();
    }

    /** Fixes AppUtils' chance roll (0..99), or gives it a new Random for -1. */
    private static void setRoll(int roll) throws Exception {
        Field random = AppUtils.class.getDeclaredField("random");
        random.setAccessible(true);
        // Only nextInt(int) is overridden, returning the fixed roll for any bound; other Random
        // methods behave normally.
        random.set(null, roll < 0 ? new Random() : new Random() {
            @Override
            public int nextInt(int bound) {
                return roll;
            }
        });
    }

    /** MediaStore's image and video tables, holding as many rows as the test says. */
    public static class MediaCounts extends ContentProvider {
        /**
         * Package-private counts that tests set directly between alarm sends.
         */
        int images;
        int videos;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            // Any path containing video gets the video count, and every other path gets the image
            // count.
            int rows = uri.getPath().contains("video") ? videos : images;
            // Rows carry ids 0 to n-1 in a single _id column, ignoring the projection, selection
            // and sort order.
            for (int i = 0; i < rows; i++) cursor.addRow(new Object[]{i});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
