/*
 * Extends the page contract with getting and setting a MultiplayerGamesFragment content state.
 */
package com.garvelor.moneyrace2.library.dashboard;

public interface DashboardPanelCallback extends DashboardCallback {
    MultiplayerGamesFragment.ContentState getContentState ();
    void setContentState (MultiplayerGamesFragment.ContentState state);
}
