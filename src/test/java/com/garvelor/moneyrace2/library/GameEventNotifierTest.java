/*
 * Feeds push payloads straight to GameEventNotifier.handleEvent and reads back what the
 * Robolectric notification manager holds. setUp stores u1 as the user id, so events can name this
 * player or another, and resets the shared GlobalState fields. The notifications checked here sit
 * under ids 100, 1 and 2, and their content intents are unwrapped to check the extras a tap would
 * open with.
 */
package com.garvelor.moneyrace2.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.garvelor.moneyrace2.library.game.ActivityGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push events: which event posts which notification, and the sound/vibration settings. */
@RunWith(RobolectricTestRunner.class)
public class GameEventNotifierTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowNotificationManager notifications;
    private PreferencesStore store;

    @Before
    public void setUp() {
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        store = new PreferencesStore(app);
        store.setUserId("u1");
        // These are static fields, reset so that one test's open game or foreground flags do not
        // reach the next.
        GlobalState.pendingGameKey = null;
        GlobalState.gameInForeground = false;
        GlobalState.dashboardInForeground = false;
    }

    private void event(int id, String details) {
        // details is pasted in as raw JSON, so callers pass an object literal.
        GameEventNotifier.handleEvent("{\"game_id\":\"g1\",\"event\":" + id + ",\"details\":" + details + "}", app);
    }

    private Intent opened(int notificationId) {
        // The intent saved in the notification's PendingIntent is the one a tap would start.
        return shadowOf(notifications.getNotification(notificationId).contentIntent).getSavedIntent();
    }

    @Test
    public void eachEventPostsItsNotification() {
        // None of these three posts a notification: two name another player, and event 500 posts
        // nothing even for u1.
        event(508, "{\"player_id\":\"u2\"}");
        event(500, "{\"buyer_id\":\"u1\"}");
        event(513, "{\"buyer_id\":\"u2\"}");
        assertEquals(0, notifications.size());

        // The same event naming u1 posts under id 100, with an intent that opens game g1 at once.
        event(508, "{\"player_id\":\"u1\"}");
        Intent game = opened(100);
        assertEquals("g1", game.getStringExtra("game_id"));
        assertTrue(game.getBooleanExtra("load_game_inmediately", false));

        event(551, "{\"invitator\":\"Bob\"}");
        assertEquals(app.getString(StringIds.invitation_received, "Bob"),
                notifications.getNotification(1).extras.getString(Notification.EXTRA_TITLE));

        event(550, "{\"amount\":3,\"sender\":\"Bob\",\"sender_fb_id\":\"\",\"sender_profile_pic\":\"\"}");
        Intent spins = opened(2);
        assertTrue(spins.getBooleanExtra("show_spins_received_card", false));
        assertEquals(3, spins.getIntExtra("spins_received_amount", 0));

        // Event 513 for u1 also posts under id 100, replacing its title, so the total stays at the
        // three ids 100, 1 and 2.
        event(513, "{\"buyer_id\":\"u1\"}");
        assertEquals(app.getString(StringIds.event_market_offer_rejected_notification_title),
                notifications.getNotification(100).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, notifications.size());
    }

    @Test
    public void openGameNotListeningStillNotifiesForIt() {
        // The game is marked open but no listener is set, so the notification is still posted.
        GlobalState.pendingGameKey = "g1";
        event(506, "{\"player_id\":\"u1\"}");
        assertEquals(app.getString(StringIds.you_won),
                notifications.getNotification(100).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aGameOverWithoutDetailsRefreshesTheOpenGame() {
        boolean[] reloaded = {false};
        GlobalState.pendingGameKey = "g1";
        // GameActions is an inner class, so the anonymous subclass needs an ActivityGame instance
        // to attach to.
        GlobalState.pendingGameListener = new ActivityGame().new GameActions() {
            @Override public void reload(Boolean applyTips) {
                reloaded[0] = true;
            }
        };
        // This payload has no details field at all, yet the open game's listener is still asked to
        // reload.
        GameEventNotifier.handleEvent("{\"game_id\":\"g1\",\"event\":504}", app);
        assertTrue(reloaded[0]);
    }

    @Test
    public void vibratesOnlyWhenEnabled() {
        // With vibration off the event still notifies but the vibrator stays idle; with it on, the
        // vibrator runs for 1000 ms.
        store.setVibrationEnabled(false);
        event(508, "{\"player_id\":\"u1\"}");
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        store.setVibrationEnabled(true);
        event(508, "{\"player_id\":\"u1\"}");
        assertEquals(1000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }
}
