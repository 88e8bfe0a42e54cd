package com.media.zatashima.studio.utils;

import android.content.Context;

import c.b.a.j;
import c.b.a.r.a_2;

import com.bumptech.glide.load.engine.n.f_2;
import com.bumptech.glide.load.engine.n.g_2;
import com.bumptech.glide.load.engine.n.i;

public class JGlideModule implements a_2 {

    @Override
    public void applyOptions(Context context, j builder) {
        AppUtils.logDebug("TAG1234", "JGlideModule");
        // 100 * 1024 * 1024 is 104,857,600 bytes, stored under the name imgcache.
        builder.c(new f_2(context, "imgcache", 100 * 1024 * 1024));

        i calculator = new i(context);
        int memoryCacheSize = calculator.c();
        int bitmapPoolSize = calculator.a();

        // Both sizes are set 20% above the calculator's values. For example, 50,000,000 becomes
        // 60,000,000.
        builder.d(new g_2((int) (1.2 * memoryCacheSize)));
        builder.b(new com.bumptech.glide.load.engine.m.f_2((int) (1.2 * bitmapPoolSize)));
    }

    @Override
    public void registerComponents(Context context, c.b.a.i registry) {

    }
}
