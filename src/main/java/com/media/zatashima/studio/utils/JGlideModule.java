/*
 * Configures Glide's caches. The disk cache is 100 MiB, named imgcache, in the app's internal
 * cache directory. The memory cache and the bitmap pool are each 1.2 times the sizes
 * MemorySizeCalculator computes for the device.
 */
package com.media.zatashima.studio.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.module.GlideModule;

public class JGlideModule implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        AppUtils.logDebug("TAG1234", "JGlideModule");
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, "imgcache", 100 * 1024 * 1024));

        MemorySizeCalculator calculator = new MemorySizeCalculator.Builder(context).build();
        int memoryCacheSize = calculator.getMemoryCacheSize();
        int bitmapPoolSize = calculator.getBitmapPoolSize();

        // The product is truncated to int, so a computed 20,000,000 bytes becomes 24,000,000.
        builder.setMemoryCache(new LruResourceCache((int) (1.2 * memoryCacheSize)));
        builder.setBitmapPool(new LruBitmapPool((int) (1.2 * bitmapPoolSize)));
    }

    /**
     * No custom components are registered, so Glide's defaults are used.
     */
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {

    }
}
