package com.garvelor.moneyrace2.library;

import com.garvelor.moneyrace2.library.dashboard.ActivityDashboard;
import com.garvelor.moneyrace2.library.game.ActivityGame;

/**
 * App-wide static state for passing a pending game, dashboard listener, flag and offer index
 * between screens.
 */
public class GlobalState {
    public static Boolean isEnabled = false;

    public static String pendingGameKey = null;
    public static ActivityGame.GameActions pendingGameListener = null;
    public static Boolean isSkipped = false;

    public static ActivityDashboard.DashboardCallbacks pendingDashboardListener = null;
    public static void setPendingGame(String screenKey, ActivityGame.GameActions listener){
        GlobalState.pendingGameKey = screenKey;
        GlobalState.pendingGameListener = listener;
    }

    public static Boolean getPendingFlag(){
        return GlobalState.pendingFlag;
    }
    /**
     * -1 means no offer is pending.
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

    private static Boolean pendingFlag = false;
    public static void setPendingFlag(Boolean flag){
        GlobalState.pendingFlag = flag;
    }



}
