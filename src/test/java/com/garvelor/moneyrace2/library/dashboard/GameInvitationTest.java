/*
 * Drives a received game invitation on the dashboard: invited() opens the dashboard, pushes 551
 * for the game from MyADMMessageHandlerTest.invitedGame() and waits until the invitations title is
 * on screen, and then each test taps one button. After Accept, ActivityGame must open with
 * GlobalState.pendingGameKey set to that game, and the server must list the game with no messages
 * left. After Decline, the server must hold no games and no messages, the title must go, and the
 * same dashboard stays current.
 */
package com.garvelor.moneyrace2.library.dashboard;

import static com.garvelor.moneyrace2.library.MyADMMessageHandlerTest.me;
import static com.garvelor.moneyrace2.library.MyADMMessageHandlerTest.serverDashboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.garvelor.moneyrace2.library.AppHost;
import com.garvelor.moneyrace2.library.GlobalState;
import com.garvelor.moneyrace2.library.MyADMMessageHandlerTest;
import com.garvelor.moneyrace2.library.StringIds;
import com.garvelor.moneyrace2.library.game.ActivityGame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A game invitation (push 551 while the dashboard shows, then its game_invitation message): accept or decline. */
@RunWith(RobolectricTestRunner.class)
public class GameInvitationTest {
    /**
     * Id of the invited game, set by invited(); both tests compare the server's answers and the
     * pending key against it.
     */
    private String game;

    private ActivityDashboard invited() {
        ActivityDashboard d = MyADMMessageHandlerTest.dashboard();
        game = MyADMMessageHandlerTest.invitedGame();
        MyADMMessageHandlerTest.push(game, 551, "{\"invitator\":\"Bob\"}");
        AppHost.waitUntil(() -> AppHost.texts().contains(d.getString(StringIds.invitations_received_title)));
        return d;
    }

    @Test
    public void acceptOpensTheGame() throws Exception {
        ActivityDashboard d = invited();
        MyADMMessageHandlerTest.tap(d.getString(StringIds.accept));
        AppHost.waitFor(ActivityGame.class);
        AppHost.waitUntil(() -> game.equals(GlobalState.pendingGameKey));
        JSONObject server = serverDashboard(me());
        assertEquals(0, server.getJSONObject("user").getJSONArray("messages").length());
        assertEquals(game, server.getJSONArray("games").getJSONObject(0).getString("_id"));
    }

    @Test
    public void declineStaysOnTheDashboard() throws Exception {
        ActivityDashboard d = invited();
        MyADMMessageHandlerTest.tap(d.getString(StringIds.decline));
        // Waits on the server's state rather than the screen, since the decline request may still
        // be running when tap returns.
        AppHost.waitUntil(() -> serverDashboard(me()).optJSONArray("games").length() == 0);
        assertEquals(0, serverDashboard(me()).getJSONObject("user").getJSONArray("messages").length());
        AppHost.waitUntil(() -> !AppHost.texts().contains(d.getString(StringIds.invitations_received_title)));
        // assertSame: the very same dashboard instance must still be current, not a relaunched
        // one.
        assertSame(d, AppHost.current);
    }
}
