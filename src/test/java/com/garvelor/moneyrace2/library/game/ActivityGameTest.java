/*
 * Plays the game screen against the server from AppHost.server(), reached over HTTP. setUp() marks
 * five game tutorials as seen and signs up a guest whose _id is kept in uid; open() posts a
 * level-1 race request and passes its answer to ActivityGame through pendingGameResponse before
 * launching it. Helpers find shown TextViews by exact text in the current window and tap them, and
 * spin() presses the spin button and waits for a card's text. The tests go from the dashboard into
 * a game and back, run out of spins, destroy an activity before its setup, and drop the account
 * mid-game.
 */
package com.garvelor.moneyrace2.library.game;

import static com.garvelor.moneyrace2.library.AppHost.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garvelor.moneyrace2.library.ActivityLogin;
import com.garvelor.moneyrace2.library.ActivitySplash;
import com.garvelor.moneyrace2.library.GlobalState;
import com.garvelor.moneyrace2.library.PreferencesStore;
import com.garvelor.moneyrace2.library.R;
import com.garvelor.moneyrace2.library.dashboard.ActivityDashboard;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The game screen against the stand-in server: a level the dashboard opens, spins and cards, no spins, 104, quit. */
@RunWith(RobolectricTestRunner.class)
public class ActivityGameTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String uid;

    /**
     * Sends data as one form field named data to the server's URL plus path, and returns the whole
     * response body as UTF-8 text; GameJobsTest reuses it.
     */
    static String post(String path, String data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server().url() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(("data=" + data).getBytes(UTF_8));
        return new String(c.getInputStream().readAllBytes(), UTF_8);
    }

    @Before
    public void setUp() throws Exception {
        // Each flag is stored under "tutorial_game_" plus the tip name, all set to true before any
        // game screen starts.
        for (String tip : new String[]{"first_enter", "wheel", "first_action_business", "first_loan_downpayment", "first_casual_expenses"}) {
            new PreferencesStore(app).setFlag("tutorial_game_" + tip, true);
        }
        // A fresh guest per test, so spins and games never carry over between tests.
        uid = new JSONObject(post("/auth/signup/guest", "")).getJSONObject("dashboard").getJSONObject("user").getString("_id");
    }

    /** Opens a race level as the dashboard does: its answer in pendingGameResponse, then the game screen. */
    private ActivityGame open() throws Exception {
        ActivityGame.pendingGameResponse = post("/games/user/" + uid + "/type/0/level/1", "");
        ActivityGame game = (ActivityGame) launch(new Intent(app, ActivityGame.class));
        // "2,000" is the money a new level shows, used here as the sign that the screen has
        // loaded.
        waitUntil(() -> texts().contains("2,000"));
        return game;
    }

    private static boolean shown(String text) {
        return find(current.getWindow().getDecorView(), text) != null;
    }

    private static void tap(String text) {
        waitUntil(() -> shown(text));
        find(current.getWindow().getDecorView(), text).performClick();
    }

    /**
     * Depth-first: a view that is not shown is skipped with its whole subtree, and the first
     * TextView whose text matches exactly wins, so among duplicates the earliest in child order is
     * returned.
     */
    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Waits until the spin label is shown, then presses the spin button and waits until the named
     * card's text appears.
     */
    private static void spin(ActivityGame game, String card) {
        waitUntil(() -> game.findViewById(R.id.tv_spin).isShown());
        game.findViewById(R.id.iv_button_spin).performClick();
        waitUntil(() -> texts().contains(card));
    }

    @Test
    public void aRaceLevelOnTheDashboardOpensTheGameEachSpinOpensTheServersCardAndQuitReturns() {
        launch(new Intent(app, ActivitySplash.class));
        waitFor(ActivityDashboard.class);
        ListView levels = current.findViewById(R.id.ListViewRaceLevels);
        waitUntil(() -> levels.getChildCount() > 0 && find(levels, "Level 1") != null);
        // performItemClick needs the row position, which getPositionForView works out from the
        // found "Level 1" text view.
        levels.performItemClick(find(levels, "Level 1"), levels.getPositionForView(find(levels, "Level 1")), 0);
        ActivityGame game = waitFor(ActivityGame.class);
        waitUntil(() -> texts().containsAll(Arrays.asList("10 / 10", "2,000", "800", "0%")));
        tap("OK"); // the start card: the player's stats
        spin(game, "Side job"); // with the music on, as a first start leaves it; turn_action type 0: collect cash
        tap("Accept");
        waitUntil(() -> texts().contains("2,500"));
        spin(game, "Small flat"); // type 3: a business, costing 3,000: only its down payment can be paid
        assertFalse(shown("Buy"));
        tap("Down payment");
        // The down payment takes 2,500 to 1,900, and the two spins have taken the counter from 10
        // to 8.
        waitUntil(() -> texts().contains("1,900") && texts().contains("8 / 10"));
        game.findViewById(R.id.iv_menu_quit).performClick();
        waitFor(ActivityDashboard.class);
        assertTrue(game.isFinishing());
    }

    @Test
    public void withNoSpinsTheNoSpinsCardLeadsToTheStore() throws Exception {
        // Sending all 10 spins to bot1 leaves the player with none before the game opens.
        post("/user/" + uid + "/sendspins", "{\"to_id\":\"bot1\",\"amount\":10}");
        open();
        tap("OK");
        tap("Get spins");
        assertEquals(ActivityDashboard.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The card must also leave a pending offer index of 1, which the dashboard consumes.
        assertEquals(1, GlobalState.consumePendingOfferIndex());
    }

    @Test
    public void aGameClosedBeforeItsSetupRanIsDestroyed() {
        // Passes as long as create followed at once by destroy throws nothing.
        Robolectric.buildActivity(ActivityGame.class).create().destroy(); // the setup waits for the first layout
    }

    @Test
    public void anExpiredSessionLogsOut() throws Exception {
        ActivityGame game = open();
        tap("OK");
        // The account is dropped on the server between turns, so the next request made by Accept
        // must send the app to ActivityLogin.
        post("/user/" + uid + "/dropaccount", "");
        spin(game, "Side job");
        tap("Accept");
        waitFor(ActivityLogin.class);
    }
}
