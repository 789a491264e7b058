/*
 * Lazily created singleton around Firebase Remote Config. The constructor sets the minimum fetch
 * interval and the in-app defaults, fetchConfig pulls and activates server values, and getString
 * reads the active value for a key.
 */
package com.garvelor.moneyrace2.library.remoteconfig;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.garvelor.moneyrace2.library.MyApplication;
import com.garvelor.moneyrace2.library.ResourceIds;

public class RemoteConfig {
    private static RemoteConfig instance;
    private FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();

    private RemoteConfig() {
        // Allows a fetch every 60 seconds in debug mode and otherwise every 43200 seconds, which
        // is 12 hours.
        int interval = MyApplication.debugMode ? 60 : 43200;

        FirebaseRemoteConfigSettings remoteConfigSettings
                = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(interval)
                .build();
        this.config.setConfigSettingsAsync(remoteConfigSettings);
        this.config.setDefaultsAsync(ResourceIds.firebase_remote_config_defaults);
    }

    public static RemoteConfig getInstance(){

        if(RemoteConfig.instance == null){
            RemoteConfig.instance = new RemoteConfig();
        }

        return RemoteConfig.instance;
    }

    public void fetchConfig(final FetchCallback callback){
        this.config.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(@NonNull Task<Boolean> task) {
                // Only success triggers the callback; after a failed fetch the current values stay
                // active and the caller is never told.
                if(task.isSuccessful()){
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * Returns the activated value, or the in-app default until a fetch has been activated.
     */
    public String getString(String key){
        return this.config.getString(key);
    }

}
