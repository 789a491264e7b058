/*
 * Exercises push handling end to end. adm() sends an ADM broadcast to the manifest's receiver and
 * runs the handler service it starts, while post() calls the game server's HTTP endpoints
 * directly, as another player's client would. dashboard() starts the app, reaches the dashboard
 * and accepts the consent card. The tests then check that a registration id reaches the server,
 * that tapped notifications open the right screen, and that events for a screen in the foreground
 * update it live with no notification.
 */
package com.garvelor.moneyrace2.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garvelor.moneyrace2.library.dashboard.ActivityDashboard;
import com.garvelor.moneyrace2.library.game.ActivityGame;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push (ADM) through the manifest's receiver: the push id, notifications and their taps, live refreshes. */
@RunWith(RobolectricTestRunner.class)
public class MyADMMessageHandlerTest {
    private static final String ADM = "com.amazon.device.messaging.intent.";

    /** An ADM broadcast to the manifest's receiver; the handler service it starts then runs. */
    public static void adm(String action, String extra, String value) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(ADM + action).setPackage(app.getPackageName()).putExtra(extra, value));
        // Idling lets the receiver run and start the handler service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        while (!String.valueOf(service.getComponent()).contains("MyADMMessageHandler")) service = shadowOf(app).getNextStartedService();
        // The IntentService is built and its handleIntent runs on this thread, so the push is
        // fully handled when adm() returns.
        Robolectric.buildIntentService(MyADMMessageHandler.class, service).create().handleIntent();
    }

    public static void push(String gameId, int event, String details) {
        // The same payload shape GameEventNotifierTest feeds straight to handleEvent, here carried
        // in the message extra.
        adm("RECEIVE", "message", "{\"game_id\":\"" + gameId + "\",\"event\":" + event + ",\"details\":" + details + "}");
    }

    /** A call to the stand-in server's endpoint, as another client would make it. */
    public static JSONObject post(String path, String data) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(AppHost.server().url() + path).openConnection();
            c.setDoOutput(true);
            // The body is form-encoded with the JSON in a single data field.
            c.getOutputStream().write(("data=" + URLEncoder.encode(data, "UTF-8")).getBytes("UTF-8"));
            // Reading the input stream sends the request; the answer is parsed as a JSON object.
            return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static JSONObject serverDashboard(String userId) {
        return post("/dashboard/user/" + userId + "/", "{}");
    }

    /** Another player signs up and starts a multiplayer game inviting this app's user; returns the game id. */
    public static String invitedGame() {
        // optString gives an empty id if the answer has no _id.
        return post("/games/user/" + newPlayer() + "/type/1/level/1", "{\"invitations\":\"" + me() + "\"}").optString("_id");
    }

    public static String newPlayer() {
        return post("/auth/signup/guest", "{}").optJSONObject("dashboard").optJSONObject("user").optString("_id");
    }

    public static String me() {
        // The user id the app stored at log-in.
        return new PreferencesStore(RuntimeEnvironment.getApplication()).getUserId();
    }

    public static ActivityDashboard dashboard() {
        AppHost.server();
        AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), ActivitySplash.class));
        // userName() waits until the dashboard shows the player's name, so the dashboard is
        // current by the next line.
        AppHost.userName();
        ActivityDashboard d = (ActivityDashboard) AppHost.current;
        // The consent card is accepted, then the wait continues until its title has left the
        // screen.
        tap(d.getString(StringIds.accept)); // the consent card, shown first
        AppHost.waitUntil(() -> !AppHost.texts().contains(d.getString(StringIds.game_disclosure_title)));
        return d;
    }

    public static void tap(String text) {
        // The search runs again after the wait because the wait only tells that the view exists.
        AppHost.waitUntil(() -> find(AppHost.current.getWindow().getDecorView(), text) != null);
        find(AppHost.current.getWindow().getDecorView(), text).performClick();
    }

    private static View find(View v, String text) {
        // Only shown TextViews whose whole text equals the given text match.
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return v;
        View found = null;
        // Depth-first; the loop stops at the first match.
        for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            found = find(((ViewGroup) v).getChildAt(i), text);
        return found;
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static void tapNotification(int id) {
        // Launching the saved intent does what tapping the notification would.
        AppHost.launch(shadowOf(notifications().getNotification(id).contentIntent).getSavedIntent());
    }

    @Test
    public void registersItsIdAndATappedGameNotificationOpensTheGame() {
        dashboard();
        adm("REGISTRATION", "registration_id", "adm-1");
        // Polls the server's dashboard until the push id the handler registered shows up for this
        // user.
        AppHost.waitUntil(() -> "adm-1".equals(serverDashboard(me()).optJSONObject("user").optString("push_id")));

        String game = invitedGame();
        // The push names this user, so it posts under id 100; tapping it must open that game.
        push(game, 508, "{\"player_id\":\"" + me() + "\"}");
        tapNotification(100);
        AppHost.waitFor(ActivityGame.class);
        AppHost.waitUntil(() -> game.equals(GlobalState.pendingGameKey));
    }

    @Test
    public void spinsReceivedShowTheirCardAndASpinLiveOrFromTheNotification() {
        ActivityDashboard d = dashboard();
        String game = post("/games/user/" + me() + "/type/0/level/1", "{}").optString("_id");
        // The spin is spent straight through the server, so the app only learns of it when it
        // refreshes.
        post("/games/" + game + "/user/" + me() + "/playeraction", "{\"player_action\":1}"); // a spin spent on another device
        Instrumentation inst = new Instrumentation();
        // Pausing and resuming the dashboard makes it read its state again, which shows 9 of 10
        // spins.
        inst.callActivityOnPause(d);
        inst.callActivityOnResume(d);
        AppHost.waitUntil(() -> AppHost.texts().contains("9 / 10"));

        String details = "{\"amount\":1,\"sender\":\"Bob\",\"sender_fb_id\":\"\",\"sender_profile_pic\":\"\"}";
        String card = d.getString(StringIds.someone_sent_you_spins, "Bob", 1, d.getString(StringIds.spins_single));
        // With the dashboard in the foreground the card shows live, the spins go back to 10 and no
        // notification is posted.
        push("", 550, details);
        AppHost.waitUntil(() -> AppHost.texts().contains(card) && AppHost.texts().contains("10 / 10"));
        assertEquals(0, notifications().size());

        // Once the dashboard is paused, the same push posts notification 2, and tapping it opens a
        // new screen that shows the card.
        inst.callActivityOnPause(d);
        push("", 550, details);
        tapNotification(2);
        assertNotSame(d, AppHost.current);
        AppHost.waitUntil(() -> AppHost.texts().contains(card) && AppHost.texts().contains("10 / 10"));
    }

    @Test
    public void anOpenGameIsRefreshedLiveWithoutANotification() {
        ActivityDashboard d = dashboard();
        ListView l = (ListView) d.findViewById(R.id.ListViewRaceLevels);
        AppHost.waitUntil(() -> l.getCount() > 0);
        // Clicking the first race level opens a game.
        l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
        AppHost.waitFor(ActivityGame.class);
        AppHost.waitUntil(() -> GlobalState.pendingGameKey != null && GlobalState.gameInForeground);

        // The listener is kept to tell when the game replaces it.
        Object listener = GlobalState.pendingGameListener;
        push(GlobalState.pendingGameKey, 508, "{\"player_id\":\"" + me() + "\"}");
        AppHost.waitUntil(() -> GlobalState.pendingGameListener != listener); // the game has read its state again
        // The event reached the open game directly, so no notification was posted.
        assertEquals(0, notifications().size());
    }
}
