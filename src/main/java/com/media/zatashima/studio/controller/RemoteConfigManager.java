/*
 * Wraps Firebase Remote Config in a single shared instance. init sets a one-hour minimum fetch
 * interval, installs defaults from an XML resource, and starts an asynchronous fetch-and-activate
 * whose outcome is only logged. The getters return the caller's default, or 200 for the ad frame
 * count, when init has not run, init failed, or the lookup throws.
 */
package com.media.zatashima.studio.controller;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.utils.AppUtils;

public class RemoteConfigManager {
    private static final RemoteConfigManager INSTANCE = new RemoteConfigManager();
    private FirebaseRemoteConfig config;
    private final String tag =  RemoteConfigManager.class.getName();

    private RemoteConfigManager (){

    }

    public static RemoteConfigManager getInstance(){
        return INSTANCE;
    }

    private void onFetchComplete(Task<Boolean> task) {
        if (task.isSuccessful()) {
            boolean updated = task.getResult();
            AppUtils.logDebug(tag, "Config params updated: " + updated);


        } else {
            AppUtils.logDebug(tag, "Fetch failed");

        }
    }

    public long getAdFrameCount(){
        if(config==null) return 200;
        else try{
            return config.getLong("number_of_frames_to_show_ads");
        }catch (Exception e) { AppUtils.logException(e); return 200; }
    }

    public long getLong(String key, long defaultV){
        if(config==null) return defaultV;
        else try{
            return config.getLong(key);
        }catch (Exception e) { AppUtils.logException(e); return defaultV; }
    }

    public void reset(){
    }

    public void init(){

        try {
            config = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(3600)
                    .build();
            // These calls are not awaited, so reads made before the fetch completes see defaults
            // or earlier activated values.
            config.setConfigSettingsAsync(configSettings);
            config.setDefaultsAsync(R.xml.remote_config_defaults);

            config.fetchAndActivate()
                    .addOnCompleteListener( task -> onFetchComplete(task));
        }catch (Exception e){
            AppUtils.logException(e);
            // Cleared so that every getter falls back to its default.
            config = null;
        }

    }

}
