/*
 * Wraps the add step of EventWorker as a one-argument suspend lambda: the constructor captures the
 * worker and event map, create makes a fresh copy bound to a new continuation, and invoke builds
 * that copy and runs it. invokeSuspend wraps the map in a MapPayload and adds it to the worker's
 * event store in one step.
 */
package com.appodeal.ads.services.stack_analytics.event_service;

import java.util.Map;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;

@DebugMetadata(c = "com.appodeal.ads.services.stack_analytics.event_service.EventWorker$add$1", f = "EventWorker.kt", l = {}, m = "invokeSuspend")
public final class EventWorkerAddContinuation extends SuspendLambda implements Function1 {
    public final Map<String, Object> eventData;
    public final EventWorker worker;
    
    public EventWorkerAddContinuation(EventWorker eventWorker, Map<String, ? extends Object> map, Continuation<? super EventWorkerAddContinuation> continuation) {
        super(1, (Continuation) continuation);
        // Unchecked cast only; the map itself is kept, not a copy, until invokeSuspend wraps it.
        this.eventData = (Map<String, Object>) map;
        this.worker = eventWorker;
    }
    
    @Override
    public final Continuation<Unit> create(Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new EventWorkerAddContinuation(this.worker, this.eventData, (Continuation) continuation);
    }
    
    @Override
    public final Object invoke(Object obj) {
        return ((EventWorkerAddContinuation) (Object) create((Continuation) obj)).invokeSuspend(Unit.INSTANCE);
    }
    
    @Override
    public final Object invokeSuspend(Object obj) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Rethrows a failure result before anything is added to the store.
        ResultKt.throwOnFailure(obj);
        EventWorker.getEventStore(this.worker).add(new MapPayload(this.eventData));
        return Unit.INSTANCE;
    }
}
