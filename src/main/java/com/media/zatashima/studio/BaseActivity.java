/*
 * Base activity that the app's screens extend. Before the activity is built, it wraps the context
 * in the saved language and applies the saved night mode. It then records in isDarkTheme whether
 * the resolved configuration is dark, so subclasses can read it after super.onCreate. It reapplies
 * the system UI on resume, on focus gain and on visibility changes, and checks the license on each
 * resume. It also pauses, resumes and destroys whatever banner a subclass stores in adView.
 */
package com.media.zatashima.studio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdView;
import com.media.zatashima.studio.encoder.Encoder;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.video.utils.AppContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class BaseActivity extends AppCompatActivity {
    /**
     * Stays false when dark mode is unsupported or the configuration's night bits are undefined.
     */
    protected boolean isDarkTheme = false;
    protected AdView adView = null;
    /**
     * Time of the last successful banner load. Subclass ad listeners write it, and subclass
     * loaders read it as a 1000 ms throttle.
     */
    protected long lastAdLoadTime = 0;

    @Override
    protected void attachBaseContext(Context newBase) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(newBase);
            String lang = prefs.getString("setting_language", "");
            List<String> languageAlias = new ArrayList<>(
                    Arrays.asList(newBase.getResources().getStringArray(R.array.languageAlias)));

            boolean needChangeLanguage = false;
            // An empty value means no language was chosen yet. The device language is used when it
            // appears in R.array.languageAlias, and English otherwise. Example: a device whose
            // language is missing from the array gets "en".
            if (TextUtils.isEmpty(lang)) {
                needChangeLanguage = true;
                String current = Locale.getDefault().getLanguage();
                if (languageAlias.contains(current)) {
                    lang = current;
                } else {
                    lang = "en";
                }
            }

            // Saving the chosen language means later launches read it straight from the preference
            // and skip this fallback.
            if (needChangeLanguage) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("setting_language", lang);
                edit.apply();
            }
            super.attachBaseContext(AppUtils.applyLocale(newBase, lang));
        } catch (Exception e) {
            AppUtils.logException(e);
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The default night mode is set before super.onCreate so the delegate builds this activity
        // with it. Setting "1" forces light, "2" forces dark, and "0" or any other value follows
        // the system.
        if (AppUtils.supportsDarkMode()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String key = prefs.getString("setting_theme", "0");

            int nightModeFlags = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
            switch (key) {
                case "1":
                    nightModeFlags = AppCompatDelegate.MODE_NIGHT_NO;
                    break;
                case "2":
                    nightModeFlags = AppCompatDelegate.MODE_NIGHT_YES;
                    break;
            }
            AppCompatDelegate.setDefaultNightMode(nightModeFlags);
        }

        super.onCreate(savedInstanceState);
        if (AppUtils.supportsDarkMode()) {
            // Reads the mode the configuration actually resolved to, which also covers the
            // follow-system case.
            int currentNightMode = getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
            switch (currentNightMode) {
                case android.content.res.Configuration.UI_MODE_NIGHT_YES:
                    isDarkTheme = true;
                    break;
                case android.content.res.Configuration.UI_MODE_NIGHT_NO:
                    isDarkTheme = false;
                    break;
            }
        }
        // Each created activity replaces the shared context with itself.
        AppContext.setContext(this);
        // Theme colors are applied only after isDarkTheme has its final value.
        AppUtils.setThemeColor(isDarkTheme);
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        AppUtils.updateSystemUi(this, null);
    }

    @Override
    protected void onPause() {
        // The banner is paused before the superclass pause and resumed after the superclass
        // resume.
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.updateSystemUi(this, null);

        // The license is checked on every resume, not only at creation.
        if (!Encoder.checkLicense(this)) {
            AppUtils.showOldVersionDialog(this, false);
        }

        // The listener is set again on each resume and reapplies the system UI whenever its
        // visibility changes.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this::onSystemUiVisibilityChange);
        if (adView != null) {
            adView.resume();
        }
    }

    private void onSystemUiVisibilityChange(int visibility) {
        AppUtils.updateSystemUi(this, null);
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            // The banner is destroyed before the superclass teardown runs.
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            AppUtils.updateSystemUi(this, null);
    }
}
