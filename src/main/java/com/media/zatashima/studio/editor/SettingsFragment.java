/*
 * Builds the app's settings screen from the R.xml.prefer resource. For each setting it writes a
 * default into the default SharedPreferences when no value is stored, and shows the current value
 * as the preference summary. Clicking a preference opens a dialog or action whose callback stores
 * the new value and refreshes that summary. List settings keep a pair of parallel lists: display
 * names and the alias strings that are stored. A summary is found by looking up the stored alias's
 * index in the alias list and reading the name at that index. Language, theme, hide-navigation and
 * reset changes end the host activity with a result extra the caller can check.
 */
package com.media.zatashima.studio.editor;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.media.zatashima.studio.FileChooserActivity;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.SettingActivity;
import com.media.zatashima.studio.controller.ExportDialogs;
import com.media.zatashima.studio.utils.AppUtils;

import java.util.Arrays;
import java.util.List;

public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * Sent with startActivityForResult in openFileChooser; onActivityResult only acts on results
     * that carry this code.
     */
    private static final int REQUEST_CHOOSE_SAVE_DIRECTORY = 13398;

    /**
     * One editor, created in onCreatePreferences, is shared by every save and reset handler. Some
     * paths use apply (asynchronous) and others commit (synchronous); both act on this same
     * editor.
     */
    private SharedPreferences.Editor preferencesEditor;
    private ExportDialogs dialogController;

    private SwitchPreferenceCompat compressPreference;
    /**
     * Declared as TwoStatePreference so resetSettings can call setChecked. It is set to null in
     * onCreatePreferences when the switch is removed, so every later use is null-checked.
     */
    private TwoStatePreference hideNavigationPreference;
    private SwitchPreferenceCompat notificationPreference;
    private Preference languagePreference;
    private Preference themePreference;
    private Preference resolutionPreference;
    private Preference backgroundPreference;
    private Preference backgroundVideoPreference;
    private Preference framePreference;
    private Preference savePathPreference;


    /**
     * Each names/aliases pair is index-aligned: names.get(i) is the label for the stored value
     * aliases.get(i). A stored value must appear in its alias list; otherwise indexOf gives -1 and
     * the get call throws.
     */
    private List<String> languageNames;
    private List<String> languageAliases;
    private List<String> themeNames;
    private List<String> themeAliases;
    private List<String> backgroundNames;
    private List<String> backgroundAliases;
    private List<String> backgroundVideoNames;
    private List<String> backgroundVideoAliases;
    private List<String> resolutionNames;
    private List<String> resolutionAliases;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // getListView is the RecyclerView that PreferenceFragmentCompat creates, so it only
            // exists once the view is created. Failures here are logged rather than thrown, so the
            // screen still shows.
            final RecyclerView recyclerView = getListView();
            if (recyclerView != null) {
                // turn off scroll bar
                recyclerView.setVerticalScrollBarEnabled(false);

                // On every scroll, the host toolbar is told whether the list can still scroll up.
                // canScrollVertically(-1) is false only at the very top. If the host is not a
                // SettingActivity, the cast fails and is logged on each scroll.
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        try {
                            ((SettingActivity) SettingsFragment.this.getActivity()).updateToolbarStyle
                                    (recyclerView.canScrollVertically(-1));
                        } catch (Exception e) {
                            AppUtils.logException(e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    private void doShareApp() {
        AppUtils.shareApp(getActivity());
    }

    /**
     * Has the DialogInterface.OnClickListener shape so showPrivacyPolicy can pass it as the
     * confirm handler. It dismisses the dialog before opening the policy page.
     */
    private void openPrivacyPolicy(DialogInterface dialog, int which) {
        dialog.dismiss();
        AppUtils.openUrl(getActivity(), "https://policy.example/privacy");
    }


    /**
     * Ends the settings activity with RESULT_OK and "update_key" set to true. Used after language
     * and hide-navigation changes.
     */
    public void finishWithUpdate() {
        Intent intent = new Intent();
        intent.putExtra("update_key", true);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Same as finishWithUpdate, but the extra is "update_theme_key", so the caller can tell a
     * theme change from other updates.
     */
    public void finishWithThemeUpdate() {
        Intent intent = new Intent();
        intent.putExtra("update_theme_key", true);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();

    }

    /**
     * Returning true accepts the change, so the switch stores its new value. The activity is
     * finished right away so the caller can react to the navigation setting.
     */
    private boolean onHideNavigationChanged(Preference p, Object o) {
        finishWithUpdate();
        return true;
    }


    /**
     * Only turning notifications off does anything here: it cancels the alarm. AlarmManager.cancel
     * only matches a PendingIntent equal to the scheduled one, so getNotificationIntent must build
     * it the same way. Turning them on schedules nothing in this method.
     */
    private boolean onNotificationChanged(Preference p, Object o) {
        if (o instanceof Boolean) {
            boolean update = (boolean) o;

            if (!update) {
                PendingIntent pendingIntent = AppUtils.getNotificationIntent(getActivity());

                AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);

            }
        }
        return true;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must run first: every findPreference below looks up keys defined in this XML.
        setPreferencesFromResource(R.xml.prefer, rootKey);
        dialogController = new ExportDialogs(getActivity());

        // The editor and dialogController set here are used by all the click handlers, so these
        // handlers only work after this method has run.
        SharedPreferences sharePrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferencesEditor = sharePrefs.edit();

        // look up preferences
        Preference proPreference = findPreference("setting_pro");
        framePreference = findPreference("setting_frame");
        // These casts assume the XML declares these keys as SwitchPreferenceCompat. A key that is
        // missing gives null, and the null checks below skip it.
        compressPreference = (SwitchPreferenceCompat) findPreference("setting_compress_v2");

        hideNavigationPreference = (SwitchPreferenceCompat) findPreference("hide_navigation_v2");
        if (hideNavigationPreference != null) {
            hideNavigationPreference.setOnPreferenceChangeListener(this::onHideNavigationChanged);
        }


        notificationPreference = (SwitchPreferenceCompat) findPreference("setting_notification");
        if (notificationPreference != null) {
            notificationPreference.setOnPreferenceChangeListener(this::onNotificationChanged);
        }


        // Despite its name, this is true when the device has no navigation bar, or on versions
        // before KitKat. In that case the hide-navigation switch is not useful, so it is removed.
        final boolean isShowNavigationBar;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            isShowNavigationBar = !AppUtils.hasNavigationBar(getActivity().getWindowManager());
        } else {
            isShowNavigationBar = true;
        }

        PreferenceCategory categoryPreference = (PreferenceCategory) findPreference("category_others");
        if (categoryPreference != null) {

            if (isShowNavigationBar) {
                if (hideNavigationPreference != null) {
                    categoryPreference.removePreference(hideNavigationPreference);
                }
                // Nulling the field makes resetSettings skip this switch.
                hideNavigationPreference = null;
            }

            // Pro users do not see the pro entry. Nulling it stops the click listener below from
            // being attached.
            if (AppUtils.isPro) {
                categoryPreference.removePreference(proPreference);
                proPreference = null;
            }
        }


        // hide theme
        themePreference = findPreference("setting_theme");
        PreferenceCategory commonCategory = (PreferenceCategory) findPreference("category_common");
        // Without dark-mode support, the theme entry is removed and nulled, so the theme block
        // below and resetSettings skip it.
        if (!AppUtils.supportsDarkMode() && commonCategory != null) {
            if (themePreference != null) {
                commonCategory.removePreference(themePreference);
                themePreference = null;
            }
        }

        if (proPreference != null) {
            proPreference.setOnPreferenceClickListener(
                    (p) -> showAboutDialog(p));
        }


        languagePreference = findPreference("setting_language");
        if (languagePreference != null) {
            String language = sharePrefs.getString("setting_language", null);

            // On first run the language defaults to "en" and is stored asynchronously with apply.
            if (language == null) {
                language = "en";
                preferencesEditor.putString("setting_language", language);
                preferencesEditor.apply();
            }


            languageNames = Arrays.asList(getResources().getStringArray(R.array.Language));
            languageAliases = Arrays.asList(getResources().getStringArray(R.array.languageAlias));
            // Example: if "en" is at index 0 of languageAliases, the summary becomes
            // languageNames.get(0).
            String languageName = languageNames.get(languageAliases.indexOf(language));
            languagePreference.setSummary(languageName);

            languagePreference.setOnPreferenceClickListener(
                    (p) -> showLanguageDialog(sharePrefs, p));
        }


        if (themePreference != null) {
            String theme = sharePrefs.getString("setting_theme", null);
            themePreference = findPreference("setting_theme");

            // An unset theme defaults to alias "0" before its display name is looked up.
            if (theme == null) {
                theme = "0";
                preferencesEditor.putString("setting_theme", theme);
                preferencesEditor.apply();
            }

            themeNames = Arrays.asList(getResources().getStringArray(R.array.theme));
            themeAliases = Arrays.asList(getResources().getStringArray(R.array.themeAlias));
            String themeName = themeNames.get(themeAliases.indexOf(theme));
            themePreference.setSummary(themeName);

            themePreference.setOnPreferenceClickListener(
                    (p) -> showThemeDialog(sharePrefs, p));
        }

        if (framePreference != null) {
            // The frame count defaults to 200 and is written back every time, so the key always
            // exists once this screen has opened.
            int frameCount = sharePrefs
                    .getInt("setting_frame", 200);

            preferencesEditor.putInt("setting_frame", frameCount);
            preferencesEditor.apply();

            // R.string.no_of_frame is a format string; the count is passed to it as a String.
            framePreference.setSummary(getString
                    (R.string.no_of_frame, String.valueOf(frameCount)));

            framePreference.setOnPreferenceClickListener(
                    (p) -> showFrameCountDialog(sharePrefs, p));

        }

        // Unlike the blocks above, the background, video background, resolution and save-path
        // blocks have no null check. Their keys must exist in the XML.
        String backgroundColor = sharePrefs.getString("setting_background", null);
        backgroundPreference = findPreference("setting_background");

        // The defaults from here down use commit, so each is written before the next step runs.
        if (backgroundColor == null) {
            backgroundColor = "1";
            preferencesEditor.putString("setting_background", backgroundColor);
            preferencesEditor.commit();
        }

        backgroundNames = Arrays.asList(getResources().getStringArray(R.array.background));
        backgroundAliases = Arrays.asList
                (getResources().getStringArray(R.array.backgroundAlias));
        String backgroundName = backgroundNames.get(backgroundAliases.indexOf(backgroundColor));
        backgroundPreference.setSummary(backgroundName);

        backgroundPreference.setOnPreferenceClickListener(
                (p) -> showBackgroundDialog(sharePrefs, p)
        );

        String backgroundVColor = sharePrefs.getString("setting_background_video", null);
        backgroundVideoPreference = findPreference("setting_background_video");

        if (backgroundVColor == null) {
            // Video background defaults to "2", while the still background above defaults to "1".
            backgroundVColor = "2";
            preferencesEditor.putString("setting_background_video", backgroundVColor);
            preferencesEditor.commit();
        }

        backgroundVideoNames = Arrays.asList(getResources().getStringArray(R.array.background_v));
        backgroundVideoAliases = Arrays.asList
                (getResources().getStringArray(R.array.backgroundVAlias));
        String backgroundVName = backgroundVideoNames.get(backgroundVideoAliases.indexOf(backgroundVColor));
        backgroundVideoPreference.setSummary(backgroundVName);

        backgroundVideoPreference.setOnPreferenceClickListener(
                (p) -> showBackgroundVideoDialog(sharePrefs, p)
        );


        String resolution = sharePrefs.getString("setting_resolutions", null);
        resolutionPreference = findPreference("setting_resolutions");

        if (resolution == null) {
            // Resolution defaults to "500". resetSettings restores the same value.
            resolution = "500";
            preferencesEditor.putString("setting_resolutions", resolution);
            preferencesEditor.commit();
        }

        resolutionNames = Arrays.asList(getResources().getStringArray(R.array.resolution));
        resolutionAliases = Arrays.asList(getResources().getStringArray(R.array.resolutionAlias));
        String backVName = resolutionNames.get(resolutionAliases.indexOf(resolution));
        resolutionPreference.setSummary(backVName);

        resolutionPreference.setOnPreferenceClickListener(
                (p) -> showResolutionDialog(sharePrefs, p)
        );


        savePathPreference = findPreference("setting_save_path");
        String savePath = sharePrefs.getString("setting_save_path", null);
        // With no stored path, AppUtils.savePath is both stored and shown, so the summary always
        // holds a path. openFileChooser sends that summary.
        if (savePath == null) {
            savePath = AppUtils.savePath;

            // default save directory
            preferencesEditor.putString("setting_save_path", savePath);
            preferencesEditor.commit();
        }

        savePathPreference.setSummary(savePath);
        savePathPreference.setOnPreferenceClickListener(
                (p) -> chooseSavePath(p)
        );


        Preference resetPreference = findPreference("setting_reset");

        if (resetPreference != null) {
            resetPreference.setOnPreferenceClickListener(
                    (p) -> resetSettings(p));
        }

        Preference versionPreference = findPreference("setting_ver");
        if (versionPreference != null) {
            // The version title is built from a format string resource and a fixed literal.
            String subtitle = getResources().getString(R.string.subtitle_format_for_version_number, "1.6.688_J");
            versionPreference.setTitle(subtitle);
        }

        Preference sendFeedbackPreference = findPreference("setting_send_feedback");
        if (sendFeedbackPreference != null) {
            sendFeedbackPreference.setOnPreferenceClickListener(
                    (p) -> sendFeedback(p));
        }

        Preference sharePreference = findPreference("setting_share");
        if (sharePreference != null) {
            sharePreference.setOnPreferenceClickListener(
                    (p) -> shareApp(p));
        }

        Preference privacyPreference = findPreference("setting_privacy_policy");
        if (privacyPreference != null) {
            privacyPreference.setOnPreferenceClickListener(
                    (p) -> showPrivacyPolicy(p));
        }


    }

    /**
     * OptionDialogFragment gets a callback, a title, the parallel name and alias lists, and the
     * current alias. From the callback used here, it calls back with (name, alias). Showing it
     * through the child fragment manager ties the dialog to this fragment.
     */
    private boolean showLanguageDialog(SharedPreferences pref, Preference p) {
        String language = pref.getString("setting_language", "en");
        OptionDialogFragment dialogFragment = new OptionDialogFragment((s1, s2) -> saveLanguage(s1, s2), R.string.setting_language,
                languageNames, languageAliases, language);

        dialogFragment.show(getChildFragmentManager(), null);
        return true;
    }

    private boolean showPrivacyPolicy(Preference p) {

        // buildConfirmDialog returns a builder. Confirming opens the policy page through
        // openPrivacyPolicy; the negative action only dismisses.
        AlertDialog dialog = dialogController
                .buildConfirmDialog(getString(R.string.privacy_policy_question),
                        SettingsFragment.this::openPrivacyPolicy, (d, w) -> d.dismiss()).create();

        AppUtils.styleDialog(getActivity(), dialog);
        return true;
    }

    /**
     * When the host is SettingActivity the share goes through its showInterstitialThen. Otherwise it runs
     * directly.
     */
    private boolean shareApp(Preference p) {
        // Sharing is wrapped in a Runnable so SettingActivity can run it later, after its
        // interstitial step.
        final Runnable action = () -> doShareApp();

        if (getActivity() instanceof SettingActivity) {
            SettingActivity activity = (SettingActivity) getActivity();
            activity.showInterstitialThen(action);
        } else {
            action.run();
        }

        return true;
    }

    private boolean sendFeedback(Preference p) {
        // The feedback call always passes false as its pro flag.
        final boolean isPro = false;
        AppUtils.sendFeedback(getActivity(), isPro);
        return true;
    }

    private boolean showAboutDialog(Preference p) {
        dialogController.showProDialog(getActivity());
        return true;
    }

    /**
     * Restores the same defaults that onCreatePreferences writes on first run: save path, "500", "1", "2", "0",
     * "en" and 200 frames. It then finishes with "reset_setting_key". Nullable preferences are
     * checked first because they may have been removed in onCreatePreferences.
     */
    private boolean resetSettings(Preference p) {
        // The save path is reset first and is not null-checked, since onCreatePreferences does not
        // remove that preference.
        preferencesEditor.putString("setting_save_path", AppUtils.savePath);
        savePathPreference.setSummary(AppUtils.savePath);
        preferencesEditor.commit();

        if (resolutionPreference != null) {
            preferencesEditor.putString("setting_resolutions", "500");
            resolutionPreference.setSummary(resolutionNames.get(resolutionAliases.indexOf("500")));
            preferencesEditor.commit();
        }


        // The background, video background and language resets have no null check, because
        // onCreatePreferences never removes those preferences.
        preferencesEditor.putString("setting_background", "1");
        backgroundPreference.setSummary(backgroundNames.get(backgroundAliases.indexOf("1")));
        preferencesEditor.commit();


        preferencesEditor.putString("setting_background_video", "2");
        backgroundVideoPreference.setSummary(backgroundVideoNames.get(backgroundVideoAliases.indexOf("2")));
        preferencesEditor.commit();

        if (themePreference != null) {
            preferencesEditor.putString("setting_theme", "0");
            themePreference.setSummary(themeNames.get(themeAliases.indexOf("0")));

            preferencesEditor.commit();
        }

        preferencesEditor.putString("setting_language", "en");
        languagePreference.setSummary(languageNames.get(languageAliases.indexOf("en")));
        preferencesEditor.commit();


        if (framePreference != null) {
            framePreference.setSummary(getString
                    (R.string.no_of_frame, String.valueOf(200)));
            preferencesEditor.putInt("setting_frame", 200);
            preferencesEditor.commit();
        }

        // setChecked stores the value directly and does not call the change listeners. So neither
        // onNotificationChanged nor onHideNavigationChanged runs here, and no alarm is cancelled.
        compressPreference.setChecked(true);

        if (hideNavigationPreference != null) {
            hideNavigationPreference.setChecked(false);
        }

        notificationPreference.setChecked(true);

        // "reset_setting_key" is a different extra from the ones set by finishWithUpdate and
        // finishWithThemeUpdate, so the caller can tell a full reset apart.
        Intent intent = new Intent();
        intent.putExtra("reset_setting_key", true);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();

        return true;
    }

    /**
     * Opening the chooser follows the same showInterstitialThen routing as sharing. Unlike the other handlers
     * this one returns false.
     */
    private boolean chooseSavePath(Preference p) {
        // The chooser launch is deferred in a Runnable, just as in shareApp.
        final Runnable action = () -> openFileChooser();

        if (getActivity() instanceof SettingActivity) {
            SettingActivity activity = (SettingActivity) getActivity();
            activity.showInterstitialThen(action);
        } else {
            action.run();
        }

        // Returning false reports the click as not consumed, so the preference's own click
        // handling can still run.
        return false;
    }

    private void openFileChooser() {
        Intent startIntent = new Intent(getActivity(), FileChooserActivity.class);
        // reuse an existing chooser instance by finishing the activities above it
        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The current path is sent under "save_Path", the same key read back in onActivityResult.
        startIntent.putExtra("save_Path", savePathPreference.getSummary());

        // REQUEST_CHOOSE_SAVE_DIRECTORY ties the chooser's result to the branch in onActivityResult.
        startActivityForResult(startIntent, REQUEST_CHOOSE_SAVE_DIRECTORY);
        // The chooser slides up with R.anim.up_in, and no exit animation is used for this screen.
        getActivity().overridePendingTransition(R.anim.up_in, 0);
    }

    private boolean showBackgroundDialog(SharedPreferences pref, Preference p) {
        String background = pref.getString("setting_background", "1");
        OptionDialogFragment dialogFragment = new OptionDialogFragment((s1, s2) -> saveBackground(s1, s2), R.string.setting_background,
                backgroundNames, backgroundAliases, background);
        dialogFragment.show(getChildFragmentManager(), null);
        return true;
    }

    /**
     * Unlike the other dialogs, the fallback here is the key string itself. It only applies when
     * no resolution is stored, which onCreatePreferences prevents by writing "500".
     */
    private boolean showResolutionDialog(SharedPreferences pref, Preference p) {
        String res = pref.getString("setting_resolutions", "setting_resolutions");
        OptionDialogFragment dialogFragment = new OptionDialogFragment((s1, s2) -> saveResolution(s1, s2), R.string.picture_size_title,
                resolutionNames, resolutionAliases, res);
        dialogFragment.show(getChildFragmentManager(), null);
        return true;
    }

    private boolean showBackgroundVideoDialog(SharedPreferences pref, Preference p) {
        String value = pref.getString("setting_background_video", "2");
        OptionDialogFragment dialogFragment = new OptionDialogFragment((s1, s2) -> saveBackgroundVideo(s1, s2), R.string.setting_background,
                backgroundVideoNames, backgroundVideoAliases, value);
        dialogFragment.show(getChildFragmentManager(), null);
        return true;
    }

    /**
     * Receives the display name shown as the summary and the alias that is stored. The commit
     * writes it synchronously.
     */
    private void saveBackground(String bg, String colorCode) {
        backgroundPreference.setSummary(bg);
        preferencesEditor.putString("setting_background", colorCode);
        preferencesEditor.commit();
    }

    private void saveResolution(String resName, String res) {
        resolutionPreference.setSummary(resName);
        preferencesEditor.putString("setting_resolutions", res);
        preferencesEditor.commit();
    }


    private void saveBackgroundVideo(String bgName, String colorCode) {
        backgroundVideoPreference.setSummary(bgName);
        preferencesEditor.putString("setting_background_video", colorCode);
        preferencesEditor.commit();
    }

    /**
     * Matches NumberPicker.OnValueChangeListener, so it can be passed straight to
     * NumberPickerDialog. The picker and old value are ignored, and the count is saved with apply.
     */
    private void saveFrameCount(NumberPicker picker, int old, int frameCount) {
        framePreference.setSummary(getString
                (R.string.no_of_frame, String.valueOf(frameCount)));
        preferencesEditor.putInt("setting_frame", frameCount);
        preferencesEditor.apply();
    }

    /**
     * The picker runs from 10 to 400 and starts at the stored count (200 if none). Example: a
     * stored 150 opens at 150, and picking 300 makes the summary show 300 through saveFrameCount.
     */
    private boolean showFrameCountDialog(SharedPreferences pref, Preference p) {
        int frameCount = pref.getInt("setting_frame", 200);

        NumberPickerDialog dialogFragment = new NumberPickerDialog((picker, oldVal, newVal) -> saveFrameCount(picker, oldVal, newVal),
                10, 400, frameCount
        );

        dialogFragment.show(getChildFragmentManager(), null);
        return true;
    }

    /**
     * commit writes the language before finishWithUpdate closes the activity, so the caller can
     * read the new value on disk.
     */
    private void saveLanguage(final String name, final String language) {
        languagePreference.setSummary(name);
        preferencesEditor.putString("setting_language", language);
        preferencesEditor.commit();

        finishWithUpdate();
    }

    /**
     * apply updates the in-memory preferences at once. Code in the same process that reads
     * "setting_theme" after the activity finishes sees the new alias.
     */
    private void saveTheme(String themeName, String theme) {
        themePreference.setSummary(themeName);
        preferencesEditor.putString("setting_theme", theme);
        preferencesEditor.apply();

        finishWithThemeUpdate();
    }

    /**
     * The current theme alias, "0" if none is stored, tells the dialog which option is selected.
     */
    private boolean showThemeDialog(SharedPreferences pref, Preference p) {
        String theme = pref.getString("setting_theme", "0");
        OptionDialogFragment dialogFragment = new OptionDialogFragment((s1, s2) -> saveTheme(s1, s2), R.string.theme_title,
                themeNames, themeAliases, theme);
        dialogFragment.show(getChildFragmentManager(), null);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the chooser started with REQUEST_CHOOSE_SAVE_DIRECTORY is
        // handled. Cancelling keeps the old path.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CHOOSE_SAVE_DIRECTORY) {
            String savePath = data.getStringExtra("save_Path");

            // A result without "save_Path" changes nothing. Otherwise the path is committed and
            // shown as the summary, which the next chooser launch sends back.
            if (savePath != null) {
                preferencesEditor.putString("setting_save_path", savePath);
                preferencesEditor.commit();

                savePathPreference.setSummary(savePath);
            }
        }
    }
}
