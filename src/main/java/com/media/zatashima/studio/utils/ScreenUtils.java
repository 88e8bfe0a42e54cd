/*
 * Screen-measurement helpers for layout and ad sizing: dp-to-pixel conversion, window width and
 * height, status bar height, and AdMob banner sizes derived from resource values. The width,
 * height and banner methods cast the Context to Activity. getScreenWidth and getScreenHeight do so
 * without a catch, while the banner and dp-width methods fall back on failure.
 */
package com.media.zatashima.studio.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.AdSize;
import com.media.zatashima.studio.R;

import java.lang.reflect.Field;

public class ScreenUtils {

    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to nearest, so 10 dp at density 2.75 gives 27.5 + 0.5, truncated to
        // 28.
        return (int) (dp * density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * Width is the screen width in dp, and height comes from R.integer.ads_size. On any failure it
     * falls back to AdSize.FULL_BANNER or AdSize.BANNER, with 6 or 4 added to the height.
     */
    public static AdSize getBannerSize(Context context) {
        AppUtils.logDebug("TAG123456", "getBannerSize");
        // Read before anything else can fail, so the fallback matches the device; if reading it
        // throws, the phone-sized BANNER is used.
        boolean isTablet = false;
        try {
            isTablet = context.getResources().getBoolean(R.bool.isTablet);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            float density = displayMetrics.density;
            // Converts pixels to dp with truncation: 1080 px at density 2.75 is 392.7, so 392.
            int adWidth = (int) (displayMetrics.widthPixels / density);
            return new AdSize(adWidth, context.getResources().getInteger(R.integer.ads_size));
        } catch (Exception e) {
            AppUtils.logException(e);
            // BANNER is 320x50 and FULL_BANNER 468x60, giving 320x54 or 468x66.
            AdSize adSize = isTablet ? AdSize.FULL_BANNER : AdSize.BANNER;
            int bannerHeight = adSize.getHeight() + (isTablet ? 6 : 4);
            return new AdSize(adSize.getWidth(), bannerHeight);
        }
    }

    public static AdSize getBigBannerSize(Context context, AdSize adSize) {
        AppUtils.logDebug("TAG123456", "getBigBannerSize");
        boolean isTablet = false;
        try {
            isTablet = context.getResources().getBoolean(R.bool.isTablet);

            // Takes 90 percent of the given height, rounded, so 250 becomes 225; if that is not
            // above R.integer.ads_size, the full height is kept.
            int bannerHeight = (int) (0.9f * adSize.getHeight() + 0.5f);
            //avoid too small banner ad
            if(bannerHeight <= context.getResources().getInteger(R.integer.ads_size)) {
                bannerHeight = adSize.getHeight();
            }
            bannerHeight = bannerHeight +
                    context.getResources().getInteger(R.integer.ads_margin_top) +
                    context.getResources().getInteger(R.integer.ads_margin_bottom);
            // An odd total is raised to the next even value, so 231 becomes 232.
            if(bannerHeight % 2 != 0) {
                bannerHeight = bannerHeight + 1;
            }
            return new AdSize(adSize.getWidth(), bannerHeight);
        } catch (Exception e) {
            AppUtils.logException(e);
            // This is the same fallback as getBannerSize, so the adSize argument is ignored when
            // resources cannot be read.
            AdSize adS = isTablet ? AdSize.FULL_BANNER : AdSize.BANNER;
            int bannerHeight = adS.getHeight() + (isTablet ? 6 : 4);
            return new AdSize(adS.getWidth(), bannerHeight);
        }
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Subtracts the status bar height, or nothing when that lookup returns 0.
        return displayMetrics.heightPixels - getStatusBarHeight(context);
    }

    public static int getScreenWidthDp(Context context) {
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            float density = displayMetrics.density;
            return (int) (displayMetrics.widthPixels / density);
        } catch (Exception e) {
            AppUtils.logException(e);
            // 0 also results when the Context is not an Activity.
            return 0;
        }
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        try {
            int resourceId;
            // Reads the platform's internal status_bar_height dimension id by reflection. The
            // field is static, so the created instance only satisfies Field.get. Any failure
            // leaves the result at 0.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            resourceId = Integer.parseInt(field.get(obj).toString());
            result = context.getResources().getDimensionPixelSize(resourceId);
        } catch (Exception e1) {
            AppUtils.logException(e1);
        }
        return result;
    }
}
