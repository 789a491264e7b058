/*
 * Runs the game's main dashboard screen: a pager of fragment pages, a sliding menu, a HUD for
 * spins, spin timer and level, an achievement banner and DialogManager cards. Server dashboard
 * JSON enters through applyDashboardResponse. That method caches it, parses it into DashboardData,
 * turns system messages into queued achievements and DialogAction entries, restarts the spin
 * countdown and pushes the data to the page callbacks. Queued cards are shown one at a time by
 * processNextAction, and each card's close handler calls onDialogClosed to show the next. Game,
 * purchase, ad and Facebook results arrive in callbacks that reload the dashboard or hand a game
 * response to ActivityGame.
 */
package com.garvelor.moneyrace2.library.dashboard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.CustomViewPager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialCallbacks;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.garvelor.moneyrace2.library.Achievement;
import com.garvelor.moneyrace2.library.ActivityLogin;
import com.garvelor.moneyrace2.library.AppUtils;
import com.garvelor.moneyrace2.library.R;
import com.garvelor.moneyrace2.library.CountdownTimer;
import com.garvelor.moneyrace2.library.FacebookHelper;
import com.garvelor.moneyrace2.library.GameEventNotifier;
import com.garvelor.moneyrace2.library.GlobalState;
import com.garvelor.moneyrace2.library.LoadingDialog;
import com.garvelor.moneyrace2.library.Message;
import com.garvelor.moneyrace2.library.MoneyRaceApi;
import com.garvelor.moneyrace2.library.MoneyRaceApi.ApiCallback;
import com.garvelor.moneyrace2.library.MyApplication;
import com.garvelor.moneyrace2.library.MyApplication.MessageEntry;
import com.garvelor.moneyrace2.library.PreferencesStore;
import com.garvelor.moneyrace2.library.StringIds;
import com.garvelor.moneyrace2.library.TextAnimator;
import com.garvelor.moneyrace2.library.TooltipHelper;
import com.garvelor.moneyrace2.library.UserStore;
import com.garvelor.moneyrace2.library.analytics.events.GuestAccountSyncEvent;
import com.garvelor.moneyrace2.library.analytics.events.UnlockAchievementEvent;
import com.garvelor.moneyrace2.library.analytics.events.CtaGenericShownEvent;
import com.garvelor.moneyrace2.library.analytics.events.ComplianceAcceptedEvent;
import com.garvelor.moneyrace2.library.analytics.events.CtaGenericEngagedEvent;
import com.garvelor.moneyrace2.library.analytics.events.AccountDeletedEvent;
import com.garvelor.moneyrace2.library.analytics.events.GameEvent;
import com.garvelor.moneyrace2.library.analytics.events.GameInvitationSentEvent;
import com.garvelor.moneyrace2.library.analytics.events.CtaRewardedAdEngagedEvent;
import com.garvelor.moneyrace2.library.analytics.events.LogoutEvent;
import com.garvelor.moneyrace2.library.analytics.events.LevelUpEvent;
import com.garvelor.moneyrace2.library.analytics.events.ScreenViewEvent;
import com.garvelor.moneyrace2.library.analytics.events.ShareEvent;
import com.garvelor.moneyrace2.library.analytics.properties.LevelEvent;
import com.garvelor.moneyrace2.library.analytics.properties.VipTierEvent;
import com.garvelor.moneyrace2.library.media.SoundPlayer;
import com.garvelor.moneyrace2.library.media.AppVersion;
import com.garvelor.moneyrace2.library.billing.BillingManager;
import com.garvelor.moneyrace2.library.billing.BillingManager.PurchaseRecord;
import com.garvelor.moneyrace2.library.billing.ItemInfo;
import com.garvelor.moneyrace2.library.billing.ShopItem;
import com.garvelor.moneyrace2.library.config.RemoteConfig;
import com.garvelor.moneyrace2.library.dialogs.DialogAction;
import com.garvelor.moneyrace2.library.dialogs.DialogManager;
import com.garvelor.moneyrace2.library.dialogs.DialogManager.DialogListener;
import com.garvelor.moneyrace2.library.game.ActivityGame;
import com.garvelor.moneyrace2.library.image.loader.ImageDisplay;
import com.garvelor.moneyrace2.library.liveops.api.model.UserMetadata;
import com.garvelor.moneyrace2.library.liveops.api.model.NameValuePair;
import com.garvelor.moneyrace2.library.offers.OfferListener;
import com.garvelor.moneyrace2.library.offers.OfferManager;
import com.garvelor.moneyrace2.library.offers.IapOffer;
import com.garvelor.moneyrace2.library.offers.OfferView;
import com.garvelor.moneyrace2.library.offers.exceptions.NoSuitableOfferException;
import com.garvelor.moneyrace2.library.promotion.PromotionInfo;
import com.garvelor.moneyrace2.library.liveops.ConfigManager;
import com.garvelor.moneyrace2.library.liveops.status.CompletionStatus;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.slidinglayer.SlidingLayer;

import de.hdodenhof.circleimageview.CircleImageView;

import info.hoang8f.widget.FButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.grantland.widget.AutofitTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDashboard extends FragmentActivity {

    /**
     * Static dashboard JSON read by onCreate when the launching intent has no
     * load_game_inmediately extra. It is applied once, then set to null, and consumedIntent keeps
     * a recreated activity from applying it again.
     */
    public static String pendingDashboard = null;
    /**
     * Static one-shot switch: when true, the next onResume skips its loader dismissal and refresh
     * work and sets it back to false. Nothing else in this class reads it.
     */
    public static Boolean skipNextResume = false;
    TextView menuSyncFacebookText;
    FButton achievementOkButton;
    FButton achievementShareButton;
    private CustomViewPager pager;
    private PagerAdapter pagerAdapter;
    /**
     * The last two selected page ids, newest first. onPageSelected reads the page being left from
     * slot 0 before pushing the new one, and Back on the store page returns to slot 1.
     */
    private PageHistory pageHistory;
    /**
     * Game response JSON waiting for ActivityGame. It is kept in a field so that launchGame can
     * run right away, or later from onResume once an interstitial has closed.
     */
    private String pendingGameData;
    /**
     * Server clock taken from the last dashboard's time field. The spin countdown is
     * profile.nextSpinTime minus this value, so both must use the same units.
     */
    public long serverTime;
    /**
     * Wall-clock milliseconds of the last games list load that returned code 18. A null value
     * makes the next refreshGames call go to the server even inside the 45-second reuse window.
     */
    private Long gamesLoadedAt;
    LoadingDialog progressDialog;
    DashboardData data;
    private CountdownTimer countdownTimer;
    DialogManager dialogManager;
    OfferManager promotionManager;
    public TooltipHelper tooltipManager;
    BillingManager billingManager;
    SlidingLayer slidingMenu;
    Context context;
    RelativeLayout menuShield;
    protected PreferencesStore preferences;
    RelativeLayout achievementLayout;
    CircleImageView profileImage;
    ImageView promotionIcon;
    ImageView premiumBadge;
    ImageView achievementIcon;
    ImageView menuProfileButton;
    ImageView menuAddOnsButton;
    ImageView menuAchievementsButton;
    ImageView menuStatsButton;
    ImageView menuSyncFacebookButton;
    ImageView menuSettingsButton;
    ImageView menuAboutButton;
    ImageView bottomBarHome;
    ImageView bottomBarGames;
    ImageView bottomBarInvite;
    ImageView bottomBarAddOns;
    AutofitTextView hudSpins;
    AutofitTextView hudNextSpinTime;
    AutofitTextView hudLevel;
    AutofitTextView achievementTitle;
    TextView achievementDescription;
    /**
     * True once pendingDashboard has been applied. It is stored in the instance state so that an
     * activity recreated by the system does not apply the handoff a second time.
     */
    private boolean consumedIntent = false;
    /**
     * Premium activation overlay attached to the content root, or null. While it is attached, one
     * Back press only removes it.
     */
    View premiumOverlayView = null;
    /**
     * False until the first handleIntentExtras run, so the first resume does not reload the
     * dashboard that was just applied. Picking and cropping an avatar set it back to false, so
     * returning from those screens also skips one reload.
     */
    Boolean dashboardReady = false;
    /**
     * Set only on the notification path. If the game request then fails, handleGameResponse clears
     * it and reloads the dashboard instead of launching anything.
     */
    Boolean gameLoadRequested = false;
    /**
     * When true, launchGame finishes this activity after starting ActivityGame. Only the
     * notification path in handleIntentExtras sets it.
     */
    Boolean finishAfterGameLaunch = false;
    /**
     * True while the achievement banner is visible. enqueueAction will not start a queued card
     * over it.
     */
    Boolean achievementShowing = false;
    /**
     * Cropped avatar file that waits for saveProfile to upload it. onDialogClosed sets it back to
     * null, so closing the profile card without saving discards the image.
     */
    File avatarFile = null;
    /**
     * When true, the next handleIntentExtras run shows page 0 instead of any pending target page,
     * then clears the flag.
     */
    private Boolean returnToHome = false;
    /**
     * One callback per pager page, added by instantiateItem in creation order and never removed.
     * findCard and hasCard find entries by getPageId, not by list index.
     */
    ArrayList<DashboardCallback> dashboardCallbacks = new ArrayList<DashboardCallback>();
    /**
     * Pending card actions. Index 0 is shown next by processNextAction, and enqueueAction inserts
     * there when addToTop is set.
     */
    ArrayList<DialogAction> actionQueue = new ArrayList<>();
    /**
     * The action whose card is on screen. onDialogClosed clears it, and startAction puts it back
     * at the queue head when another card has to interrupt it.
     */
    DialogAction currentAction = null;
    /**
     * Achievements waiting for the banner. They take priority over actionQueue, because
     * dismissAchievement only moves the queue on once this list is empty.
     */
    ArrayList<Achievement> pendingAchievements = new ArrayList<Achievement>();
    /**
     * Id of the achievement shown in the banner, or -1 when none is shown. shareAchievement does
     * nothing unless the id is positive.
     */
    int achievementId = -1;
    protected FacebookHelper facebookHelper = null;
    /**
     * Limits the banner ad call to once per handleIntentExtras run. showBannerAd clears it, and
     * each non-notification handleIntentExtras run sets it again.
     */
    private Boolean showBannerOnce = true;
    /**
     * Set when an interstitial is shown in place of an immediate game launch. The next onResume
     * then launches pendingGameData instead of doing its usual refresh.
     */
    private Boolean gameLaunchPending = false;
    /**
     * Makes sure ad SDK initialisation and interstitial callback registration happen at most once
     * per activity instance.
     */
    private Boolean interstitialRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before the dashboard handoff below, so a recreated activity does not apply
        // pendingDashboard twice.
        if (savedInstanceState != null) {
            consumedIntent = savedInstanceState.getBoolean("SAVED_INSTANCE_STATE_CONSUMED_INTENT");
        }

        setContentView(R.layout.activity_dashboard);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        context = this;
        // Stores this activity in AppUtils' static context field, for helpers that need a context.
        AppUtils.appContext = context;

        ToolTipRelativeLayout tooltipLayout = (ToolTipRelativeLayout) findViewById(R.id.tooltip_layout);
        tooltipManager = new TooltipHelper(tooltipLayout);

        preferences = new PreferencesStore(this);
        ImageDisplay.getInstance().init(this);

        slidingMenu = (SlidingLayer) findViewById(R.id.sliding_layer_menu);
        // Dragging the menu open is turned off. The menu button and the shield below are the only
        // ways to toggle it.
        slidingMenu.setSlidingEnabled(false);
        menuShield = (RelativeLayout) findViewById(R.id.rl_menu_shield);
        // The shield covers the dashboard while the menu is open, and a tap on it closes the menu.
        menuShield.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeMenu();
            }
        });

        achievementLayout = (RelativeLayout) findViewById(R.id.layout_achievement);
        achievementLayout.setVisibility(View.GONE);

        profileImage = (CircleImageView) findViewById(R.id.iv_profile_pic);
        premiumBadge = (ImageView) findViewById(R.id.iv_icon_premium_badge);
        achievementIcon = (ImageView) findViewById(R.id.iv_achievement_icon);

        ImageView menuButton = (ImageView) findViewById(R.id.iv_icon_menu);
        menuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (slidingMenu.isOpened()) {
                    closeMenu();
                } else {
                    openMenu();
                }
            }
        });

        ImageView logoutButton = (ImageView) findViewById(R.id.iv_menu_logout);
        logoutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Guests get the logout warning card, queued as action 33, instead of a logout
                // request sent straight to the server.
                if (data.user.isGuest) {
                    sendAction(33);
                } else {
                    requestLogout();
                }
            }
        });

        // Each menu entry below closes the menu first and then asks for its card through
        // sendAction. sendAction may interrupt a card that is already on screen.
        menuProfileButton = (ImageView) findViewById(R.id.iv_menu_profile);
        menuProfileButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeMenu();
                sendAction(27);
            }
        });

        menuAddOnsButton = (ImageView) findViewById(R.id.iv_menu_add_ons);
        menuAddOnsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeMenu();
                // Page 1 is the store page in DashboardPagerAdapter.
                pager.setCurrentItem(1);
            }
        });

        menuAchievementsButton = (ImageView) findViewById(R.id.iv_menu_achievements);
        menuAchievementsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeMenu();
                sendAction(29);
            }
        });

        menuStatsButton = (ImageView) findViewById(R.id.iv_menu_stats);
        menuStatsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeMenu();
                sendAction(30);
            }
        });

        menuSyncFacebookButton = (ImageView) findViewById(R.id.iv_menu_sync_facebook);
        menuSyncFacebookButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeMenu();
                // Guests get the registration card (action 28) with payload false, so
                // showSyncFacebookDialog does not log the card-shown event. Other users start a
                // Facebook login with request id 0, whose result goes to the FacebookHelper
                // listener set up later in onCreate.
                if (data.user.isGuest) {
                    Boolean reloadSession = false;
                    startAction(28, reloadSession);
                } else {
                    FacebookHelper.login(0, "email,user_friends");
                }
            }
        });

        menuSettingsButton = (ImageView) findViewById(R.id.iv_menu_settings);
        menuSettingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeMenu();
                sendAction(31);
            }
        });

        menuAboutButton = (ImageView) findViewById(R.id.iv_menu_about);
        menuAboutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeMenu();
                sendAction(32);
            }
        });

        // bottom bar button functionality
        bottomBarHome = (ImageView) findViewById(R.id.iv_bottom_bar_home);
        bottomBarHome.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pager.setCurrentItem(0);
            }
        });

        bottomBarAddOns = (ImageView) findViewById(R.id.iv_bottom_bar_addons);
        bottomBarAddOns.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pager.setCurrentItem(1);
            }
        });

        hudSpins = (AutofitTextView) findViewById(R.id.tv_hud_spins);
        hudNextSpinTime = (AutofitTextView) findViewById(R.id.tv_hud_time_next_spin);
        hudLevel = (AutofitTextView) findViewById(R.id.tv_hud_level);
        achievementTitle = (AutofitTextView) findViewById(R.id.tv_achievement_title);
        achievementDescription = (TextView) findViewById(R.id.tv_achievement_descrip);
        menuSyncFacebookText = (TextView) findViewById(R.id.tv_menu_sync_facebook);

        achievementOkButton = (FButton) findViewById(R.id.button_achievement_ok);
        achievementOkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissAchievement();
            }

        });

        achievementShareButton = (FButton) findViewById(R.id.button_achievement_share_fb);
        achievementShareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shareAchievement();
            }
        });

        // update UI to reflect the currently selected tab
        setTabSelected(bottomBarHome, true);

        pager = (CustomViewPager) findViewById(R.id.pager);

        // As each fragment is instantiated, the adapter registers that page's DashboardCallback in
        // dashboardCallbacks.
        pagerAdapter = new DashboardPagerAdapter(getSupportFragmentManager());

        pager.setAdapter(null);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(0);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(final int position) {
                ImageView previousTabButton = null;
                String message = "";
                ImageView newTabButton = null;

                // peek(0) is still the page being left, because the new position is pushed only
                // after the try block succeeds. Ids not listed here leave no previous tab to
                // clear.
                switch ((Integer) pageHistory.peek(0)) {
                    case 0:
                        previousTabButton = bottomBarHome;
                        break;
                    case 1:
                        previousTabButton = bottomBarAddOns;
                        break;
                    case 100000:
                        previousTabButton = bottomBarGames;
                        break;
                    case 200000:
                        previousTabButton = bottomBarInvite;
                        break;
                }

                // If anything in this block throws, for example when no games page callback is
                // registered yet, the method returns without pushing history or changing the tab
                // highlights.
                try {
                    if (position == 0) {
                        message = getString(StringIds.analytics_screen_home);
                        newTabButton = bottomBarHome;
                    } else if (position == 1) {
                        message = getString(StringIds.analytics_screen_store);
                        newTabButton = bottomBarAddOns;
                    } else if (position == 100000) {
                        message = getString(StringIds.analytics_screen_multiplayer_games);
                        newTabButton = bottomBarGames;
                        // set content state
                        DashboardPanelCallback fragmentCallbacks = (DashboardPanelCallback) findCard(100000);
                        // Entering the games page always resets it to its active-games list.
                        fragmentCallbacks.setContentState(MultiplayerGamesFragment.ContentState.CONTENT_ACTIVE_GAMES);

                        Handler tutorialHandler = new Handler();
                        // The first-enter tutorial is requested 400 ms later. queueTooltip ignores
                        // it once its preference flag has been set.
                        tutorialHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                showTooltip("tutorial_dashboard_multiplayer_first_enter");
                            }
                        }, 400L);
                    } else if (position == 200000) {
                        message = getString(StringIds.analytics_screen_invite_friends);
                        newTabButton = bottomBarInvite;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // Pushed only after a successful switch, so slot 1 holds the page the user came
                // from. For example, home then store gives [1, 0].
                pageHistory.push(position);

                if (AppUtils.isNotEmptyText(message)) {
                    new ScreenViewEvent(context, message).send();
                }

                // notify dashboard pages
                for (int i = 0; i < dashboardCallbacks.size(); i++) {
                    if (i == position) {
                        DashboardCallback callbacks = dashboardCallbacks.get(i);
                        if (callbacks != null) {
                            callbacks.showData(data);
                        }
                    }
                }

                if (previousTabButton != null) {
                    setTabSelected(previousTabButton, false);
                }
                if (newTabButton != null) {
                    setTabSelected(newTabButton, true);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        setupPromotion();

        // Receives Play Billing results for flows started through billingManager.purchase.
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        // needs to cycle thru the product ids
                        for (String productId : purchase.getProducts()) {
                            // One purchase can cover several products. Each product gets its own
                            // record and its own validation request in handlePurchaseResult.
                            PurchaseRecord purchaseRecord = billingManager.createRecord(productId, purchase);
                            handlePurchaseResult(purchaseRecord, purchase);
                        }
                    }
                } else {
                    // A non-OK result or a null purchase list is only logged. The user sees no
                    // message from this path.
                    AppUtils.logDebug("GCP LAUNCH BILLING FLOW FAILED: Response Code: " + billingResult.getResponseCode() + " Debug Message: " + billingResult.getDebugMessage());
                }
            }
        };
        billingManager = new BillingManager(this, null, purchasesUpdatedListener);

        // Capacity 2 covers what is read: slot 0 in onPageSelected and slot 1 on Back from the
        // store. The home page is pushed first so that the first selection has a page to
        // un-highlight.
        pageHistory = new PageHistory(2);
        pageHistory.push(0);

        // Each tick redraws the next-spin HUD. When the countdown ends, collectCoins grants one
        // spin and restarts the countdown if the player is still below the maximum.
        countdownTimer = new CountdownTimer(new CountdownTimer.TimerListener() {

            @Override
            public void onTick(long remaining) {
                updateTimerHud(remaining);
            }

            @Override
            public void onTimerFinished() {
                collectCoins();
            }
        });

        progressDialog = new LoadingDialog(context);
        // Starts with no parsed player id, so isUserLoggedIn stays false until a dashboard has
        // been applied.
        data = new DashboardData(context);
        // DialogManager gets a DashboardCallbacks instance, so its cards call the same entry
        // points as the pages do.
        dialogManager = new DialogManager(this, null, new DashboardCallbacks());

        // With load_game_inmediately present, the cached last dashboard is applied so the HUD has
        // data while the game loads, and consumedIntent stays false. Otherwise pendingDashboard is
        // applied once. With no extras at all, getExtras() returns null, the lookup throws, and
        // the catch leaves both untouched.
        if (!consumedIntent) {
            try {
                if (getIntent().getExtras().containsKey("load_game_inmediately")) {
                    String cachedResponse = preferences.getLastDashboard();
                    if (AppUtils.isNotEmptyText(cachedResponse)) {
                        applyDashboard(cachedResponse);
                    }
                } else {
                    // A null or unparseable value goes into applyDashboardResponse's failure
                    // branch. That branch tries the saved dashboard and schedules the connection
                    // error message.
                    applyDashboard(pendingDashboard);
                    pendingDashboard = null;
                    consumedIntent = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Receives the outcome of Facebook logins started by the menu and by DashboardCallbacks. A
        // failure, or a session with no player id, is ignored without a message.
        facebookHelper = new FacebookHelper(this, new FacebookHelper.SessionListener() {

            @Override
            public void onResult(int requestId, Boolean success, String token) {
                if (success) {
                    if (isUserLoggedIn()) {
                        // Request id 2 comes from the friends-permission request in
                        // onFacebookSyncRequested. On success it only reloads the games list and
                        // shows the invite page.
                        if (requestId == 2) {
                            switchToPageRefreshing(true, 200000, true);
                        } else {
                            // Every other request id links the Facebook token to the current
                            // player through the API.
                            ApiCallback listener = new ApiCallback() {

                                @Override
                                public void onRequestStarted() {
                                    progressDialog.show();
                                }

                                @Override
                                public void onResult(String response) {
                                    try {
                                        progressDialog.dismiss();
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                    Boolean success = false;
                                    String message = "";
                                    try {
                                        JSONObject jsonResponse = new JSONObject(response);
                                        if (jsonResponse.has("responsecode")) {
                                            int resultCode = jsonResponse.getInt("responsecode");
                                            // Code 22 is the only success. Codes 148 and 149 get
                                            // their own messages and any other code gets the
                                            // generic failure text. A response without
                                            // responsecode leaves the message empty and shows an
                                            // empty error dialog.
                                            if (resultCode == 22) {
                                                success = true;
                                                message = getString(StringIds.sync_facebook_succeed);
                                            } else if (resultCode == 148) {
                                                message = getString(StringIds.sync_facebook_already_synced);
                                            } else if (resultCode == 149) {
                                                message = getString(StringIds.sync_facebook_another_user_synced);
                                            } else {
                                                message = getString(StringIds.sync_facebook_failed);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (success) {
                                        new GuestAccountSyncEvent(context, "facebook").send();
                                        // Reloads both the header and the games list, because the
                                        // account type and friends data change after linking.
                                        loadDashboard(true, true);
                                        AppUtils.showMessageDialog((Activity) context, message);
                                    } else {
                                        AppUtils.showErrorDialog((Activity) context, message);
                                    }
                                }
                            };
                            MoneyRaceApi.facebookLogin(token, data.user.getPlayerId(), false, listener);
                        }
                    }
                }
            }
        });

        facebookHelper.onCreate(savedInstanceState);

        MyApplication.getInstance().playMusic();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        facebookHelper.onSaveInstanceState(savedInstanceState);
        // Saves the handoff state for the check at the top of onCreate.
        savedInstanceState.putBoolean("SAVED_INSTANCE_STATE_CONSUMED_INTENT", consumedIntent);
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while an offer is visible.
        if (promotionManager.isVisible()) {
            return;
        }

        // If an overlay was removed, that removal uses up this Back press.
        if (dismissPremiumOverlay()) {
            return;
        }

        // A card that cannot be dismissed lets Back fall through to the default handling, which
        // finishes the activity.
        if (dialogManager.isShowing()) {
            if (dialogManager.isDismissable()) {
                dialogManager.hide();
            } else {
                super.onBackPressed();
            }
        } else if (slidingMenu.isOpened()) {
            closeMenu();
        } else {

            // Back on the pages works like this: from home the activity closes; on the games page
            // a sub-view returns to the active-games list before leaving; the invite page goes to
            // games. The store returns to the page before it. For example, history [1, 0] after
            // opening the store from home goes back to 0.
            int currentPage = pager.getCurrentItem();
            if (currentPage == 0) {
                super.onBackPressed();
            } else if (currentPage == 100000) {
                DashboardPanelCallback fragmentCallbacks = (DashboardPanelCallback) findCard(100000);
                if (fragmentCallbacks.getContentState() == MultiplayerGamesFragment.ContentState.CONTENT_ACTIVE_GAMES) {
                    pager.setCurrentItem(0);
                } else {
                    fragmentCallbacks.setContentState(MultiplayerGamesFragment.ContentState.CONTENT_ACTIVE_GAMES);
                }
            } else if (currentPage == 200000) {
                pager.setCurrentItem(100000);
            } else if (currentPage == 1) {
                int previousScreen = (Integer) pageHistory.peek(1);
                pager.setCurrentItem(previousScreen);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        // The crop library's picker returns an image uri, which cropAvatar crops next. The crop
        // result then goes to the profile card. Any other request code belongs to the Facebook
        // SDK.
        if (requestCode == com.soundcloud.android.crop.Crop.REQUEST_PICK && responseCode == RESULT_OK) {
            Uri source = data.getData();
            cropAvatar(source);
        } else if (requestCode == com.soundcloud.android.crop.Crop.REQUEST_CROP) {
            handleCropResult(responseCode, data);
        } else {
            facebookHelper.onActivityResult(requestCode, responseCode, data);
        }
    }

    /**
     * Asks the server for a share image for the achievement in the banner. Only response code 31
     * opens the share flow and logs a share event; any other code shows an error.
     */
    private void shareAchievement() {
        if (achievementId > 0) {
            ApiCallback callback = new ApiCallback() {

                @Override
                public void onRequestStarted() {
                    progressDialog.show();
                }

                @Override
                public void onResult(String response) {
                    progressDialog.dismiss();
                    try {
                        JSONObject json = new JSONObject(response);
                        int responseCode = json.getInt("responsecode");
                        if (responseCode == 31) {
                            String imageUrl = json.getString("share_image_url");
                            FacebookHelper.shareLink((Activity) context, imageUrl);
                            new ShareEvent(context, "achievement", "" + achievementId).send();
                        } else {
                            AppUtils.showErrorDialog((Activity) context, getString(StringIds.achievement_not_shared));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            };
            MoneyRaceApi.publishToFacebook(data.user.getPlayerId(), "achievement", achievementId, callback);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the listener that onResume installs, so GlobalState holds it only while this
        // screen is in front.
        GlobalState.dashboardInForeground = false;
        GlobalState.pendingDashboardListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        MoneyRaceApi.context = this;

        GlobalState.setPendingGame(null, null);
        GlobalState.dashboardInForeground = true;
        GlobalState.pendingDashboardListener = new DashboardCallbacks();

        MyApplication.getInstance().resumeMusic();

        // cancel any previous notification
        GameEventNotifier.cancelNotification(this, GameEventNotifier.notificationIdFor(1, null, null));

        // After an interstitial, the only thing a resume does is launch the game the ad was
        // covering. Otherwise a logged-in player has ad callbacks set up and intent extras
        // processed, and a player who is not logged in triggers fetchDashboard.
        if (!gameLaunchPending) {
            if (!skipNextResume) {
                try {
                    // dismiss loader in other activities
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (isUserLoggedIn()) {
                    registerInterstitialCallbacks();
                    handleIntentExtras();
                } else {
                    fetchDashboard();
                }
            } else {
                skipNextResume = false;
            }
        } else {
            // Cleared before launchGame, so the next resume goes back to normal processing.
            gameLaunchPending = false;
            launchGame();
        }

    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        setIntent(newIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The countdown stops while the screen is hidden. applyDashboardResponse restarts it from
        // the server's nextSpinTime on the next load.
        countdownTimer.stop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Maps pager positions to fragments and links each fragment to the activity. Positions 0 and 1
     * give the race-levels and store fragments, and 100000 and 200000 the multiplayer-games and
     * invite fragments. getItem falls back to race levels for any other position.
     */
    private class DashboardPagerAdapter extends FragmentPagerAdapter {

        public DashboardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            if (position == 0) {
                return RaceLevelsFragment.newInstance("");
            } else if (position == 1) {
                return StoreFragment.newInstance("");
            } else if (position == 200000) {
                return InviteFriendsFragment.newInstance("");
            } else if (position == 100000) {
                return MultiplayerGamesFragment.newInstance("");
            } else {
                return RaceLevelsFragment.newInstance("");
            }
        }

        /**
         * hasCard makes sure each page id registers a callback only once, even if the pager
         * instantiates that position again. The fragment returned is still the one the super call
         * produced.
         */
        @Override
        public Fragment instantiateItem(ViewGroup container, int position) {

            if (position == 0) {
                RaceLevelsFragment fragment = (RaceLevelsFragment) super.instantiateItem(container, position);
                // only set it once
                if (!hasCard(position)) {
                    fragment.setListener(new DashboardCallbacks());
                    DashboardCallback callbacks = fragment.createCallback();
                    dashboardCallbacks.add(callbacks);
                    // A tooltip the page requested before any data existed is replayed by pushing
                    // the current data. This happens only once a player is logged in; otherwise
                    // the flag is left set.
                    if (fragment.pendingTooltip) {
                        if (isUserLoggedIn()) {
                            fragment.pendingTooltip = false;
                            callbacks.onDataUpdated(data);
                        }
                    }
                }
                return fragment;
            } else if (position == 1) {
                StoreFragment fragment = (StoreFragment) super.instantiateItem(container, position);
                if (!hasCard(position)) {
                    fragment.setListener(new DashboardCallbacks());
                    DashboardCallback callbacks = fragment.createCallbacks();
                    dashboardCallbacks.add(callbacks);
                }
                return fragment;
            } else if (position == 200000) {
                InviteFriendsFragment fragment = (InviteFriendsFragment) super.instantiateItem(container, position);
                if (!hasCard(position)) {
                    fragment.setListener(new DashboardCallbacks());
                    DashboardCallback callbacks = fragment.createCallback();
                    dashboardCallbacks.add(callbacks);
                }
                return fragment;
            } else if (position == 100000) {
                MultiplayerGamesFragment fragment = (MultiplayerGamesFragment) super.instantiateItem(container, position);
                if (!hasCard(position)) {
                    fragment.setListener(new DashboardCallbacks());
                    DashboardCallback callbacks = fragment.createCallback();
                    dashboardCallbacks.add(callbacks);
                    // Same replay rule as the home page, for a games page that asked for a refresh
                    // before data arrived.
                    if (fragment.needsRefresh) {
                        if (isUserLoggedIn()) {
                            fragment.needsRefresh = false;
                            callbacks.onDataUpdated(data);
                        }
                    }
                }
                return fragment;
            } else {
                return null;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

    }

    /**
     * Hides the shield together with the layer so that taps reach the dashboard again. Calling it
     * when the menu is already closed does nothing.
     */
    private void closeMenu() {
        if (slidingMenu.isOpened()) {
            menuShield.setVisibility(View.GONE);
            slidingMenu.closeLayer(true);
        }
    }

    private void refreshHeaderDefault() {
        refreshHeader(false);
    }

    /**
     * Called when the spin countdown ends and when a gift card is shown. It adds one spin locally
     * unless spins are unlimited or already at the maximum. The HUD is animated to spins + 1
     * before the field is incremented, so the display matches the stored value.
     */
    private void collectCoins() {
        try {
            UserStore profile = data.user;
            if (!profile.hasUnlimitedSpins()) {
                if (profile.spins < profile.spinsMax) {
                    try {
                        SoundPlayer.playSound("pickup.mp3");
                        updateSpinsHud(1, true);
                        profile.spins = profile.spins + 1;
                        if (profile.spins < profile.spinsMax) {
                            // Still below the maximum, so a full spinGen period starts. For
                            // example, spins 3 of 5 becomes 4 and the timer restarts; spins 4 of 5
                            // becomes 5 and the timer text is cleared.
                            countdownTimer.setRemaining(profile.spinGen * 1000);
                            countdownTimer.start(profile.spinGen);
                        } else {
                            updateTimerHud(null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }

    }

    /**
     * Returns true only when an attached overlay was removed, which lets onBackPressed use up the
     * press. A detached view stays referenced and false is returned.
     */
    private Boolean dismissPremiumOverlay() {
        if (premiumOverlayView != null) {
            if (premiumOverlayView.getParent() != null) {
                ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
                root.removeView(premiumOverlayView);
                premiumOverlayView = null;
                return true;
            }
        }
        return false;
    }

    /**
     * Ads are set up only after the player has accepted the disclosure card. The consent card's
     * success callback calls this again, so ads start without waiting for the next resume.
     */
    private void registerInterstitialCallbacks() {
        String userId = data.user.getPlayerId();
        if (!preferences.isDisclosureCardAccepted(userId)) {
            return;
        }

        // The flag is set before the SDK calls, so a failure inside them does not lead to a second
        // attempt.
        if (!interstitialRegistered) {
            interstitialRegistered = true;
            AppUtils.initAppodeal(this);

            Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {

                @Override
                public void onInterstitialLoaded(boolean isPrecache) {
                }

                @Override
                public void onInterstitialFailedToLoad() {
                }

                // While an interstitial is on screen, the shared ad flag is raised and music is
                // paused. onInterstitialClosed reverses both.
                @Override
                public void onInterstitialShown() {
                    GlobalState.setAdShowing(true);
                    MyApplication.getInstance().pauseMusic();
                }

                @Override
                public void onInterstitialShowFailed() {
                }

                @Override
                public void onInterstitialExpired() {
                }

                @Override
                public void onInterstitialClosed() {
                    GlobalState.setAdShowing(false);
                    MyApplication.getInstance().resumeMusic();
                }

                @Override
                public void onInterstitialClicked() {
                }
            });
        }

    }

    /**
     * Logged in means the parsed user has a non-empty player id. The null branch covers calls made
     * before onCreate has created data.
     */
    private Boolean isUserLoggedIn() {
        if (data != null) {
            return AppUtils.isNotEmptyText(data.user.getPlayerId());
        } else {
            return false;
        }
    }

    // listens for dashboard actions
    public class DashboardCallbacks {

        /**
         * A slot opened from a page clears the notification-path flags, so a failed load neither
         * reloads the dashboard nor finishes the activity.
         */
        public void onGameSlotOpened(DashboardData.Game game) {
            gameLoadRequested = false;
            finishAfterGameLaunch = false;
            submitGameSession(game.id, data.user.getPlayerId());
        }

        public void onFriendsGameSelected(DashboardData.Game game) {
            // A null timestamp forces the next games refresh to go to the server. Pending offer
            // index 100000 is consumed by handleIntentExtras, which brings the player back to the
            // games page when the dashboard resumes.
            gamesLoadedAt = null;
            gameLoadRequested = false;
            finishAfterGameLaunch = false;
            GlobalState.setPendingOfferIndex(100000);

            DashboardPanelCallback fragmentCallbacks = (DashboardPanelCallback) findCard(100000);
            fragmentCallbacks.setContentState(MultiplayerGamesFragment.ContentState.CONTENT_ACTIVE_GAMES);
            joinGameById(game.id);
        }

        public DashboardData getSession() {
            return data;
        }

        public BillingManager getBillingManager() {
            return billingManager;
        }

        /**
         * Reloads the dashboard on the UI thread, because the request shows the progress dialog
         * and applies the result to views.
         */
        public void reloadUserData() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (data != null) {
                        ApiCallback callback = new ApiCallback() {

                            @Override
                            public void onRequestStarted() {
                                progressDialog.show();
                            }

                            @Override
                            public void onResult(String response) {
                                progressDialog.dismiss();
                                applyDashboard(response);
                            }
                        };
                        MoneyRaceApi.getDashboard(data.user.getPlayerId(), callback);
                    }
                }
            });
        }

        public void showInviteTab() {
            pager.setCurrentItem(200000);
        }

        /**
         * Requests level action 1 for the player's current level, without invitations, after the
         * same games-state reset as onFriendsGameSelected.
         */
        public void startAutoGame() {
            gamesLoadedAt = null;
            GlobalState.setPendingOfferIndex(100000);

            DashboardPanelCallback fragmentCallbacks = (DashboardPanelCallback) findCard(100000);
            fragmentCallbacks.setContentState(MultiplayerGamesFragment.ContentState.CONTENT_ACTIVE_GAMES);
            queueGameAction(1, data.getLevel());
        }

        /**
         * Goes through refreshGames without forcing, so a list loaded less than 45 seconds ago
         * just switches to the games page.
         */
        public void showGamesPage() {
            switchToPage(true, 100000);
        }

        /**
         * Players not linked to Facebook start a login with request 0. Linked players without the
         * friends permission ask for it with request 2. A linked player who already has the
         * permission gets no request.
         */
        public void onFacebookSyncRequested() {
            if (!data.user.isFbUser) {
                FacebookHelper.login(0, "email,user_friends");
            } else if (!data.getFriendsPermission()) {
                FacebookHelper.requestLogin(2, (Activity) context, "email,user_friends");
            }
        }

        /**
         * Only logs the engagement. The registration card itself is handled by DialogManager.
         */
        public void onRegisterAccountRequested() {
            String ctaType = getString(StringIds.analytics_event_cta_type_syncguestaccount);
            new CtaGenericEngagedEvent(context, ctaType, "register_account_card").send();
        }

        public void onGameSlotOpenedFromRace(DashboardData.RaceLevel raceLevel) {
            joinGameById(raceLevel.gameId);
        }

        /**
         * Sends one invitation-sent event per friend id, then submits all ids as one
         * comma-separated string with level action 1.
         */
        public void inviteFriends(ArrayList<String> invitationsList) {

            for (String fbId : invitationsList) {
                new GameInvitationSentEvent(context).send();
            }

            String invitations = AppUtils.joinStrings(",", new ArrayList<>(invitationsList));

            GlobalState.setPendingOfferIndex(100000);

            DashboardPanelCallback fragmentCallbacks = (DashboardPanelCallback) findCard(100000);
            fragmentCallbacks.setContentState(MultiplayerGamesFragment.ContentState.CONTENT_ACTIVE_GAMES);

            sendGameAction(1, data.getLevel(), invitations);
        }

        public void showErrorToast(final String message) {
            AppUtils.showErrorDialog((Activity) context, message);
        }

        /**
         * Hides the open card as the request starts. Code 28 clears the local session and
         * redirects to login; any other code shows the not-deleted message.
         */
        public void deleteAccount() {
            ApiCallback callback = new ApiCallback() {

                @Override
                public void onRequestStarted() {
                    progressDialog.show();
                    dialogManager.hide();
                }

                @Override
                public void onResult(String response) {
                    progressDialog.dismiss();
                    try {
                        JSONObject json = new JSONObject(response);
                        int responseCode = json.getInt("responsecode");
                        if (responseCode == 28) {
                            new AccountDeletedEvent(context).send();
                            AppUtils.clearSession(context);
                            AppUtils.redirectToLogin((Activity) context, "account_deleted");
                            return;
                        }
                        showErrorToast(context.getString(StringIds.delete_account_not_done));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            };
            MoneyRaceApi.dropAccount(data.user.getPlayerId(), callback);
        }

        public void onPremiumOverlayRequested(String formattedPrice) {
            showPremiumOverlay(formattedPrice);
        }

        /**
         * Disabled items show an unavailable error. Free items go to handleStoreItem, and paid
         * items start a billing flow.
         */
        public void onStoreItemSelected(ShopItem product) {
            if (product.isEnabled(context)) {
                if (product.isFreeItem()) {
                    handleStoreItem(product);
                } else {
                    purchaseShopItem(product);
                }
            } else {
                AppUtils.showErrorDialog((Activity) context, getString(StringIds.iap_not_available));
            }
        }

        /**
         * Queues the gift card from the UI thread, because actionQueue and the card views are only
         * touched there.
         */
        public void onGiftReceived(final int spinAmount, final String name, final String senderProfileUrl) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    queueGiftAction(spinAmount, name, senderProfileUrl);
                }
            });
        }

        public void closeDialog() {
            dialogManager.hide();
        }

        public void onEmailSync(String email, String password, String confirm) {
            syncEmailAccount(email, password, confirm);
        }
    }

    /**
     * Fixed-size history, newest first. push inserts at index 0 and drops the oldest entry once
     * size exceeds capacity; with capacity 2, pushing 0, 1 and 100000 leaves [100000, 1]. peek
     * throws IndexOutOfBoundsException for an index that has not been filled yet.
     */
    public class PageHistory {

        private int capacity;
        private ArrayList<Object> entries;

        public PageHistory(int capacity) {
            this.capacity = capacity;
            entries = new ArrayList<Object>();
        }

        public Object peek(int index) {
            return entries.get(index);
        }

        public void push(Object object) {
            entries.add(0, object);
            if (entries.size() > capacity) {
                entries.remove(entries.size() - 1);
            }
        }
    }

    /**
     * Logs out on the server, then handleLogoutResponse decides between a login redirect, a full
     * local logout, or nothing.
     */
    private void requestLogout() {
        ApiCallback callback = new ApiCallback() {

            @Override
            public void onRequestStarted() {
                progressDialog.show();
            }

            @Override
            public void onResult(String response) {
                progressDialog.dismiss();
                handleLogoutResponse(response);
            }
        };
        MoneyRaceApi.logout(callback);
    }

    /**
     * Close handler shared by the queued cards. It releases the current action, discards an
     * unsaved avatar, clears DialogManager's pending state and starts the next queued action. A
     * card whose listener does not reach this method leaves the queue waiting until something else
     * calls processNextAction.
     */
    private void onDialogClosed() {
        currentAction = null;
        avatarFile = null;
        if (dialogManager.pending.isActive()) {
            dialogManager.pending.clear();
        }
        if (actionQueue.size() > 0) {
            processNextAction();
        }
    }

    private void onDialogOpened() {
    }

    /**
     * Shows the shield before the layer opens, so the rest of the screen cannot be tapped while
     * the menu slides in.
     */
    private void openMenu() {
        if (!slidingMenu.isOpened()) {
            menuShield.setVisibility(View.VISIBLE);
            slidingMenu.openLayer(true);
        }
    }

    /**
     * Checks the profile card input before any request is sent. The name must be non-empty, and a
     * password, if entered, needs at least 6 characters.
     */
    @SuppressLint("StringFormatMatches")
    private void saveProfile() {
        String name = dialogManager.getName();
        String password = dialogManager.getPassword();
        Boolean hasNewAvatar = true;

        if (!AppUtils.isNotEmptyText(name)) {
            AppUtils.showErrorDialog(this, getString(StringIds.name_empty));
            return;
        } else if (AppUtils.isNotEmptyText(password) && !AppUtils.hasMinLength(password, 6)) {
            AppUtils.showErrorDialog(this, getString(StringIds.enter_valid_password, Integer.valueOf(6)));
            return;
        }

        Boolean reloadSession = false;
        // The info update is sent only when something changed. For example, the same name and an
        // empty password with no new avatar just close the card.
        if (!name.equals(data.user.name) || AppUtils.isNotEmptyText(password)) {
            reloadSession = true;
        }

        // A new avatar is uploaded first, and uploadProfileImage chains the name and password
        // update after it when reloadSession is true.
        hasNewAvatar = avatarFile != null;

        if (hasNewAvatar) {
            uploadProfileImage(reloadSession, name, password);
        } else {
            if (reloadSession) {
                updateProfileInfo(name, password, false);
            } else {
                dialogManager.hide();
            }
        }
    }

    /**
     * The response is parsed twice on purpose of two separate checks: code 104 means the session
     * is already gone and goes to the not-logged-in redirect, while code 2 is a real logout. Any
     * other code, or unparseable JSON, leaves the player logged in with no message.
     */
    private void handleLogoutResponse(String jsonResponse) {
        try {
            JSONObject json = new JSONObject(jsonResponse);
            if (json.getInt("responsecode") == 104) {
                AppUtils.redirectToLoginNotLoggedIn(this);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Boolean loggedOut = false;
        try {
            JSONObject json = new JSONObject(jsonResponse);
            if (json.getInt("responsecode") == 2) {
                loggedOut = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (loggedOut) {
            // Facebook users are also logged out of the SDK before local session data is cleared
            // and the login screen opens.
            if (data.user.isFbUser) {
                FacebookHelper.logout(1);
            }
            new LogoutEvent(context).send();
            AppUtils.clearSession(this);
            goToLogin(false);
        }
    }

    /**
     * Keeps only gift cards (type 25) in the queue and drops all other pending cards, keeping
     * their order. It runs after an accepted invitation, when a game is about to launch.
     */
    private void keepOnlyGiftActions() {
        ArrayList<DialogAction> newActions = new ArrayList<>();
        for (int i = 0; i < actionQueue.size(); i++) {
            DialogAction action = actionQueue.get(i);
            if (action.getType() == 25) {
                newActions.add(action);
            }
        }

        actionQueue.clear();
        actionQueue.addAll(newActions);
    }

    /**
     * Hides the banner and moves on: the next achievement if one is waiting, otherwise the next
     * queued card.
     */
    private void dismissAchievement() {
        achievementLayout.setVisibility(View.GONE);
        achievementShowing = false;
        achievementId = -1;
        if (pendingAchievements.size() > 0) {
            showNextAchievement();
        } else {
            processNextAction();
        }
    }

    /**
     * Uses retry true, so a tooltip that cannot be drawn on its page goes to the head of
     * actionQueue and shows at once if nothing else is on screen.
     */
    private void showTooltip(String key) {
        queueTutorialTooltip(key, true);
    }

    /**
     * Shows a tutorial card for key. Its close handler first moves the queue on, then chains the
     * join tooltip after the first-enter tutorial, and only then marks key as seen.
     */
    private void showTutorialTooltip(final String key) {
        SlidingLayer.OnInteractListener tutorialListener = new SlidingLayer.OnInteractListener() {

            public void onOpened() {
                onDialogOpened();
            }

            public void onClosed() {

                onDialogClosed();

                // The join tooltip is requested only after the first-enter tutorial, so the two
                // appear in that order.
                if (key.equals("tutorial_dashboard_multiplayer_first_enter")) {
                    showTooltip("tutorial_dashboard_multiplayer_tooltip_join");
                }

                // Once set, queueTooltip skips this key for good unless it is forced.
                preferences.setFlag(key, true);
            }

            public void onOpen() {

            }

            public void b() {

            }

            public void c() {

            }

            public void onClose() {

            }
        };

        dialogManager.setSlidingListener(tutorialListener);

        dialogManager.showTutorial(key);
    }

    /**
     * Handles the launch extras of the current intent. onNewIntent replaces that intent, so a
     * notification that arrives while the activity is alive is handled on the next resume.
     */
    public void handleIntentExtras() {

        Boolean loadGameImmediately = false;
        Boolean showSpinsReceived = false;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            if (extras.containsKey("load_game_inmediately")) {
                loadGameImmediately = extras.getBoolean("load_game_inmediately");
            }
            if (extras.containsKey("show_spins_received_card")) {
                showSpinsReceived = extras.getBoolean("show_spins_received_card");
            }
        }

        // loadGameImmediately can only be true when extras is not null, so the extras reads below
        // have their bundle.
        if (loadGameImmediately) {
            // called by notification, no more functionality can be executed
            gameLoadRequested = true;
            finishAfterGameLaunch = true;
            // The game request is sent as soon as the notification is handled, and launchGame
            // later finishes this activity.
            submitGameSession(extras.getString("game_id"), extras.getString("user_id"));
        } else {
            showBannerOnce = true;
            // The first run after creation only marks the dashboard ready; later resumes reload it
            // from the server.
            if (dashboardReady) {
                reloadDashboardData();
            } else {
                dashboardReady = true;
            }
            // A pending offer index of -1 means no page was requested. Values such as 100000
            // switch the pager to the games page.
            if (returnToHome) {
                returnToHome = false;
                pager.setCurrentItem(0);
            } else {
                int targetPage = GlobalState.consumePendingOfferIndex();
                if (targetPage > -1) {
                    pager.setCurrentItem(targetPage);
                }
            }
            // Spins received from a notification become a queued gift card instead of an immediate
            // dialog.
            if (showSpinsReceived) {
                queueGiftAction(extras.getInt("spins_received_amount"), extras.getString("spins_received_sender_name"),
                        extras.getString("spins_received_profile_pic_url"));
            }
        }

    }

    /**
     * Replaces any existing overlay with a freshly inflated one covering the whole content area.
     * The activate button buys shop item 800; the close button removes the overlay.
     */
    private void showPremiumOverlay(String price) {
        dismissPremiumOverlay();
        premiumOverlayView = LayoutInflater.from(context).inflate(R.layout.money_race_premium_activation, null);

        Button activateButton = (FButton) premiumOverlayView.findViewById(R.id.button_activate);
        activateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ShopItem product = ShopItem.fromId(800, context);
                purchaseShopItem(product);
            }
        });

        // With no price text the button falls back to the plain activate-now label.
        if (AppUtils.isNotEmptyText(price)) {
            activateButton.setText(getString(StringIds.iap_activate_premium_for, price));
        } else {
            activateButton.setText(StringIds.iap_activate_premium_now);
        }

        Button dismissButton = (FButton) premiumOverlayView.findViewById(R.id.button_close);
        dismissButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissPremiumOverlay();
            }
        });

        // Added to the content root instead of DialogManager, so it sits above the queued cards
        // and is not part of actionQueue.
        ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
        root.addView(premiumOverlayView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        SoundPlayer.playSound("unlock.mp3");

    }

    /**
     * Reports the given message id to the back end.
     * @param messageId The message id.
     */
    private void markMessageRead(String messageId) {
        ApiCallback callback = new ApiCallback() {

            @Override
            public void onRequestStarted() {

            }

            @Override
            public void onResult(String response) {

            }
        };
        // The response is ignored, and nothing is retried.
        MoneyRaceApi.markMessageRead(data.user.getPlayerId(), messageId, callback);
    }

    /**
     * Only two keys can be drawn straight onto a page. Any other key, or a page that has not
     * registered yet, returns false, and queueTooltip falls back to a queued tutorial card.
     */
    private Boolean tryShowTooltip(String key) {
        if (key.equals("dashboard_tooltip_first_level")) {
            DashboardCallback callbacks = findCard(0);
            if (callbacks != null) {
                return callbacks.handleTooltip(key);
            }
        } else if (key.equals("tutorial_dashboard_multiplayer_tooltip_join")) {
            DashboardCallback callbacks = findCard(100000);
            if (callbacks != null) {
                return callbacks.handleTooltip(key);
            }
        }
        return false;
    }

    /**
     * Removes the overlay before confirming, so the confirmation is not hidden behind it.
     */
    private void onPremiumPurchased() {
        dismissPremiumOverlay();
        AppUtils.showMessageDialog(this, getString(StringIds.iap_money_race_premium_purchased));
    }

    /**
     * Decides whether to queue the update card. Nothing happens when the installed version is
     * already at or above the advertised version.
     */
    private void checkForAppUpdate() {
        int version = AppUtils.getAppVersionCode();
        AppVersion versionInfo = data.stats;

        if (version >= versionInfo.versionNumber) {
            return;
        }

        // A version below lastRequired forces importance 0. For example, version 40 with
        // versionNumber 42 and lastRequired 41 gets the card on every dashboard load, while
        // version 41 gets it only once the stored reminder time has passed.
        int updateImportance = versionInfo.importance;
        if (version < versionInfo.lastRequired) {
            updateImportance = 0;
        }
        Boolean showUpdate = false;
        if (updateImportance == 0) {
            showUpdate = true;
        } else {
            Date date = new Date();
            long timestamp = preferences.getNextUpdateNotification();
            if (date.getTime() >= timestamp) {
                showUpdate = true;
            }
        }

        if (showUpdate) {
            // Queued at the head with processing allowed, so it shows at once when no card or
            // achievement is on screen.
            enqueueAction(41, null, updateImportance, true, true);
        }

    }

    /**
     * reloadSession is true only when the card comes from the registration countdown, and only
     * then is the card-shown event logged.
     */
    private void showSyncFacebookDialog(Boolean reloadSession) {
        if (reloadSession) {
            logSyncGuestCard();
        }

        SlidingLayer.OnInteractListener listener = new SlidingLayer.OnInteractListener() {

            public void onOpened() {
                onDialogOpened();
            }

            public void onClosed() {
                onDialogClosed();
            }

            public void onOpen() {
            }

            public void b() {
            }

            public void c() {
            }

            public void onClose() {
            }
        };
        // Clears any listener left behind by the previous card, because this card sets no button
        // listener of its own.
        dialogManager.setListener(null);
        dialogManager.setSlidingListener(listener);
        dialogManager.showSyncFacebook(data.user, reloadSession);
    }

    /**
     * Shows the update card and sets the next reminder time. The update button opens the store
     * page and the dismiss action only hides the card.
     */
    private void showUpdateDialog(final int importance) {

        DialogListener listener = new DialogListener() {

            @Override
            public void onPrimaryAction() {
            }

            @Override
            public void onSecondaryAction() {
                dialogManager.hide();
                AppUtils.openStorePage();
            }

            @Override
            public void onDismiss() {
                dialogManager.hide();
            }

            @Override
            public void onNeutralAction() {
            }
        };

        SlidingLayer.OnInteractListener slidingListener = new SlidingLayer.OnInteractListener() {

            public void onOpened() {
                onDialogOpened();
            }

            public void onClosed() {
                onDialogClosed();
            }

            public void onOpen() {
            }

            public void b() {
            }

            public void c() {
            }

            public void onClose() {
            }
        };

        dialogManager.setListener(listener);
        dialogManager.setSlidingListener(slidingListener);
        dialogManager.showUpdateVersion(importance);

        // The reminder is pushed 6 hours ahead, or 36 hours for importance 2. checkForAppUpdate
        // skips non-mandatory cards until that time.
        int delayHours = 6;

        if (importance == 2) {
            delayHours = 36;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.HOUR_OF_DAY, delayHours);
        Date date = calendar.getTime();
        preferences.setNextUpdateNotification(date.getTime());
    }

    /**
     * Logout confirmation card. The primary button opens the registration card instead; for a
     * guest the secondary button opens this card again without the guest wording, and otherwise it
     * logs out.
     */
    private void showLogoutDialog(final Boolean isGuest) {
        DialogListener listener = new DialogListener() {

            @Override
            public void onPrimaryAction() {
                Boolean reloadSession = false;
                startAction(28, reloadSession);
            }

            @Override
            public void onSecondaryAction() {
                // Guests therefore confirm twice before requestLogout runs.
                if (isGuest) {
                    showLogoutDialog(false);
                } else {
                    requestLogout();
                }
            }

            @Override
            public void onDismiss() {
                dialogManager.hide();
            }

            @Override
            public void onNeutralAction() {
            }
        };

        SlidingLayer.OnInteractListener slidingListener = new SlidingLayer.OnInteractListener() {

            public void onOpened() {
                onDialogOpened();
            }

            public void onClosed() {
                onDialogClosed();
            }

            public void onOpen() {
            }

            public void b() {
            }

            public void c() {
            }

            public void onClose() {
            }
        };

        dialogManager.setListener(listener);
        dialogManager.setSlidingListener(slidingListener);
        dialogManager.showLogout(isGuest);
    }

    /**
     * Profile card. The primary button opens the image picker, whose result comes back through
     * onActivityResult; the secondary button saves through saveProfile.
     */
    private void showProfileDialog() {
        DialogListener listener = new DialogListener() {

            @Override
            public void onPrimaryAction() {
                // Cleared so that the resume after returning from the picker does not reload the
                // dashboard and overwrite the card's state.
                dashboardReady = false;
                com.soundcloud.android.crop.Crop.pickImage((Activity) context);
            }

            @Override
            public void onSecondaryAction() {
                saveProfile();
            }

            @Override
            public void onDismiss() {
                dialogManager.hide();
            }

            @Override
            public void onNeutralAction() {
            }
        };

        SlidingLayer.OnInteractListener slidingListener = new SlidingLayer.OnInteractListener() {

            public void onOpened() {
                onDialogOpened();
            }

            public void onClosed() {
                onDialogClosed();
            }

            public void onOpen() {
            }

            public void b() {
            }

            public void c() {
            }

            public void onClose() {
            }
        };

        dialogManager.setListener(listener);
        dialogManager.setSlidingListener(slidingListener);
        dialogManager.showProfile(data.user);
    }

    /**
     * Disclosure and consent card. Its accept action sends the consent choice and device
     * information as user metadata, then turns ads on.
     */
    private void showPromoConsentDialog() {

        // DialogManager fills this map with the card's checkboxes, keyed by name. A missing
        // checkbox is caught and sends false as the consent choice.
        final Map checkboxes = new HashMap<>();

        DialogListener listener = new DialogListener() {
            @Override
            public void onPrimaryAction() {
            }

            @Override
            public void onSecondaryAction() {

                Boolean promoConsent = false;

                try {
                    CheckBox subscriptionCheckbox = (CheckBox) checkboxes.get("cb_promotional_communications");
                    promoConsent = subscriptionCheckbox.isChecked();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ArrayList<NameValuePair> entries = new ArrayList<NameValuePair>();
                entries.add(new NameValuePair("disclosure_accepted", "true"));
                entries.add(new NameValuePair("promotional_content_subscription", promoConsent.toString()));
                entries.add(new NameValuePair("device_os", "android"));
                entries.add(new NameValuePair("device_lang", Locale.getDefault().toString()));

                final Boolean promoConsentFinal = promoConsent;

                ApiCallback callback = new ApiCallback() {
                    @Override
                    public void onRequestStarted() {
                    }

                    // The result is not checked. Any answer from the server marks the disclosure
                    // as accepted for this player and starts the ad setup.
                    @Override
                    public void onResult(String response) {
                        String userId = data.user.getPlayerId();
                        preferences.setDisclosureCardAccepted(userId, true);
                        new ComplianceAcceptedEvent(context, true, promoConsentFinal).send();
                        dialogManager.hide();
                        registerInterstitialCallbacks();
                        showBannerAd();
                    }
                };
                UserMetadata metadata = new UserMetadata("", entries);
                MoneyRaceApi.commercemetadata(metadata, callback);
            }

            @Override
            public void onDismiss() {

            }

            @Override
            public void onNeutralAction() {
            }
        };

        SlidingLayer.OnInteractListener slidingListener = new SlidingLayer.OnInteractListener() {

            @Override
            public void onOpened() {
                onDialogOpened();
            }

            // The first-level tooltip is queued before onDialogClosed runs, so it heads the queue
            // ahead of other waiting cards.
            public void onClosed() {
                showTooltip("dashboard_tooltip_first_level");
                onDialogClosed();
            }

            public void onOpen() {
            }

            public void b() {
            }

            public void c() {
            }

            public void onClose() {
            }
        };

        dialogManager.setListener(listener);
        dialogManager.setSlidingListener(slidingListener);
        dialogManager.showPromoConsent(checkboxes);
    }

    /**
     * Informational card about declined invitations. Its secondary button hides it, and the shared
     * close handler moves the queue on.
     */
    private void showDeclinedInvitesDialog() {
        DialogListener listener = new DialogListener() {

            @Override
            public void onPrimaryAction() {
            }

            @Override
            public void onSecondaryAction() {
                dialogManager.hide();
            }

            @Override
            public void onDismiss() {
            }

            @Override
            public void onNeutralAction() {
            }
        };

        SlidingLayer.OnInteractListener slidingListener = new SlidingLayer.OnInteractListener() {

            public void onOpened() {
                onDialogOpened();
            }

            public void onClosed() {
                onDialogClosed();
            }

            public void onOpen() {
            }

            public void b() {
            }

            public void c() {
            }

            public void onClose() {
            }
        };

        dialogManager.setListener(listener);
        dialogManager.setSlidingListener(slidingListener);
        dialogManager.showDeclinedInvites();

    }

    /**
     * Rate card. The shown event is logged before the card opens, and the engaged event only when
     * the store is opened.
     */
    private void showRateGameDialog() {
        logRateGameSimpleCard();

        DialogListener listener = new DialogListener() {

            @Override
            public void onPrimaryAction() {
                dialogManager.hide();
                // "Later" asks again after 70 more dashboard loads. countDownToRateRequest
                // decrements this value once per load.
                preferences.setNextRateRequest(70);
            }

            @Override
            public void onSecondaryAction() {
                dialogManager.hide();
                logRateGameCard();
                AppUtils.openStorePage();
                // -99 is the never-again value that countDownToRateRequest checks for.
                preferences.setNextRateRequest(-99);
            }

            @Override
            public void onDismiss() {
            }

            @Override
            public void onNeutralAction() {
            }
        };

        SlidingLayer.OnInteractListener slidingListener = new SlidingLayer.OnInteractListener() {

            public void onOpened() {
                onDialogOpened();
            }

            public void onClosed() {
                onDialogClosed();
            }

            public void onOpen() {
            }

            public void b() {
            }

            public void c() {
            }

            public void onClose() {
            }
        };

        dialogManager.setListener(listener);
        dialogManager.setSlidingListener(slidingListener);
        dialogManager.showRateGame();
    }

    /**
     * Achievements list card built from the user profile. It closes through its secondary button.
     */
    private void showAchievementsDialog() {
        DialogListener listener = new DialogListener() {

            @Override
            public void onPrimaryAction() {
            }

            @Override
            public void onSecondaryAction() {
                dialogManager.hide();
            }

            @Override
            public void onDismiss() {
            }

            @Override
            public void onNeutralAction() {

            }
        };

        SlidingLayer.OnInteractListener slidingListener = new SlidingLayer.OnInteractListener() {

            public void onOpened() {
                onDialogOpened();
            }

            public void onClosed() {
                onDialogClosed();
            }

            public void onOpen() {
            }

            public void b() {
            }

            public void c() {
            }

            public void onClose() {
            }
        };

        dialogManager.setListener(listener);
        dialogManager.setSlidingListener(slidingListener);
        dialogManager.showAchievements(data.user);
    }

    /**
     * About card for the current user. Only the secondary button closes it.
     */
    private void showAboutDialog() {
        DialogListener listener = new DialogListener() {

            @Override
            public void onPrimaryAction() {
            }

            @Override
            public void onSecondaryAction() {
                dialogManager.hide();
            }

            @Override
            public void onNeutralAction() {
            }

            @Override
            public void onDismiss() {
            }
        };

        SlidingLayer.OnInteractListener slidingListener = new SlidingLayer.OnInteractListener() {

            public void onOpened() {
                onDialogOpened();
            }

            public void onClosed() {
                onDialogClosed();
            }

            public void onOpen() {
            }

            public void b() {
            }

            public void c() {
            }

            public void onClose() {
            }
        };

        dialogManager.setListener(listener);
        dialogManager.setSlidingListener(slidingListener);
        dialogManager.showAbout(data.user);
    }

    /**
     * Settings card. It receives the preferences store, so the card can read and write settings
     * directly.
     */
    private void showSettingsDialog() {
        DialogListener listener = new DialogListener() {

            @Override
            public void onPrimaryAction() {
            }

            @Override
            public void onSecondaryAction() {
                dialogManager.hide();
            }

            @Override
            public void onNeutralAction() {
            }

            @Override
            public void onDismiss() {
            }
        };

        SlidingLayer.OnInteractListener slidingListener = new SlidingLayer.OnInteractListener() {

            public void onOpened() {
                onDialogOpened();
            }

            public void onClosed() {
                onDialogClosed();
            }

            public void onOpen() {
            }

            public void b() {
            }

            public void c() {
            }

            public void onClose() {
            }
        };

        dialogManager.setListener(listener);
        dialogManager.setSlidingListener(slidingListener);
        dialogManager.showSettings(preferences);
    }

    /**
     * Stats card built from the user profile. It closes through its secondary button.
     */
    private void showStatsDialog() {
        DialogListener listener = new DialogListener() {

            @Override
            public void onPrimaryAction() {
            }

            @Override
            public void onSecondaryAction() {
                dialogManager.hide();
            }

            @Override
            public void onNeutralAction() {
            }

            @Override
            public void onDismiss() {
            }
        };

        SlidingLayer.OnInteractListener slidingListener = new SlidingLayer.OnInteractListener() {

            public void onOpened() {
                onDialogOpened();
            }

            public void onClosed() {
                onDialogClosed();
            }

            public void onOpen() {
            }

            public void b() {
            }

            public void c() {
            }

            public void onClose() {
            }
        };

        dialogManager.setListener(listener);
        dialogManager.setSlidingListener(slidingListener);
        dialogManager.showStats(data.user);
    }

    /**
     * Puts the consent card at the head of the queue, without processing it, on each dashboard
     * load until the player accepts.
     */
    private void promptPromoConsentIfNeeded() {
        String userId = data.user.getPlayerId();
        if (!preferences.isDisclosureCardAccepted(userId)) {
            enqueueAction(34, null, null, false, true);
        }
    }

    /**
     * Counts dashboard loads down to the rate card. For example, a stored 2 becomes 1, then 0, and
     * the load after that queues the card. The value is not reset here, so each later load queues
     * the card again until one of its buttons stores a new value.
     */
    private void countDownToRateRequest() {
        int requestCount = preferences.getNextRateRequest();
        if (requestCount != -99) {
            if (requestCount <= 0) {
                queueActionDeferred(26, null, null, false);
            } else {
                preferences.setNextRateRequest(requestCount - 1);
            }
        }
    }

    /**
     * For guests only, counts dashboard loads down to the registration card. At 0 or below the
     * card is queued with payload true and the counter restarts at 66; otherwise the counter drops
     * by one. The new value is stored per player id.
     */
    private void countDownToRegisterPrompt() {
        if (data.user.isGuest) {
            String userId = data.user.getPlayerId();
            int spinsUntilRegistration = preferences.getNextRegisterAccountIfGuest(userId);
            if (spinsUntilRegistration <= 0) {
                spinsUntilRegistration = 66;
                queueActionDeferred(28, null, true, false);
            } else {
                spinsUntilRegistration -= 1;
            }
            preferences.setNextRegisterAccountIfGuest(userId, spinsUntilRegistration);
        }
    }

    /**
     * Returns true when an interstitial is shown in place of an immediate game launch. The actual
     * launch then happens in onResume.
     */
    private Boolean tryShowInterstitial() {
        if (AppUtils.isAdsEnabled(data.user.getAdsEnabled())) {
            int skips = preferences.getInterstitialSkips();
            // Until the skip count reaches the remote threshold (9999 when the config has none),
            // each call only adds one. For example, with a threshold of 3 the first three games
            // increment the count, and every later game has a 25% chance as long as the ad is
            // loaded.
            if (skips >= RemoteConfig.getLong("intersitialSkips", 9999L)) {
                // A failed chance leaves the count unchanged, so the next game gets another chance
                // right away.
                if (Appodeal.isLoaded(3) && AppUtils.randomChance(0.25)) {
                    preferences.setInterstitialSkips(0);
                    // gameLaunchPending hands the launch over to onResume, which runs after the ad
                    // closes.
                    gameLaunchPending = true;
                    MyApplication.getInstance().pauseMusic();
                    Appodeal.show(this, 3);
                    new GameEvent(context, getString(StringIds.analytics_event_intersitial), null).send();
                    return true;
                }
            } else {
                preferences.setInterstitialSkips(skips + 1);
            }
        }
        return false;
    }

    /**
     * Registers the reward callbacks again before each show, and returns false with an error
     * message when no video is loaded.
     */
    private Boolean showPromoVideo() {
        Appodeal.setUserId("UNPROCESSABLE_EXTERNAL_TRIGGER");
        if (Appodeal.isLoaded(128)) {
            registerRewardedVideoCallbacks();
            Appodeal.show(this, 128);
            return true;
        } else {
            AppUtils.showErrorDialog(this, getString(StringIds.promo_not_available));
            return false;
        }
    }

    /**
     * Restores a session from the stored device code when no player is loaded. A missing code, a
     * code other than 0, or bad JSON all send the player to login with the current extras.
     */
    private void fetchDashboard() {
        String gameData = preferences.getVersionDeviceCode();
        if (AppUtils.isNotEmptyText(gameData)) {
            ApiCallback callback = new ApiCallback() {

                @Override
                public void onRequestStarted() {
                    progressDialog.show();
                }

                @Override
                public void onResult(String apiResponse) {

                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    int responseCode = -1;
                    try {
                        JSONObject json = new JSONObject(apiResponse);
                        if (json.has("responsecode")) {
                            responseCode = json.getInt("responsecode");
                        }
                        // Only code 0 carries a dashboard object. Its intent extras are handled
                        // here, because onResume skipped them while the player was logged out.
                        if (responseCode == 0) {
                            JSONObject dashboard = json.getJSONObject("dashboard");
                            String dashboardResult = dashboard.toString();
                            applyDashboard(dashboardResult);
                            handleIntentExtras();
                        } else {
                            goToLogin(true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        goToLogin(true);
                    }
                }
            };
            MoneyRaceApi.loginWithCt(callback);
        } else {
            goToLogin(true);
        }
    }

    /**
     * Logs a fixed reward amount of 5 spins for the free-spins item.
     */
    private void logFreeSpinsReward() {
        Integer rewardAmount = 5;
        new CtaRewardedAdEngagedEvent(this, "store_item_reward", "free_spins", "spins", rewardAmount).send();
    }

    private void logSyncGuestCard() {
        String ctaType = getString(StringIds.analytics_event_cta_type_syncguestaccount);
        new CtaGenericShownEvent(context, ctaType, "register_account_card").send();
    }

    private void logRateGameCard() {
        String ctaType = getString(StringIds.analytics_event_cta_type_rategame);
        new CtaGenericEngagedEvent(context, ctaType, "rate_game_card").send();
    }

    private void logRateGameSimpleCard() {
        String ctaType = getString(StringIds.analytics_event_cta_type_rategame);
        new CtaGenericShownEvent(context, ctaType, "rate_game_card").send();
    }

    /**
     * selectOffer throws when no offer suits the player. In that case the promotion icon is hidden
     * and the tooltip logic is skipped.
     */
    private void updatePromotionIcon() {
        try {
            IapOffer offer = promotionManager.selectOffer(data.user);
            promotionIcon.setVisibility(View.VISIBLE);
            handleOfferResult(offer);
        } catch (NoSuitableOfferException e) {
            promotionIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Hands pendingGameData to ActivityGame through a static field. Nothing happens when no
     * response is pending.
     */
    private void launchGame() {
        if (AppUtils.isNotEmptyText(pendingGameData)) {
            if (!progressDialog.isShowing()) {
                try {
                    progressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Intent intent = new Intent(this, ActivityGame.class);
            // FLAG_ACTIVITY_CLEAR_TOP means an ActivityGame already in the task is brought back
            // instead of stacked again.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ActivityGame.pendingGameResponse = pendingGameData;
            startActivity(intent);

            // Set only on the notification path, so the dashboard then does not stay behind the
            // game.
            if (finishAfterGameLaunch) {
                finish();
            }
        }

    }

    /**
     * Video callbacks mirror the interstitial ones for the music and ad flag. Only a finished
     * video claims the reward.
     */
    private void registerRewardedVideoCallbacks() {

        RewardedVideoCallbacks updateListener = new RewardedVideoCallbacks() {

            @Override
            public void onRewardedVideoLoaded(boolean isPrecache) {
            }

            @Override
            public void onRewardedVideoFailedToLoad() {
            }

            @Override
            public void onRewardedVideoShown() {
                GlobalState.setAdShowing(true);
                MyApplication.getInstance().pauseMusic();
            }

            @Override
            public void onRewardedVideoShowFailed() {
            }

            @Override
            public void onRewardedVideoFinished(double amount, String name) {
            }

            @Override
            public void onRewardedVideoExpired() {
            }

            // A closed but unfinished video grants nothing.
            @Override
            public void onRewardedVideoClosed(boolean finished) {
                GlobalState.setAdShowing(false);
                MyApplication.getInstance().resumeMusic();
                if (finished) {
                    PromotionInfo promotionInfo = new PromotionInfo(2, 1);
                    claimRewardedVideo(promotionInfo);
                }
            }

            @Override
            public void onRewardedVideoClicked() {
            }
        };
        Appodeal.setRewardedVideoCallbacks(updateListener);
    }

    /**
     * Builds the offer view from the hidden promotion layout. The icon opens the current offer, or
     * closes the menu first if it is open.
     */
    private void setupPromotion() {
        RelativeLayout promoLayout = (RelativeLayout) findViewById(R.id.layout_promotion);
        promoLayout.setVisibility(View.GONE);
        OfferListener promotionListener = new OfferListener() {

            @Override
            public void onOfferSelected(IapOffer offer) {
                purchaseOffer(offer);
            }

        };
        OfferView promotionView = new OfferView(this, promoLayout, promotionListener);
        promotionManager = new OfferManager(promotionView);

        promotionIcon = (ImageView) findViewById(R.id.iv_icon_promotion);
        promotionIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With the menu open, the first tap only closes it. Opening an offer also hides
                // the offer tooltip.
                if (slidingMenu.isOpened()) {
                    closeMenu();
                } else {
                    try {
                        promotionManager.activate(data.user);
                        if (tooltipManager.isShowing()) {
                            tooltipManager.hide();
                        }
                    } catch (NoSuitableOfferException e) {
                        AppUtils.showErrorDialog((Activity) context, "No special offer available");
                    }
                }
            }
        });
    }

    /**
     * Loads the dashboard once, with no retries.
     */
    private void loadDashboard(Boolean refreshProfile, Boolean refreshGameList) {
        loadDashboardWithRetry(refreshProfile, refreshGameList, 0);
    }

    /**
     * Reloads the dashboard, and while retries remain and the spin count has not changed, asks
     * again. For example, claimRewardedVideo passes 5, so up to 6 requests are sent until the
     * reward appears in the spins. Each request runs the full applyDashboardResponse, so the rate
     * and registration countdowns move once per request.
     */
    private void loadDashboardWithRetry(final Boolean refreshProfile, final Boolean refreshGameList, final int retries) {
        String playerId;
        if (AppUtils.isNotEmptyText(data.user.getPlayerId())) {
            playerId = data.user.getPlayerId();
        } else if (AppUtils.isNotEmptyText(preferences.getUserId())) {
            playerId = preferences.getUserId();
        } else {
            playerId = null;
        }
        // Sampled before the request so the callback can tell whether the server has applied the
        // spin change yet.
        final int spinsBefore = data.user.spins;
        if (AppUtils.isNotEmptyText(playerId)) {
            MoneyRaceApi.getDashboard(playerId, new ApiCallback() {

                @Override
                public void onRequestStarted() {
                    progressDialog.show();
                }

                @Override
                public void onResult(String response) {
                    progressDialog.dismiss();
                    applyDashboard(response);
                    // retry while the server has not yet applied the spin change
                    if (retries > 0) {
                        if (data.user.spins == spinsBefore) {
                            loadDashboardWithRetry(refreshProfile, refreshGameList, retries - 1);
                            return;
                        }
                    }
                    // The header and games refresh run only after the last request, not after each
                    // retry.
                    if (refreshProfile) {
                        refreshHeader(true);
                    }
                    if (refreshGameList) {
                        switchToPageRefreshing(true, pager.getCurrentItem(), true);
                    }
                }
            });
        }
    }

    /**
     * Switches pages through refreshGames without forcing, so a recent games list is reused.
     */
    private void switchToPage(Boolean notifyPages, Integer page) {
        switchToPageRefreshing(notifyPages, page, false);
    }

    private void switchToPageRefreshing(Boolean notifyPages, Integer page, Boolean force) {
        refreshGames(notifyPages, page, force, false);
    }

    /**
     * Loads the friends' games list and then switches the pager. Both callers pass reloadDashboard
     * false.
     */
    private void refreshGames(final Boolean notifyPages, final Integer page, Boolean force, final Boolean reloadDashboard) {
        long now = new Date().getTime();
        // Unless forced, a list loaded less than 45 seconds ago is reused. For example, loaded at
        // 100000 ms and asked again at 140000 ms, it only switches to page.
        if (!force) {
            Long lastLoad = gamesLoadedAt;
            // games were loaded less than 45 seconds ago
            if (lastLoad != null && now <= lastLoad + 45000L) {
                if (page != null) {
                    pager.setCurrentItem(page.intValue());
                }
                return;
            }
        }
        // Falls back to the stored user id when the dashboard has not been parsed yet. With
        // neither id, no request is sent and the page does not change.
        String playerId = null;
        if (AppUtils.isNotEmptyText(data.user.getPlayerId())) {
            playerId = data.user.getPlayerId();
        } else if (AppUtils.isNotEmptyText(preferences.getUserId())) {
            playerId = preferences.getUserId();
        }
        if (AppUtils.isNotEmptyText(playerId)) {
            MoneyRaceApi.getFriendsGames(playerId, new ApiCallback() {

                @Override
                public void onRequestStarted() {
                    progressDialog.show();
                }

                @Override
                public void onResult(String response) {
                    progressDialog.dismiss();
                    applyGamesResponse(response, notifyPages, page);
                    if (reloadDashboard) {
                        loadDashboard(true, false);
                    }
                }
            });
        }
    }

    /**
     * Opens login with the current extras, and no login_response value.
     */
    private void goToLogin(Boolean redirect) {
        goToLogin(redirect, (String) null);
    }

    private void applyDashboard(String response) {
        applyDashboardResponse(response, true);
    }

    /**
     * Applies one dashboard JSON. If it cannot be parsed, the saved copy is tried once
     * (fallBackToSaved false stops any further fallback), and a connection error is shown a second
     * later. The order below matters: the response is cached and parsed before the counters, cards
     * and page callbacks that read the parsed data.
     */
    private void applyDashboardResponse(String apiResponse, Boolean fallBackToSaved) {

        try {
            JSONObject json = new JSONObject(apiResponse);
            // time is read before the response code, so a reply without a time field goes to the
            // failure branch.
            serverTime = json.getLong("time");

            // Code 104 means the session has expired. Nothing is cached or parsed, and the player
            // goes to login.
            if (json.has("responsecode") && json.getInt("responsecode") == 104) {
                AppUtils.redirectToLoginNotLoggedIn(this);
                return;
            }

        } catch (Exception e1) {
            e1.printStackTrace();
            if (fallBackToSaved) {
                String savedDashboard = preferences.getLastDashboard();
                if (AppUtils.isNotEmptyText(savedDashboard)) {
                    applyDashboardResponse(savedDashboard, false);
                }
            }
            // The error is posted with a delay, so it also appears after a successful fallback to
            // the saved dashboard.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    AppUtils.showErrorDialog((Activity) context, context
                            .getString(StringIds.connection_error));
                }
            }, 1000L);
            return;
        }

        // Cached before parsing, so a later failed load and the notification path can fall back to
        // this copy.
        preferences.setLastDashboard(apiResponse);

        countDownToRateRequest();

        // Parsed before the user id is stored and before the steps below, because they all read
        // data.user.
        data.parseState(apiResponse);

        preferences.setUserId(data.user.getPlayerId());

        promptPromoConsentIfNeeded();

        ConfigManager.getInstance(this).fetchConfig();

        try {
            new VipTierEvent(context, data.user).logVipTier();
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        // Without ads the banner is hidden; with ads, showBannerAd still requires the disclosure
        // to be accepted and shows the banner once per intent run.
        if (!AppUtils.isAdsEnabled(data.user.getAdsEnabled())) {
            Appodeal.hide(this, 64);
        } else {
            showBannerAd();
        }

        // The menu's link entry follows the account type. Guests see register, Facebook users see
        // nothing, and everyone else sees the Facebook link.
        if (data.user.isGuest) {
            menuSyncFacebookButton.setVisibility(View.VISIBLE);
            menuSyncFacebookButton.setImageResource(R.drawable.icon_person);
            menuSyncFacebookText.setVisibility(View.VISIBLE);
            menuSyncFacebookText.setText(StringIds.register_account);
        } else if (data.user.isFbUser) {
            menuSyncFacebookButton.setVisibility(View.GONE);
            menuSyncFacebookText.setVisibility(View.GONE);
        } else {
            menuSyncFacebookButton.setVisibility(View.VISIBLE);
            menuSyncFacebookButton.setImageResource(R.drawable.icon_facebook);
            menuSyncFacebookText.setVisibility(View.VISIBLE);
            menuSyncFacebookText.setText(StringIds.sync_facebook);
        }

        // System messages become achievements and cards here; the queued cards start below or when
        // a card closes.
        processNotifications(data.user.getMessages());

        countDownToRegisterPrompt();
        checkForAppUpdate();

        // A waiting achievement comes first, then an offer that can open, and only otherwise the
        // next queued card.
        if (pendingAchievements.size() > 0) {
            showNextAchievement();
        } else if (!promotionManager.tryActivate(data.user)) {
            processNextAction();
        }

        refreshHeaderDefault();

        try {
            UserStore profile = data.user;
            if (!profile.hasUnlimitedSpins()) {
                if (profile.spins < profile.spinsMax) {
                    // The remaining time comes from the server, so the countdown is right even
                    // after a long time in the background. A running timer is restarted only when
                    // its period no longer matches spinGen.
                    long timeRemaining = profile.nextSpinTime - serverTime;
                    countdownTimer.setRemaining(timeRemaining);
                    if (countdownTimer.isStopped()) {
                        countdownTimer.start(profile.spinGen);
                    } else if (countdownTimer.getValue() != profile.spinGen) {
                        countdownTimer.restart(profile.spinGen);
                    }
                    updateTimerHud(timeRemaining);
                } else {
                    if (!countdownTimer.isStopped()) {
                        countdownTimer.stop();
                    }
                    updateTimerHud(null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Pushes the new data to the home, games and store pages. The invite page only gets data
        // from applyGamesResponse.
        for (int i = 0; i < dashboardCallbacks.size(); i++) {
            DashboardCallback callbacks = dashboardCallbacks.get(i);
            int pageId = callbacks.getPageId();
            if (pageId == 0 || pageId == 100000 || pageId == 1) {
                if (callbacks != null) {
                    callbacks.onDataUpdated(data);
                }
            }
        }

        // Application-level messages are shown 900 ms later, newest first. Type 1 is an info
        // dialog and type 0 an error; other types are dropped when the list is cleared.
        final ArrayList notifications = MyApplication.getInstance().getEntries();
        if (notifications.size() > 0) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    for (int i = notifications.size() - 1; i >= 0; i--) {
                        MessageEntry notification = (MessageEntry) notifications.get(i);
                        if (notification.type == 1) {
                            AppUtils.showMessageDialog((Activity) context, notification.message);
                        } else if (notification.type == 0) {
                            AppUtils.showErrorDialog((Activity) context, notification.message);
                        }
                    }
                    MyApplication.getInstance().clearEntries();
                }
            }, 900);
        }

    }

    /**
     * Only free item 900 does anything: it logs the reward and plays a rewarded video. Other free
     * items are ignored.
     */
    private void handleStoreItem(ShopItem product) {

        if (product.getId() == 900) {
            logFreeSpinsReward();
            showPromoVideo();
        }

    }

    /**
     * Both purchase paths turn the key or sku into ItemInfo and start the billing flow. The result
     * arrives in the PurchasesUpdatedListener set up in onCreate.
     */
    private void purchaseShopItem(ShopItem product) {
        ItemInfo item = ItemInfo.resolve(product.getKey(), this);
        billingManager.purchase(data.user, item);
    }

    private void purchaseOffer(IapOffer offer) {
        ItemInfo item = ItemInfo.resolve(offer.getSku(), this);
        billingManager.purchase(data.user, item);
    }

    /**
     * Marks the live-ops event of the current offer as completed when it matches the purchased
     * product, then shows the offer view again.
     */
    private void finishPromoPurchase(ItemInfo product) {
        IapOffer offer = promotionManager.getCurrentOffer();
        if (offer != null && offer.getSku().equals(product.getName())) {
            String offerKey = offer.getLiveOpsEventId();
            preferences.setLiveOpsEventState(offerKey, CompletionStatus.COMPLETED);
        }
        promotionManager.show();
    }

    /**
     * Every unlock is logged. Ids 600 to 604 also log a level-up with the player's current level.
     */
    private void logAchievementEvent(Achievement achievement) {

        int id = achievement.getId();

        new UnlockAchievementEvent(context, "" + id).send();

        Boolean isRewardEvent = (id == 600 || id == 601 || id == 602 || id == 603 || id == 604);

        if (isRewardEvent) {
            Integer level = data.user.level;
            new LevelUpEvent(context, level).send();
            new LevelEvent(context, level).logLevel();
        }
    }

    /**
     * Answers an invitation; the invite card passes true from its secondary button and false on
     * dismiss. Code 5 loads the game and drops all queued cards except gifts. Any answer then
     * hides the card.
     */
    public void respondToGameInvitation(final String gameId, final Boolean reload, final String messageId) {
        ApiCallback callback = new ApiCallback() {

            @Override
            public void onRequestStarted() {
                progressDialog.show();
            }

            @Override
            public void onResult(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    int resultCode = json.getInt("responsecode");
                    if (resultCode == 5) {
                        handleGameResponse(response);
                        keepOnlyGiftActions();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialogManager.hide();
            }
        };
        MoneyRaceApi.processInvitation(gameId, data.user.getPlayerId(), reload, messageId, callback);
    }

    /**
     * Friend-joined card, showing the friend's name and picture. It closes through the secondary
     * button.
     */
    private void showInviteCard(String name, String profilePicUrl) {
        DialogListener listener = new DialogListener() {

            @Override
            public void onPrimaryAction() {

            }

            @Override
            public void onSecondaryAction() {
                dialogManager.hide();
            }

            @Override
            public void onDismiss() {
            }

            @Override
            public void onNeutralAction() {
            }
        };

        SlidingLayer.OnInteractListener slidingListener = new SlidingLayer.OnInteractListener() {

            public void onOpened() {
                onDialogOpened();
            }

            public void onClosed() {
                onDialogClosed();
            }

            public void onOpen() {
            }

            public void b() {
            }

            public void c() {
            }

            public void onClose() {
            }
        };

        dialogManager.setListener(listener);
        dialogManager.setSlidingListener(slidingListener);
        dialogManager.showInvite(name, profilePicUrl);
    }

    /**
     * Gift card for spins received from another player. It closes through the secondary button.
     */
    private void showGiftDialog(final int spinsReceivedAmount, String senderName, String senderProfilePic) {
        DialogListener listener = new DialogListener() {

            @Override
            public void onPrimaryAction() {

            }

            @Override
            public void onSecondaryAction() {
                dialogManager.hide();
            }

            @Override
            public void onDismiss() {
            }

            @Override
            public void onNeutralAction() {
            }
        };

        SlidingLayer.OnInteractListener slidingListener = new SlidingLayer.OnInteractListener() {

            public void onOpened() {
                onDialogOpened();
            }

            public void onClosed() {
                onDialogClosed();
            }

            public void onOpen() {
            }

            public void b() {
            }

            public void c() {
            }

            public void onClose() {
            }
        };

        dialogManager.setListener(listener);
        dialogManager.setSlidingListener(slidingListener);
        dialogManager.showGift(spinsReceivedAmount, senderName, senderProfilePic);
    }

    /**
     * Game invitation card. Its secondary button and its dismiss action both answer the invitation
     * through respondToGameInvitation.
     */
    private void showGameInviteDialog(final String gameId, String name, String profilePicUrl, final String messageId) {
        // The matching invitation notification is cancelled as soon as the card is built.
        GameEventNotifier.cancelNotification(this, GameEventNotifier.notificationIdFor(2, null, null));

        DialogListener listener = new DialogListener() {

            @Override
            public void onPrimaryAction() {
            }

            @Override
            public void onSecondaryAction() {
                respondToGameInvitation(gameId, true, messageId);
            }

            @Override
            public void onDismiss() {
                respondToGameInvitation(gameId, false, messageId);
            }

            @Override
            public void onNeutralAction() {
            }
        };

        SlidingLayer.OnInteractListener slidingListener = new SlidingLayer.OnInteractListener() {

            public void onOpened() {
                onDialogOpened();
            }

            public void onClosed() {
                onDialogClosed();
            }

            public void onOpen() {
            }

            public void b() {
            }

            public void c() {
            }

            public void onClose() {
            }
        };

        dialogManager.setListener(listener);
        dialogManager.setSlidingListener(slidingListener);
        dialogManager.showGameInvite(name, profilePicUrl);
    }

    /**
     * Redraws the top bar and HUD from data.user and updates the promotion icon. The profile
     * picture is reloaded only when forced or when the player changes.
     */
    private void refreshHeader(Boolean forceRefresh) {
        TextView userName = (TextView) findViewById(R.id.tv_top_bar_user_name);
        UserStore profile = data.user;

        // The image view's tag holds the player id of the picture it shows, so routine refreshes
        // skip the image load.
        if (forceRefresh || profileImage.getTag() == null || !profileImage.getTag().equals(profile.getPlayerId())) {
            String profilePic = profile.getProfilePicUrl();
            if (!profilePic.equals("nopic")) {
                ImageDisplay.getInstance().displayWithOptions(profilePic, profileImage);
            } else {
                profileImage.setImageResource(R.drawable.profile_pic_placeholder);
            }
            profileImage.setTag(profile.getPlayerId());
        }

        // The badge is only ever made visible here; nothing in this method hides it.
        if (data.user.isPremium()) {
            premiumBadge.setVisibility(View.VISIBLE);
        }

        String name = data.user.name;
        if (profile.isGuest.booleanValue()) {
            name = context.getString(StringIds.guest_name, name);
        }
        userName.setText(name);

        String levelText = context.getString(StringIds.level) + " " + profile.level;
        // Five or more races show the max-level text instead of the level number.
        if (profile.getRaces().size() >= 5) {
            levelText = getString(StringIds.level_max);
        }

        hudLevel.setText(levelText);

        updateSpinsHud(0, false);

        updatePromotionIcon();

    }

    /**
     * Decides whether the promotion icon gets a tooltip. A per-offer counter is stored in
     * preferences: 0 or below resets to 3 and shows the tooltip; otherwise it drops by one. For
     * example, a stored 0 gives 3 (shown), then 2, 1, 0, then 3 (shown), so once every four
     * refreshes.
     */
    private void handleOfferResult(IapOffer offer) {
        if (promotionManager.isVisible()) {
            return;
        }

        String offerKey = offer.getLiveOpsEventId();
        int offerCount = preferences.getOfferTooltipDisplayCount(offerKey);
        if (offerCount <= 0) {
            offerCount = 3;
        } else {
            offerCount--;
        }

        preferences.setOfferTooltipDisplayCount(offerKey, offerCount);
        int maxTooltipDisplayCount = 3;

        if (offerCount == maxTooltipDisplayCount) {
            String tooltipMessage = "Hey, there's something for you";
            tooltipManager.show(context, promotionIcon, tooltipMessage, 5000);
        }
    }

    /**
     * Writes spins as "current / max", or the infinity symbol for unlimited spins. increase
     * changes only the text, not the profile.
     */
    private void updateSpinsHud(int increase, Boolean animate) {
        UserStore profile = data.user;
        String spinsText;
        if (profile == null) {
            spinsText = "0 / 0";
            hudSpins.setText(spinsText);
        } else if (profile.hasUnlimitedSpins()) {
            hudSpins.setText(AppUtils.getInfinitySymbol());
        } else {
            int current = profile.spins;
            int max = profile.spinsMax;

            String maxSpinsText = " / " + max;
            // collectCoins passes 1 before it increments the profile, so the animation ends on the
            // new total.
            if (increase != 0) {
                current += increase;
            }

            if (animate) {
                TextAnimator animator = new TextAnimator();
                animator.animateNumber(hudSpins, current, maxSpinsText, true, getResources().getColor(R.color.white), 500, new int[]{150, 200}, false);
            } else {
                spinsText = current + maxSpinsText;
                hudSpins.setText(spinsText);
            }
        }
    }

    /**
     * Shows the time to the next spin. Unlimited spins, or a null remaining time, show the no-time
     * text, and unlimited spins also stop the countdown.
     */
    private void updateTimerHud(Long remaining) {
        if (data.user.hasUnlimitedSpins()) {
            hudNextSpinTime.setText(context.getText(StringIds.timer_no_time));
            if (!countdownTimer.isStopped()) {
                countdownTimer.stop();
            }
        } else {
            if (remaining != null) {
                // Elements 1 and 2 of the split are shown two digits each; for example, 7 and 5
                // give "07 : 05".
                long[] time = AppUtils.splitDuration(remaining.longValue());

                String formattedTimeString = String.format("%02d", time[1]) + " : "
                        + String.format("%02d", time[2]);
                hudNextSpinTime.setText(formattedTimeString);
            } else {
                hudNextSpinTime.setText(context.getText(StringIds.timer_no_time));
            }
        }
    }

    /**
     * With a current game, only a matching average level reopens it, and any other level does
     * nothing. With no current game, level action 0 is requested for the level.
     */
    public void playLevel(int gameLevel) {
        DashboardData.Game game = data.getCurrentGame();
        if (game != null) {
            if (game.averageLevel == gameLevel) {
                submitGameSession(game.id, data.user.getPlayerId());
            }
        } else {
            queueGameAction(0, gameLevel);
        }
    }

    private void queueGameAction(int actionId, int slotId) {
        sendGameAction(actionId, slotId, null);
    }

    /**
     * Sends a level action. Invitations are added as a JSON extra only when the string is not
     * empty, and the reply goes through handleGameResponse.
     */
    private void sendGameAction(int actionId, int slotId, String invitations) {
        JSONObject extras = null;
        if (AppUtils.isNotEmptyText(invitations)) {
            extras = new JSONObject();
            try {
                extras.put("invitations", invitations);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ApiCallback levelActionCallback = new ApiCallback() {

            @Override
            public void onRequestStarted() {
                progressDialog.show();
            }

            @Override
            public void onResult(String response) {
                progressDialog.dismiss();
                handleGameResponse(response);
            }
        };

        String userId = data.user.getPlayerId();
        MoneyRaceApi.levelAction(userId, actionId, slotId, extras, levelActionCallback);
    }

    /**
     * Fetches the player's session in an existing game and passes the reply to handleGameResponse.
     */
    private void submitGameSession(String gameId, String userId) {
        ApiCallback getGameUserCallback = new ApiCallback() {

            @Override
            public void onRequestStarted() {
                progressDialog.show();
            }

            @Override
            public void onResult(String response) {
                progressDialog.dismiss();
                handleGameResponse(response);
            }
        };

        MoneyRaceApi.getGameUser(gameId, userId, getGameUserCallback);
    }

    /**
     * Joins a known game through level action 1 at the player's current level, with the game id as
     * an extra.
     */
    private void joinGameById(String gameId) {
        JSONObject extras = new JSONObject();
        try {
            extras.put("join_game_with_id", gameId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ApiCallback levelActionCallback = new ApiCallback() {

            @Override
            public void onRequestStarted() {
                progressDialog.show();
            }

            @Override
            public void onResult(String response) {
                progressDialog.dismiss();
                handleGameResponse(response);
            }
        };

        String userId = data.user.getPlayerId();
        MoneyRaceApi.levelAction(userId, 1, data.getLevel(), extras, levelActionCallback);
    }

    /**
     * Applies the friends' games reply. Code 18 records the load time and merges the data; when
     * notifyPages is set it also updates the games and invite pages and switches the pager.
     */
    private void applyGamesResponse(String response, Boolean notifyPages, Integer page) {
        try {
            ListView gamesList = (ListView) findViewById(R.id.ListViewFriendsGamesOpened);
            JSONObject json = new JSONObject(response);
            if (json.getInt("responsecode") == 18) {
                gamesLoadedAt = new Date().getTime();
                data.applyResponse(json);
                if (notifyPages) {
                    for (int i = 0; i < dashboardCallbacks.size(); i++) {
                        DashboardCallback callbacks = dashboardCallbacks.get(i);
                        int pageId = callbacks.getPageId();
                        if ((pageId == 100000 || pageId == 200000) && callbacks != null) {
                            callbacks.onDataUpdated(data);
                            callbacks.showData(data);
                        }
                    }
                    if (page != null) {
                        pager.setCurrentItem(page.intValue());
                    }
                }
            } else {
                // Any other code empties the games list view. If that view is not in the layout,
                // the exception is caught.
                gamesList.setAdapter(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns system messages into work. Achievements are appended to the banner list, and other
     * subjects are queued as cards without being started. Messages from other senders are ignored.
     */
    private void processNotifications(ArrayList<Message> messages) {
        Boolean retry = false;
        for (int i = 0; i < messages.size(); i++) {
            Message message = messages.get(i);
            if (message.fromId.equals("system")) {
                if (message.subject.equals("achievement")) {
                    // content must be a numeric achievement id. There is no catch here, so
                    // non-numeric content throws out of this method.
                    int achievementId = Integer.valueOf(message.content);
                    queueAchievement(new Achievement(achievementId, message.getMessageId(), this), retry);
                } else if (message.subject.equals("friend_joined")) {
                    try {
                        queueActionDeferred(22, null, message, retry);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (message.subject.equals("game_invitation")) {
                    try {
                        queueActionDeferred(23, null, message, retry);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (message.subject.equals("game_invitations_declined")) {
                    String inviteData = message.content;
                    queueActionDeferred(24, null, message, retry);
                }
            }
        }
    }

    /**
     * Packs the gift into JSON and queues it with processing allowed, so it shows at once when
     * nothing else is on screen.
     */
    private void queueGiftAction(int amount, String senderName, String senderProfilePic) {
        JSONObject giftData = new JSONObject();
        try {
            giftData.put("amount", amount);
            giftData.put("sender_name", senderName);
            giftData.put("sender_profile_pic", senderProfilePic);
        } catch (Exception e) {
            e.printStackTrace();
        }
        queueActionDeferred(25, null, giftData);
    }

    private void queueActionDeferred(int dialogId, Boolean retry, Object dialogData) {
        queueActionDeferred(dialogId, retry, dialogData, true);
    }

    /**
     * The fourth argument becomes enqueueAction's processing switch, and the action is appended to
     * the tail.
     */
    private void queueActionDeferred(int dialogId, Boolean retry, Object dialogData, Boolean isRead) {
        enqueueAction(dialogId, retry, dialogData, isRead, false);
    }

    /**
     * Adds an action and, when isRead is set, starts the queue if no achievement is showing and
     * the dialog manager is free and not showing. The started action is the queue head, which is
     * not always the one just added.
     */
    private void enqueueAction(int dialogId, Boolean retry, Object dialogData, Boolean isRead, Boolean addToTop) {
        if (true) {
            DialogAction action = new DialogAction(dialogId);
            if (retry != null) {
                action.setFlag(retry);
            }
            if (dialogData != null) {
                action.setPayload(dialogData);
            }
            if (addToTop) {
                actionQueue.add(0, action);
            } else {
                actionQueue.add(action);
            }
        }
        if (isRead) {
            if (!achievementShowing) {
                if (dialogManager.isFree()) {
                    if (!dialogManager.isShowing()) {
                        processNextAction();
                    }
                }
            }
        }
    }

    /**
     * Takes the queue head, records it as the current action and opens its card by type. An
     * unknown type is removed without showing anything. The message behind cards 22 and 24 is
     * reported as read once the card is opened.
     */
    private void processNextAction() {
        if (actionQueue.size() > 0) {
            DialogAction action = actionQueue.remove(0);
            currentAction = action;

            String readMessageId = null;

            int dialogAction = action.getType();

            if (dialogAction == 40) {
                String tutorialKey = (String) action.getPayload();
                showTutorialTooltip(tutorialKey);
            } else if (dialogAction == 41) {
                // The update payload must be an Integer importance; checkForAppUpdate always
                // queues one.
                int importance = ((Integer) action.getPayload()).intValue();
                showUpdateDialog(importance);
            } else if (dialogAction == 22) {
                try {
                    Message message = (Message) action.getPayload();
                    JSONObject payload = new JSONObject(message.content);
                    String name = payload.getString("name");
                    String friendPic = payload.getString("fb_id");
                    String profilePicUrl = AppUtils.getProfilePictureUrl(friendPic, (String) null);
                    showInviteCard(name, profilePicUrl);
                    readMessageId = message.getMessageId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (dialogAction == 23) {
                try {
                    // The invitation message is not reported as read here; its id travels with the
                    // answer in respondToGameInvitation.
                    Message message = (Message) action.getPayload();
                    JSONObject payload = new JSONObject(message.content);
                    String gameId = payload.getString("game_id");
                    String friendId = payload.getString("invitator_fb_id");
                    String friendPic = payload.getString("invitator_profile_pic");
                    String name = payload.getString("invitator_name");
                    showGameInviteDialog(gameId, name, AppUtils.getProfilePictureUrl(friendId, friendPic), message.getMessageId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (dialogAction == 24) {
                Message message = (Message) action.getPayload();
                showDeclinedInvitesDialog();
                readMessageId = message.getMessageId();
            } else if (dialogAction == 25) {
                // The gift card opens only with a positive amount and a sender name and picture,
                // and it adds one spin locally through collectCoins.
                JSONObject giftData = (JSONObject) action.getPayload();

                int spinAmount = 0;
                String senderName = null;
                String senderProfilePic;

                try {
                    spinAmount = giftData.getInt("amount");
                    senderName = giftData.getString("sender_name");
                    senderProfilePic = giftData.getString("sender_profile_pic");
                } catch (Exception e) {
                    e.printStackTrace();
                    senderProfilePic = null;
                }

                if (spinAmount > 0) {
                    if (AppUtils.isNotEmptyText(senderName) && AppUtils.isNotEmptyText(senderProfilePic)) {
                        showGiftDialog(spinAmount, senderName, senderProfilePic);
                        collectCoins();
                    }
                }
            } else if (dialogAction == 26) {
                showRateGameDialog();
            } else if (dialogAction == 27) {
                showProfileDialog();
            } else if (dialogAction == 28) {
                // A payload that is not a Boolean is caught, and false is used.
                Boolean flag = false;
                try {
                    flag = (Boolean) action.getPayload();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showSyncFacebookDialog(flag);
            } else if (dialogAction == 29) {
                showAchievementsDialog();
            } else if (dialogAction == 30) {
                showStatsDialog();
            } else if (dialogAction == 31) {
                showSettingsDialog();
            } else if (dialogAction == 32) {
                showAboutDialog();
            } else if (dialogAction == 33) {
                showLogoutDialog(true);
            } else if (dialogAction == 34) {
                showPromoConsentDialog();
            }

            if (readMessageId != null) {
                markMessageRead(readMessageId);
            }
        }
    }

    /**
     * retry puts the achievement at the front of the list, so it shows before older waiting
     * achievements.
     */
    private void queueAchievement(Achievement achievement, Boolean retry) {
        if (retry) {
            pendingAchievements.add(0, achievement);
        } else {
            pendingAchievements.add(achievement);
        }
    }

    /**
     * Fills the banner and marks it as showing. The share button appears only for Facebook users
     * and only when the achievement is not already marked unlocked.
     */
    private void showAchievement(Achievement achievement) {
        achievementShowing = true;
        achievementId = achievement.getId();
        achievementTitle.setText(achievement.getTitle().toUpperCase());
        achievementDescription.setText(achievement.getDescription().toUpperCase());
        achievementIcon.setImageDrawable(achievement.getIcon());
        achievementLayout.setVisibility(View.VISIBLE);
        SoundPlayer.playSound("unlock.mp3", 0.7f);

        if (data.user.isFbUser) {
            if (achievement.getUnlocked()) {
                achievementShareButton.setVisibility(View.GONE);
            } else {
                achievementShareButton.setVisibility(View.VISIBLE);
            }
        } else {
            achievementShareButton.setVisibility(View.GONE);
        }

        // Follow-up achievements are created without a key, so only server messages are reported
        // as read.
        if (achievement.getKey() != null) {
            markMessageRead(achievement.getKey());
        }

        logAchievementEvent(achievement);
    }

    /**
     * Shows the next achievement. Ids 600 to 604 also queue achievements 700 to 704 at the front,
     * so each follow-up appears right after its parent.
     */
    private void showNextAchievement() {
        if (pendingAchievements.size() > 0) {
            Achievement achievement = pendingAchievements.remove(0);
            showAchievement(achievement);

            int id = achievement.getId();
            int extra = -1;

            if (id == 600) {
                extra = 700;
            } else if (id == 601) {
                extra = 701;
            } else if (id == 602) {
                extra = 702;
            } else if (id == 603) {
                extra = 703;
            } else if (id == 604) {
                extra = 704;
            }

            if (extra > 0) {
                queueAchievement(new Achievement(extra, null, this), true);
            }
        }
    }

    /**
     * Finds a page callback by page id, or returns null when that page has not been instantiated.
     * Callers that cast the result do not check for null.
     */
    private DashboardCallback findCard(int id) {
        for (int i = 0; i < dashboardCallbacks.size(); i++) {
            DashboardCallback callback = dashboardCallbacks.get(i);
            if (callback.getPageId() == id) {
                return callback;
            }
        }
        return null;
    }

    /**
     * True once a page with this id has registered a callback.
     */
    private Boolean hasCard(int id) {
        for (int i = 0; i < dashboardCallbacks.size(); i++) {
            if (dashboardCallbacks.get(i).getPageId() == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requests a card with no payload, using the same interrupt rules as startAction.
     */
    private void sendAction(int dialogId) {
        startAction(dialogId, null);
    }

    /**
     * Requests a card now. When the dialog manager is free, the action goes to the head and is
     * processed at once. When it is busy, the interrupted action and then the new one are put at
     * the head without processing, and the busy card is hidden. Once its close handler runs
     * onDialogClosed, the new card shows first and the interrupted one after it.
     */
    private void startAction(int dialogId, Object payload) {
        Boolean insertAtHead = false;
        Boolean isRead = true;
        if (!dialogManager.isFree()) {
            if (currentAction != null) {
                enqueueAction(currentAction.getType(), currentAction.getFlag(), currentAction.getPayload(), insertAtHead, isRead);
            }
            insertAtHead = true;
        }

        enqueueAction(dialogId, null, payload, !insertAtHead, isRead);
        if (insertAtHead) {
            dialogManager.hide();
        }
    }

    /**
     * Decides what to do with a game reply. Code 104 goes to login; codes 4, 5 and 6 launch the
     * game, possibly after an interstitial. Anything else reloads the dashboard, but only on the
     * notification path.
     */
    private void handleGameResponse(String gameResponse) {
        Boolean gameReady;
        try {
            int responseCode = new JSONObject(gameResponse).getInt("responsecode");
            if (responseCode == 104) {
                AppUtils.redirectToLoginNotLoggedIn(this);
                return;
            }
            // Bad JSON counts as not ready, so it follows the reload rule below.
            gameReady = responseCode == 4 || responseCode == 5 || responseCode == 6;
        } catch (Exception e) {
            e.printStackTrace();
            gameReady = false;
        }

        if (gameReady) {
            if (!progressDialog.isShowing()) {
                try {
                    progressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            pendingGameData = gameResponse;
            if (!tryShowInterstitial()) {
                launchGame();
            }
        } else if (gameLoadRequested) {
            gameLoadRequested = false;
            reloadDashboardData();
        }
    }

    /**
     * Shows the banner only after disclosure acceptance and only once per handleIntentExtras run.
     */
    private void showBannerAd() {

        String userId = data.user.getPlayerId();

        if (!preferences.isDisclosureCardAccepted(userId)) {
            return;
        }

        if (showBannerOnce) {
            showBannerOnce = false;
            Appodeal.show(this, 64);
        }
    }

    /**
     * Opens login and finishes this activity. REORDER_TO_FRONT reuses a login activity already in
     * the task.
     */
    private void goToLogin(Boolean redirect, String redirectURL) {
        Intent intent = new Intent(this, ActivityLogin.class);
        // Copying the extras keeps notification data, such as a game to load, so the login screen
        // gets it too.
        if (redirect) {
            if (getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
        }

        // login_response is merged into the copied extras, or into a new bundle when there are
        // none.
        if (redirectURL != null) {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                extras = new Bundle();
            }

            extras.putString("login_response", redirectURL);
            intent.putExtras(extras);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    /**
     * Uploads avatarFile. Code 15 applies the new image name and updates the home page. It then
     * either chains the name and password update (reloadData) or refreshes the header.
     */
    private void uploadProfileImage(final Boolean reloadData, final String name, final String password) {
        ApiCallback uploadProfilePicCallback = new ApiCallback() {

            @Override
            public void onRequestStarted() {
                progressDialog.show();
            }

            @Override
            public void onResult(String response) {

                progressDialog.dismiss();
                // With a chained update the card stays open; updateProfileInfo hides it when it
                // finishes.
                if (!reloadData) {
                    dialogManager.hide();
                }

                try {
                    JSONObject json = new JSONObject(response);
                    if (json.has("responsecode")) {
                        int responseCode = json.getInt("responsecode");
                        if (responseCode == 15) {
                            if (json.has("new_image_name")) {
                                data.user.profilePic = json.getString("new_image_name");
                                data.setMessage(data.user.profilePic);

                                for (int i = 0; i < dashboardCallbacks.size(); i++) {
                                    DashboardCallback callback = dashboardCallbacks.get(i);
                                    if (callback.getPageId() == 0) {
                                        if (callback != null) {
                                            callback.onDataUpdated(data);
                                        }
                                        break;
                                    }
                                }

                            }
                            // Any other code shows the upload error and does not send the info
                            // update, even if reloadData was set.
                            if (reloadData) {
                                updateProfileInfo(name, password, true);
                            } else {
                                refreshHeader(true);
                            }
                        } else {
                            AppUtils.showErrorDialog((Activity) context, context.getString(StringIds.error_uploading_image));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        MoneyRaceApi.updateProfilePic(data.user.getPlayerId(), avatarFile, uploadProfilePicCallback);

    }

    /**
     * Sends the new name and password. Code 13 applies the server's confirmed name, and the header
     * is refreshed whatever the outcome.
     */
    private void updateProfileInfo(String name, String password, final Boolean reloadData) {

        ApiCallback updateUserCallback = new ApiCallback() {

            @Override
            public void onRequestStarted() {
                progressDialog.show();
            }

            @Override
            public void onResult(String response) {
                progressDialog.dismiss();
                dialogManager.hide();

                try {
                    JSONObject json = new JSONObject(response);
                    if (json.has("responsecode")) {
                        int responseCode = json.getInt("responsecode");
                        if (responseCode == 13) {
                            if (json.has("changes")) {
                                JSONObject changes = json.getJSONObject("changes");
                                if (changes.has("name")) {
                                    data.user.name = changes.getString("name");
                                }
                            }
                        } else {
                            AppUtils.showErrorDialog((Activity) context, context.getString(StringIds.error_updating_info));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // reloadData forces the picture to reload after a chained avatar upload.
                refreshHeader(reloadData);
            }
        };

        MoneyRaceApi.updateUser(data.user.getPlayerId(), null, name, password, updateUserCallback);

    }

    /**
     * Registers an email account for the current guest. Code 30 stores the credentials, reloads
     * the dashboard and closes the card. Codes 102 and 178 and other codes show their errors, and
     * the card stays open.
     */
    private void syncEmailAccount(final String email, final String password, final String confirm) {

        ApiCallback registerCallback = new ApiCallback() {

            @Override
            public void onRequestStarted() {
                progressDialog.show();
            }

            @Override
            public void onResult(String response) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Boolean success = false;
                String message = "";
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.has("responsecode")) {
                        int responseCode = json.getInt("responsecode");
                        if (responseCode == 30) {
                            success = true;
                            message = getString(StringIds.sync_email_account_succeed);
                        } else if (responseCode == 102) {
                            message = getString(StringIds.email_already_registered);
                        } else if (responseCode == 178) {
                            message = getString(StringIds.sync_email_account_only_from_guest);
                        } else {
                            message = getString(StringIds.sync_email_account_failed);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (success) {
                    new GuestAccountSyncEvent(context, "email").send();
                    AppUtils.applyProfileKeys(preferences, email, password);
                    loadDashboard(true, true);
                    AppUtils.showMessageDialog((Activity) context, message);
                    dialogManager.hide();
                } else {
                    AppUtils.showErrorDialog((Activity) context, message);
                }
            }
        };

        MoneyRaceApi.signup(email, password, confirm, false, data.user.getPlayerId(), registerCallback);

    }

    /**
     * Claims a finished rewarded video. Code 29 reloads with up to five retries, because the spin
     * grant can appear in the dashboard late.
     */
    private void claimRewardedVideo(PromotionInfo promotionInfo) {

        ApiCallback promotionCallback = new ApiCallback() {

            @Override
            public void onRequestStarted() {
                progressDialog.show();
            }

            @Override
            public void onResult(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    int responseCode = json.getInt("responsecode");
                    if (responseCode == 29) {
                        loadDashboardWithRetry(true, false, 5);
                    } else {
                        AppUtils.showErrorDialog((Activity) context, context.getString(StringIds.iap_not_completed));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        MoneyRaceApi.promotion(data.user.getPlayerId(), promotionInfo, promotionCallback);

    }

    /**
     * Local reaction to a purchase. It runs before server validation, so premium and offer state
     * change even if validation later fails.
     */
    private void onPurchaseCompleted(ItemInfo product) {
        if (product.getId() == 800) {
            onPremiumPurchased();
        }

        if (promotionManager.isVisible()) {
            finishPromoPurchase(product);
        }
    }

    /**
     * Validates a completed purchase with the back end and consumes it.
     * @param purchaseRecord
     * @param purchase
     */
    private void handlePurchaseResult(final PurchaseRecord purchaseRecord, final Purchase purchase) {

        // Runs as soon as the billing result arrives, before the server has answered.
        onPurchaseCompleted(purchaseRecord.item);

        int itemId = purchaseRecord.item.getId();
        String productId = purchaseRecord.item.getName();
        String type = context.getString(StringIds.platform);
        Double priceMicros = purchaseRecord.priceMicros;
        String priceText = purchaseRecord.priceText;
        String storeName = purchaseRecord.label;

        String orderId = purchaseRecord.orderId;
        String purchaseToken = purchaseRecord.purchaseToken;
        String signature = purchaseRecord.signature;
        String originalJson = purchaseRecord.originalJson;

        // send to back-end to validate and process
        ApiCallback callback = new ApiCallback() {

            @Override
            public void onRequestStarted() {
                progressDialog.show();
            }

            @Override
            public void onResult(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    int responseCode = json.getInt("responsecode");
                    // Only code 23 consumes the purchase. Any other result leaves it unconsumed in
                    // Play Billing.
                    if (responseCode == 23) {
                        // refresh data
                        reloadDashboardData();
                        ConsumeResponseListener listener = new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String s) {
                                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                                    AppUtils.logDebug("GCP Consumed purchase " + s);
                                } else {
                                    AppUtils.logDebug("GCP Consumed purchase " + s + " FAILED with status " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                                }
                            }
                        };
                        // consume purchase
                        billingManager.consume(purchase, listener, null);
                        AppUtils.showMessageDialog((Activity) context, getString(StringIds.iap_purchase_completed));
                    } else {
                        AppUtils.showErrorDialog((Activity) context, context.getString(StringIds.iap_not_completed));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        MoneyRaceApi.iapPurchase(data.user.getPlayerId(), itemId, productId, type, priceMicros, priceText, storeName, orderId, purchaseToken, signature, originalJson, callback);
    }

    /**
     * Reloads the dashboard without refreshing the header picture or the games list.
     */
    private void reloadDashboardData() {
        Boolean refresh = false;
        loadDashboard(refresh, refresh);
    }

    /**
     * Queues a tooltip without forcing it past its seen flag.
     */
    private void queueTutorialTooltip(String key, Boolean retry) {
        queueTooltip(key, retry, false);
    }

    /**
     * Skips keys already marked seen unless forced. A tooltip drawn straight onto its page is
     * marked seen at once; otherwise a tutorial card (action 40) is queued at the head, and
     * started only when retry is set.
     */
    private void queueTooltip(String key, Boolean retry, Boolean force) {
        if (force || !preferences.getFlag(key)) {
            if (!tryShowTooltip(key)) {
                enqueueAction(40, null, key, retry, true);
            } else {
                preferences.setFlag(key, true);
            }
        }
    }

    /**
     * Crops the picked image to a square in the cache directory. The result comes back through
     * onActivityResult with the crop request code.
     */
    private void cropAvatar(Uri source) {
        com.soundcloud.android.crop.Crop crop = com.soundcloud.android.crop.Crop.of(source,
                Uri.fromFile(new File(getCacheDir(), "cropped.jpeg")));
        crop.asSquare();
        crop.start(this);
    }

    /**
     * A successful crop shows the image in the profile card and keeps the file for saveProfile. A
     * failure shows an error dialog and the library's message. dashboardReady is cleared either
     * way so that the following resume does not reload.
     */
    private void handleCropResult(int resultCode, Intent result) {
        dashboardReady = false;
        if (resultCode == RESULT_OK) {
            Uri uri = com.soundcloud.android.crop.Crop.getOutput(result);
            dialogManager.setAvatar(uri);
            avatarFile = new File(uri.getPath());
        } else if (resultCode == com.soundcloud.android.crop.Crop.RESULT_ERROR) {
            AppUtils.showErrorDialog(this, getString(StringIds.error_processing_image));
            Toast.makeText(this, com.soundcloud.android.crop.Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void setTabSelected(View view, Boolean selected) {
        int background = selected.booleanValue() ? R.drawable.bottombar_selected_bg : R.drawable.bottombar_bg;
        int paddingBottom = view.getPaddingBottom();
        int paddingTop = view.getPaddingTop();
        int paddingRight = view.getPaddingRight();
        int paddingLeft = view.getPaddingLeft();
        view.setBackgroundResource(background);
        // setting the background resets the padding
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

}
