/*
 * Robolectric tests that turn a dashboard answer into race-level rows and check how each row is
 * drawn. The adapter helper parses an answer for a level-3 user with DashboardData, builds the
 * levels and wraps them in a RaceLevelAdapter. RACE is a one-game answer whose %s slot appends
 * extra gamestate fields. Most rows are read straight from getView. The bar-width case lays rows
 * out in a ListView, because it compares laid-out widths.
 */
package com.garvelor.moneyrace2.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garvelor.moneyrace2.library.dashboard.DashboardData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Race levels from a dashboard answer: the level of the running race shows its bar, the others are dimmed. */
@RunWith(RobolectricTestRunner.class)
public class RaceLevelAdapterTest {
    /**
     * A started and resumed plain Activity, used only to inflate rows and read strings.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /** The running race at level 2, its player's game state filled in. */
    private static final String RACE = "[{\"_id\":\"g1\",\"average_level\":2,\"type\":0,\"state\":2,"
            + "\"how_many_players\":1,\"whose_turn\":0,\"turn_start_time\":5,\"turn_expire_time\":9,\"players\":["
            + "{\"user\":{\"_id\":\"u1\",\"name\":\"Ann\"},\"gamestate\":{\"passive_income\":0,\"tax_expenses\":200%s}}]}]";

    /**
     * User level 3 yields three rows at positions 0 to 2, and the game's average_level 2 lands at
     * position 1.
     */
    private RaceLevelAdapter adapter(String games) {
        DashboardData data = new DashboardData(activity);
        data.parseState("{\"time\":1,\"user\":{\"_id\":\"u1\",\"name\":\"Ann\",\"level\":3},\"games\":" + games + "}");
        return new RaceLevelAdapter(activity, 0, data.buildRaceLevels());
    }

    @Test
    public void runningRaceLevelShowsBarOthersDimmed() {
        RaceLevelAdapter adapter = adapter(String.format(RACE, ""));

        // Position 1 is level 2, the level of the game in RACE, so it is the running row.
        View current = adapter.getView(1, null, null);
        assertEquals(View.VISIBLE, current.findViewById(R.id.rl_passive_income_bar).getVisibility());
        assertEquals(View.VISIBLE, current.findViewById(R.id.iv_mini_wheel).getVisibility());
        assertEquals(1.0f, current.getAlpha(), 0);
        assertEquals(activity.getString(StringIds.level) + " 2",
                ((TextView) current.findViewById(R.id.tv_level_number)).getText().toString());
        // With no inventory in the gamestate, the income share reads 0%.
        assertEquals("0%", ((TextView) current.findViewById(R.id.tv_player_passive_income)).getText().toString());

        View other = adapter.getView(0, null, null);
        assertEquals(View.GONE, other.findViewById(R.id.rl_passive_income_bar).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.iv_mini_wheel).getVisibility());
        // While a race runs, rows for the other levels are drawn at half opacity.
        assertEquals(0.5f, other.getAlpha(), 0);
    }

    @Test
    public void theBarTakesItsShareOfTheRowOnTheFirstLayout() {
        ListView list = new ListView(activity);
        // One rented item with income 100 set against tax_expenses 200 in RACE gives the 50%
        // checked below: 100 / 200.
        list.setAdapter(adapter(String.format(RACE, ",\"inventory\":[{\"type\":0,\"details\":{\"income\":100,\"is_rented\":true}}]")));
        activity.setContentView(list);
        // Runs the queued main-looper work so the list lays out its rows before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(1);
        assertEquals("50%", ((TextView) row.findViewById(R.id.tv_player_passive_income)).getText().toString());
        // The bar's width is set to half the background's laid-out width, matching the 50% label.
        assertEquals(row.findViewById(R.id.iv_player_passive_income_bar_bg).getWidth() / 2,
                row.findViewById(R.id.iv_player_passive_income_bar).getLayoutParams().width);
    }

    @Test
    public void noRunningRaceDimsNothing() {
        // With no games nothing is running, so the row at position 2 keeps full opacity and hides
        // the bar.
        View row = adapter("[]").getView(2, null, null);
        assertEquals(View.GONE, row.findViewById(R.id.rl_passive_income_bar).getVisibility());
        assertEquals(1.0f, row.getAlpha(), 0);
    }
}
