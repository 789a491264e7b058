/*
 * Lets the dashboard push session data and tooltip keys to each page.
 */
package com.garvelor.moneyrace2.library.dashboard;

public interface DashboardCallback {
    void showData(DashboardData sessionData);
    void onDataUpdated(DashboardData sessionData);
    Boolean handleTooltip (String key);
    int getPageId ();
}
