package com.garvelor.moneyrace2.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvelor.moneyrace2.library.dashboard.ActivityDashboard;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import gameserver.GameServer;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's host on Robolectric: the stand-in game server (one per run, on the port of the moneyrace.host setting
 * that the build hands over; MoneyRaceApi reads it once), the activities the app starts, and the texts on screen.
 * Run alone (README) it starts the app from its launcher and prints each screen until the dashboard is up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /**
     * One server for the whole run; server() creates it on first use.
     */
    private static GameServer server;
    public static Activity current;
    private static final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    public static synchronized GameServer server() {
        if (server == null) {
            try {
                // The port must match moneyrace.host, as MoneyRaceApi reads it once; a restarted
                // server takes the same port.
                server = GameServer.start(URI.create(System.getProperty("moneyrace.host")).getPort());
            } catch (IOException e) {
                // A server that cannot start fails the test at once.
                throw new AssertionError(e);
            }
        }
        return server;
    }

    /** Stops the server, as a network fault would; the next server() call starts a new one. */
    public static synchronized void stopServer() {
        server().stop();
        server = null;
    }

    /** Runs the main looper, starting each activity the app asks for, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        // Gives up after 60 seconds and names the texts on screen, to show where it stuck.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out on " + texts());
            // 20 ms of looper time per round, so delayed posts and timers move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // destroy() returns the controller, so the != null test is always true: a finishing
            // activity is torn down first and then dropped.
            started.removeIf(c -> c.get().isFinishing() && c.pause().stop().destroy() != null);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // At most one started activity is launched per round; the rest follow in later rounds.
            if (next != null) launch(next);
            try {
                // Real time passes too, for work on other threads.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static Activity launch(Intent intent) {
        try {
            // Only explicit intents work here: the component names the activity class.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // Each test gets a new Application, so a different one means a new test began.
            if (!started.isEmpty() && started.get(0).get().getApplication() != RuntimeEnvironment.getApplication()) {
                started.clear(); // a new test: nothing of the last one's screens stays, nor its queued messages
                Crouton.cancelAllCroutons();
            }
            // setup() takes the activity through create, start and resume.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            started.add(controller);
            return current = controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the app shows the given screen. */
    public static <T extends Activity> T waitFor(Class<T> screen) {
        // current changes only through launch or by direct assignment.
        waitUntil(() -> screen.isInstance(current));
        return screen.cast(current);
    }

    /** The player's name in the dashboard's HUD, once the dashboard shows it. */
    public static String userName() {
        // The name view exists before it is filled, so an empty text means not ready yet.
        waitUntil(() -> current instanceof ActivityDashboard && ((TextView) current.findViewById(R.id.tv_top_bar_user_name)).length() > 0);
        return ((TextView) current.findViewById(R.id.tv_top_bar_user_name)).getText().toString();
    }

    /** The texts of the shown views of the current screen. */
    public static List<String> texts() {
        List<String> out = new ArrayList<>();
        if (current != null) collect(current.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden view hides its children too, so they are skipped with it.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    @Test
    public void start() {
        server();
        launch(new Intent(RuntimeEnvironment.getApplication(), ActivitySplash.class));
        // Held in an array so the lambda can update it; a screen is printed only when it changes.
        String[] shown = {""};
        waitUntil(() -> {
            String screen = current.getClass().getSimpleName() + ": " + texts();
            if (!screen.equals(shown[0])) System.out.println(shown[0] = screen);
            // More than three texts: the dashboard has filled in, not just opened.
            return current instanceof ActivityDashboard && texts().size() > 3;
        });
    }
}
