/*
 * Limits core config downloads to one per eight hours. refresh calls back at once while the last
 * recorded load is recent; otherwise it fetches, stores and reloads the config through SaveManager
 * before calling back.
 */
package com.garvelor.moneyrace2.library.sync;

import com.garvelor.moneyrace2.library.MoneyRaceApi;
import com.garvelor.moneyrace2.library.MyApplication;

import java.util.Date;

public class SyncThrottle {
    /**
     * 1000 × 60 × 60 × 8 = 28,800,000 ms, which is eight hours.
     */
    private final Long maxAgeMillis = 1000L * 60 * 60 * 8;

    private static SyncThrottle instance;
    private SyncThrottle(){}

    private Boolean isStale(){

        Long lastSync = MyApplication.getInstance().getStorage().getCoreConfigLoadedTime();
        Date date = new Date(lastSync);

        Date now = new Date();
        // Stale only when strictly more than eight hours have passed: a load 9 hours ago is stale,
        // one exactly 8 hours ago is not.
        return now.getTime() - date.getTime() > this.maxAgeMillis;
    }

    private void recordSyncTime(){
        Date now = new Date();
        MyApplication.getInstance().getStorage().setLastCoreConfigLoadedTime(now.getTime());
    }

    public static SyncThrottle getInstance()
    {
        if(SyncThrottle.instance == null){
            SyncThrottle.instance = new SyncThrottle();
        }
        return SyncThrottle.instance;
    }

    public void refresh(final SuccessCallback callback){

        if(!this.isStale()){
            callback.onSuccess();
            return;
        }

        MoneyRaceApi.getCoreConfig(new MoneyRaceApi.ApiCallback() {
            @Override
            public void onResult(String json) {
                // An empty response goes to onFailure, which does nothing, so the callback never
                // runs and no time is recorded, and the next refresh fetches again.
                if (json.isEmpty()) { onFailure(); return; }
                SyncThrottle.this.recordSyncTime();

                MyApplication.getInstance().getStorage().setCoreConfigJson(json);
                SaveManager.getInstance().load();

                callback.onSuccess();
            }

            public void onFailure() {
            }
        });
    }
}
