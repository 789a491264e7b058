/*
 * Lists thirteen binder groups and a fixed default subset of eight of them.
 */
package com.appodeal.ads.networking.binders;

import java.util.Set;

import kotlin.collections.SetsKt;

import org.jetbrains.annotations.NotNull;

public enum BinderGroup {
    
    AdRequest,
    Services,
    Adapters,
    Advertising,
    Connection,
    Location,
    User,
    Segment,
    ServicesData,
    Session,
    Sessions,
    Get,
    Base;
    
    public static final class Defaults {
        
        @NotNull
        public static Set<BinderGroup> getDefaults() {
            return DEFAULTS;
        }
    }
    
    /**
     * Enum constants are initialised before this field, so the set can refer to them; AdRequest,
     * Services, Adapters, Sessions and Get are left out of the defaults.
     */
    public static final Set<BinderGroup> DEFAULTS = SetsKt.setOf(new BinderGroup[]{
            Base,
            Advertising,
            Connection,
            Location,
            User,
            Segment,
            ServicesData,
            Session
    });
}
