/*
 * Holds static fields that screens set and read to hand off a pending game key and its listener, a
 * dashboard listener, foreground flags, an ad-showing flag and a one-shot offer index. No field is
 * synchronized or volatile.
 */
package com.garvelor.moneyrace2.library;

import com.garvelor.moneyrace2.library.dashboard.ActivityDashboard;
import com.garvelor.moneyrace2.library.game.ActivityGame;

/**
 * App-wide static state for passing a pending game, dashboard listener, ad-showing flag and offer
 * index between screens.
 */
public class GlobalState {
    public static Boolean gameInForeground = false;

    public static String pendingGameKey = null;
    public static ActivityGame.GameActions pendingGameListener = null;
    public static Boolean dashboardInForeground = false;

    public static ActivityDashboard.DashboardCallbacks pendingDashboardListener = null;
    /**
     * Stores the key and listener together; passing null for both clears the pending game.
     */
    public static void setPendingGame(String gameId, ActivityGame.GameActions listener){
        GlobalState.pendingGameKey = gameId;
        GlobalState.pendingGameListener = listener;
    }

    public static Boolean isAdShowing(){
        return GlobalState.adShowing;
    }
    /**
     * -1 marks that no offer index is pending.
     */
    private static int pendingOfferIndex = -1;

    public static void setPendingOfferIndex(int offerIndex){
        GlobalState.pendingOfferIndex = offerIndex;
    }

    // Returns the stored index and resets it to -1
    public static int consumePendingOfferIndex(){
        int index = GlobalState.pendingOfferIndex;
        GlobalState.pendingOfferIndex =-1;
        return index;
    }

    private static Boolean adShowing = false;
    public static void setAdShowing(Boolean showing){
        GlobalState.adShowing = showing;
    }



}
