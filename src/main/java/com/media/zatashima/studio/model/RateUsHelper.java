/*
 * Decides when to prompt for a rating and runs a two-step prompt. showRateDialogIfDue checks a
 * time gap stored in the "rateus" preferences and, when the gap has passed, shows a RateDialog; a
 * yes answer there opens the rating dialog built by showRateDialog. Both methods share that
 * preferences file: the first stores the time of each prompt, and the second records an OK click,
 * which lengthens the next gap. When finishActivity is true, every path that does not lead to
 * another dialog closes the activity, so the context must then be an Activity.
 */
package com.media.zatashima.studio.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.media.zatashima.studio.R;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.editor.RateDialog;
import com.media.zatashima.studio.utils.AppUtils;

public class RateUsHelper {

    /**
     * Returns true only when the prompt is shown. On that path the context is cast to
     * StudioActivity to reach its fragment manager, so it must be one.
     */
    public static Boolean showRateDialogIfDue(final Context context, final boolean finishActivity) {
        final Context appContext = context;

        SharedPreferences pref = context.getSharedPreferences("rateus", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        float minutesFirstlaunch = 0.0F;
        // Zero when nothing is stored yet, so on the first call the elapsed time is the whole
        // current epoch time and the prompt is due.
        long dateFirstLaunch = pref.getLong("date_firstlaunch", 0);
        boolean isOkClicked = false;
        // After an OK click in showRateDialog, the base gap grows from 1.667 to 4.
        if (pref.getBoolean("okclicked", isOkClicked)) {
            minutesFirstlaunch = 4.0F;
        } else {
            minutesFirstlaunch = 1.667F;
        }

        final boolean showRateUs = pref.getBoolean("notshow", false);
        // Without ads the gap is ten times longer; for example, no OK click and no ads gives 1.667
        // × 10 = 16.67.
        if (AppUtils.showAds)
            minutesFirstlaunch *= 1;
        else
            minutesFirstlaunch *= 10;

        // The threshold is multiplied by 60*60*1000, so the gap value counts hours; 4.0 becomes
        // 14,400,000 ms.
        if (!showRateUs
                && System.currentTimeMillis() - dateFirstLaunch >= minutesFirstlaunch*60*60*1000) {
            // Storing the current time restarts the gap, so the next prompt waits a full interval
            // whatever the user answers.
            editor.putLong("date_firstlaunch", System.currentTimeMillis());
            editor.apply();

            RateDialog rateus = new RateDialog();
            rateus.setListener(new RateDialog.RateDialogListener() {
                @Override
                public void onYes() {
                    showRateDialog(appContext, finishActivity);
                }

                @Override
                public void onNo() {
                    AppUtils.sendFeedbackEmail(appContext, finishActivity);
                }

                @Override
                public void onDontShow() {
                    if (finishActivity)
                        ((Activity) appContext).finish();
                }

                @Override
                public void onLater() {
                    if (finishActivity)
                        ((Activity) appContext).finish();
                }
            });
            rateus.show(((StudioActivity) appContext).getSupportFragmentManager(),
                    null);
            return true;
        } else {
            // When nothing is shown, the activity is still closed if finishActivity is true,
            // matching the dialog paths.
            if (finishActivity) ((Activity) appContext).finish();
        }
        return false;
    }

    public static void showRateDialog(final Context context, final boolean finishActivity) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);

        @SuppressLint("InflateParams")
        View alertView = LayoutInflater.from(context).inflate(R.layout.rate_layout, null);

        alertDialogBuilder.setView(alertView);
        final SharedPreferences pref = context.getSharedPreferences("rateus", Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = pref.edit();

        // set RATE positive button
        alertDialogBuilder.setPositiveButton(context.getResources().getString(R.string.ok),
                (dialog, which) -> {
                    // An exception from saving or from opening the store is logged, and the dialog
                    // is still dismissed.
                    try {
                        int cnt = pref.getInt("NO_OF_CLICKED", 0);
                        cnt += 1;
                        edit.putInt("NO_OF_CLICKED", cnt);
                        // Setting okclicked lengthens later gaps in showRateDialogIfDue.
                        edit.putBoolean("okclicked", true);
                        edit.apply();

                        AppUtils.openPlayStore(context, context.getPackageName());

                        dialog.dismiss();
                    } catch (Exception e) {
                        AppUtils.logException(e);
                        if (dialog != null)
                            dialog.dismiss();
                    }
                });

        alertDialogBuilder.setNegativeButton(context.getResources().getString(R.string.dialog_later),
                (dialog, which) -> {
                    dialog.dismiss();
                    if (finishActivity)
                        ((Activity) context).finish();
                });

        // Because the dialog is not cancelable, only the two buttons close it; a back press cannot
        // dismiss it.
        alertDialogBuilder.setCancelable(false);
        AlertDialog alert = alertDialogBuilder.create();

        // The dialog is created here and passed to AppUtils.styleDialog.
        AppUtils.styleDialog(context, alert);
    }
}
