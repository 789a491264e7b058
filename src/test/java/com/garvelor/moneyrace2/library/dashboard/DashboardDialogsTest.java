/*
 * Robolectric tests that drive the running app through AppHost and check both its screens and the
 * user record on AppHost.server(). They tap views found by their shown text or hint, and wait
 * until screens, dialogs and messages appear. Each test calls start to get a dashboard. A test
 * that edits the server's record calls start again, so the new dashboard reads the edited answer.
 * The cases cover the profile, settings, logout, registration, Facebook linking, the queue of
 * cards and messages, required updates and the ad consent card.
 */
package com.garvelor.moneyrace2.library.dashboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.appodeal.ads.Appodeal;
import com.garvelor.moneyrace2.library.Achievement;
import com.garvelor.moneyrace2.library.ActivityLogin;
import com.garvelor.moneyrace2.library.ActivitySplash;
import com.garvelor.moneyrace2.library.AppHost;
import com.garvelor.moneyrace2.library.AppUtils;
import com.garvelor.moneyrace2.library.R;
import com.garvelor.moneyrace2.library.MyApplication;
import com.garvelor.moneyrace2.library.PreferencesStore;
import com.garvelor.moneyrace2.library.SettingsAdapter;
import com.garvelor.moneyrace2.library.StringIds;
import com.facebook.Session;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The dashboard's side menu, its cards and the messages of its answer, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DashboardDialogsTest {
    /**
     * The dashboard from the latest start; the helpers read its data and its views.
     */
    private ActivityDashboard d;

    /** Starts the app (first as a new guest, later with the stored token) and waits for a new dashboard. */
    private void start() {
        // Kept so that the wait below accepts only a dashboard other than the one already current.
        Activity old = AppHost.current;
        Crouton.cancelAllCroutons(); // earlier tests' screens stay up; a crouton of theirs would hold the queue
        AppHost.server();
        AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), ActivitySplash.class));
        AppHost.waitUntil(() -> AppHost.current instanceof ActivityDashboard && AppHost.current != old);
        d = (ActivityDashboard) AppHost.current;
        AppHost.userName();
    }

    private JSONObject user() {
        // The server's record for the signed-in user, found by the id in the dashboard data; tests
        // edit it to change the next answers.
        return AppHost.server().user(d.data.user.getPlayerId());
    }

    private String s(int id) {
        return d.getString(id);
    }

    private static View find(View v, Predicate<View> p) {
        // Hidden views are skipped together with their whole subtree.
        if (!v.isShown()) return null;
        // Children are searched last to first and before the view itself, so the deepest,
        // last-added match wins; a view that is not a ViewGroup starts at -1 and skips the loop.
        for (int i = v instanceof ViewGroup ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
            View found = find(((ViewGroup) v).getChildAt(i), p);
            if (found != null) return found;
        }
        return p.test(v) ? v : null;
    }

    /** The top shown view that matches, once it shows. */
    @SuppressWarnings("unchecked")
    private <T extends View> T view(Predicate<View> p) {
        // Waits until some match exists, then searches again to return it.
        AppHost.waitUntil(() -> find(AppHost.current.getWindow().getDecorView(), p) != null);
        return (T) find(AppHost.current.getWindow().getDecorView(), p);
    }

    private static Predicate<View> text(String text) {
        return v -> v instanceof TextView && text.equals(((TextView) v).getText().toString());
    }

    private void tap(int label) {
        view(text(s(label))).performClick();
    }

    private void type(int hint, String text) {
        // Finds the field by its hint, since a field has no text to match before something is
        // typed.
        this.<EditText>view(v -> v instanceof EditText && s(hint).equals(String.valueOf(((EditText) v).getHint()))).setText(text);
    }

    private void waitShown(String part) {
        view(v -> v instanceof TextView && ((TextView) v).getText().toString().contains(part));
    }

    private void menu(int item) {
        // Opens the side menu so that the item inside it can be clicked.
        d.findViewById(R.id.iv_icon_menu).performClick();
        d.findViewById(item).performClick();
    }

    private static boolean musicPlays() {
        // Reads the application's private _player by reflection to see whether music is actually
        // playing.
        return ReflectionHelpers.<MediaPlayer>getField(MyApplication.getInstance(), "_player").isPlaying();
    }

    private static JSONObject message(String id, String subject, String content) throws Exception {
        return new JSONObject().put("_id", id).put("from_id", "system").put("subject", subject).put("content", content).put("readed", false);
    }

    /**
     * Idles the main looper so that pending starts are recorded, then takes the next started
     * intent.
     */
    private static Intent nextStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void profileRefusesABadNameOrPasswordThenSavesNameAndPicture() throws Exception {
        start();
        menu(R.id.iv_menu_profile);
        // An empty name is refused first, then a three-letter password, each with its own message,
        // before a valid save.
        type(StringIds.name_hint, "");
        tap(StringIds.save_changes);
        waitShown(s(StringIds.name_empty));
        type(StringIds.name_hint, "Neo");
        type(StringIds.change_password_hint, "abc");
        tap(StringIds.save_changes);
        // The password message is formatted with 6, the length it asks for; abc has only 3.
        waitShown(d.getString(StringIds.enter_valid_password, 6));
        type(StringIds.change_password_hint, "secret1");

        // The picture is picked after the fields are valid and is saved with them in the same tap.
        File picture = pickPicture();
        tap(StringIds.save_changes);

        // The top bar shows the name through the guest-name pattern, so the new name is awaited in
        // that form.
        AppHost.waitUntil(() -> d.getString(StringIds.guest_name, "Neo").equals(AppHost.userName()));
        assertEquals("Neo", user().getString("name"));
        // The stored picture URL serves the same bytes as the picked file, which was copied
        // unchanged as the crop output.
        try (InputStream shown = new URL(d.data.user.getProfilePicUrl()).openStream()) {
            assertArrayEquals(Files.readAllBytes(picture.toPath()), shown.readAllBytes());
        }
    }

    @Test
    public void aFailedPictureUploadWithANewNameTakesTheSpinnerDown() throws Exception {
        start();
        menu(R.id.iv_menu_profile);
        type(StringIds.name_hint, "Neo");
        pickPicture();
        // With the server stopped the save fails; the check is that the progress dialog is then
        // dismissed.
        AppHost.stopServer();
        tap(StringIds.save_changes);
        AppHost.waitUntil(() -> !d.progressDialog.isShowing());
    }

    /** Picks and crops a picture for the profile card. */
    private File pickPicture() throws Exception {
        tap(StringIds.change_profile_picture);
        Intent pick = nextStarted();
        // An 8 by 8 RGB PNG in the cache dir serves as the picked image.
        File picture = new File(d.getCacheDir(), "picked.png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
        // Answering the pick with the file's URI makes the screen start the crop request read
        // next.
        shadowOf(d).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = nextStarted();
        // The crop intent names its output URI; the picture is copied there before the crop result
        // returns that same URI.
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(picture.toPath(), new File(cropped.getPath()).toPath());
        shadowOf(d).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        return picture;
    }

    @Test
    public void achievementsStatsAndAboutShowTheUsersData() throws Exception {
        start();
        // Puts achievement 600 and a games_won stat on the server record; the second start loads
        // them.
        user().put("achievements", new JSONArray("[600]")).put("stats", new JSONObject("{'games_won':3}"));
        start();
        menu(R.id.iv_menu_achievements);
        waitShown(new Achievement(600, null, d).getTitle());
        tap(StringIds.ok);
        menu(R.id.iv_menu_stats);
        waitShown("games_won: 3");
        tap(StringIds.ok);
        menu(R.id.iv_menu_about);
        // The about dialog shows the version text followed by 1.0.
        waitShown(s(StringIds.version_text) + " 1.0");
    }

    @Test
    public void settingsToggleTheMusicAndDeleteTheAccount() {
        start();
        String id = d.data.user.getPlayerId();
        menu(R.id.iv_menu_settings);
        ListView rows = view(v -> v instanceof ListView && ((ListView) v).getAdapter() instanceof SettingsAdapter);
        // Row 0 is music: after two taps it is on and the player is playing, and after a third it
        // is off and stopped.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertTrue(new PreferencesStore(d).isMusicEnabled());
        assertTrue(musicPlays());
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertFalse(new PreferencesStore(d).isMusicEnabled());
        assertFalse(musicPlays());
        view(text(s(StringIds.off)));

        // Row 4 asks before deleting the account; the first try is declined with no, the second is
        // confirmed.
        rows.performItemClick(rows.getChildAt(4), 4, 4);
        tap(StringIds.no);
        rows.performItemClick(rows.getChildAt(4), 4, 4);
        tap(StringIds.yes);
        AppHost.waitFor(ActivityLogin.class);
        waitShown(s(StringIds.delete_account_done));
        // Once deleted, the user id is gone from the server.
        assertNull(AppHost.server().user(id));
    }

    @Test
    public void aGuestIsWarnedTwiceThenLoggedOut() {
        start();
        menu(R.id.iv_menu_logout);
        // A guest gets two warnings, each needing a logout tap, before the login screen appears.
        waitShown(s(StringIds.logout_guest_descrip));
        tap(StringIds.logout);
        waitShown(s(StringIds.logout_guest_descrip_2));
        tap(StringIds.logout);
        AppHost.waitFor(ActivityLogin.class);
        // Logging out leaves the stored device code empty.
        assertEquals("", new PreferencesStore(d).getVersionDeviceCode());
    }

    @Test
    public void aGuestRegistersWithAnEmailNobodyHas() throws Exception {
        start();
        // Gives user bot1 this email first, so the first register is refused as already taken.
        AppHost.server().user("bot1").put("email", "taken@example.com");
        menu(R.id.iv_menu_sync_facebook);
        type(StringIds.account_email, "taken@example.com");
        type(StringIds.password, "secret1");
        tap(StringIds.register);
        waitShown(s(StringIds.email_already_registered));
        type(StringIds.account_email, "neo@example.com");
        tap(StringIds.register);
        waitShown(s(StringIds.sync_email_account_succeed));
        assertFalse(user().getBoolean("is_guest"));
        assertEquals("neo@example.com", user().getString("email"));
        // After registering, getMecredOne returns non-empty text.
        assertTrue(AppUtils.isNotEmptyText(new PreferencesStore(d).getMecredOne()));
        AppHost.waitUntil(() -> d.data.user.name.equals(AppHost.userName()));
    }

    @Test
    public void facebookLinksOnlyWithASession() throws Exception {
        start();
        menu(R.id.iv_menu_sync_facebook);
        // With no open session the tap links nothing on the server.
        tap(StringIds.login_with_facebook);
        assertFalse(user().getBoolean("is_fb_user"));
        // Opens a session for the test; the finally closes it so later tests start without one.
        Session.openForTest("token");
        try {
            tap(StringIds.login_with_facebook);
            waitShown(s(StringIds.sync_facebook_succeed));
        } finally {
            Session.openForTest(null);
        }
        assertTrue(user().getBoolean("is_fb_user"));
        // Once the account is linked, the menu's sync entry is hidden.
        AppHost.waitUntil(() -> d.findViewById(R.id.iv_menu_sync_facebook).getVisibility() == View.GONE);
    }

    @Test
    public void messagesShowInTurnAndAreMarkedRead() throws Exception {
        start();
        // Accepts the disclosure card of the first start, so the next start goes straight to the
        // messages.
        tap(StringIds.accept);
        // Three unread messages in this order: an achievement, a friend who joined, and declined
        // invitations.
        user().put("is_fb_user", true).put("messages", new JSONArray().put(message("a1", "achievement", "600"))
                .put(message("f1", "friend_joined", "{'name':'Ann','fb_id':''}")).put(message("x1", "game_invitations_declined", "")));
        start();
        waitShown(new Achievement(600, null, d).getTitle().toUpperCase());
        d.findViewById(R.id.button_achievement_share_fb).performClick();
        // Waits for the share to finish and idles the looper, so a not-shared message would
        // already be on screen.
        AppHost.waitUntil(() -> !d.progressDialog.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppHost.texts().contains(s(StringIds.achievement_not_shared)));
        d.findViewById(R.id.button_achievement_ok).performClick();
        d.findViewById(R.id.button_achievement_ok).performClick();
        waitShown("Ann");
        tap(StringIds.ok);
        waitShown(s(StringIds.invitations_declined_descript));
        tap(StringIds.ok);
        // Every message shown is marked read, and the server's list ends empty.
        AppHost.waitUntil(() -> user().optJSONArray("messages").length() == 0);
    }

    @Test
    public void theQueueKeepsItsOrderAndAMenuCardGoesFirst() throws Exception {
        start();
        // Adds a friend message to the list that the first start left on the server record.
        user().getJSONArray("messages").put(message("f2", "friend_joined", "{'name':'Ann','fb_id':''}"));
        // A next rate request of 0 makes the rate card show on the next start.
        new PreferencesStore(d).setNextRateRequest(0);
        start();
        // On this start the disclosure card comes first, then the rate card, then the friend
        // message.
        waitShown(s(StringIds.game_disclosure_title));
        tap(StringIds.accept);
        waitShown(s(StringIds.rate_title));
        // About opens over the rate card; back returns to the rate card, which stays queued.
        menu(R.id.iv_menu_about);
        waitShown(s(StringIds.about_text));
        d.onBackPressed();
        waitShown(s(StringIds.rate_title));
        tap(StringIds.ok);
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
        // Confirming the rate card opens a view intent and stores -99 as the next rate request.
        assertEquals(-99, new PreferencesStore(d).getNextRateRequest());
        waitShown("Ann");
    }

    @Test
    public void aRequiredUpdateStaysOnBackAndComesAgainUntilTheStoreOpens() {
        start();
        tap(StringIds.accept);
        String system = AppHost.server().system;
        // A required version of 2 puts the update-required dialog on every start until the store
        // opens.
        AppHost.server().system = "{'latest_client_version':{'version_number':2,'importance':1,'last_required':2}}";
        try {
            start();
            waitShown(s(StringIds.update_version_required_title));
            d.onBackPressed();
            // Back on the required update finishes the dashboard while the dialog stays shown.
            assertTrue(d.isFinishing());
            assertTrue(AppHost.texts().contains(s(StringIds.update_version_required_title)));
            // A new start brings the dialog again; the finally restores the server's system answer
            // even if a check fails.
            start();
        } finally {
            AppHost.server().system = system;
        }
        tap(StringIds.update_version_confirm);
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
    }

    @Test
    public void theConsentSendsItsCheckboxAndTurnsAdsOn() throws Exception {
        start();
        // Marks ad type 64 loaded, so the wait below can see accepting the consent change that
        // state.
        Appodeal.loadForTest(64);
        // Ticks the card's checkbox before accepting.
        view(v -> v instanceof CheckBox).performClick();
        tap(StringIds.accept);
        AppHost.waitUntil(() -> !Appodeal.isLoaded(64));
        assertTrue(new PreferencesStore(d).isDisclosureCardAccepted(d.data.user.getPlayerId()));
        // The ticked box reaches the server as promotional_content_subscription metadata with the
        // value true.
        assertTrue(user().getJSONArray("metadata").toString().contains("{\"name\":\"promotional_content_subscription\",\"value\":\"true\"}"));
    }
}
