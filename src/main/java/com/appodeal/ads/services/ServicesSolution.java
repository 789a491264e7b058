/*
 * Declares the services entry points as Kotlin suspend functions seen from Java: each takes a
 * Continuation as its last argument and returns Object, which is either the result or the
 * coroutine-suspended marker. It covers purchase validation, revenue tracking, custom events and
 * the pending events list, with InitCallback receiving the services to start.
 */
package com.appodeal.ads.services;

import com.appodeal.ads.PurchaseValidationState;
import com.appodeal.ads.inapp.InAppPurchase;
import com.appodeal.ads.inapp.InAppPurchaseValidateCallback;
import com.appodeal.ads.modules.common.internal.service.Service;
import com.appodeal.ads.modules.common.internal.service.ServiceOptions;
import com.appodeal.ads.revenue.RevenueInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ServicesSolution {
    
    interface InitCallback {
        
        Object initServices(@NotNull List<? extends Service<? extends ServiceOptions>> services, @NotNull Continuation<? super Unit> continuation);
    }
    
    @NotNull
    ArrayList getPendingEvents();
    
    Object validatePurchase(@NotNull InAppPurchase inAppPurchase, @Nullable InAppPurchaseValidateCallback inAppPurchaseValidateCallback, @NotNull PurchaseValidationState purchaseValidationState, @NotNull Continuation continuation);
    
    Object trackRevenue(@NotNull RevenueInfo revenueInfo, @NotNull Continuation<? super Unit> continuation);
    
    Object trackEvent(@NotNull String eventName, @Nullable Map<String, ? extends Object> map, @NotNull Continuation<? super Unit> continuation);
}
