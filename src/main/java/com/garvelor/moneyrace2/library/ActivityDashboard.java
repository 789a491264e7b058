/*
 * Runs the game's main dashboard: a five-page pager of fragments, a top HUD with spins, countdown
 * and level, a slide-in menu, and a queue of dialogs and achievement cards shown one at a time.
 * GameApi replies feed handleDashboardResponse and handleFriendsResponse, which update the shared
 * UserSession, the HUD, the spin timer and the registered DashboardPage handlers, and turn server
 * notifications into queued items. Game starts go through handleGameResponse, an optional
 * interstitial and launchGame, which hands the reply to ActivityGame through a static field.
 * Fragments reach back into the activity only through DashboardCallbacks, whose two runOnUiThread
 * methods can be called from any thread.
 */
package com.garvelor.moneyrace2.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.CustomViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.slidinglayer.SlidingLayer;
import com.soundcloud.android.crop.Crop;

import de.hdodenhof.circleimageview.CircleImageView;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import info.hoang8f.widget.FButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import me.grantland.widget.AutofitTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the billing library's handler so purchase results arrive in onProductPurchased;
 * billingClient is created in onCreate and released in onDestroy.
 */
public class ActivityDashboard extends FragmentActivity implements
        BillingProcessor.IBillingHandler {

    // ------------------------------------------------------------------------
    // FIELDS
    // ------------------------------------------------------------------------

    // CONSTANTS ---------------------------------------------------------------

    static String pendingGameJson = null;
    /**
     * Bundle key under which onSaveInstanceState stores intentConsumed; onCreate reads it first,
     * so a recreated activity does not reapply the startup game JSON.
     */
    private final String savedStateKey = "SAVED_INSTANCE_STATE_CONSUMED_INTENT";

    // FLAGS & INTERNAL DATA ---------------------------------------------------

    public static Boolean skipNextResume = false;
    /**
     * True once the startup game JSON has been applied in onCreate; it survives recreation through
     * savedStateKey.
     */
    private boolean intentConsumed = false;

    /**
     * Server time from the last dashboard reply; the spin countdown is the account's nextSpinTime
     * minus this value, so the device clock plays no part in it.
     */
    public long serverTime;
    /**
     * Local time of the last successful tab fetch (reply 18). loadGame skips refetching within
     * 45000 ms of it; null lets the next call fetch.
     */
    private Long lastSyncTime;

    /**
     * Set by the join, create and invite callbacks so the next processIntentExtras selects page 0
     * instead of the saved tab; cleared when used.
     */
    private Boolean resetToHome = false;

    /**
     * Number of counted game starts after which queueInterstitial may show an interstitial.
     */
    private int interstitialThreshold = 3;
    /**
     * True while an interstitial started by queueInterstitial is up; the next onResume launches
     * the stored game instead of doing its normal refresh.
     */
    private Boolean interstitialShowing = false;
    /**
     * Guards setupRewardedVideo so callbacks are registered and session flags cleared once per
     * activity instance, although onCreate and onResume both call it.
     */
    private Boolean videoCallbacksSet = false;
    /**
     * Reset to true by each non-game pass of processIntentExtras; handleDashboardResponse clears
     * it when it shows ad type 64, so that show happens at most once per resume.
     */
    private Boolean refreshOnResume = true;

    // UI ----------------------------------------------------------------------

    private CustomViewPager viewPager;
    private PagerAdapter pagerAdapter;
    /**
     * Holds the two most recent page positions, newest first; onPageSelected reads the page being
     * left from index 0 before pushing, and back on page 4 returns to index 1.
     */
    private ObjectStack pageStack;

    SlidingLayer menuLayer;
    RelativeLayout menuShield;
    RelativeLayout achievementLayer;
    CircleImageView profilePic;
    ImageView premiumBadge;
    ImageView achievementIcon;
    ImageView menuProfile;
    ImageView menuAddOns;
    ImageView menuAchievements;
    ImageView menuStats;
    ImageView menuSyncFacebook;
    ImageView menuSettings;
    ImageView menuAbout;
    AutofitTextView hudSpins;
    AutofitTextView hudTimeNextSpin;
    AutofitTextView hudLevel;
    ImageView bottomHome;
    ImageView bottomRace;
    ImageView bottomMultiplayer;
    ImageView bottomFriends;
    ImageView bottomAddOns;
    AutofitTextView achievementTitle;
    TextView achievementDescription;
    TextView menuSyncFacebookText;

    FButton achievementOkButton;
    FButton achievementShareButton;
    ProgressDialog progressDialog;
    /**
     * Premium activation overlay attached to the content root, or null; dismissPremiumView removes
     * it and clears this field.
     */
    View premiumView = null;

    // OTHER CLASSES -----------------------------------------------------------

    Context contextRef;
    /**
     * Single sliding action panel shared by every queued dialog; each show method sets its panel
     * and layer listeners just before showing its own content.
     */
    ActionPanel dialogs;
    protected GameStorage preferences;
    protected FacebookHelper facebookHelper;
    BillingProcessor billingClient = null;
    PurchaseHelper billingHandler;
    UserSession session;

    Tracker tracker;

    // FUNCTIONAL STATE --------------------------------------------------------

    Boolean dashboardShown = false;
    /**
     * Set when the activity was opened only to load a game; if that game fails to start,
     * handleGameResponse clears it and refreshes the dashboard.
     */
    Boolean gameLaunchPending = false;
    /**
     * When true, launchGame finishes this activity after starting ActivityGame, so it is removed
     * from the back stack.
     */
    Boolean finishAfterGame = false;

    /**
     * True while the achievement card is visible; queueAction opens no dialog meanwhile, and
     * onAchievementOk hands control back to the queue.
     */
    Boolean achievementShowing = false;

    /**
     * Cropped profile image waiting for upload; set by handleCropResult, read by
     * saveProfileChanges, and cleared by onDialogHidden whenever a panel closes.
     */
    File croppedImageFile = null;

    /**
     * Counts down to the next free spin: onTick grants a spin, onTimeLeft refreshes the HUD text.
     * onStop stops it and the next dashboard reply starts it again.
     */
    private PassiveIncomeTimer sessionTimer;

    public TooltipController tooltips;

    // ------------------------------------------------------------------------
    // METHODS
    // ------------------------------------------------------------------------
    // LIFECYCLE ---------------------------------------------------------------

    ArrayList<DashboardPage> pageHandlers = new ArrayList<>();

    /**
     * Order matters here: initializeListeners assigns the bottom-bar views that
     * initializeShortcutTabs then styles, and preferences and dialogs must exist before
     * showTooltipOnce queues the first tutorial.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            intentConsumed = savedInstanceState.getBoolean(savedStateKey);
        }

        setContentView(R.layout.activity_dashboard);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setupRewardedVideo();
        tracker = ((MyApplication) getApplication()).getTracker();
        contextRef = this;
        // GameUtils keeps this activity in a static field as its context.
        GameUtils.context = contextRef;
        tooltips = new TooltipController((ToolTipRelativeLayout) findViewById(R.id.tooltip_layout));
        preferences = new GameStorage(this);
        ImageLoader.getInstance().register(this);
        initializeMenu();
        initializeLayout();
        initializeListeners();
        initializeShortcutTabs();
        billingClient = new BillingProcessor(this,
                GameUtils.getLicenseKey(), this);
        billingHandler = new PurchaseHelper(this, billingClient);

        // Capacity 2 is enough because back navigation and tab highlighting only need the current
        // and the previous page.
        pageStack = new ObjectStack(2);
        // Seeded with page 0 so the first onPageSelected has a page to unselect.
        pageStack.push(0);
        sessionTimer = new PassiveIncomeTimer(new PassiveIncomeTimer.TimerListener() {
            @Override
            public void onTick() {
                onSpinTimerTick();
            }

            @Override
            public void onTimeLeft(long ms) {
                updateTimer(ms);
            }
        });

        progressDialog = new ProgressDialog(contextRef);
        session = new UserSession(contextRef);
        dialogs = new ActionPanel(this, null, new DashboardCallbacks());
        // delayed is false, so the tutorial is queued without being shown; it opens when
        // handleDashboardResponse calls showNextAction or a panel closes.
        showTooltipOnce("tutorial_dashboard_home_first_enter", false);

        // Startup game data is applied at most once per activity. Without the
        // load_game_inmediately extra the static pendingGameJson is used and then cleared; with
        // it, the last saved game JSON is replayed. Any exception, including a null extras bundle,
        // is printed and startup continues.
        if (!intentConsumed) {
            try {
                if (!this.getIntent().getExtras()
                        .containsKey("load_game_inmediately")) {
                    handleDashboardResponse(pendingGameJson);
                    pendingGameJson = null;
                    intentConsumed = true;
                } else {
                    String savedGameJson = preferences.getSavedGame();
                    if (GameUtils.isNotEmpty(savedGameJson)) {
                        handleDashboardResponse(savedGameJson);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Facebook results matter only while a user id exists. Action 2 refetches the friends
        // page, bypassing the 45 s throttle through sessionLoad; any other action links the
        // account on the server.
        facebookHelper = new FacebookHelper(this, new FacebookHelper.Listener() {
            @Override
            public void onResult(int actionId, Boolean connected, String token) {
                if (connected && hasUserId()) {
                    if (actionId == 2) {
                        loadGame(true, 3, true);
                    } else {
                        GameApi.syncFacebook(token, session.account.getId(), false,
                                new GameApi.ResponseCallback() {
                                    @Override
                                    public void onStart() {
                                        progressDialog.show();
                                    }

                                    @Override
                                    public void onResponse(String data) {
                                        try {
                                            progressDialog.dismiss();
                                        } catch (Exception err) {
                                            err.printStackTrace();
                                        }

                                        Boolean syncSuccess = false;
                                        String message = "";
                                        try {
                                            JSONObject response = new JSONObject(data);
                                            if (response.has("responsecode")) {
                                                int responseCode = response.getInt("responsecode");
                                                // Reply 22 is the only success; 148 and 149 map to
                                                // their own messages and any other code to a generic
                                                // failure. A reply without a code, or bad JSON,
                                                // leaves the message empty.
                                                if (responseCode == 22) {
                                                    syncSuccess = true;
                                                    message = getString(R.string.sync_facebook_succeed);
                                                } else if (responseCode == 148) {
                                                    message = getString(R.string.sync_facebook_already_synced);
                                                } else if (responseCode == 149) {
                                                    message = getString(R.string.sync_facebook_another_user_synced);
                                                } else {
                                                    message = getString(R.string.sync_facebook_failed);
                                                }
                                            }
                                        } catch (Exception err) {
                                            err.printStackTrace();
                                            message = "";
                                        }

                                        // Success reloads user data with the profile image and,
                                        // through switchTab, refetches the current page's list.
                                        if (syncSuccess) {
                                            loadDashboard(true, true);
                                            GameUtils.showSuccessMessage((Activity) contextRef, message);
                                        } else {
                                            GameUtils.showErrorMessage((Activity) contextRef, message);
                                        }
                                    }
                                });
                    }
                }
            }
        });
        // Restores the helper state written by onSaveInstanceState into the same bundle.
        facebookHelper.restore(savedInstanceState);
    }

    /**
     * Back is consumed in priority order: premium overlay, then an open panel (closed if
     * cancelable, otherwise the default back action), then the menu, then page navigation.
     */
    @Override
    public void onBackPressed() {
        if (!dismissPremiumView()) {
            if (dialogs.isOpen()) {
                if (dialogs.isCancelable()) {
                    dialogs.close();
                } else {
                    super.onBackPressed();
                }
            } else if (menuLayer.b()) {
                closeMenu();
            } else {
                // Page 0 leaves the activity, pages 1 and 2 go home, page 3 goes to page 2, and
                // page 4 returns to the page before it. Example: home, then store, then back gives
                // home, since pageStack holds [4, 0].
                int currentPage = viewPager.getCurrentItem();
                if (currentPage == 0) {
                    super.onBackPressed();
                } else if (currentPage == 1 || currentPage == 2) {
                    viewPager.setCurrentItem(0);
                } else if (currentPage == 3) {
                    viewPager.setCurrentItem(2);
                } else if (currentPage == 4) {
                    // Reaching page 4 means onPageSelected has pushed at least once onto the
                    // seeded stack, so index 1 exists.
                    int previousPage = (int) pageStack.peek(1);
                    viewPager.setCurrentItem(previousPage);
                }
            }
        }
    }

    /**
     * The billing processor sees every result first; only results it does not claim reach the
     * image picker, the cropper and the Facebook helper.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        if (!this.billingClient.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);

            // 9162: image picked from the gallery, 6709: image crop finished
            if (requestCode == 9162 && resultCode == Activity.RESULT_OK) {
                // Chains into the cropper, whose result comes back here as request 6709.
                cropImage(data.getData());
            } else if (requestCode == 6709) {
                handleCropResult(resultCode, data);
            } else {
                facebookHelper.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Writes the Facebook helper state and intentConsumed; onCreate reads both back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        facebookHelper.save(savedInstanceState);
        savedInstanceState.putBoolean(savedStateKey, intentConsumed);
    }


    /**
     * Storing the new intent makes the next onResume's processIntentExtras read its extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
    }

    /**
     * Registers this screen with GameApi and GameSession, then takes one of three paths: finish a
     * deferred game launch after an interstitial, consume a one-time skipNextResume, or refresh. A
     * refresh reprocesses the intent extras when a user id exists and tries to restore the session
     * otherwise.
     */
    @Override
    public void onResume() {
        super.onResume();
        GameApi.currentActivity = this;
        GameSession.init(null, null);
        GameSession.active = true;
        GameSession.listener = new DashboardCallbacks();
        Notifications.show(this, Notifications.build(1, null, null));

        // interstitialShowing is set just before the ad is shown, so the resume after the ad
        // closes lands here and starts the stored game.
        if (interstitialShowing) {
            interstitialShowing = false;
            launchGame();
        } else {
            // skipNextResume is public and static and reset here, so setting it makes exactly one
            // later resume skip the refresh.
            if (!skipNextResume) {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }

                // setupRewardedVideo returns at once after its first call, so calling it on every
                // resume is harmless.
                if (hasUserId()) {
                    setupRewardedVideo();
                    processIntentExtras();
                } else {
                    showLogin();
                }
            } else {
                skipNextResume = false;
            }
        }
    }

    /**
     * Reads two boolean extras. load_game_inmediately opens a game at once from game_id and
     * user_id, marking the launch as pending and to finish this screen afterwards. Otherwise the
     * dashboard refreshes (except on the first pass, whose data is already loaded), a page is
     * selected, and a spins-received card may be queued.
     */
    public void processIntentExtras() {
        Boolean loadGameNow = false;
        Boolean showSpinsReceivedCard = false;

        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("load_game_inmediately")) {
                loadGameNow = extras.getBoolean("load_game_inmediately");
            }
            if (extras.containsKey("show_spins_received_card")) {
                showSpinsReceivedCard = extras
                        .getBoolean("show_spins_received_card");
            }
        }

        if (loadGameNow) {
            this.gameLaunchPending = true;
            finishAfterGame = true;
            loadGame(extras.getString("game_id"),
                    extras.getString("user_id"));
        } else {
            refreshOnResume = true;

            // The first pass only marks the dashboard as shown; later passes refetch user data.
            // Image picking and cropping clear dashboardShown so the resume that follows them
            // skips one refetch.
            if (dashboardShown) {
                refreshData();
            } else {
                dashboardShown = true;
            }

            if (resetToHome) {
                resetToHome = false;
                viewPager.setCurrentItem(0);
            } else {
                // A saved index of -1 or below keeps the current page.
                int lastActivePageIndex = GameSession.getSavedTab();
                if (lastActivePageIndex > -1) {
                    viewPager.setCurrentItem(lastActivePageIndex);
                }
            }

            if (showSpinsReceivedCard) {
                queueSpinsReceived(
                        extras.getInt("spins_received_amount"),
                        extras.getString("spins_received_sender_name"),
                        extras.getString("spins_received_profile_pic_url")
                );
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The countdown stops while the screen is hidden; the next dashboard reply restarts it
        // from the server's nextSpinTime.
        sessionTimer.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending croutons are cancelled, and the billing client is released when onCreate got as
        // far as creating it.
        Crouton.cancelAllCroutons();
        if (this.billingClient != null) {
            this.billingClient.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, which sets active again and installs a fresh listener.
        GameSession.active = false;
        GameSession.listener = null;
    }

    // -----------------------------------------------------------------------
    // EVENT HANDLING
    // -----------------------------------------------------------------------

    // BILLING HANDLER ---------------------------------------------------------

    @Override
    public void onBillingInitialized() {
        GameUtils.log("IBillingHandler onBillingInitialized()");
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // PurchaseHelper wraps the library's purchase data, and handlePurchaseDetails sends it to
        // the server.
        PurchaseHelper.PurchaseDetails purchaseDetails = billingHandler.createPurchase(productId, details);
        handlePurchaseDetails(purchaseDetails);
    }

    @Override
    public void onBillingError(int errorCode, Throwable e) {
        GameUtils.log("IBillingHandler onBillingError()");
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    // END BILLING HANDLER -----------------------------------------------------
    // DATA UPDATING -----------------------------------------------------------

    private Boolean hasUserId() {
        // True only with a session whose account id is non-empty; onResume uses it to choose
        // between refreshing and the login flow.
        return session != null && GameUtils.isNotEmpty(session.account.getId());
    }

    // LOADING -----------------------------------------------------------------

    private String pendingGameResponse;

    /**
     * A plain refresh: refetch user data without forcing the profile image or refetching a tab
     * list.
     */
    private void refreshData() {
        loadDashboard(false, false);
    }

    // ---

    private void loadDashboard(final Boolean forceReload, final Boolean switchTab) {
        // Fetches user data for the session's account id, falling back to the saved id; with
        // neither, no request is made. forceReload also reloads the profile picture, and switchTab
        // refetches the current page's list with sessionLoad true, bypassing the throttle.
        String userId = null;

        if (GameUtils.isNotEmpty(session.account.getId())) {
            userId = session.account.getId();
        } else if (GameUtils.isNotEmpty(preferences.getSavedUserId())) {
            userId = preferences.getSavedUserId();
        }

        if (GameUtils.isNotEmpty(userId)) {
            GameApi.getUserData(userId, new GameApi.ResponseCallback() {
                @Override
                public void onStart() {
                    progressDialog.show();
                }

                @Override
                public void onResponse(String data) {
                    progressDialog.dismiss();
                    handleDashboardResponse(data);
                    if (forceReload) {
                        refreshProfile(true);
                    }
                    if (switchTab) {
                        loadGame(true, viewPager.getCurrentItem(), true);
                    }
                }
            });
        }
    }

    // ---

    private void loadGame(final Boolean forceReload, final Integer tabToShow) {
        // Two-argument form: an ordinary throttled fetch that does not reload the dashboard.
        loadGame(forceReload, tabToShow, false);
    }

    /**
     * sessionLoad true bypasses the 45 s throttle in the four-argument form.
     */
    private void loadGame(final Boolean forceReload, final Integer tabToShow, final Boolean sessionLoad) {
        loadGame(forceReload, tabToShow, sessionLoad, false);
    }

    // ---

    private void loadGame(final Boolean forceReload, final Integer tabToShow, final Boolean sessionLoad, final Boolean reloadDashboard) {
        // NOTE: Don't refresh dashboard too fast
        Date now = new Date();
        // Throttle: unless sessionLoad is true, a call within 45000 ms of the last successful
        // fetch only switches the tab. Example: last sync at 100000, now 140000; 140000 <= 145000,
        // so no request. At 146000 it fetches again.
        long lastTime = now.getTime();

        if (!sessionLoad && lastSyncTime != null
                && lastTime <= (lastSyncTime + (45000))) {
            if (tabToShow != null) {
                viewPager.setCurrentItem(tabToShow);
            }
        } else {
            // Same id choice as loadDashboard: session id, else saved id, else no request at all.
            String userId = null;
            if (GameUtils.isNotEmpty(session.account.getId())) {
                userId = session.account.getId();
            } else if (GameUtils.isNotEmpty(preferences.getSavedUserId())) {
                userId = preferences.getSavedUserId();
            }

            if (GameUtils.isNotEmpty(userId)) {
                GameApi.getDashboard(userId, new GameApi.ResponseCallback() {
                    @Override
                    public void onStart() {
                        progressDialog.show();
                    }

                    @Override
                    public void onResponse(String data) {
                        progressDialog.dismiss();
                        // forceReload is passed on as reloadTabs, so only then are pages 2 and 3
                        // updated and tabToShow selected.
                        handleFriendsResponse(data, forceReload, tabToShow);

                        if (reloadDashboard) {
                            loadDashboard(true, false);
                        }
                    }
                });
            }
        }
    }

    // ---

    private void handleDashboardResponse(String data) {
        // A parse failure, a missing time field (getLong throws) or reply 104 counts as an expired
        // session and stops here, before anything is stored.
        try {
            JSONObject response = new JSONObject(data);
            serverTime = response.getLong("time");
            if (response.has("responsecode")
                    && response.getInt("responsecode") == 104) {
                GameUtils.showSessionExpired(this);
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            GameUtils.showSessionExpired(this);
            return;
        }

        // The raw reply is cached before the session parses it. decrementSpinCounter runs on every
        // successful reply, so the rate prompt is paced by dashboard loads.
        preferences.saveDashboard(data);
        decrementSpinCounter();
        session.applyJson(data);
        preferences.saveUserId(session.account.getId());

        // Onboarding starts only for the first successful reply in this activity instance.
        if (firstLoad) {
            firstLoad = false;
            Onboarding.start(session.account, this);
        }

        if (!GameUtils.isTrue(session.account.getPremium())) {
            Appodeal.hide(this, 64);
        } else if (refreshOnResume) {
            refreshOnResume = false;
            Appodeal.show(this, 64);
        }

        // The sync menu entry and its label are hidden once the account is linked, and shown again
        // if it is not.
        if (session.account.facebookLinked) {
            menuSyncFacebook.setVisibility(View.GONE);
            menuSyncFacebookText.setVisibility(View.GONE);
        } else {
            menuSyncFacebook.setVisibility(View.VISIBLE);
            menuSyncFacebookText.setVisibility(View.VISIBLE);
        }

        updateHud();

        // Timer state follows the server. Below the spin maximum the countdown is nextSpinTime
        // minus serverTime, e.g. 1000060000 - 1000000000 = 60000; a stopped timer starts, a
        // changed interval restarts it, otherwise only its remaining time is reset. At the maximum
        // the timer stops and the HUD shows no time. Nothing changes when energy is full.
        try {
            Account s = session.account;
            if (!s.isEnergyFull()) {
                if (s.spins < s.maxSpins) {
                    long msSpent = s.nextSpinTime - serverTime;
                    sessionTimer.setTimeLeft(msSpent);
                    if (sessionTimer.isStopped()) {
                        sessionTimer.start(s.spinInterval);
                    } else if (sessionTimer.getInterval() != s.spinInterval) {
                        sessionTimer.restart(s.spinInterval);
                    }
                    updateTimer(msSpent);
                } else {
                    if (!sessionTimer.isStopped()) {
                        sessionTimer.stop();
                    }
                    updateTimer(null);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Notifications and the timed event check only queue items; the choice just below decides
        // what appears first.
        handleNotifications(session.account.getNotifications());
        updateAchievementsFromNotifications();

        // Achievement cards take precedence; queued dialogs wait until the last card is dismissed.
        if (pendingAchievements.size() > 0) {
            showNextAchievement();
        } else {
            showNextAction();
        }

        // Only pages 0, 1 and 4 take user data from this reply; pages 2 and 3 are fed by
        // handleFriendsResponse.
        for (int i = 0; i < pageHandlers.size(); i++) {
            DashboardPage page = pageHandlers.get(i);
            int pageId = page.getPageId();
            if ((pageId == 1 || pageId == 0 || pageId == 4) && page != null) {
                page.onUserLoaded(session);
            }
        }

        // Application-level notices appear 900 ms later, walked from the last index to the first,
        // then cleared; type 1 shows as success, type 0 as an error, and other types are dropped.
        final ArrayList<MyApplication.PendingNotice> pendingNotices = MyApplication.getInstance().getPendingMessages();
        if (pendingNotices.size() > 0) {
            final ActivityDashboard dashboard = this;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (int i = pendingNotices.size() - 1; i >= 0; i--) {
                        MyApplication.PendingNotice pendingNotice = pendingNotices.get(i);
                        if (pendingNotice.type == 1) {
                            GameUtils.showSuccessMessage(dashboard, pendingNotice.message);
                        } else if (pendingNotice.type == 0) {
                            GameUtils.showErrorMessage(dashboard, pendingNotice.message);
                        }
                    }
                    MyApplication.getInstance().clearPendingMessages();
                }
            }, 900);
        }
    }

    // ---

    private void handleFriendsResponse(String data, final Boolean reloadTabs,
                                       final Integer tabIndexToShow) {
        // Reply 18 is the only success: it stamps lastSyncTime for the throttle and merges the
        // data into the session. Any other code empties the games list view; parse errors are only
        // printed.
        try {
            ListView noFriendsMessageView = (ListView) findViewById(R.id.ListViewFriendsGamesOpened);
            JSONObject response = new JSONObject(data);
            int responseCode = response.getInt("responsecode");

            if (responseCode == 18) {
                lastSyncTime = new Date().getTime();

                session.update(response);

                // Pages 2 and 3 get both callbacks only when the caller asked to reload tabs, and
                // the tab switch happens after they are updated.
                if (reloadTabs) {
                    for (int i = 0; i < pageHandlers.size(); i++) {
                        DashboardPage page = pageHandlers.get(i);
                        int pageId = page.getPageId();
                        if ((pageId == 2 || pageId == 3) && page != null) {
                            page.onUserLoaded(session);
                            page.onUserRefreshed(session);
                        }
                    }

                    if (tabIndexToShow != null) {
                        viewPager.setCurrentItem(tabIndexToShow);
                    }
                }
            } else {
                noFriendsMessageView.setAdapter(null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // ---

    private void updateHud() {
        // The HUD refresh keeps the current picture unless the account behind it changed.
        refreshProfile(false);
    }

    /**
     * Updates name, level, picture and spin count. The picture's tag stores the account id it was
     * loaded for, so it reloads only when refreshImage is true or the account changed; the url
     * nopic selects the placeholder.
     */
    private void refreshProfile(Boolean refreshImage) {
        TextView profileUsername = (TextView) findViewById(R.id.tv_top_bar_user_name);

        int drawableId = R.drawable.profile_pic_placeholder;

        Account account = session.account;

        if (refreshImage || (profilePic.getTag() == null || !profilePic.getTag().equals(account.getId()))) {
            String url = account.getProfilePic();
            if (!url.equals("nopic")) {
                ImageLoader.getInstance().display(url, profilePic);
            } else {
                profilePic.setImageResource(drawableId);
            }
            profilePic.setTag(account.getId());
        }

        // The badge is only made visible here, never hidden.
        if (session.account.isPremium()) {
            premiumBadge.setVisibility(View.VISIBLE);
        }

        profileUsername.setText(session.account.displayName);

        String levelText = contextRef.getString(R.string.level) + " "
                + account.level;
        // Five or more badges replace the level number with the max-level text; with 4 badges and
        // level 7 the text is the level label followed by 7.
        if (account.getBadges().size() >= 5) {
            levelText = getString(R.string.level_max);
        }
        hudLevel.setText(levelText);

        updateSpins(0, false);
    }

    /**
     * Shows spins out of the maximum, such as 3 / 10, the unlimited text when energy is full, or 0
     * / 0 without an account. increase changes only the displayed value, not the account; blink
     * animates the count instead of setting the text.
     */
    private void updateSpins(int increase, Boolean blink) {
        Account s = session.account;
        if (s == null) {
            hudSpins.setText("0 / 0");
        } else {
            if (s.isEnergyFull()) {
                hudSpins.setText(GameUtils.getUnlimitedText());
            } else {
                int fromValue = s.spins;
                String maxSpinsText = " / " + s.maxSpins;
                if (increase != 0) {
                    fromValue += increase;
                }

                if (blink) {
                    int textColor = getResources().getColor(R.color.white);
                    int steps = 500;
                    int gaps[] = {150, 200};

                    TextCounterAnimator animator = new TextCounterAnimator();
                    animator.animate(hudSpins, fromValue, maxSpinsText, true,
                            textColor, steps, gaps, false);
                } else {
                    hudSpins.setText(fromValue + maxSpinsText);
                }
            }
        }
    }

    /**
     * Builds the countdown from elements 1 and 2 of formatDuration, each padded to two digits, so
     * {0, 4, 7} reads 04 : 07. Full energy also stops the timer, and a null time shows the no-time
     * text.
     */
    private void updateTimer(Long timeLeft) {
        if (session.account.isEnergyFull()) {
            hudTimeNextSpin.setText(contextRef.getText(R.string.timer_no_time));
            if (!sessionTimer.isStopped()) {
                sessionTimer.stop();
            }
        } else if (timeLeft != null) {
            long[] d = GameUtils.formatDuration(timeLeft);

            String countdownText = String.format("%02d", d[1]) + " : " + String.format("%02d", d[2]);

            hudTimeNextSpin.setText(countdownText);
        } else {
            hudTimeNextSpin.setText(contextRef.getText(R.string.timer_no_time));
        }
    }

    // ---

    public void startGameForMode(int mode) {
        // A pending server action takes precedence: if its index equals mode that game is loaded,
        // otherwise nothing happens. With no pending action a new game is requested as action 0,
        // with mode as the transaction id.
        UserSession.Action action = session.getNextAction();
        if (action != null) {
            if (action.index == mode) {
                loadGame(action.id, session.account.getId());
            }
        } else {
            sendSimpleAction(0, mode);
        }
    }

    private void sendSimpleAction(int id, int transactionId) {
        sendActionWithInvites(id, transactionId, null);
    }

    private void sendActionWithInvites(int actionId, int transactionId, String invitations) {
        // The invitations parameter is sent only when non-empty; otherwise params stays null.
        JSONObject params = null;
        if (GameUtils.isNotEmpty(invitations)) {
            params = new JSONObject();
            try {
                params.put("invitations", invitations);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        GameApi.startGame(session.account.getId(), actionId, transactionId, params, new GameApi.ResponseCallback() {
            @Override
            public void onStart() {
                progressDialog.show();
            }

            @Override
            public void onResponse(String data) {
                progressDialog.dismiss();
                handleGameResponse(data);
            }
        });
    }

    private void loadGame(String gameId, String userId) {
        GameApi.loadGame(gameId, userId, new GameApi.ResponseCallback() {
            @Override
            public void onStart() {
                progressDialog.show();
            }

            @Override
            public void onResponse(String data) {
                progressDialog.dismiss();
                handleGameResponse(data);
            }
        });
    }

    private void joinGame(String gameId) {
        // Joining is action 1 with the current session id, the target game going in
        // join_game_with_id.
        JSONObject params = new JSONObject();
        try {
            params.put("join_game_with_id", gameId);
        } catch (Exception err) {
            err.printStackTrace();
        }

        GameApi.startGame(session.account.getId(), 1, session.getSessionId(),
                params, new GameApi.ResponseCallback() {
                    @Override
                    public void onStart() {
                        progressDialog.show();
                    }

                    @Override
                    public void onResponse(String data) {
                        progressDialog.dismiss();
                        handleGameResponse(data);
                    }
                });
    }

    // ---

    private void handleGameResponse(String data) {
        // Reply 104 means an expired session; 4, 5 and 6 mean a game is starting. A starting game
        // is stored and launched now, or after the interstitial if queueInterstitial showed one.
        // Any other reply, including unparsable data, refreshes the dashboard when this activity
        // was opened only to load the game.
        Boolean gameStarting = false;
        try {
            JSONObject gameStartResponse = new JSONObject(data);
            int responseCode = gameStartResponse.getInt("responsecode");

            if (responseCode == 104) {
                GameUtils.showSessionExpired(this);
                return;
            } else if (responseCode == 4
                    || responseCode == 5
                    || responseCode == 6) {
                gameStarting = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (gameStarting) {
            if (!progressDialog.isShowing()) {
                try {
                    progressDialog.show();
                } catch (Exception er) {
                    er.printStackTrace();
                }
            }

            // Kept in a field because launchGame may run later, from onResume after the
            // interstitial.
            pendingGameResponse = data;

            if (!queueInterstitial()) {
                launchGame();
            }
        } else if (gameLaunchPending) {
            gameLaunchPending = false;
            refreshData();
        }
    }

    private void launchGame() {
        // Does nothing without a stored reply. The reply travels through a static field on
        // ActivityGame; CLEAR_TOP reuses an existing game activity in the task and removes the
        // activities above it.
        if (GameUtils.isNotEmpty(pendingGameResponse)) {
            if (!progressDialog.isShowing()) {
                try {
                    progressDialog.show();
                } catch (Exception er) {
                    er.printStackTrace();
                }
            }

            Intent intentGame = new Intent(this, ActivityGame.class);
            intentGame.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            ActivityGame.pendingGameResponse = pendingGameResponse;
            this.startActivity(intentGame);

            HitBuilders.EventBuilder event = new HitBuilders.EventBuilder()
                    .setCategory(getString(R.string.analytics_category_action))
                    .setAction(getString(R.string.analytics_action_open_game));
            tracker.send(event.build());

            if (finishAfterGame) {
                finish();
            }
        }
    }

    // ---

    private void handleLogout(String data) {
        // The reply is parsed twice: first for 104, which shows the expired-session screen and
        // stops, then for 2, the only success. On success a linked Facebook login is dropped, the
        // stored session cleared and the login screen opened without the current extras.
        Boolean logoutSuccess = false;
        try {
            JSONObject logoutResponse = new JSONObject(data);
            int responseCode = logoutResponse.getInt("responsecode");
            if (responseCode == 104) {
                GameUtils.showSessionExpired(this);
                return;
            }
        } catch (Exception err) {
            err.printStackTrace();
        }

        try {
            JSONObject logoutResponse = new JSONObject(data);
            int responseCode = logoutResponse.getInt("responsecode");

            if (responseCode == 2) {
                logoutSuccess = true;
            }
        } catch (Exception err) {
            err.printStackTrace();
        }

        if (logoutSuccess) {
            if (session.account.facebookLinked) {
                FacebookHelper.logout(1);
            }
            GameUtils.clearSession(this);
            showLoginScreen(false);
        }
    }

    // ---

    private void handleNotifications(ArrayList<NotificationItem> notifications) {
        // Only system notifications are handled. Achievements are parsed from the payload as an
        // integer id and appended to pendingAchievements; friend_joined, game_invitation and
        // game_invitations_declined become actions 22, 23 and 24 carrying the whole notification.
        // Nothing is shown here, since each is queued with tryShowing false.
        for (int i = 0; i < notifications.size(); i++) {
            NotificationItem currentNotification = notifications.get(i);
            if (currentNotification.type.equals("system")) {
                if (currentNotification.kind.equals("achievement")) {
                    int achievementId = Integer.valueOf(currentNotification.payload);
                    queueAchievement(new AchievementItem(achievementId, currentNotification.getId(), this), false);
                } else if (currentNotification.kind.equals("friend_joined")) {
                    try {
                        queueAction(22, null, currentNotification, false);
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                } else if (currentNotification.kind.equals("game_invitation")) {
                    try {
                        queueAction(23, null, currentNotification, false);
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                } else if (currentNotification.kind
                        .equals("game_invitations_declined")) {
                    String userName = currentNotification.payload;
                    queueAction(24, null, currentNotification, false);
                }
            }
        }
    }

    //----

    private void updateAchievementsFromNotifications() {
        // Decides whether to queue timed event dialog 41. Nothing happens at or above maxIndex;
        // below it the event code from session.levels is used, or 0 below minIndex. Example:
        // minIndex 3, maxIndex 10, level index 2 gives code 0, which is queued on every reply.
        int levelIndex = GameUtils.getLevelIndex();

        if (levelIndex < session.levels.maxIndex) {
            int levelCheck = session.levels.eventCode;
            if (levelIndex < session.levels.minIndex) {
                levelCheck = 0;
            }

            Boolean addCheck = false;

            // Code 0 is always queued; any other code only once the stored next time has passed,
            // which showTimedEventDialog pushes forward by 6 or 36 hours.
            if (levelCheck == 0) {
                addCheck = true;
            } else {
                Date now = new Date();
                long spinTime = preferences.getNextSpinTime();
                if (now.getTime() >= spinTime) {
                    addCheck = true;
                }
            }

            if (addCheck) {
                // Queued at the front and shown at once if the panel is free and no achievement is
                // up.
                queueAction(41, null, levelCheck, true, true);
            }
        }
    }

    // --- NAVIGATION

    private void openMenu() {
        // The shield behind the menu becomes visible together with it, so a tap outside closes the
        // menu through the listener set in initializeMenu.
        if (!menuLayer.b()) {
            menuShield.setVisibility(View.VISIBLE);
            menuLayer.a(true);
        }
    }

    private void closeMenu() {
        if (menuLayer.b()) {
            menuShield.setVisibility(View.GONE);
            menuLayer.b(true);
        }
    }

    // ---

    private void onSpinTimerTick() {
        // Grants one spin locally while below the maximum. The HUD animates to spins + 1 before
        // the account field is incremented, because updateSpins adds its increase to the current
        // value. Below the new maximum the timer is rearmed with spinInterval * 1000 milliseconds,
        // e.g. 300 gives 300000; reaching the maximum clears the countdown text.
        try {
            Account s = session.account;
            if (!s.isEnergyFull()) {
                if (s.spins < s.maxSpins) {
                    try {
                        SoundPlayer.play("pickup.mp3");
                        updateSpins(1, true);
                        s.spins += 1;

                        if (s.spins < s.maxSpins) {
                            sessionTimer.setTimeLeft(s.spinInterval * 1000);
                            sessionTimer.start(s.spinInterval);
                        } else {
                            updateTimer(null);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // --- QUEUE

    private void queueSpinsReceived(int amount, String senderName, String senderPic) {
        // Packs the three values into a JSON payload for action 25 and tries to show it at once.
        JSONObject params = new JSONObject();
        try {
            params.put("amount", amount);
            params.put("sender_name", senderName);
            params.put("sender_profile_pic", senderPic);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        queueAction(25, null, params);
    }

    /**
     * Drops every pending action except spins-received cards (25), keeping their order;
     * acceptInvite calls it once an accepted invitation starts a game.
     */
    private void clearFriendQueue() {
        ArrayList<QueuedDialog> pendingFriendRequest = new ArrayList<>();
        for (int i = 0; i < pendingActions.size(); i++) {
            QueuedDialog action = pendingActions.get(i);
            if (action.getActionId() == 25) {
                pendingFriendRequest.add(action);
            }
        }
        pendingActions.clear();
        pendingActions.addAll(pendingFriendRequest);
    }

    /**
     * Default form: try to show immediately and append at the back.
     */
    private void queueAction(int actionId, Boolean showAtStart, Object payload) {
        queueAction(actionId, showAtStart, payload, true);
    }

    private void queueAction(int actionId, Boolean showAtStart, Object payload, Boolean tryShowing) {
        queueAction(actionId, showAtStart, payload, tryShowing, false);
    }

    /**
     * Prioritized actions go to the front, others to the back. A show is attempted only when
     * tryShowing is set, no achievement card is up, and the panel is idle and not open.
     */
    private void queueAction(int actionId, Boolean showAtStart, Object payload, Boolean tryShowing, Boolean prioritize) {
        if (true) {
            QueuedDialog action = new QueuedDialog(actionId);
            if (showAtStart != null) {
                action.setShowAtStart(showAtStart);
            }
            if (payload != null) {
                action.setPayload(payload);
            }

            if (prioritize) {
                pendingActions.add(0, action);
            } else {
                pendingActions.add(action);
            }

        }

        if (tryShowing && !achievementShowing) {
            if (dialogs.isIdle()) {
                if (!dialogs.isOpen()) {
                    showNextAction();
                }
            }
        }
    }

    /**
     * Opens a menu dialog now, even over a panel that is not idle. Then the current action is
     * re-queued at the front, the new one in front of it, and the panel closed. Example: current C
     * with [A] pending becomes [27, C, A], so the profile opens first and C comes back after it.
     */
    private void queueActionType(int actionId) {
        Boolean queueAfterCurrent = false;

        if (!dialogs.isIdle()) {
            queueAfterCurrent = true;
            if (currentAction != null) {
                queueAction(currentAction.getActionId(), currentAction.getShowAtStart(),
                        currentAction.getPayload(), false, true);
            }
        }

        // tryShowing is true only when the panel was idle; otherwise the new action waits at the
        // head until the panel is hidden.
        queueAction(actionId, null, null, !queueAfterCurrent, true);

        if (queueAfterCurrent) {
            dialogs.close();
        }
    }

    /**
     * First-in, first-out list of dialogs waiting for the panel; prioritized entries are inserted
     * at index 0.
     */
    ArrayList<QueuedDialog> pendingActions = new ArrayList<>();
    /**
     * Id of the action on screen, or -1; reset by onDialogHidden.
     */
    int currentActionType = -1;
    /**
     * The action on screen, kept so queueActionType can put it back into the queue.
     */
    QueuedDialog currentAction = null;

    /**
     * Removes the head action and shows its dialog by id; each show method wires the panel's layer
     * listener to onDialogHidden, which shows the following one. Ids: 22 friend joined, 23
     * invitation, 24 invitations declined, 25 spins received, 26 rate game, 27 profile, 28
     * achievements, 29 stats, 30 settings, 31 about, 40 tutorial, 41 timed event. Unknown ids are
     * removed without showing anything.
     */
    private void showNextAction() {
        if (pendingActions.size() > 0) {
            final QueuedDialog action = pendingActions.remove(0);
            currentActionType = action.getActionId();
            currentAction = action;

            String dismissNotificationId = null;

            switch (action.getActionId()) {
                // The friend's picture url comes from fb_id through getProfilePicUrl; the server
                // notification is dismissed only when the dialog was built without an exception.
                case 22:
                    try {
                        NotificationItem notification = ((NotificationItem) action.getPayload());
                        JSONObject userJoined = new JSONObject(notification.payload);
                        String companion = userJoined.getString("name");
                        String companionFacebookId = userJoined.getString("fb_id");
                        String companionPic = GameUtils.getProfilePicUrl(companionFacebookId, null);
                        showFriendJoined(companion, companionPic);
                        dismissNotificationId = notification.getId();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                    break;
                // The invitation is not dismissed here; its notification id goes to acceptInvite
                // together with the answer.
                case 23:
                    try {
                        NotificationItem notification = ((NotificationItem) action.getPayload());
                        JSONObject gameInvitation = new JSONObject(notification.payload);
                        String gameId = gameInvitation.getString("game_id");
                        String inviterFacebookId = gameInvitation.getString("invitator_fb_id");
                        String inviterProfilePic = gameInvitation.getString("invitator_profile_pic");
                        String inviterName = gameInvitation.getString("invitator_name");
                        String pic = GameUtils.getProfilePicUrl(inviterFacebookId, inviterProfilePic);
                        showGameInvite(gameId, inviterName, pic, notification.getId());
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                    break;
                case 24:
                    NotificationItem notification = ((NotificationItem) action.getPayload());
                    showInvitationsDeclined();
                    dismissNotificationId = notification.getId();
                    break;
                case 25:
                    JSONObject spinsData = (JSONObject) action.getPayload();
                    int spinAmount = 0;
                    String spinSenderName = null;
                    String spinSenderPic = null;
                    try {
                        spinAmount = spinsData.getInt("amount");
                        spinSenderName = spinsData.getString("sender_name");
                        spinSenderPic = spinsData.getString("sender_profile_pic");
                    } catch (Exception e) {
                        e.printStackTrace();
                        spinSenderPic = null;
                    }

                    // The card needs a positive amount and a non-empty name and picture; a missing
                    // key leaves the picture null and skips it. Showing the card also runs the
                    // spin tick once.
                    if (spinAmount > 0 && GameUtils.isNotEmpty(spinSenderName)
                            && GameUtils.isNotEmpty(spinSenderPic)) {
                        showSpinsReceived(spinAmount, spinSenderName, spinSenderPic);
                        onSpinTimerTick();
                    }
                    break;
                case 26:
                    showRateGameDialog();
                    break;
                case 27:
                    showProfileDialog();
                    break;
                case 28:
                    showAchievementsDialog();
                    break;
                case 29:
                    showStatsDialog();
                    break;
                case 30:
                    showSettingsDialog();
                    break;
                case 31:
                    showAboutDialog();
                    break;
                case 40:
                    showTutorial((String) action.getPayload());
                    break;
                case 41:
                    showTimedEventDialog((Integer) action.getPayload());
                    break;
                default:
                    break;
            }

            if (dismissNotificationId != null) {
                dismissNotification(dismissNotificationId);
            }
        }
    }

    /**
     * Achievements wait here; the front is used for follow-ups so they appear right after the card
     * that unlocked them.
     */
    private void queueAchievement(AchievementItem achievement, Boolean prioritize) {
        if (prioritize) {
            pendingAchievements.add(0, achievement);
        } else {
            pendingAchievements.add(achievement);
        }
    }

    /**
     * Shows the head achievement and queues its follow-up, if any, at the front: 600–603 unlock
     * 700–703, 604 unlocks 704.
     */
    private void showNextAchievement() {
        if (pendingAchievements.size() > 0) {
            AchievementItem achievement = pendingAchievements.remove(0);
            showAchievement(achievement);

            // some achievements unlock a follow-up achievement
            int nextAchievementId;
            if (achievement.getId() == 600) {
                nextAchievementId = 700;
            } else if (achievement.getId() == 601) {
                nextAchievementId = 701;
            } else if (achievement.getId() == 602) {
                nextAchievementId = 702;
            } else if (achievement.getId() == 603) {
                nextAchievementId = 703;
            } else if (achievement.getId() == 604) {
                nextAchievementId = 704;
            } else {
                nextAchievementId = -1;
            }

            if (nextAchievementId > 0) {
                // Follow-ups carry no notification id, so nothing is dismissed for them.
                queueAchievement(new AchievementItem(nextAchievementId, null, this), true);
            }
        }
    }

    // --- NOTIFICATIONS

    private void dismissNotification(String notificationId) {
        // Fire-and-forget: no spinner is shown and the reply is ignored.
        GameApi.dismissNotification(session.account.getId(), notificationId,
                new GameApi.ResponseCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onResponse(String data) {
                    }
                });
    }

    //---- ACHIEVEMENT

    ArrayList<AchievementItem> pendingAchievements = new ArrayList<>();
    /**
     * Id of the card on screen, or -1; onAchievementShare acts only on a positive id.
     */
    int currentAchievementId = -1;

    /**
     * Shows the full-screen card and keeps queued dialogs back until OK. Sharing is offered only
     * to linked accounts and only for achievements not yet shared. The linked server notification
     * is dismissed as soon as the card appears.
     */
    private void showAchievement(AchievementItem achievement) {
        achievementShowing = true;
        currentAchievementId = achievement.getId();
        achievementTitle.setText(achievement.getTitle().toUpperCase());
        achievementDescription.setText(achievement.getDescription().toUpperCase());
        achievementIcon.setImageDrawable(achievement.getIcon());
        achievementLayer.setVisibility(View.VISIBLE);
        SoundPlayer.play("unlock.mp3", 0.7f);

        if (session.account.facebookLinked) {
            if (achievement.isShared()) {
                achievementShareButton.setVisibility(View.GONE);
            } else {
                achievementShareButton.setVisibility(View.VISIBLE);
            }
        } else {
            achievementShareButton.setVisibility(View.GONE);
        }

        if (achievement.getNotificationId() != null) {
            dismissNotification(achievement.getNotificationId());
        }

        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.analytics_category_event))
                .setAction(getString(R.string.analytics_event_achievement));
        tracker.send(event.build());
    }

    /**
     * Closing a card shows the next card first; dialogs resume only when no cards are left.
     */
    private void onAchievementOk() {
        achievementLayer.setVisibility(View.GONE);
        achievementShowing = false;
        currentAchievementId = -1;

        if (pendingAchievements.size() > 0) {
            showNextAchievement();
        } else {
            showNextAction();
        }
    }

    /**
     * Reply 21 is success and hides the share button; any other code shows an error. The analytics
     * event is sent when the request is made, whatever the reply.
     */
    private void onAchievementShare() {
        if (currentAchievementId > 0) {
            GameApi.shareAchievement(session.account.getId(), "achievement",
                    currentAchievementId, new GameApi.ResponseCallback() {
                        @Override
                        public void onStart() {
                            progressDialog.show();
                        }

                        @Override
                        public void onResponse(String data) {
                            progressDialog.dismiss();
                            try {
                                JSONObject response = new JSONObject(data);
                                int responseCode = response.getInt("responsecode");

                                if (responseCode == 21) {
                                    GameUtils.showSuccessMessage(
                                            (Activity) contextRef,
                                            getString(R.string.achievement_shared));
                                    achievementShareButton
                                            .setVisibility(View.GONE);
                                } else {
                                    GameUtils.showErrorMessage(
                                            (Activity) contextRef,
                                            getString(R.string.achievement_not_shared));
                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });

            HitBuilders.EventBuilder event = new HitBuilders.EventBuilder()
                    .setCategory(getString(R.string.analytics_category_action))
                    .setAction(getString(R.string.analytics_action_achievement_share));
            tracker.send(event.build());
        }
    }

    // --- AUTHENTICATION

    private void showLogin() {
        // With a saved token the session is fetched. Reply 0 carries a dashboard object, which is
        // applied and followed by the normal extras handling; any other code, a missing code or
        // bad JSON opens the login screen keeping the extras. Without a token the login screen
        // opens at once.
        if (GameUtils.isNotEmpty(preferences.getSavedToken())) {
            GameApi.fetchSession(new GameApi.ResponseCallback() {
                @Override
                public void onStart() {
                    progressDialog.show();
                }

                @Override
                public void onResponse(String data) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }

                    int responseCode = -1;
                    JSONObject response = null;

                    try {
                        response = new JSONObject(data);

                        if (response.has("responsecode")) {
                            responseCode = response.getInt("responsecode");
                        }

                        switch (responseCode) {
                            case 0:
                                JSONObject dashboardData = response.getJSONObject("dashboard");
                                String dashboardJson = dashboardData.toString();
                                handleDashboardResponse(dashboardJson);
                                processIntentExtras();
                                break;
                            default:
                                showLoginScreen(true);
                                break;
                        }
                    } catch (JSONException err) {
                        err.printStackTrace();
                        showLoginScreen(true);
                    }
                }
            });
        } else {
            showLoginScreen(true);
        }
    }

    private void showLoginScreen(Boolean keepIntentExtras) {
        startLogin(keepIntentExtras, null);
    }

    /**
     * Opens the login screen and finishes this one. Extras are copied only when asked and present;
     * save, when not null, is added as login_response. REORDER_TO_FRONT brings an existing login
     * activity forward instead of stacking a new one.
     */
    private void startLogin(Boolean keepIntentExtras, String save) {
        Intent i = new Intent(ActivityDashboard.this, ActivityLogin.class);

        if (keepIntentExtras && getIntent().getExtras() != null) {
            i.putExtras(getIntent().getExtras());
        }

        if (save != null) {
            Bundle b = i.getExtras();
            if (b == null) {
                b = new Bundle();
            }
            b.putString("login_response", save);
            i.putExtras(b);
        }

        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
        this.finish();
    }

    // --- USER PROFILE

    @SuppressLint("StringFormatMatches")
    private void saveProfileChanges() {
        // Validates first: an empty name is rejected, and a password is optional but needs at
        // least 6 characters when given. A pending crop is uploaded first; otherwise the profile
        // is saved only if the name changed or a password was typed, else the panel just closes.
        // Example: same name, empty password and no crop close without a request.
        String name = dialogs.getNameInput();
        String password = dialogs.getPasswordInput();

        if (!GameUtils.isNotEmpty(name)) {
            GameUtils.showErrorMessage(ActivityDashboard.this, getString(R.string.name_empty));
        } else if (GameUtils.isNotEmpty(password)
                && !GameUtils.hasMinLength(password, 6)) {
            GameUtils.showErrorMessage(ActivityDashboard.this,
                    getString(R.string.enter_valid_password, 6));
        } else {
            // One flag covers both name and password changes, since saveProfile sends both fields
            // together.
            Boolean savePassword = !name.equals(session.account.displayName)
                    || GameUtils.isNotEmpty(password);
            Boolean uploadImage = croppedImageFile != null ? true : false;

            if (uploadImage) {
                uploadImageThenSave(savePassword, name, password);
            } else {
                if (savePassword) {
                    saveProfile(name, password, false);
                } else {
                    dialogs.close();
                }
            }
        }
    }

    /**
     * Code 15 means success and may carry the new image name, which updates the session and the
     * home page. The spinner goes on any response. With saveThen the profile save follows a
     * success and closes the panel; otherwise it closes here and refreshes the picture.
     */
    private void uploadImageThenSave(final Boolean saveThen,
                                     final String userName, final String userPassword) {
        GameApi.uploadImage(session.account.getId(), croppedImageFile,
                new GameApi.ResponseCallback() {
                    @Override
                    public void onStart() {
                        progressDialog.show();
                    }

                    @Override
                    public void onResponse(String data) {
                        progressDialog.dismiss();
                        if (!saveThen) {
                            dialogs.close();
                        }

                        try {
                            JSONObject response = new JSONObject(data);
                            if (response.has("responsecode")) {
                                int responseCode = response
                                        .getInt("responsecode");

                                if (responseCode == 15) {
                                    if (response.has("new_image_name")) {
                                        session.account.profileImageName = response
                                                .getString("new_image_name");
                                        session.updateImage(session.account.profileImageName);

                                        // Only the first registered page with id 0 gets the new
                                        // image; the loop stops there.
                                        for (int i = 0; i < pageHandlers.size(); i++) {
                                            DashboardPage page = pageHandlers.get(i);
                                            int pageId = page.getPageId();
                                            if (pageId == 0) {
                                                if (page != null) {
                                                    page.onUserLoaded(
                                                            session);
                                                }
                                                break;
                                            }
                                        }
                                    }

                                    if (saveThen) {
                                        saveProfile(userName, userPassword, true);
                                    } else {
                                        refreshProfile(true);
                                    }
                                } else {
                                    GameUtils.showErrorMessage(
                                            (Activity) contextRef,
                                            contextRef
                                                    .getString(R.string.error_uploading_image));
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
    }

    // ---

    private void saveProfile(String userName, String password, final Boolean updateHud) {
        // Reply 13 is success and may return the changed name under changes.name; other codes show
        // an error. The panel closes and the profile refreshes on any reply, with updateHud passed
        // on as refreshImage so the picture reloads after an upload.
        GameApi.updateProfile(session.account.getId(), null, userName,
                password, new GameApi.ResponseCallback() {
                    @Override
                    public void onStart() {
                        progressDialog.show();
                    }

                    @Override
                    public void onResponse(String data) {
                        progressDialog.dismiss();
                        dialogs.close();

                        try {
                            JSONObject response = new JSONObject(data);
                            if (response.has("responsecode")) {
                                int responseCode = response.getInt("responsecode");
                                if (responseCode == 13) {
                                    if (response.has("changes")) {
                                        JSONObject changes = response.getJSONObject("changes");
                                        if (changes.has("name")) {
                                            session.account.displayName = changes.getString("name");
                                        }
                                    }
                                } else {
                                    GameUtils.showErrorMessage((Activity) contextRef, contextRef.getString(R.string.error_updating_info));
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        refreshProfile(updateHud);
                    }
                });
    }

    // --- PREMIUM & APPODEAL

    private void showPremiumDialog(String priceText) {
        // Builds the overlay, wires activation to purchase item 800, and puts the price into the
        // button text when one is known.
        premiumView = LayoutInflater.from(contextRef).inflate(
                R.layout.money_race_premium_activation, null);
        FButton activateButton = (FButton) premiumView.findViewById(R.id.button_activate);
        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PurchaseItem item = PurchaseItem.create(800, contextRef);
                startPurchase(item);
            }
        });

        if (GameUtils.isNotEmpty(priceText)) {
            activateButton.setText(getString(R.string.iap_activate_premium_for, priceText));
        } else {
            activateButton.setText(R.string.iap_activate_premium_now);
        }

        FButton closeButton = (FButton) premiumView.findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPremiumView();
            }
        });

        // Any overlay already on screen is removed first, so two never stack.
        dismissPremiumView();

        ViewGroup root = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
        root.addView(premiumView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.analytics_category_action))
                .setAction(getString(R.string.analytics_action_premium_opened));
        tracker.send(event.build());

        SoundPlayer.play("start_game.mp3");
    }

    /**
     * Returns true only when an attached overlay was removed; onBackPressed uses that to consume
     * the back press.
     */
    private Boolean dismissPremiumView() {
        if (premiumView != null && premiumView.getParent() != null) {
            ((ViewGroup) premiumView.getParent()).removeView(premiumView);
            premiumView = null;
            return true;
        }

        return false;
    }

    /**
     * Only promo code 900 does anything: it tries the rewarded video.
     */
    private void handlePurchase(PurchaseItem purchase) {
        switch (purchase.getCode()) {
            case 900:
                maybeShowRewardedVideo();
                break;
            default:
                break;
        }
    }

    private void startPurchase(PurchaseItem purchase) {
        this.billingHandler.startPurchase(session.account, purchase);
    }

    /**
     * Sends the purchase to the server. Reply 23 is success: the dashboard refreshes and
     * PurchaseHelper is told with the product id and token. Other codes show an error and skip
     * onPurchaseComplete.
     */
    private void handlePurchaseDetails(PurchaseHelper.PurchaseDetails details) {
        int purchaseType = details.product.getType();
        final String id = details.product.getId();
        String platform = contextRef.getString(R.string.platform);
        Double price = details.price;
        String currency = details.currency;
        String orderId = details.orderId;
        final String purchaseToken = details.purchaseToken;
        String receiptData = details.receiptData;
        String signature = details.signature;
        String purchaseTime = details.purchaseTime;

        GameApi.purchase(session.account.getId(), purchaseType, id, platform,
                price, currency, orderId, purchaseToken, receiptData, signature,
                purchaseTime, new GameApi.ResponseCallback() {
                    @Override
                    public void onStart() {
                        progressDialog.show();
                    }

                    @Override
                    public void onResponse(String data) {
                        progressDialog.dismiss();

                        try {
                            JSONObject response = new JSONObject(data);
                            int responseCode = response.getInt("responsecode");
                            if (responseCode == 23) {
                                refreshData();
                                billingHandler.onPurchaseComplete(id, purchaseToken);
                            } else {
                                GameUtils.showErrorMessage(
                                        (Activity) contextRef, contextRef
                                                .getString(R.string.iap_not_completed));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
    }

    // --- DIALOGS

    private void showFriendJoined(String userName, String userPic) {
        // Every dialog follows this pattern: set the button listener, set the layer listener whose
        // c() calls onDialogHidden and d() calls onDialogShown, then show. Here only the primary
        // button acts, closing the panel.
        dialogs.setPanelListener(new ActionPanel.PanelListener() {
            @Override
            public void onPrimary() {
                dialogs.close();
            }

            @Override
            public void onSecondary() {
            }

            @Override
            public void onTertiary() {
            }

            @Override
            public void onQuaternary() {
            }
        });

        dialogs.setLayerListener(new SlidingLayer.a_2() {
            @Override
            public void a() {
            }

            @Override
            public void b() {
            }

            @Override
            public void c() {
                onDialogHidden();
            }

            @Override
            public void d() {
                onDialogShown();
            }

            @Override
            public void e() {
            }

            @Override
            public void f() {
            }
        });

        dialogs.showFriendJoined(userName, userPic);
    }

    // ---

    private void showGameInvite(final String gameId, final String senderName,
                                final String senderPic, final String notificationId) {
        Notifications.show(this, Notifications.build(2, null, null));

        // Both buttons answer the invitation through acceptInvite: primary accepts, secondary
        // declines.
        dialogs.setPanelListener(new ActionPanel.PanelListener() {
            @Override
            public void onPrimary() {
                acceptInvite(gameId, true, notificationId);
            }

            @Override
            public void onSecondary() {
                acceptInvite(gameId, false, notificationId);
            }

            @Override
            public void onTertiary() {
            }

            @Override
            public void onQuaternary() {
            }
        });

        dialogs.setLayerListener(new SlidingLayer.a_2() {
            @Override
            public void a() {
            }

            @Override
            public void b() {
            }

            @Override
            public void c() {
                onDialogHidden();
            }

            @Override
            public void d() {
                onDialogShown();
            }

            @Override
            public void e() {
            }

            @Override
            public void f() {
            }
        });
        dialogs.showGameInvitation(senderName, senderPic);
    }

    /**
     * Reply 5 means the game starts: the reply goes through handleGameResponse, and every queued
     * action except spins cards is dropped. The panel closes on any reply or parse error.
     */
    public void acceptInvite(String gameId, Boolean accepting,
                             String notificationId) {
        GameApi.acceptInvite(gameId, session.account.getId(), accepting,
                notificationId, new GameApi.ResponseCallback() {
                    @Override
                    public void onStart() {
                        progressDialog.show();
                    }

                    @Override
                    public void onResponse(String data) {
                        progressDialog.dismiss();
                        try {
                            JSONObject response = new JSONObject(data);
                            int responseCode = response.getInt("responsecode");
                            if (responseCode == 5) {
                                handleGameResponse(data);
                                clearFriendQueue();
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                        dialogs.close();
                    }
                });
    }

    // ---

    private void showInvitationsDeclined() {
        // Informational dialog; only the primary button acts, closing it.
        dialogs.setPanelListener(new ActionPanel.PanelListener() {
            @Override
            public void onPrimary() {
                dialogs.close();
            }

            @Override
            public void onSecondary() {
            }

            @Override
            public void onTertiary() {
            }

            @Override
            public void onQuaternary() {

            }
        });

        dialogs.setLayerListener(new SlidingLayer.a_2() {
            @Override
            public void a() {
            }

            @Override
            public void b() {
            }

            @Override
            public void c() {
                onDialogHidden();
            }

            @Override
            public void d() {
                onDialogShown();
            }

            @Override
            public void e() {
            }

            @Override
            public void f() {
            }
        });

        dialogs.showInvitationsDeclined();
    }

    private void showSpinsReceived(int amount, String senderName, String senderProfilePic) {
        // Informational card; the spin itself was already granted by showNextAction through the
        // tick handler.
        dialogs.setPanelListener(new ActionPanel.PanelListener() {
            @Override
            public void onPrimary() {
                dialogs.close();
            }

            @Override
            public void onSecondary() {
            }

            @Override
            public void onTertiary() {
            }

            @Override
            public void onQuaternary() {
            }
        });

        dialogs.setLayerListener(new SlidingLayer.a_2() {
            @Override
            public void a() {
            }

            @Override
            public void b() {
            }

            @Override
            public void c() {
                onDialogHidden();
            }

            @Override
            public void d() {
                onDialogShown();
            }

            @Override
            public void e() {
            }

            @Override
            public void f() {
            }
        });

        dialogs.showSpinsReceived(amount, senderName, senderProfilePic);
    }

    // ---

    private void showProfileDialog() {
        // Primary saves, secondary closes, tertiary picks an image. Picking clears dashboardShown
        // so the resume after the picker skips one refresh; the chosen image passes through
        // request 9162, cropping and handleCropResult, and stays pending until saved or the panel
        // closes.
        dialogs.setPanelListener(new ActionPanel.PanelListener() {
            @Override
            public void onPrimary() {
                saveProfileChanges();
            }

            @Override
            public void onSecondary() {
                dialogs.close();
            }

            @Override
            public void onTertiary() {
                dashboardShown = false;
                Crop.pickImage((Activity) contextRef);
            }

            @Override
            public void onQuaternary() {

            }
        });

        dialogs.setLayerListener(new SlidingLayer.a_2() {
            @Override
            public void a() {

            }

            @Override
            public void b() {

            }

            @Override
            public void c() {
                onDialogHidden();
            }

            @Override
            public void d() {
                onDialogShown();
            }

            @Override
            public void e() {

            }

            @Override
            public void f() {

            }
        });

        dialogs.showProfile(session.account);
    }

    private void showAchievementsDialog() {
        // Read-only view of the account's achievements; only the primary button acts, closing it.
        dialogs.setPanelListener(new ActionPanel.PanelListener() {
            @Override
            public void onPrimary() {
                dialogs.close();
            }

            @Override
            public void onSecondary() {

            }

            @Override
            public void onTertiary() {

            }

            @Override
            public void onQuaternary() {

            }
        });

        dialogs.setLayerListener(new SlidingLayer.a_2() {
            @Override
            public void a() {

            }

            @Override
            public void b() {

            }

            @Override
            public void c() {
                onDialogHidden();
            }

            @Override
            public void d() {
                onDialogShown();
            }

            @Override
            public void e() {

            }

            @Override
            public void f() {

            }
        });

        dialogs.showAchievements(session.account);
    }

    private void showStatsDialog() {
        // Read-only stats view; only the primary button acts, closing it.
        dialogs.setPanelListener(new ActionPanel.PanelListener() {
            @Override
            public void onPrimary() {
                dialogs.close();
            }

            @Override
            public void onSecondary() {

            }

            @Override
            public void onTertiary() {

            }

            @Override
            public void onQuaternary() {

            }
        });

        dialogs.setLayerListener(new SlidingLayer.a_2() {
            @Override
            public void a() {

            }

            @Override
            public void b() {

            }

            @Override
            public void c() {
                onDialogHidden();
            }

            @Override
            public void d() {
                onDialogShown();
            }

            @Override
            public void e() {

            }

            @Override
            public void f() {

            }
        });

        dialogs.showStats(session.account);
    }

    private void showSettingsDialog() {
        // Settings are shown from preferences; only the primary button acts, closing the panel.
        dialogs.setPanelListener(new ActionPanel.PanelListener() {
            @Override
            public void onPrimary() {
                dialogs.close();
            }

            @Override
            public void onSecondary() {
            }

            @Override
            public void onTertiary() {
            }

            @Override
            public void onQuaternary() {
            }
        });

        dialogs.setLayerListener(new SlidingLayer.a_2() {
            @Override
            public void a() {
            }

            @Override
            public void b() {
            }

            @Override
            public void c() {
                onDialogHidden();
            }

            @Override
            public void d() {
                onDialogShown();
            }

            @Override
            public void e() {
            }

            @Override
            public void f() {
            }
        });

        dialogs.showSettings(preferences);
    }

    private void showAboutDialog() {
        dialogs.setPanelListener(new ActionPanel.PanelListener() {
            @Override
            public void onPrimary() {
                dialogs.close();
            }

            @Override
            public void onSecondary() {

            }

            @Override
            public void onTertiary() {

            }

            @Override
            public void onQuaternary() {

            }
        });

        dialogs.setLayerListener(new SlidingLayer.a_2() {
            @Override
            public void a() {

            }

            @Override
            public void b() {

            }

            @Override
            public void c() {
                onDialogHidden();
            }

            @Override
            public void d() {
                onDialogShown();
            }

            @Override
            public void e() {

            }

            @Override
            public void f() {

            }
        });

        dialogs.showAbout();
    }

    // ---

    private void showRateGameDialog() {
        // Primary opens the store page and sets the counter to -99, which decrementSpinCounter
        // treats as never asking again. Tertiary closes and sets it to 63: after 63 more dashboard
        // replies it reaches 0, and the 64th queues the prompt again.
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.analytics_category_event))
                .setAction(getString(R.string.analytics_event_rate_game_shown));
        tracker.send(event.build());

        dialogs.setPanelListener(new ActionPanel.PanelListener() {
            @Override
            public void onPrimary() {
                dialogs.close();

                GameUtils.openStorePage();

                HitBuilders.EventBuilder event = new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.analytics_category_action))
                        .setAction(getString(R.string.analytics_action_rate_game));
                tracker.send(event.build());

                preferences.setSpinCount(-99);
            }

            @Override
            public void onSecondary() {

            }

            @Override
            public void onTertiary() {
                dialogs.close();
                preferences.setSpinCount(63);
            }

            @Override
            public void onQuaternary() {

            }
        });

        dialogs.setLayerListener(new SlidingLayer.a_2() {
            @Override
            public void a() {

            }

            @Override
            public void b() {

            }

            @Override
            public void c() {
                onDialogHidden();
            }

            @Override
            public void d() {
                onDialogShown();
            }

            @Override
            public void e() {

            }

            @Override
            public void f() {

            }
        });

        dialogs.showRateGame();
    }

    private void showTutorial(final String tutorialId) {
        // No button listener is set here. When the panel is shown, the tutorial marks itself shown
        // so showTooltipOnce will not queue it again.
        dialogs.setLayerListener(new SlidingLayer.a_2() {
            @Override
            public void a() {

            }

            @Override
            public void b() {

            }

            @Override
            public void c() {
                onDialogHidden();
            }

            @Override
            public void d() {
                onDialogShown();

                // Each first-enter tutorial leads to one tip: home to the race button tip, race
                // mode to the first-level tip, multiplayer to the join tip.
                if (tutorialId.equals("tutorial_dashboard_home_first_enter")) {
                    showTutorialTip("dashboard_tooltip_race_button");
                } else if (tutorialId
                        .equals("tutorial_dashboard_racemode_first_enter")) {
                    showTutorialTip("dashboard_tooltip_first_level");
                } else if (tutorialId
                        .equals("tutorial_dashboard_multiplayer_first_enter")) {
                    showTutorialTip("tutorial_dashboard_multiplayer_tooltip_join");
                }

                preferences.setTooltipShown(tutorialId, true);
            }

            @Override
            public void e() {

            }

            @Override
            public void f() {

            }
        });

        dialogs.showTutorial(tutorialId);
    }

    // ---

    private void showTimedEventDialog(int eventCode) {
        // Primary opens the store page, secondary only closes.
        dialogs.setPanelListener(new ActionPanel.PanelListener() {
            @Override
            public void onPrimary() {
                dialogs.close();
                GameUtils.openStorePage();
            }

            @Override
            public void onSecondary() {
                dialogs.close();
            }

            @Override
            public void onTertiary() {

            }

            @Override
            public void onQuaternary() {

            }
        });

        dialogs.setLayerListener(new SlidingLayer.a_2() {
            @Override
            public void a() {

            }

            @Override
            public void b() {

            }

            @Override
            public void c() {
                onDialogHidden();
            }

            @Override
            public void d() {
                onDialogShown();
            }

            @Override
            public void e() {

            }

            @Override
            public void f() {

            }
        });

        dialogs.showTimedEvent(eventCode);

        // The next allowed time is now plus 6 hours, or 36 for event code 2;
        // updateAchievementsFromNotifications will not queue a non-zero event before then.
        int eventDuration = 6;

        if (eventCode == 2) {
            eventDuration = 36;
        }

        Calendar eventEndTime = Calendar.getInstance();

        eventEndTime.setTime(new Date());
        // Adding to HOUR_OF_DAY moves the time forward by whole hours, rolling into following days
        // as needed.
        eventEndTime.add(Calendar.HOUR_OF_DAY, eventDuration);
        Date date = eventEndTime.getTime();

        preferences.setNextSpinTime(date.getTime());
    }

    private void onDialogShown() {

    }

    /**
     * Runs when a panel closes: clears the current action and pending crop, then shows the next
     * queued one, so queued dialogs come one after another.
     */
    private void onDialogHidden() {
        currentActionType = -1;
        currentAction = null;
        croppedImageFile = null;

        if (dialogs.overlay.isVisible()) {
            dialogs.overlay.hide();
        }

        if (pendingActions.size() > 0) {
            showNextAction();
        }
    }

    // ---

    private void cropImage(Uri fromUri) {
        // Crops to a square into one fixed cache file, overwritten by each crop; the result comes
        // back as request 6709.
        Uri toUri = Uri.fromFile(new File(getCacheDir(), "cropped.jpeg"));
        Crop crop = Crop.of(fromUri, toUri);
        crop.asSquare().start(this);
    }

    /**
     * Clearing dashboardShown skips one refresh on the resume after the cropper. RESULT_OK
     * previews the crop in the panel and keeps it as the pending upload; result 404 shows an error
     * plus the cropper's message; any other result does nothing.
     */
    private void handleCropResult(final int resultCode, final Intent result) {
        dashboardShown = false;

        if (resultCode == Activity.RESULT_OK) {
            Uri croppedUri = Crop.getOutput(result);
            dialogs.setProfileImage(croppedUri);
            croppedImageFile = new File(croppedUri.getPath());
        } else if (resultCode == 404) {
            GameUtils.showErrorMessage(this, getString(R.string.error_processing_image));
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // NAVIGATION & TOOLTIPS ---------------------------------------------------

    private void initializeMenu() {
        // Dragging is disabled so the menu moves only through openMenu and closeMenu.
        menuLayer = (SlidingLayer) findViewById(R.id.sliding_layer_menu);
        menuLayer.setSlidingEnabled(false);

        menuShield = (RelativeLayout) findViewById(R.id.rl_menu_shield);
        menuShield.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenu();
            }
        });
    }

    private void initializeLayout() {
        achievementLayer = (RelativeLayout) findViewById(R.id.layout_achievement);
        achievementLayer.setVisibility(View.GONE);

        profilePic = (CircleImageView) findViewById(R.id.iv_profile_pic);
        premiumBadge = (ImageView) findViewById(R.id.iv_icon_premium_badge);
        achievementIcon = (ImageView) findViewById(R.id.iv_achievement_icon);
    }

    /**
     * Binds the HUD, menu, bottom bar and achievement views. Menu entries close the menu and open
     * their dialog through queueActionType. The multiplayer and friends tabs go through loadGame,
     * which fetches fresh data or, within the 45 s window, switches at once; the other tabs switch
     * pages directly.
     */
    private void initializeListeners() {
        ImageView menuButton = (ImageView) findViewById(R.id.iv_icon_menu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuLayer.b()) {
                    closeMenu();
                } else {
                    openMenu();
                }
            }
        });

        ImageView logout = (ImageView) findViewById(R.id.iv_menu_logout);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The server decides the logout; handleLogout acts on its reply.
                GameApi.logout(new GameApi.ResponseCallback() {
                    @Override
                    public void onStart() {
                        progressDialog.show();
                    }

                    @Override
                    public void onResponse(String data) {
                        progressDialog.dismiss();
                        handleLogout(data);
                    }
                });
            }
        });

        menuProfile = (ImageView) findViewById(R.id.iv_menu_profile);
        menuProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenu();
                queueActionType(27);
            }
        });

        menuAddOns = (ImageView) findViewById(R.id.iv_menu_add_ons);
        menuAddOns.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenu();
                viewPager.setCurrentItem(4);
            }
        });

        menuAchievements = (ImageView) findViewById(R.id.iv_menu_achievements);
        menuAchievements.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenu();
                queueActionType(28);
            }
        });

        menuStats = (ImageView) findViewById(R.id.iv_menu_stats);
        menuStats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenu();
                queueActionType(29);
            }
        });

        menuSyncFacebook = (ImageView) findViewById(R.id.iv_menu_sync_facebook);
        menuSyncFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenu();
                // Action 0 is the one the onCreate Facebook listener treats as a sync request.
                FacebookHelper.requestPermissions(0,
                        "email,user_friends,publish_actions");
            }
        });

        menuSettings = (ImageView) findViewById(R.id.iv_menu_settings);
        menuSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenu();
                queueActionType(30);
            }
        });

        menuAbout = (ImageView) findViewById(R.id.iv_menu_about);
        menuAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenu();
                queueActionType(31);
            }
        });

        bottomHome = (ImageView) findViewById(R.id.iv_bottom_bar_home);
        bottomHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);
            }
        });

        bottomRace = (ImageView) findViewById(R.id.iv_bottom_bar_race);
        bottomRace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });

        bottomMultiplayer = (ImageView) findViewById(R.id.iv_bottom_bar_multiplayer);
        bottomMultiplayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadGame(true, 2);
            }
        });

        bottomFriends = (ImageView) findViewById(R.id.iv_bottom_bar_friends);
        bottomFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadGame(true, 3);
            }
        });

        bottomAddOns = (ImageView) findViewById(R.id.iv_bottom_bar_addons);
        bottomAddOns.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(4);
            }
        });

        hudSpins = (AutofitTextView) findViewById(R.id.tv_hud_spins);
        hudTimeNextSpin = (AutofitTextView) findViewById(R.id.tv_hud_time_next_spin);
        hudLevel = (AutofitTextView) findViewById(R.id.tv_hud_level);

        achievementTitle = (AutofitTextView) findViewById(R.id.tv_achievement_title);
        achievementDescription = (TextView) findViewById(R.id.tv_achievement_descrip);

        menuSyncFacebookText = (TextView) findViewById(R.id.tv_menu_sync_facebook);

        achievementOkButton = (FButton) findViewById(R.id.button_achievement_ok);
        achievementOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAchievementOk();
            }
        });

        achievementShareButton = (FButton) findViewById(R.id.button_achievement_share_fb);
        achievementShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAchievementShare();
            }
        });
    }

    /**
     * Needs bottomHome, assigned in initializeListeners. The page listener keeps the bottom bar,
     * the analytics screen name and pageStack in step with the pager.
     */
    private void initializeShortcutTabs() {
        setTabSelected(bottomHome, true);

        viewPager = (CustomViewPager) findViewById(R.id.pager);
        pagerAdapter = new DashboardPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(null);
        viewPager.setAdapter(pagerAdapter);

        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ImageView unselected = null;
                ImageView selected;

                // Read before the push, so index 0 is still the page being left.
                int lastPageId = (int) pageStack.peek(0);
                switch (lastPageId) {
                    case 0:
                        unselected = bottomHome;
                        break;
                    case 1:
                        unselected = bottomRace;
                        break;
                    case 2:
                        unselected = bottomMultiplayer;
                        break;
                    case 3:
                        unselected = bottomFriends;
                        break;
                    case 4:
                        unselected = bottomAddOns;
                        break;
                }

                pageStack.push(position);

                String screenName = "";
                selected = null;

                switch (position) {
                    case 0:
                        screenName = getString(R.string.analytics_screen_home);
                        selected = bottomHome;
                        break;
                    case 1:
                        screenName = getString(R.string.analytics_screen_race);
                        selected = bottomRace;
                        // Tutorial tips for pages 1 and 2 are queued 400 ms after the page is
                        // selected.
                        final Handler raceTooltipHandler = new Handler();
                        raceTooltipHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showTutorialTip("tutorial_dashboard_racemode_first_enter");
                            }
                        }, 400);
                        break;
                    case 2:
                        screenName = getString(R.string.analytics_screen_multiplayer);
                        selected = bottomMultiplayer;
                        final Handler multiplayerTooltipHandler = new Handler();
                        multiplayerTooltipHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showTutorialTip("tutorial_dashboard_multiplayer_first_enter");
                            }
                        }, 400);
                        break;
                    case 3:
                        screenName = getString(R.string.analytics_screen_invite_friends);
                        selected = bottomFriends;
                        break;
                    case 4:
                        screenName = getString(R.string.analytics_screen_store);
                        selected = bottomAddOns;
                        break;
                }

                // Positions outside 0 to 4 leave the name empty, and no screen view is sent.
                if (GameUtils.isNotEmpty(screenName)) {
                    tracker.setScreenName(screenName);
                    tracker.send(new HitBuilders.ScreenViewBuilder().build());
                }

                for (int i = 0; i < pageHandlers.size(); i++) {
                    if (i == position) {
                        DashboardPage page = pageHandlers.get(i);
                        if (page != null) {
                            page.onUserRefreshed(session);
                        }
                    }
                }

                if (unselected != null) {
                    setTabSelected(unselected, false);
                }
                if (selected != null) {
                    setTabSelected(selected, true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }
        });
    }

    private void setTabSelected(View tab, Boolean selected) {
        int backgroundId = selected.booleanValue() ? R.drawable.bottombar_selected_bg
                : R.drawable.bottombar_bg;
        // setBackgroundResource resets the padding, so it is restored afterwards
        int paddingBottom = tab.getPaddingBottom();
        int paddingTop = tab.getPaddingTop();
        int paddingRight = tab.getPaddingRight();
        int paddingLeft = tab.getPaddingLeft();
        tab.setBackgroundResource(backgroundId);
        tab.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    // --- TOOLTIPS

    private void showTooltipOnce(final String key, final Boolean delayed) {
        // Queues a tutorial at most once per key; delayed is passed on as tryShowing.
        showTooltipIf(key, delayed, false);
    }

    /**
     * Skipped when already shown unless forced. A key no page claims becomes tutorial action 40 at
     * the front of the queue; a key a page claims is only marked shown.
     */
    private void showTooltipIf(final String key, final Boolean delayed, final Boolean forced) {
        if (forced || !preferences.isTooltipShown(key)) {
            if (!hasTooltipFor(key)) {
                queueAction(40, null, key, delayed, true);
            } else {
                preferences.setTooltipShown(key, true);
            }
        }
    }

    private void showTutorialTip(String tutorialKey) {
        showTooltipOnce(tutorialKey, true);
    }

    /**
     * Maps three tooltip keys to pages 0, 1 and 2 and asks that page; any other key, or a page not
     * registered yet, gives false.
     */
    private Boolean hasTooltipFor(String tooltipKey) {
        if (tooltipKey.equals("dashboard_tooltip_race_button")) {
            DashboardPage dashboardHome = findTab(0);
            if (dashboardHome != null) {
                return dashboardHome.hasTooltip(tooltipKey);
            }
        } else if (tooltipKey.equals("dashboard_tooltip_first_level")) {
            DashboardPage raceTab = findTab(1);
            if (raceTab != null) {
                return raceTab.hasTooltip(tooltipKey);
            }
        } else if (tooltipKey.equals("tutorial_dashboard_multiplayer_tooltip_join")) {
            DashboardPage multiplayerTab = findTab(2);
            if (multiplayerTab != null) {
                return multiplayerTab.hasTooltip(tooltipKey);
            }
        }
        return false;
    }

    // --- INTERFACE --------------------------------------------------------------
    public interface DashboardPage {
        /**
         * Implemented by each fragment's page object and registered in pageHandlers by the pager
         * adapter; the id must equal the pager position, since hasTab and findTab compare it to
         * positions.
         */
        int getPageId();

        void onUserLoaded(UserSession session);

        void onUserRefreshed(UserSession session);

        Boolean hasTooltip(String tooltipKey);
    }

    /**
     * Holds no state of its own, so each fragment and the GameSession listener get a fresh
     * instance that reads and writes the activity's fields.
     */
    public class DashboardCallbacks {
        public void showRaceTab() {
            viewPager.setCurrentItem(1);
        }

        public void showMultiplayerTab() {
            loadGame(true, 2);
        }

        /**
         * Opening an existing game clears both launch flags, so a failed load neither refreshes
         * nor finishes this screen.
         */
        public void openGame(UserSession.Action game) {
            gameLaunchPending = false;
            finishAfterGame = false;
            loadGame(game.id, session.account.getId());
        }

        public void playGameMode(UserSession.GameMode gameMode) {
            startGameForMode(gameMode.id);
        }

        /**
         * Clearing lastSyncTime lets the next tab fetch bypass the throttle, and resetToHome makes
         * the next resume show page 0.
         */
        public void joinFriendGame(UserSession.Action game) {
            lastSyncTime = null;
            gameLaunchPending = false;
            finishAfterGame = false;
            resetToHome = true;
            joinGame(game.id);
        }

        /**
         * Creating a game is action 1 with the session id as transaction id.
         */
        public void createMultiplayerGame() {
            lastSyncTime = null;
            resetToHome = true;
            sendSimpleAction(1, session.getSessionId());
        }

        public void showFriendsTab() {
            viewPager.setCurrentItem(3);
        }

        /**
         * Unlinked accounts request permissions with action 0, which syncs; linked but
         * disconnected ones use action 2, which the onCreate listener answers by refetching the
         * friends page.
         */
        public void syncFacebook() {
            if (!session.account.facebookLinked) {
                FacebookHelper
                        .requestPermissions(0, "email,user_friends,publish_actions");
            } else if (!session.isFacebookConnected()) {
                FacebookHelper.requestPermissions(
                        2,
                        (Activity) contextRef, "email,user_friends,publish_actions");
            }
        }

        /**
         * Friend ids are joined with commas, so [a, b] becomes a,b, and sent with action 1; the
         * analytics value is the friend count.
         */
        public void sendInvitations(ArrayList<String> friendIds) {
            String invitations = GameUtils.join(",", friendIds);
            resetToHome = true;
            sendActionWithInvites(1, session.getSessionId(), invitations);

            HitBuilders.EventBuilder event = new HitBuilders.EventBuilder()
                    .setCategory(getString(R.string.analytics_category_action))
                    .setAction(getString(R.string.analytics_action_invitations_send))
                    .setValue(friendIds.size());
            tracker.send(event.build());
        }

        public void showPremium(String priceText) {
            showPremiumDialog(priceText);
        }

        public void showAchievementCard(AchievementItem achievement) {
            showAchievement(achievement);
        }

        public PurchaseHelper getBillingHandler() {
            return ActivityDashboard.this.billingHandler;
        }

        public BillingProcessor getBillingClient() {
            return ActivityDashboard.this.billingClient;
        }

        public void onStoreItemClicked(PurchaseItem item) {
            if (item.isPromo()) {
                handlePurchase(item);
            } else {
                startPurchase(item);
            }
        }

        public void onPurchaseVerified(PurchaseHelper.PurchaseDetails details) {
            handlePurchaseDetails(details);
        }

        public UserSession getSession() {
            if (hasUserId()) {
            }
            return ActivityDashboard.this.session;
        }

        /**
         * Posts to the UI thread, so it can be called from any thread.
         */
        public void showSpinsReceivedDialog(final int amount, final String senderName, final String senderPic) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    queueSpinsReceived(amount, senderName, senderPic);
                }
            });
        }

        public void showError(String errorText) {
            GameUtils.showErrorMessage((Activity) contextRef, errorText);
        }

        public void refreshDashboard() {
            // Posts to the UI thread and refetches user data for the current account; without a
            // session nothing is requested.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (session != null) {
                        GameApi.getUserData(session.account.getId(),
                                new GameApi.ResponseCallback() {
                                    @Override
                                    public void onStart() {
                                        progressDialog.show();
                                    }

                                    @Override
                                    public void onResponse(String data) {
                                        progressDialog.dismiss();
                                        handleDashboardResponse(data);
                                    }
                                });
                    }
                }
            });
        }

        /**
         * The panel closes when the request starts. Reply 28 is success: the stored session is
         * cleared and GameUtils navigates to account_deleted; other codes show an error.
         */
        public void deleteAccount() {
            GameApi.deleteAccount(session.account.getId(),
                    new GameApi.ResponseCallback() {
                        @Override
                        public void onStart() {
                            progressDialog.show();
                            dialogs.close();
                        }

                        @Override
                        public void onResponse(String data) {
                            progressDialog.dismiss();
                            try {
                                JSONObject response = new JSONObject(data);
                                int responseCode = response
                                        .getInt("responsecode");

                                if (responseCode == 28) {
                                    GameUtils.clearSession(contextRef);
                                    GameUtils.navigateTo((Activity) contextRef,
                                            "account_deleted");
                                } else {
                                    showError(contextRef
                                            .getString(R.string.delete_account_not_done));
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
        }
    }

    // ---

    private void decrementSpinCounter() {
        // Paces the rate prompt. -99 disables it; zero or below queues action 26 without showing
        // it and leaves the count unchanged; otherwise the count drops by one. Example: 2 becomes
        // 1, then 0, and the next reply queues the prompt.
        int interstitialCount = preferences.getSpinCount();

        if (interstitialCount != -99) {
            if (interstitialCount <= 0) {
                queueAction(26, null, null, false);
            } else {
                interstitialCount--;
                preferences.setSpinCount(interstitialCount);
            }
        }
    }

    /**
     * Returns true when an interstitial was shown, and the game launch then waits for onResume.
     * Once past the account check, the stored count rises by one per call until it reaches
     * interstitialThreshold; from then on a call shows the ad only if one is loaded and a 50%
     * chance passes, resetting the count to 0. Example with threshold 3: counts 0, 1, 2 end at 3,
     * and the fourth call may show it.
     */
    private Boolean queueInterstitial() {
        if (GameUtils.isTrue(session.account.getPremium())) {
            int interstitialCount = preferences.getInterstitialCount();

            if (interstitialCount >= interstitialThreshold) {
                if (Appodeal.isLoaded(1) && GameUtils.randomChance(.5)) {
                    preferences.setInterstitialCount(0);
                    interstitialShowing = true;
                    Appodeal.show(this, 1);

                    HitBuilders.EventBuilder event = new HitBuilders.EventBuilder()
                            .setCategory(getString(R.string.analytics_category_event))
                            .setAction(getString(R.string.analytics_event_intersitial));
                    tracker.send(event.build());

                    return true;
                }
            } else {
                preferences.setInterstitialCount(++interstitialCount);
            }
        }
        return false;
    }

    /**
     * Tags the ad library with the account id before showing ad type 128; returns false with an
     * error message when none is loaded. A finished video later reloads the dashboard through the
     * callbacks from setupRewardedVideo.
     */
    private Boolean maybeShowRewardedVideo() {
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.analytics_category_action))
                .setAction(getString(R.string.analytics_action_promo_view_rewarded_video));
        tracker.send(event.build());

        Appodeal.getUserSettings(this).setUserId(session.account.getId());

        if (Appodeal.isLoaded(128)) {
            Appodeal.show(this, 128);
            return true;
        } else {
            GameUtils.showErrorMessage(this, getString(R.string.promo_not_available));
            return false;
        }
    }

    /**
     * True until the first successful dashboard reply, which starts onboarding.
     */
    Boolean firstLoad = true;

    // ----

    private void setupRewardedVideo() {
        // Registers the rewarded video callbacks once per activity. The rewarded flag lives in the
        // callback object, so after one finished video every later close reloads the dashboard.
        if (!videoCallbacksSet) {
            videoCallbacksSet = true;
            GameUtils.clearSessionFlags(this);

            Appodeal.setRewardedVideoCallbacks(new RewardedVideoCallbacks() {
                private Boolean rewarded = false;

                @Override
                public void onRewardedVideoLoaded() {
                }

                @Override
                public void onRewardedVideoFailedToLoad() {
                }

                @Override
                public void onRewardedVideoShown() {
                    HitBuilders.EventBuilder event = new HitBuilders.EventBuilder()
                            .setCategory(getString(R.string.analytics_category_event))
                            .setAction(getString(R.string.analytics_event_promo_rewarded_video_shown));
                    tracker.send(event.build());
                }

                @Override
                public void onRewardedVideoFinished(int amount, String name) {
                    rewarded = true;

                    HitBuilders.EventBuilder event = new HitBuilders.EventBuilder()
                            .setCategory(getString(R.string.analytics_category_event))
                            .setAction(getString(R.string.analytics_event_promo_rewarded_video_viewed));
                    tracker.send(event.build());

                }

                @Override
                public void onRewardedVideoClosed(boolean finished) {
                    if (rewarded) {
                        loadDashboard(true, false);
                    }
                }
            });
        }
    }

    // ----

    public class ObjectStack {
        /**
         * Bounded stack: push inserts at index 0 and drops the oldest item past capacity; peek(i)
         * returns the i-th newest and throws IndexOutOfBoundsException past the end. Example with
         * capacity 2: pushing 0, 1, then 4 leaves [4, 1].
         */
        private int capacity;
        private ArrayList<Object> items;

        public ObjectStack(int capacity) {
            this.capacity = capacity;
            this.items = new ArrayList<>();
        }

        public void push(Object object) {
            items.add(0, object);
            if (items.size() > capacity) {
                items.remove(items.size() - 1);
            }
        }

        public Object peek(int index) {
            return items.get(index);
        }
    }

    /**
     * Linear search by page id; the adapter calls it before registering a page, so a position is
     * registered only once.
     */
    private Boolean hasTab(final int position) {
        Boolean found = false;
        for (int counter = 0; counter < pageHandlers.size(); counter++) {
            if (pageHandlers.get(counter).getPageId() == position) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Returns the first handler with the id, or null while that page has not been instantiated.
     */
    private DashboardPage findTab(int dashboardPageId) {
        DashboardPage dashboardPage = null;

        for (int i = 0; i < pageHandlers.size(); i++) {
            DashboardPage page = pageHandlers.get(i);
            if (page.getPageId() == dashboardPageId) {
                dashboardPage = page;
                break;
            }
        }

        return dashboardPage;
    }

    /**
     * Registers each page's handler the first time the pager instantiates it, so pageHandlers
     * fills lazily as pages are created.
     */
    private class DashboardPagerAdapter extends FragmentPagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return instantiatePage(container, position);
        }

        public DashboardPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 1 to 4 map to the race, multiplayer, friends and store fragments; 0 and
            // any other position give the home fragment.
            Fragment fragment = null;
            int resolvedPosition = 0;

            switch (position) {
                case 1:
                    resolvedPosition = 1;
                    break;
                case 2:
                    resolvedPosition = 2;
                    break;
                case 3:
                    resolvedPosition = 3;
                    break;
                case 4:
                    resolvedPosition = 4;
                    break;
                default:
                    break;
            }

            switch (resolvedPosition) {
                case 0:
                    fragment = HomeFragment.newInstance("");
                    break;
                case 1:
                    fragment = RaceFragment.newInstance("");
                    break;
                case 2:
                    fragment = MultiplayerFragment.newInstance("");
                    break;
                case 3:
                    fragment = FriendsFragment.newInstance("");
                    break;
                case 4:
                    fragment = StoreFragment.newInstance("");
                    break;
                default:
                    break;
            }

            return fragment;
        }

        /**
         * super.instantiateItem returns the fragment the manager already holds for this position,
         * or a new one from getItem. The first time a position is seen, the fragment gets
         * callbacks and its page is registered; home and race pages still marked sessionPending
         * receive the session now if a user id exists.
         */
        public Fragment instantiatePage(ViewGroup container, int position) {
            Fragment page = null;

            switch (position) {
                case 0:
                    HomeFragment homeFragment = (HomeFragment) super.instantiateItem(container, position);
                    page = homeFragment;

                    if (!hasTab(position)) {
                        homeFragment.setCallbacks(new DashboardCallbacks());

                        DashboardPage dashboardPage = homeFragment.getPage();
                        pageHandlers.add(dashboardPage);

                        if (homeFragment.sessionPending && hasUserId()) {
                            homeFragment.sessionPending = false;
                            dashboardPage.onUserLoaded(session);
                        }
                    }
                    break;
                case 1:
                    RaceFragment raceFragment = (RaceFragment) super.instantiateItem(container, position);
                    page = raceFragment;

                    if (!hasTab(position)) {
                        raceFragment.setCallbacks(new DashboardCallbacks());

                        DashboardPage dashboardPage = raceFragment.getPage();
                        pageHandlers.add(raceFragment.getPage());

                        if (raceFragment.sessionPending && hasUserId()) {
                            raceFragment.sessionPending = false;
                            dashboardPage.onUserLoaded(session);
                        }
                    }
                    break;
                case 2:
                    MultiplayerFragment multiplayerFragment = (MultiplayerFragment) super.instantiateItem(container, position);
                    page = multiplayerFragment;

                    if (!hasTab(position)) {
                        multiplayerFragment.setCallbacks(new DashboardCallbacks());
                        pageHandlers.add(multiplayerFragment.getPage());
                    }
                    break;
                case 3:
                    FriendsFragment friendsFragment = (FriendsFragment) super.instantiateItem(container, position);
                    page = friendsFragment;

                    if (!hasTab(position)) {
                        friendsFragment.setCallbacks(new DashboardCallbacks());
                        pageHandlers.add(friendsFragment.getPage());
                    }
                    break;
                case 4:
                    StoreFragment storeFragment = (StoreFragment) super.instantiateItem(container, position);
                    page = storeFragment;

                    if (!hasTab(position)) {
                        storeFragment.setCallbacks(new DashboardCallbacks());
                        pageHandlers.add(storeFragment.getPage());
                    }
                    break;
                default:
                    break;
            }

            return page;
        }

        @Override
        public int getCount() {
            // Five fixed pages, matching the five bottom-bar tabs.
            return 5;
        }
    }
}
