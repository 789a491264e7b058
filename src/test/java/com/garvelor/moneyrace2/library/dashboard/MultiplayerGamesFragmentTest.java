/*
 * Adds MultiplayerGamesFragment and InviteFriendsFragment by hand to a running dashboard, each
 * given its own DashboardCallbacks, after an invitation push has put one game into the dashboard's
 * type-0 list. The invite page must show the no-Facebook-account reason. The games list must show
 * that one game and draw its income bar at half the background's width, and a click on its row
 * must open ActivityGame with the game's key pending.
 */
package com.garvelor.moneyrace2.library.dashboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garvelor.moneyrace2.library.AppHost;
import com.garvelor.moneyrace2.library.GlobalState;
import com.garvelor.moneyrace2.library.R;
import com.garvelor.moneyrace2.library.MyADMMessageHandlerTest;
import com.garvelor.moneyrace2.library.StringIds;
import com.garvelor.moneyrace2.library.game.ActivityGame;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The multiplayer and invite pages, which no route shows, put on the dashboard with its callbacks. */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerGamesFragmentTest {
    @Test
    public void pagesShowTheSessionAndAGameTapOpensIt() throws Exception {
        ActivityDashboard d = MyADMMessageHandlerTest.dashboard();
        String game = MyADMMessageHandlerTest.invitedGame();
        // Gives the first player one item with income 100, marked rented, before the push; the bar
        // width checked below is drawn from this inventory.
        AppHost.server().game(game).getJSONArray("players").getJSONObject(0).getJSONObject("gamestate")
                .put("inventory", new JSONArray("[{'type':0,'details':{'income':100,'is_rented':true}}]"));
        MyADMMessageHandlerTest.push(game, 551, "{\"invitator\":\"Bob\"}");
        // The fragments are added only once the push has reached the dashboard's data, so the list
        // has its game when its view is made.
        AppHost.waitUntil(() -> d.data.getGamesOfType(0).size() == 1);

        MultiplayerGamesFragment games = MultiplayerGamesFragment.newInstance("");
        InviteFriendsFragment invite = InviteFriendsFragment.newInstance("");
        games.setListener(d.new DashboardCallbacks());
        invite.setListener(d.new DashboardCallbacks());
        games.setUserVisibleHint(true); // as a pager does: visible before its view is made
        d.getSupportFragmentManager().beginTransaction().add(android.R.id.content, invite).add(android.R.id.content, games).commitNow();
        assertEquals(d.getString(StringIds.friends_no_facebook_account),
                ((TextView) invite.getView().findViewById(R.id.tv_no_friends_reason)).getText().toString());

        ListView list = (ListView) games.getView().findViewById(R.id.ListViewMultiplayerGames);
        assertEquals(1, list.getCount());
        // Runs the main looper's pending work so the list lays out its rows; getChildAt(0) and
        // both widths read below come from that layout.
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(0); // its bar: half the background, from the first layout on
        assertEquals(row.findViewById(R.id.iv_player_passive_income_bar_bg).getWidth() / 2,
                row.findViewById(R.id.iv_player_passive_income_bar).getLayoutParams().width);
        // The clicked view is built by the adapter for position 0 with an id of 0, and the
        // dashboard callbacks open the game from that click.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppHost.waitFor(ActivityGame.class);
        AppHost.waitUntil(() -> game.equals(GlobalState.pendingGameKey));
    }
}
