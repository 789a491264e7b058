/*
 * Robolectric tests that feed raw dashboard JSON to DashboardData. parseState reads a full answer:
 * the user with level and race records, the running games and the latest client version.
 * buildRaceLevels then makes one entry per user level, joining each record and the game whose
 * average_level matches. applyResponse updates friends and their permission from a later answer,
 * and getGamesOfType lists games by turn start time.
 */
package com.garvelor.moneyrace2.library.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A dashboard answer: race levels from the user's records and current game, version, friends. */
@RunWith(RobolectricTestRunner.class)
public class DashboardDataTest {
    /**
     * A player entry whose user id is the format argument; its gamestate holds only
     * passive_income.
     */
    private static final String PLAYER = "{\"user\":{\"_id\":\"%s\",\"name\":\"n\"},\"gamestate\":{\"passive_income\":0}}";

    @Test
    public void readsDashboardAnswer() throws Exception {
        DashboardData data = new DashboardData(RuntimeEnvironment.getApplication());
        data.parseState("{\"time\":1,\"user\":{\"_id\":\"u1\",\"name\":\"Ann\",\"level\":3,"
                + "\"race\":[{\"stars\":3,\"record\":10},{\"stars\":2,\"record\":20}]},"
                + "\"games\":[{\"_id\":\"g1\",\"average_level\":2,\"type\":0,\"state\":2,\"how_many_players\":2,"
                + "\"whose_turn\":1,\"turn_start_time\":5,\"turn_expire_time\":9,\"players\":["
                + String.format(PLAYER, "p0") + "," + String.format(PLAYER, "u1") + "]}],"
                + "\"system\":{\"latest_client_version\":{\"version_number\":42,\"importance\":1,\"last_required\":40}}}");

        ArrayList<DashboardData.RaceLevel> levels = data.buildRaceLevels();
        // Level 3 gives three levels although race has only two records, so the third has 0 stars.
        assertEquals(3, levels.size());
        assertEquals(3, levels.get(0).stars);
        assertEquals(2, levels.get(1).stars);
        assertEquals(0, levels.get(2).stars);
        // Level 1 has no game; the game with average_level 2 is attached to the second level.
        assertNull(levels.get(0).gameId);
        assertEquals("g1", levels.get(1).gameId);
        // The player kept is the one whose id matches the user u1, although p0 comes first in the
        // list.
        assertEquals("u1", levels.get(1).player.user.getPlayerId());
        assertEquals(42, data.stats.versionNumber);
        assertEquals(40, data.stats.lastRequired);

        data.applyResponse(new JSONObject("{\"games\":[],\"friends\":[{\"_id\":\"f1\",\"name\":\"zed\"},"
                + "{\"_id\":\"f2\",\"name\":\"Amy\"}],\"friends_permission\":false}"));
        // Friends come back sorted by name, so Amy, listed second, comes before zed.
        assertEquals("Amy", data.friends.get(0).name);
        assertFalse(data.getFriendsPermission());
    }

    @Test
    public void gamesAMonthApartListNewestTurnFirst() {
        DashboardData data = new DashboardData(RuntimeEnvironment.getApplication());
        String game = "{\"_id\":\"%s\",\"average_level\":1,\"type\":1,\"state\":2,\"how_many_players\":1,\"whose_turn\":0,"
                + "\"turn_start_time\":%d,\"turn_expire_time\":9,\"players\":[" + String.format(PLAYER, "p0") + "]}";
        // 3000000000 is above Integer.MAX_VALUE (2147483647), so the start times must be kept as
        // long; counted in milliseconds the gap is about 35 days.
        data.parseState("{\"time\":1,\"user\":{\"_id\":\"u1\",\"name\":\"Ann\"},\"games\":["
                + String.format(game, "old", 0L) + "," + String.format(game, "new", 3000000000L) + "]}");
        // The game with the later turn start comes first.
        assertEquals("new", data.getGamesOfType(0).get(0).id);
    }
}
