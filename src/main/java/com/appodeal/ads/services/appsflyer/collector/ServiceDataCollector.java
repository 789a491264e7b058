/*
 * Contract for collecting AppsFlyer attribution: as an AppsFlyerConversionListener it also
 * receives conversion callbacks, init ties it to an AppsFlyerLib instance and a context, and
 * collect takes a list with a CollectCallback.
 */
package com.appodeal.ads.services.appsflyer.collector;

import android.content.Context;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.List;

import kotlinx.coroutines.b3.j_2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ServiceDataCollector extends AppsFlyerConversionListener {
    
    @NotNull
    j_2 getAttributionFlow();

    void init(@NotNull AppsFlyerLib appsFlyerLib, @NotNull Context context);
    
    @Nullable
    Object readExternalAttributionData(@NotNull Context context, @NotNull AttributionRequest attributionRequest);
    
    void collect(@NotNull List list, @NotNull CollectCallback callback);
}
