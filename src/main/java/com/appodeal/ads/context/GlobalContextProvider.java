/*
 * Exposes the app context and activity state through ContextProvider by delegating every call to
 * one AppContextSource taken from AppContextHolder when the object is built. INSTANCE is the
 * shared copy; any other instance made with the public constructor reads the holder again at that
 * moment.
 */
package com.appodeal.ads.context;

import android.app.Activity;
import android.content.Context;

import com.appodeal.ads.modules.common.internal.context.ActivityProvider;
import com.appodeal.ads.modules.common.internal.context.ContextProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GlobalContextProvider implements ContextProvider {
    
    public final static GlobalContextProvider INSTANCE = new GlobalContextProvider();
    
    public final AppContextSource source;
    
    public GlobalContextProvider() {
        source = AppContextHolder.getSource();
    }
    
    @Nullable
    @Override
    public Context getApplicationContextOrNull() {
        // Reads the field directly so it can return null, unlike getApplicationContext, which goes
        // through the source's method and is declared non-null.
        return source.applicationContext;
    }
    
    @NotNull
    @Override
    public kotlinx.coroutines.b3.b<ActivityProvider.State> getActivityFlow() {
        return source.getActivityFlow();
    }
    
    @NotNull
    @Override
    public Context getApplicationContext() {
        return source.getApplicationContext();
    }
    
    @Nullable
    @Override
    public Activity getResumedActivity() {
        return source.getResumedActivity();
    }
}
