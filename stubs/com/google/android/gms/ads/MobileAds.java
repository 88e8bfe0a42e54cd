// Stand-in for Google Mobile Ads (play-services-ads) MobileAds: no ad service is rebuilt here.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static final String ERROR_DOMAIN = "com.google.android.gms.ads";

    /** Does nothing: there is no ad service to start. */
    public static void initialize(Context context) {
    }
}
