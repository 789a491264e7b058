/*
 * Robolectric tests that run the app from the splash screen to the dashboard through AppHost, with
 * its server answering the app's requests. They check the HUD and race list a new guest sees, and
 * that tapping a race level opens the game. start waits for the dashboard activity and then,
 * separately, for its race list to fill. The list can still be empty when the activity is already
 * current.
 */
package com.garvelor.moneyrace2.library.dashboard;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.garvelor.moneyrace2.library.ActivitySplash;
import com.garvelor.moneyrace2.library.AppHost;
import com.garvelor.moneyrace2.library.R;
import com.garvelor.moneyrace2.library.StringIds;
import com.garvelor.moneyrace2.library.game.ActivityGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityDashboardTest {

    private ActivityDashboard start() {
        // Called before launch so that the server is in place for the splash screen's requests.
        AppHost.server();
        AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), ActivitySplash.class));
        ActivityDashboard d = AppHost.waitFor(ActivityDashboard.class);
        AppHost.waitUntil(() -> list(d).getCount() > 0);
        return d;
    }

    private static ListView list(ActivityDashboard d) {
        return (ListView) d.findViewById(R.id.ListViewRaceLevels);
    }

    private static String text(ActivityDashboard d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void showsHudAndRaceLevelsFromTheDashboardAnswer() {
        ActivityDashboard d = start();
        assertEquals(d.getString(StringIds.guest_name, d.data.user.name), text(d, R.id.tv_top_bar_user_name));
        // A new guest is at level 1 with all 10 of 10 spins, so the next-spin timer shows its
        // no-time text.
        assertEquals(d.getString(StringIds.level) + " 1", text(d, R.id.tv_hud_level));
        assertEquals("10 / 10", text(d, R.id.tv_hud_spins));
        assertEquals(d.getString(StringIds.timer_no_time), text(d, R.id.tv_hud_time_next_spin));
        // Level 1 yields exactly one race level row.
        assertEquals(1, list(d).getCount());
        assertEquals(d.getString(StringIds.race_level_1_name), ((DashboardData.RaceLevel) list(d).getItemAtPosition(0)).name);
    }

    @Test
    public void tappingARaceLevelOpensTheGame() {
        ActivityDashboard d = start();
        ListView l = list(d);
        // Clicks position 0 using a row made by the adapter; the only check is that the game
        // activity then appears.
        l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
        AppHost.waitFor(ActivityGame.class);
    }
}
