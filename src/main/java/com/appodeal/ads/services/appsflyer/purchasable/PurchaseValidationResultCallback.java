/*
 * Turns the success or failure of an AppsFlyer purchase validation into a result that resumes a
 * waiting coroutine. The shared completed flag lets only the first outcome resume the
 * continuation, while the validator is told of completion after every call.
 */
package com.appodeal.ads.services.appsflyer.purchasable;

import com.appodeal.ads.modules.common.internal.service.InAppPurchaseValidationResult;
import com.appodeal.ads.service.ServiceError;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlinx.coroutines.l_2;
import kotlinx.coroutines.m_2;

import org.jetbrains.annotations.Nullable;

public final class PurchaseValidationResultCallback implements PurchaseValidationCallback {
    public final AtomicBoolean completed;
    public final l_2<InAppPurchaseValidationResult> continuation;
    public final PurchaseValidator validator;
    
    public PurchaseValidationResultCallback(AtomicBoolean atomicBoolean, m_2 continuation, PurchaseValidator purchaseValidator) {
        this.completed = atomicBoolean;
        this.continuation = continuation;
        this.validator = purchaseValidator;
    }
    
    @Override
    public void onSuccess() {
        // getAndSet(false) resumes only if the flag was still true; e.g. onSuccess then onFailure:
        // the first sees true and resumes with Success, the second sees false and skips resuming
        // but still notifies the validator.
        if (this.completed.getAndSet(false)) {
            l_2<InAppPurchaseValidationResult> continuation = this.continuation;
            InAppPurchaseValidationResult.Success success = new InAppPurchaseValidationResult.Success("trackInApp");
            kotlin.m_2.a companion = kotlin.m_2.c;
            kotlin.m_2.b(success);
            continuation.resumeWith(success);
        }
        PurchaseValidator.onValidationComplete(this.validator);
    }
    
    @Override
    public void onFailure(@Nullable String str) {
        if (this.completed.getAndSet(false)) {
            l_2<InAppPurchaseValidationResult> continuation = this.continuation;
            // A null message is passed into the error as it is.
            InAppPurchaseValidationResult.Failure failure = new InAppPurchaseValidationResult.Failure(new ServiceError.Appsflyer.PurchaseValidationError(str));
            kotlin.m_2.a companion = kotlin.m_2.c;
            kotlin.m_2.b(failure);
            continuation.resumeWith(failure);
        }
        PurchaseValidator.onValidationComplete(this.validator);
    }
}
