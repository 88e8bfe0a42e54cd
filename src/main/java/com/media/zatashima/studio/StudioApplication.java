package com.media.zatashima.studio;

import b.o.b_2;

import c.a.a_2;
import c.b.a.i;

import com.google.android.gms.ads.n;
import com.media.zatashima.studio.controller.RemoteConfigManager;
import com.media.zatashima.studio.historymanager.DatabaseHolder;
import com.media.zatashima.studio.model.TextInfo;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.video.m.AppContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs once per process, before any activity or receiver is created.
 */
public class StudioApplication extends b_2 {

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.init(getApplicationContext());
        n.a(getApplicationContext());
        AppContext.setContext(getApplicationContext());
        DatabaseHolder.initialize(getApplicationContext());
        a_2.c(getApplicationContext());

        // TextInfo is the only class handed to the ORM here.
        List databaseClasses = new ArrayList<>();
        databaseClasses.add(TextInfo.class);

        co.uk.rushorm.core.n.z(new co.uk.rushorm.android.a_2(getApplicationContext(), databaseClasses));

        RemoteConfigManager.getInstance().init();
    }

    /**
     * Both memory callbacks are forwarded, with the trim level passed through unchanged.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        i.i(this).h();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        i.i(this).t(level);
    }
}
