/*
 * Starts the app from its splash screen and follows the screens it opens: a second start after the
 * first start's log-in, a start with no active network, and a start with a stored token the server
 * refuses.
 */
package com.garvelor.moneyrace2.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.garvelor.moneyrace2.library.dashboard.ActivityDashboard;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start: a later start logs in with the stored token; without a network or a log-in, the login screen. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySplashTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void start() {
        AppHost.server();
        AppHost.launch(new Intent(app, ActivitySplash.class));
    }

    @Test
    public void laterStartLogsInWithTheStoredToken() {
        // The first start logs in and reaches the dashboard, and its name is kept to compare with
        // the second start's.
        start();
        String guest = AppHost.userName();
        start();
        AppHost.waitFor(ActivityDashboard.class);
        assertEquals(guest, AppHost.userName());
    }

    @Test
    public void withoutNetworkTheLoginScreenOpensWithTheReasonOnceTheLeftSplashIsBack() {
        // With no active network, the splash screen's connectivity check finds none.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppHost.server();
        // The splash is set up, then paused and stopped before the looper runs, so its delayed
        // work falls while it is in the background.
        ActivityController<ActivitySplash> splash = Robolectric.buildActivity(ActivitySplash.class).setup().pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five seconds of idle time with the splash stopped must start no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        // current is set by hand because this splash was built here and not through
        // AppHost.launch.
        AppHost.current = splash.restart().resume().get();
        ActivityLogin login = AppHost.waitFor(ActivityLogin.class);
        // The login screen receives the reason in its login_response extra.
        assertEquals("no_network_available", login.getIntent().getStringExtra("login_response"));
        AppHost.waitUntil(() -> AppHost.texts().contains(login.getString(StringIds.connection_error)));
    }

    @Test
    public void aRefusedTokenOpensTheLoginScreenWithTheServersAnswer() {
        PreferencesStore session = new PreferencesStore(app);
        // Not a first run and a stored token the server does not know, so the start tries that
        // token.
        session.setFirstRun(false);
        session.setVersionDeviceCode("a token the server does not know");
        start();
        ActivityLogin login = AppHost.waitFor(ActivityLogin.class);
        // The extra holds the server's answer, whose response code the test expects to be 104.
        assertEquals(104, AppUtils.getResponseCode(login.getIntent().getStringExtra("login_response")));
        AppHost.waitUntil(() -> AppHost.texts().contains(login.getString(StringIds.login_expired)));
    }
}
