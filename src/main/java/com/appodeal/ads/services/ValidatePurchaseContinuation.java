/*
 * Holds the suspended state of ServicesSolutionImpl.validatePurchase so the call can resume: the
 * purchase and callback it needs, the last result, and the label for how far it got.
 */
package com.appodeal.ads.services;

import com.appodeal.ads.inapp.InAppPurchase;
import com.appodeal.ads.inapp.InAppPurchaseValidateCallback;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@DebugMetadata(c = "com.appodeal.ads.services.ServicesSolutionImpl", f = "ServicesSolutionImpl.kt", l = {47}, m = "validatePurchase")
public final class ValidatePurchaseContinuation extends ContinuationImpl {
    
    public InAppPurchase purchase;
    public InAppPurchaseValidateCallback callback;
    public Object result;
    public int label;
    public final ServicesSolutionImpl solution;
    
    public ValidatePurchaseContinuation(ServicesSolutionImpl servicesSolutionImpl, Continuation<? super ValidatePurchaseContinuation> continuation) {
        super((Continuation) continuation);
        this.solution = servicesSolutionImpl;
    }
    
    @Override
    @Nullable
    public final Object invokeSuspend(@NotNull Object obj) {
        this.result = obj;
        // Sets only the top bit, so label 1 becomes 0x80000001 and the lower bits still hold the
        // step reached.
        this.label |= Integer.MIN_VALUE;
        // Re-enters validatePurchase with this object as the continuation and null for the other
        // arguments, so what it needs on resume must come from the fields here.
        return this.solution.validatePurchase(null, null, null, this);
    }
}
