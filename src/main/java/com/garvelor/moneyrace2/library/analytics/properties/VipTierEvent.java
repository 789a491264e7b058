/*
 * Derives a VIP tier from the user's premium and unlimited-spins flags and reports it as the
 * user_vip_tier user property.
 */
package com.garvelor.moneyrace2.library.analytics.properties;

import android.content.Context;

import com.garvelor.moneyrace2.library.UserStore;

public class VipTierEvent extends AnalyticsEventLogger {
    UserStore user;

    /**
     * Rejects a null user up front, since every tier check reads it.
     */
    public VipTierEvent(Context context, UserStore user) throws Exception {
        super(context);

        if(user == null) {
            throw new Exception("User can not be null");
        }

        this.user = user;
    }

    public void logVipTier() {
        logEvent("user_vip_tier", vipTier());
    }

    /**
     * The three checks cover disjoint flag combinations, so their order does not matter. A user
     * with neither flag stays NOT_VIP, and premium with unlimited spins gives
     * PREMIUM_AND_LIMITLESS.
     */
    private String vipTier() {
        String tier = "NOT_VIP";

        if(isPremium()) {
            tier = "PREMIUM";
        } else if(isLimitless()) {
            tier = "LIMITLESS";
        } else if(isPremiumAndLimitless()) {
            tier = "PREMIUM_AND_LIMITLESS";
        }

        return tier;
    }

    private Boolean isLimitless() {
        return (!user.isPremium() && user.hasUnlimitedSpins());
    }

    private Boolean isPremium() {
        return (user.isPremium() && !user.hasUnlimitedSpins());
    }

    private Boolean isPremiumAndLimitless() {
        return (user.isPremium() && user.hasUnlimitedSpins());
    }
}
