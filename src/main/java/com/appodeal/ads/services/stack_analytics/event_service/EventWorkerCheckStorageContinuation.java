/*
 * Runs the storage check of EventWorker as a two-argument suspend lambda whose first argument is
 * used only for a cast. create makes a fresh instance bound to the same worker, invoke builds it
 * and runs it straight away, and invokeSuspend calls check on the worker's event store after
 * rethrowing any failure it was resumed with.
 */
package com.appodeal.ads.services.stack_analytics.event_service;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.i0;

@DebugMetadata(c = "com.appodeal.ads.services.stack_analytics.event_service.EventWorker$checkStorage$1", f = "EventWorker.kt", l = {}, m = "invokeSuspend")
public final class EventWorkerCheckStorageContinuation extends SuspendLambda implements Function2 {
    
    public final EventWorker worker;
    
    public EventWorkerCheckStorageContinuation(EventWorker eventWorker, Continuation<? super EventWorkerCheckStorageContinuation> continuation) {
        super(2, (Continuation) continuation);
        this.worker = eventWorker;
    }
    
    @Override
    public final Continuation<Unit> create(Object obj, Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new EventWorkerCheckStorageContinuation(this.worker, (Continuation) continuation);
    }
    
    @Override
    public final Object invoke(Object scope, Object continuation) {
        // The cast of scope to i0 throws ClassCastException for any other type even though the
        // value is then ignored.
        return ((EventWorkerCheckStorageContinuation) (Object) create((i0) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }
    
    @Override
    public final Object invokeSuspend(Object obj) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        ResultKt.throwOnFailure(obj);
        EventWorker.getEventStore(this.worker).check();
        return Unit.INSTANCE;
    }
}
