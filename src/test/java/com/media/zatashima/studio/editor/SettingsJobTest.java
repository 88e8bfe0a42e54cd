/*
 * Runs one settings session after another through SettingActivity, opened from the home screen,
 * and checks each value in the default SharedPreferences and what home does with the result.
 * Robolectric doesn't start or answer activities here, so each child activity is built from the
 * intent its parent started, and returnResult hands its result back. Settings that need a rebuild
 * finish with a flag, after which StudioActivity.getInstance returns a new activity; openSettings
 * re-reads the studio field for that reason. AppCompat's static delegate list and the night mode
 * are reset before and after the test.
 */
package com.media.zatashima.studio.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import com.media.zatashima.studio.FileChooserActivity;
import com.media.zatashima.studio.JobSupport;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.SettingActivity;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Settings: language, theme, save folder through FileChooserActivity, notifications and
 * reset, each saved by SettingActivity and read by HomeFragment.onActivityResult (4371).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SettingsJobTest {
    /**
     * Replaced with the current instance whenever home recreates the activity, so older references
     * go stale.
     */
    private StudioActivity studio;

    /**
     * AppCompat recreates every activity it still knows, earlier tests' ones too, when the night
     * mode changes: only this test's activities are left to it, and the mode is set back after.
     */
    @Before
    @After
    public void forgetOtherActivities() throws Exception {
        // Reads the private static field by reflection; if AppCompat lacks it, this setup fails
        // with NoSuchFieldException.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
        // FOLLOW_SYSTEM restores the default that the theme step switches to night mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void settingsAreSavedAndTheHomeScreenAppliesThem() throws Exception {
        studio = JobSupport.startStudio();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(studio);

        SettingActivity settings = openSettings();
        // Option 0 of the language list stores "en" and finishes with update_key, which makes home
        // recreate the studio.
        choose(settings, "setting_language", 0);
        assertEquals("en", prefs.getString("setting_language", null));
        assertRecreated(settings, "update_key");

        settings = openSettings();
        // Option 2 of the theme list stores "2", switches AppCompat to night mode and asks for a
        // rebuild with update_theme_key.
        choose(settings, "setting_theme", 2);
        assertEquals("2", prefs.getString("setting_theme", null));
        assertRecreated(settings, "update_theme_key");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        settings = openSettings();
        FileChooserActivity chooser = openChooser(settings);
        // Backing out of the chooser from the storage root returns that root as the save path, as
        // the assertion below shows.
        while (!chooser.isFinishing()) {
            chooser.onBackPressed(); // up a folder, and at the storage root out of the chooser
        }
        returnResult(settings, chooser);
        assertEquals(AppUtils.rootDir, prefs.getString("setting_save_path", null));

        // The second chooser on the same settings screen makes a folder named Saved, opens it and
        // confirms with OK.
        chooser = openChooser(settings);
        menuAction(chooser, R.id.action_new);
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.name)).setText("Saved");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Opening the new row before OK makes the subfolder, not the current folder, the chosen
        // path.
        openFolder(chooser, "Saved");
        menuAction(chooser, R.id.action_ok);
        returnResult(settings, chooser);
        String saved = AppUtils.rootDir + "/Saved";
        AlarmManager alarms = studio.getSystemService(AlarmManager.class);
        assertEquals(saved, prefs.getString("setting_save_path", null));

        // A device has one alarm service; Robolectric keeps one per context, so the settings
        // screen's copy is given the alarm that StudioActivity scheduled.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        AlarmManager settingsAlarms = settings.getSystemService(AlarmManager.class);
        // Copies the type, trigger time, interval and PendingIntent, so the notification switch
        // has an alarm to cancel.
        settingsAlarms.setInexactRepeating(alarm.type, alarm.triggerAtTime, alarm.interval, alarm.operation);
        // Turning notifications off stores false and cancels that repeating alarm.
        fragment(settings).findPreference("setting_notification").performClick();
        assertFalse(prefs.getBoolean("setting_notification", true));
        assertNull(shadowOf(settingsAlarms).peekNextScheduledAlarm());

        // Option 4 of the resolutions list; once back home, it shows up as a maximum resolution of
        // 800 along with the new save path.
        choose(settings, "setting_resolutions", 4);
        // The toolbar's home item finishes the settings screen so its result can be returned.
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        returnResult(studio, settings);
        assertEquals(saved, AppUtils.savePath);
        assertEquals(800, AppUtils.maxResolution);

        settings = openSettings();
        // Reset restores theme "0", resolutions "500", frame 200 and notifications on, then asks
        // for a rebuild.
        fragment(settings).findPreference("setting_reset").performClick();
        assertEquals("0", prefs.getString("setting_theme", null));
        assertEquals("500", prefs.getString("setting_resolutions", null));
        assertEquals(200, prefs.getInt("setting_frame", 0));
        assertTrue(((TwoStatePreference) fragment(settings).findPreference("setting_notification")).isChecked());
        assertRecreated(settings, "reset_setting_key");
        assertEquals(500, AppUtils.maxResolution); // the recreated home screen works with the reset values
        // With notifications on again, the recreated studio has scheduled its alarm again.
        assertNotNull(shadowOf(studio.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    private SettingActivity openSettings() {
        // Always takes the current instance, since an earlier step may have recreated the
        // activity.
        studio = StudioActivity.getInstance();
        studio.findViewById(R.id.home_setting).performClick();
        ShadowActivity.IntentForResult started = shadowOf(studio).getNextStartedActivityForResult();
        // 4371 is the request code that home's onActivityResult answers for settings.
        assertEquals(4371, started.requestCode);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, started.intent).setup().get();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    private static SettingsFragment fragment(SettingActivity settings) {
        // Looked up again on every call, so each new settings screen's own fragment is found.
        return (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Taps a list setting and picks the option at index in its dialog. */
    private static void choose(SettingActivity settings, String key, int index) {
        SettingsFragment fragment = fragment(settings);
        fragment.findPreference(key).performClick();
        ShadowLooper.idleMainLooper();
        // The option dialog is the child fragment manager's first fragment; the click picks the
        // index, and idling lets the choice be saved and acted on.
        OptionDialogFragment dialog = (OptionDialogFragment) fragment.getChildFragmentManager().getFragments().get(0);
        ((AlertDialog) dialog.requireDialog()).getListView().performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    /** The settings screen finished with the flag, and the home screen rebuilt the activity. */
    private void assertRecreated(SettingActivity settings, String flag) {
        assertTrue(settings.isFinishing());
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra(flag, false));
        // The old instance is kept to show that getInstance now returns a different, recreated
        // activity.
        StudioActivity before = studio;
        returnResult(studio, settings);
        studio = StudioActivity.getInstance();
        assertNotSame(before, studio);
    }

    /** Hands a finished activity's result to the activity that started it. */
    private static void returnResult(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        // receiveResult matches the finished activity's intent against the caller's recorded
        // request, then delivers its result code and data.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private static FileChooserActivity openChooser(SettingActivity settings) {
        fragment(settings).findPreference("setting_save_path").performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        // The chooser starts at the current save path, passed in the save_Path extra.
        assertEquals(AppUtils.savePath, intent.getStringExtra("save_Path"));
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return chooser;
    }

    private static void menuAction(FileChooserActivity chooser, int id) {
        Toolbar toolbar = chooser.findViewById(R.id.toolbar);
        // These menu items use action views, so the click goes to the view rather than to the
        // item.
        toolbar.getMenu().findItem(id).getActionView().performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void openFolder(FileChooserActivity chooser, String name) {
        RecyclerView list = chooser.findViewById(R.id.recycler_view);
        // The list is measured and laid out by hand at 800x1600 so its rows exist as views that
        // can be searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1600);
        ArrayList<View> found = new ArrayList<>();
        list.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        View row = found.get(0);
        while (row.getParent() != list) row = (View) row.getParent();
        row.performClick();
    }
}
