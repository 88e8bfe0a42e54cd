/*
 * Application entry point that initializes the app's shared services once per process, before any
 * activity starts. These are app utilities, the mobile ads SDK, the shared context, the history
 * database, networking, a RushORM store that persists TextInfo, and remote config. It also passes
 * system memory pressure on to Glide's cache.
 */
package com.media.zatashima.studio;

import androidx.multidex.MultiDexApplication;

import co.uk.rushorm.android.AndroidInitializeConfig;
import co.uk.rushorm.core.RushCore;

import com.androidnetworking.AndroidNetworking;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.MobileAds;
import com.media.zatashima.studio.controller.RemoteConfigManager;
import com.media.zatashima.studio.historymanager.DatabaseHolder;
import com.media.zatashima.studio.model.TextInfo;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.video.utils.AppContext;

import java.util.ArrayList;
import java.util.List;

public class StudioApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.init(getApplicationContext());
        MobileAds.initialize(getApplicationContext());
        // The application context goes in first, and each activity later replaces it with itself.
        AppContext.setContext(getApplicationContext());
        DatabaseHolder.initialize(getApplicationContext());
        AndroidNetworking.initialize(getApplicationContext());

        // TextInfo is the only class registered with RushCore here, so it is the only one this
        // store persists.
        List databaseClasses = new ArrayList<>();
        databaseClasses.add(TextInfo.class);

        RushCore.initialize(new AndroidInitializeConfig(getApplicationContext(), databaseClasses));

        RemoteConfigManager.getInstance().init();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Glide.get(this).clearMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Glide frees cache in proportion to the trim level the system reports.
        Glide.get(this).trimMemory(level);
    }
}
