/*
 * Shows a modal loading dialog with a rotating progress indicator, an optional message and an
 * optional banner ad. The constructor builds the AlertDialog right away. The setters only store
 * settings, which show() applies after it inflates the layout, so they must be called before
 * show(). The showing flag is set by show() and cleared by dismiss() and by the dismiss listener.
 */
package com.media.zatashima.studio.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.utils.AppUtils;

public class LoadingDialog {

    private final Context context;
    /**
     * Given in dp here; setupDialog converts it to pixels once, so 68 becomes 204 px at density 3.
     */
    private int size = 68;
    private int colorTop = -1;
    private int colorBottom = -1;
    private int width = 6;
    /**
     * Null until show() inflates the layout, so updateMessage does nothing before the first
     * show().
     */
    private TextView messageView;
    private int shadowOffset = 2;
    private String message = null;
    private Dialog dialog;
    private boolean showing = false;
    private AdView adView;


    public LoadingDialog(Context context){
        this.context = context;
        setupDialog(false);
    }

    public LoadingDialog(Context context, boolean forVideo) {
        this.context = context;
        setupDialog(forVideo);
    }

    private void setupDialog(boolean forVideo) {

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Rounds to the nearest pixel; 68 dp at density 2.625 gives 178.5 + 0.5, truncated to 179.
        size = (int) ((size) * metrics.density + 0.5f);

        int theme = forVideo ?
                R.style.TransparentAppCompatAlertDialogStyle :
                R.style.AppCompatProgressDialogStyle;

        AlertDialog alertDialog = new AlertDialog.Builder(context, theme).create();
        // The transparent window background lets the layout's own shape show without the default
        // dialog frame.
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.setCanceledOnTouchOutside(false);
        dialog = alertDialog;

    }

    /**
     * Catches dismissals that do not go through dismiss(), such as the back button when the dialog
     * is cancelable.
     */
    private void onDialogDismiss(DialogInterface di) {
        showing = false;
    }

    public void updateMessage(String message) {

        if(messageView != null) {
            // Null and empty messages both hide the text view instead of leaving an empty gap.
            if(message != null && !message.isEmpty()) {
                messageView.setText(message);
                messageView.setVisibility(View.VISIBLE);
            }
            else {
                messageView.setVisibility(View.GONE);
            }
        }
    }

    public void dismiss() {
        if(dialog != null) {
            dialog.dismiss();
            showing = false;
        }
    }

    public boolean isShowing() {
        return showing;
    }

    public boolean isShown() {
        return isShowing();
    }

    public void close() {
        dismiss();
    }

    /**
     * Shows or hides the ad banner area of a dialog already on screen.
     */
    public void setAdsVisible(boolean visible) {
        View adContainer = dialog != null ? dialog.findViewById(R.id.adView) : null;
        if (adContainer != null) {
            adContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setCancelable(boolean cancelable) {
        if(dialog != null)
            dialog.setCancelable(cancelable);
    }

    public void setBackgroundResource(int resId) {
        // The dialog is created in every constructor, so this works before show() too.
        dialog.getWindow().setBackgroundDrawableResource(resId);
    }

    /**
     * Converts dp to pixels the same way setupDialog does; the value takes effect at the next
     * show().
     */
    public void setSize(int sizeInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        size = (int) ((sizeInDp) * metrics.density + 0.5f);
    }

    public void setColorBottom(int colorBottom) {
        this.colorBottom = colorBottom;
    }

    public void setColorTop(int colorTop) {
        this.colorTop = colorTop;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void show(boolean showAvailableNetworkAd) {

        // The window stays non-focusable while it first appears and the navigation bar styling is
        // applied, then focus is given back below.
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        dialog.show();
        AppUtils.applyNavigationBarStyle(null, dialog);

        // The content view is set after show(), so the findViewById calls below only find their
        // views from this point on.
        dialog.setContentView(R.layout.dialog_circle_progress);

        dialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        dialog.setOnDismissListener(this::onDialogDismiss);

        messageView = dialog.findViewById(R.id.progreeTextView);
        RotateLoading rotateLoading = dialog.findViewById(R.id.rotateloading);
        LinearLayout llProgress = dialog.findViewById(R.id.llProgress);
        llProgress.setLayoutParams(new LinearLayout.LayoutParams(size, size));

        rotateLoading.setWidth(width);
        rotateLoading.setColorTop(colorTop);
        rotateLoading.setColorBottom(colorBottom);
        rotateLoading.setShadowOffset(shadowOffset);

        // The text is still set even when the view is hidden, so a later updateMessage only needs
        // to change visibility.
        if(message == null || message.isEmpty()) {
            messageView.setVisibility(View.GONE);
        }
        messageView.setText(message);

        rotateLoading.start();

        showing = true;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int minimumStandard = Math.min(metrics.widthPixels, metrics.heightPixels);
        // Width is a percentage of the shorter screen side; for a 1080x2340 screen and a
        // dialog_width of 80 that gives 864 px in both orientations.
        int width = (int) (minimumStandard * (context.getResources().getInteger(R.integer.dialog_width) / 100.0f));
        dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);

        // An ad is requested only when ads are globally enabled, the caller asks for one and the
        // network is reachable.
        if (AppUtils.showAds && showAvailableNetworkAd && AppUtils.isNetworkAvailable(context)) {

            FrameLayout adViewLayout = dialog.findViewById(R.id.adView);

            adView = new AdView(context);
            float density = context.getResources().getDisplayMetrics().density;
            adView.setAdUnitId(AppUtils.getBannerAdUnitId(context, 3));
            // AdSize takes dp, so the pixel width is divided by density; 864 px at density 3 gives
            // a 288 dp wide banner.
            adView.setAdSize(new AdSize((int) (width / density), context.getResources().getInteger(R.integer.ads_size_big)));
            adViewLayout.addView(adView);

            // The banner stays hidden until it loads, so a failed request never leaves an empty
            // slot.
            adView.setVisibility(View.GONE);

            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.setAdListener(new AdListener(){

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);

                    if (adView != null){
                        adView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    adView.setVisibility(View.VISIBLE);
                }
            });
            adView.loadAd(adRequest);

            AppUtils.handleAdLoad(context, this, adView);
        }

    }
}
