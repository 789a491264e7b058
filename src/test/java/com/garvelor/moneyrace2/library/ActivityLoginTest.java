/*
 * Drives the login screen through AppHost against the game server: fill() types a name, an e-mail
 * and a fixed password and clicks one button, and each test checks which screen the app ends on
 * and what it shows.
 */
package com.garvelor.moneyrace2.library;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The login screen: sign-up and e-mail log-in reach the dashboard; a refused log-in stays with the answer. */
@RunWith(RobolectricTestRunner.class)
public class ActivityLoginTest {
    private ActivityLogin open() {
        AppHost.server();
        return (ActivityLogin) AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), ActivityLogin.class));
    }

    private static void fill(ActivityLogin login, String name, String email, int button) {
        ((EditText) login.findViewById(R.id.et_name)).setText(name);
        ((EditText) login.findViewById(R.id.et_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_password)).setText("secret1");
        login.findViewById(button).performClick();
    }

    @Test
    public void signUpThenLogInByEmailReachTheDashboard() {
        fill(open(), "Ann", "ann@example.com", R.id.button_signup);
        assertEquals("Ann", AppHost.userName());
        AppUtils.clearSession(RuntimeEnvironment.getApplication());

        // The name is left empty here, so the name the dashboard shows must come from the account
        // signed up above.
        fill(open(), "", "ann@example.com", R.id.button_login);
        assertEquals("Ann", AppHost.userName());
    }

    @Test
    public void aRefusedLogInStaysWithTheAnswerShown() {
        ActivityLogin login = open();
        fill(login, "", "nobody@example.com", R.id.button_login);
        // waitUntil runs the looper, starting any screen the app asks for, until the refusal text
        // is on screen.
        AppHost.waitUntil(() -> AppHost.texts().contains(login.getString(StringIds.incorrect_password)));
        // waitUntil makes each newly started activity current, so current still being this login
        // screen means no other screen was opened.
        assertEquals(login, AppHost.current);
    }
}
