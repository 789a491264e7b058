/*
 * Runs as a coroutine body that reads attribution data and an attribution value through
 * AppsFlyerDataReader and passes each to ServiceDataCollectorImpl. create copies the context and
 * collector into a fresh instance, invoke builds that copy and runs it at once, and invokeSuspend
 * does all the work in a single pass with no suspension point in its body.
 */
package com.appodeal.ads.services.appsflyer.collector;

import android.content.Context;

import java.util.Map;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.m_2;

import kotlinx.coroutines.i0;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@DebugMetadata(c = "com.appodeal.ads.services.appsflyer.collector.ServiceDataCollectorImpl$readExternalAttributionData$2", f = "ServiceDataCollectorImpl.kt", l = {}, m = "invokeSuspend")
public final class ReadExternalAttributionData extends SuspendLambda implements Function2 {
    public final Context context;
    public final ServiceDataCollectorImpl collector;
    
    public ReadExternalAttributionData(Context context, ServiceDataCollectorImpl serviceDataCollectorImpl, Continuation<? super ReadExternalAttributionData> continuation) {
        super(2, (Continuation) continuation);
        this.context = context;
        this.collector = serviceDataCollectorImpl;
    }
    
    @Override
    @NotNull
    public final Continuation<Unit> create(@Nullable Object obj, @NotNull Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new ReadExternalAttributionData(this.context, this.collector, (Continuation) continuation);
    }
    
    @Override
    public final Object invoke(Object scope, Object continuation) {
        // The first argument is cast to i0, so any other type throws ClassCastException before the
        // read starts.
        return ((ReadExternalAttributionData) (Object) create((i0) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }
    
    @Override
    @Nullable
    public final Object invokeSuspend(@NotNull Object obj) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Rethrows if the coroutine was resumed with a failure, so no reading happens after an
        // error.
        ResultKt.throwOnFailure(obj);
        com.appodeal.ads.services.appsflyer.util.AttributionDataSource appsFlyerDataReader = new com.appodeal.ads.services.appsflyer.util.AppsFlyerDataReader(this.context);
        Object result = appsFlyerDataReader.readAttributionData();
        if (m_2.f(result)) {
            ServiceDataCollectorImpl.handleAttributionData(this.collector, (Map) result);
        }
        result = appsFlyerDataReader.readAttributionValue();
        // Each read is checked on its own; when the first is rejected the second still runs.
        if (m_2.f(result)) {
            ServiceDataCollectorImpl.handleAttributionValue(this.collector, (String) result);
        }
        // The returned value comes from the second read only; the first read's outcome plays no
        // part in it.
        return m_2.a(result);
    }
}
