/*
 * Handles each LogEvent that EventWorker collects, as a two-argument suspend lambda. The event
 * travels from invoke through create, which stores it in the event field of a fresh instance, and
 * invokeSuspend reads it back and passes it with the worker to EventWorker.addEvent.
 */
package com.appodeal.ads.services.stack_analytics.event_service;

import com.appodeal.ads.modules.common.internal.log.LogEvent;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

@DebugMetadata(c = "com.appodeal.ads.services.stack_analytics.event_service.EventWorker$collect$1", f = "EventWorker.kt", l = {}, m = "invokeSuspend")
public final class EventWorkerCollectContinuation extends SuspendLambda implements Function2 {
    // Set only by create, so an instance built just with the constructor has a null event.
    public Object event;
    public final EventWorker worker;
    
    public EventWorkerCollectContinuation(EventWorker eventWorker, Continuation<? super EventWorkerCollectContinuation> continuation) {
        super(2, (Continuation) continuation);
        this.worker = eventWorker;
    }
    
    @Override
    public final Continuation<Unit> create(Object obj, Continuation<?> continuation) {
        EventWorkerCollectContinuation eventWorkerCollectContinuation = new EventWorkerCollectContinuation(this.worker, (Continuation) continuation);
        eventWorkerCollectContinuation.event = obj;
        return (Continuation<Unit>) (Continuation) eventWorkerCollectContinuation;
    }
    
    @Override
    public final Object invoke(Object logEvent, Object continuation) {
        // A first argument that is not a LogEvent throws ClassCastException here, before any
        // instance is made.
        return ((EventWorkerCollectContinuation) (Object) create((LogEvent) logEvent, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }
    
    @Override
    public final Object invokeSuspend(Object obj) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        ResultKt.throwOnFailure(obj);
        // The field is typed Object because create stores its argument without a cast; this cast
        // restores the LogEvent type.
        LogEvent logEvent = (LogEvent) this.event;
        EventWorker.addEvent(this.worker, logEvent);
        return Unit.INSTANCE;
    }
}
