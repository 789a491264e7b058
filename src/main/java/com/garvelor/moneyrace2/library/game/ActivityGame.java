/*
 * Runs one game screen: it loads the game's JSON state from the server, or from a response handed
 * over in a static field, rebuilds players, bot market and events, and redraws the HUD. A pending
 * turn action lets the player spin a wheel whose landing sector matches the action type, and the
 * stop opens that action's card. All cards go through one queue and one shared DialogManager; a
 * card's server response is parked in the panel and applied when the panel closes, which then
 * picks the next card. Events either scroll through a news ticker or queue as event cards.
 */
package com.garvelor.moneyrace2.library.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.appodeal.ads.Appodeal;
import com.garvelor.moneyrace2.library.AppUtils;
import com.garvelor.moneyrace2.library.AssetSale;
import com.garvelor.moneyrace2.library.CountdownTimer;
import com.garvelor.moneyrace2.library.GameEvent;
import com.garvelor.moneyrace2.library.GameEventNotifier;
import com.garvelor.moneyrace2.library.GameItem;
import com.garvelor.moneyrace2.library.GameState;
import com.garvelor.moneyrace2.library.GlobalState;
import com.garvelor.moneyrace2.library.LoadingDialog;
import com.garvelor.moneyrace2.library.MoneyRaceApi;
import com.garvelor.moneyrace2.library.MyApplication;
import com.garvelor.moneyrace2.library.PreferencesStore;
import com.garvelor.moneyrace2.library.R;
import com.garvelor.moneyrace2.library.ScrollTextView;
import com.garvelor.moneyrace2.library.TextAnimator;
import com.garvelor.moneyrace2.library.TooltipHelper;
import com.garvelor.moneyrace2.library.TutorialText;
import com.garvelor.moneyrace2.library.UserStore;
import com.garvelor.moneyrace2.library.WheelAnimation;
import com.garvelor.moneyrace2.library.WidthAnimation;
import com.garvelor.moneyrace2.library.billing.BillingManager;
import com.garvelor.moneyrace2.library.billing.ItemInfo;
import com.garvelor.moneyrace2.library.dashboard.ActivityDashboard;
import com.garvelor.moneyrace2.library.dialogs.DialogAction;
import com.garvelor.moneyrace2.library.dialogs.DialogManager;
import com.garvelor.moneyrace2.library.game.action.PendingEventsAction;
import com.garvelor.moneyrace2.library.game.action.PostGameAction;
import com.garvelor.moneyrace2.library.game.action.RewardedVideoAction;
import com.garvelor.moneyrace2.library.game.actions.ActionDispatcher;
import com.garvelor.moneyrace2.library.game.actions.ActionQueue;
import com.garvelor.moneyrace2.library.game.actions.handlers.LevelEndHandler;
import com.garvelor.moneyrace2.library.game.actions.handlers.LevelStartHandler;
import com.garvelor.moneyrace2.library.game.actions.handlers.WinGameHandler;
import com.garvelor.moneyrace2.library.game.listeners.PaydayLayerListener;
import com.garvelor.moneyrace2.library.game.model.LevelSummary;
import com.garvelor.moneyrace2.library.image.loader.ImageDisplay;
import com.garvelor.moneyrace2.library.media.SoundPlayer;
import com.garvelor.moneyrace2.library.server.EventPayload;
import com.google.gson.Gson;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.slidinglayer.SlidingLayer;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import me.grantland.widget.AutofitTextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements three billing callback interfaces; only the Play Billing purchase update does real
 * work, forwarding each purchased product to the server before it is granted and consumed.
 */
public class ActivityGame extends Activity implements PurchasingListener, com.anjlab.android.iab.v3.BillingProcessor.IBillingHandler, PurchasesUpdatedListener {

    /**
     * Wheel layout by position: each value is the turn action type that position stands for, so
     * types 0 and 1 each own two positions and types 2, 3 and 4 one each. Positions are used
     * 1-based by pickSector and getSectorAngle, and the array length fixes the sector size at 360
     * / 7 = 51 degrees in integer math.
     */
    static final int[] wheelSectors = { 0, 1, 3, 2, 0, 1, 4 };
    /**
     * A game response handed over before this activity starts; onCreate applies it once when this
     * instance has not yet consumed one, then sets it back to null.
     */
    public static String pendingGameResponse = null;
    BillingManager purchaseHelper;
    com.anjlab.android.iab.v3.BillingProcessor billingProcessor;
    Context context;
    protected PreferencesStore gameStorage;
    com.google.android.gms.analytics.Tracker analyticsTracker;
    public TooltipHelper tooltipController;
    public TooltipHelper passiveTooltipController;
    /**
     * Server game type: 0 and 1 choose different payday-progress and top-bar rules, and only type
     * 1 allows selling on checkout, spin gifts and the exit action in confirmExit.
     */
    public int gameType;
    /**
     * Server game state number; 1 and 5 show the waiting-for-players text, while 0, 2 and 3 steer
     * the finished-game and exit branches.
     */
    private int gameState;
    private int averageLevel;
    public Boolean isFinished;
    private int howManyPlayers;
    /**
     * Index into players of whoever holds the turn; isMyTurn and currentPlayer read
     * players.get(whoseTurn) directly, so it must be within the list filled by the same response.
     */
    private int whoseTurn;
    private long turnExpireTime;
    private ArrayList<Integer> pendingValues;
    /**
     * Counts down to the next regenerated spin; created in resetGameState, restarted from
     * applyGameState and collectPassiveSpin, and its finish calls collectPassiveSpin.
     */
    private CountdownTimer passiveIncomeTimer;
    private int roundsPlayed;
    private int turnsPlayed;
    /**
     * Turn action type from the server's turn_action, -1 when none; it picks the wheel sector in
     * spinToTarget and the card in openCardDialog.
     */
    private int pendingActionType;
    /**
     * Item carried by the current turn action, shown by the collect-cash, buy, sell, loan,
     * donation and downpayment cards.
     */
    private GameItem pendingItem;
    /**
     * Raw JSON strings of the downpayment loan options for the current turn, passed as they are to
     * the downpayment card.
     */
    private ArrayList<String> downpaymentLoans;
    /**
     * 1-based wheel position chosen for the current spin; onWheelStopped reads it again to decide
     * whether a correction rotation is needed.
     */
    private int targetSector;
    /**
     * Angle the wheel was last sent to; each rotation starts from it. It stores the target angle
     * without the added full turns, so the next animation starts from an equivalent position.
     */
    private int currentWheelAngle;
    /**
     * True from the first animation's start until the final stop; spin() ignores calls while it is
     * set, so a tap mid-spin cannot start a second rotation.
     */
    private Boolean spinning;
    /**
     * True while the wheel is at rest; the first stop may spend it on one correction rotation, and
     * the second stop restores it.
     */
    private Boolean spinNeedsSecondStep;
    /**
     * Set when the local player has won and the winning card has not been shown; it blocks the
     * spin button and payday, and the passive income bar's animation end turns it into the goal
     * card.
     */
    private Boolean achievementPending;
    /**
     * Set when the bankrupt local player holds the turn; it has the highest turn-card priority and
     * blocks spinning until the end game card clears it.
     */
    private Boolean tradePending;
    /**
     * Set by response code 131; it queues the downpayment card and blocks spinning until that card
     * opens.
     */
    private Boolean marketEventPending;
    /**
     * Set when the local player has finished without a win; the passive income bar's animation end
     * turns it into the finish card, and in a finished game it keeps onPanelClosed from requeueing
     * the checkout card.
     */
    private Boolean finalWarning;
    SlidingLayer menuLayer;
    RelativeLayout menuShield;
    Button finishButton;
    AutofitTextView spinsText;
    AutofitTextView moneyText;
    AutofitTextView cashFlowText;
    TextView passiveIncomeText;
    TextView spinTextView;
    ScrollTextView newsTicker;
    CircleImageView profileImage;
    ImageView premiumBadge;
    ImageView wheelImage;
    ImageView spinButton;
    ImageView miniWheel;
    public long gameTime;
    public LoadingDialog progressDialog;
    public DialogManager actionPanel;
    /**
     * Bundle keys for the three values that survive recreation; everything else is rebuilt from
     * the server.
     */
    private final String consumedIntentKey = "SAVED_INSTANCE_STATE_CONSUMED_INTENT";
    private final String gameIdKey = "SAVED_INSTANCE_STATE_GAME_ID";
    private final String clientUserIdKey = "SAVED_INSTANCE_STATE_CLIENT_USER_ID";
    /**
     * True once the static pendingGameResponse has been applied by this activity, saved so a
     * recreated instance does not apply it again.
     */
    private boolean intentConsumed = false;
    /**
     * Turns between paydays, from the response's conf; the mini wheel's opacity divides by it.
     */
    private int turnsPerPayday = 1;
    private int multiTurns = 1;
    /**
     * Set from the response's _id and saved across recreation; every server call for this game
     * uses it.
     */
    public String gameId = null;
    /**
     * Player id of the local player, taken from the client entry of the last response;
     * refreshFromServer uses it, and onResume exits when it is missing.
     */
    private String clientUserId = null;
    /**
     * All players in the server's order; replaced on every applied response, so indexes such as
     * whoseTurn only hold against the current list.
     */
    ArrayList<GameState> players = new ArrayList<>();
    ArrayList<GameItem> botMarket = new ArrayList<>();
    ArrayList<GameEvent> events = new ArrayList<>();
    /**
     * Set when the turn action reports a payday; cleared when the payday card is shown.
     */
    private Boolean paydayPending = false;
    /**
     * Capital lost and credit-card debt gained since the previous response, computed when a payday
     * is due, handed to the payday card, then zeroed.
     */
    private long capitalDelta = 0L;
    private long debtDelta = 0L;
    private int paydayRounds = 0;
    /**
     * turnsPlayed at the last payday card; isPaydayDue needs it below turnsPlayed, so one turn
     * count shows at most one payday.
     */
    private int paydayTurns = 0;
    /**
     * turnsPlayed when the spin button was last enabled; a regenerated spin enables the button
     * again only on a later turn.
     */
    private int lastTurnOpened = 0;
    private int lastSpinTurn = 0;
    /**
     * Last measured height of the wheel area; the layout listener compares against it to
     * reposition the wheel only on real size changes.
     */
    private int wheelHeight = 0;
    /**
     * True when onCreate found a handed-over response to apply instead of fetching the game.
     */
    private Boolean gameLoaded = false;
    /**
     * Set once a response has been fully parsed; onCreate's error path uses it to choose between
     * refetching and leaving.
     */
    private Boolean hasPendingResponse = false;
    /**
     * Set by the spin button and cleared when the server answers an action, so finishResponse does
     * not re-enable spinning while a request is pending.
     */
    private Boolean spinRequested = false;
    /**
     * Set when a payday arrives and the passive income percentage differs from the one the HUD
     * showed; it stretches the payday card's delay from 100 ms to 1000 ms.
     */
    private Boolean incomeMismatch = false;
    /**
     * True once the winning card has been shown, either in this session or, on the first load,
     * according to storage; it makes the finish button visible and ties its state to the spin
     * button.
     */
    private Boolean bonusGranted = false;
    /**
     * Set when the passive income tooltip was requested while a panel was open; onPanelClosed
     * shows it once the queue is empty.
     */
    private Boolean passiveTipPending = false;
    /**
     * False until the first onResume, so only later resumes refetch the game; startPurchase clears
     * it so returning from the purchase flow only sets it again instead of refetching.
     */
    Boolean resumed = false;
    /**
     * Set at the end of the posted setup and reported by GameActions.isGameStarted.
     */
    Boolean gameStarted = false;
    /**
     * True until the first response is applied; it zeroes the before-values and deltas and decides
     * whether storage is asked if the winning card was already shown.
     */
    Boolean firstLoad = true;
    /**
     * Type of the dialog on screen, or -1 after a panel closes; queueDialogEntry reads it to keep
     * the five exclusive dialog types from stacking.
     */
    int lastDialogId = -1;
    /**
     * Id of the event card on screen, or empty after a panel closes; enqueueEvent skips an event
     * with this id.
     */
    String lastEventId = "";
    /**
     * Pending dialogs; the head is shown next, and entries added to the front jump ahead of
     * earlier ones.
     */
    ArrayList<DialogAction> dialogQueue = new ArrayList<>();
    /**
     * Event cards waiting for the panel; enqueueEvent keeps each id in it at most once.
     */
    ArrayList<GameEvent> eventQueue = new ArrayList<>();
    /**
     * Recently handled event ids, oldest first; processPlayerEvents skips these even when the
     * server still lists them as pending.
     */
    LinkedHashSet<String> seenEventIds = new LinkedHashSet<>();
    /**
     * Cleared by the first showAds call, so one activity instance tries to show an ad at most
     * once.
     */
    private Boolean allowAds = true;
    /**
     * Forwards level start and end to the handlers registered in onCreate.
     */
    private ActionDispatcher actionDispatcher = new ActionDispatcher();
    /**
     * The last response parsed by Gson, reused for the level start, the level end and the action
     * queue.
     */
    private LevelSummary levelSummary;
    // the player's money before the payday, for the payday card
    private EventPayload paydayData = new EventPayload();

    /**
     * Restores the three saved values, builds billing, storage and the level handlers, then defers
     * all view wiring and the first game load to a runnable posted on a view, which runs once the
     * layout set here is attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // restore saved state
        if (savedInstanceState != null) {
            intentConsumed = savedInstanceState.getBoolean(consumedIntentKey);
            gameId = savedInstanceState.getString(gameIdKey);
            clientUserId = savedInstanceState.getString(clientUserIdKey);
        }

        context = this;
        setContentView(R.layout.activity_game);
        // Keeps the screen on for the whole game.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The ad SDK is set up before any response can call showAds.
        AppUtils.initAppodeal(this);

        // Analytics tracker used by onResume's screen view hit.
        analyticsTracker = ((MyApplication) getApplication()).getTracker();

        // Both billing objects take this activity as their callback, so purchase results arrive
        // through the listener methods below.
        billingProcessor = new com.anjlab.android.iab.v3.BillingProcessor(this, null, this);
        purchaseHelper = new BillingManager(this, null, this);
        gameStorage = new PreferencesStore(this);
        // Handlers are registered before any response is applied, because applyGameState
        // dispatches the level start and endGame the level end through them.
        actionDispatcher.setLevelStartHandler(new LevelStartHandler(this));
        actionDispatcher.setResultHandler(new LevelEndHandler(this));

        ImageDisplay.getInstance().init(this);

        // A handed-over response is used only when this instance has not consumed one; after
        // recreation the saved flag is true, so a leftover static value is ignored and the game is
        // fetched instead.
        if (!intentConsumed && pendingGameResponse != null) {
            gameLoaded = true;
        }

        ImageView passiveIncomeBarBgImage = (ImageView) findViewById(R.id.iv_passive_income_bar_bg);
        // Runs on the UI thread in a later message, after the layout has been attached; every view
        // field and the action panel stay null until it runs, so callbacks that fire earlier find
        // them unset.
        passiveIncomeBarBgImage.post(new Runnable() {
            @Override public void run() {

                menuLayer = (SlidingLayer) findViewById(R.id.sliding_layer_menu);
                // Dragging is disabled, so the menu opens and closes only through showMenu and
                // hideMenu.
                menuLayer.setSlidingEnabled(false);

                // The shield covers the screen while the menu is open, and a tap on it closes the
                // menu.
                menuShield = (RelativeLayout) findViewById(R.id.rl_menu_shield);
                menuShield.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        hideMenu();
                    }
                });

                spinsText = (AutofitTextView) findViewById(R.id.tv_hud_spins);
                moneyText = (AutofitTextView) findViewById(R.id.tv_hud_available_money);
                cashFlowText = (AutofitTextView) findViewById(R.id.tv_hud_cash_flow);
                passiveIncomeText = (TextView) findViewById(R.id.tv_hud_passive_income);
                spinTextView = (TextView) findViewById(R.id.tv_spin);

                newsTicker = (ScrollTextView) findViewById(R.id.tv_news);
                // The ticker reports the id of each message as it scrolls in; server events are
                // then marked done and seen, while the ids of messages made on the client are
                // skipped so they are never reported as finished events.
                newsTicker.setScrollTextViewListener(new ScrollTextView.ScrollTextViewListener() {
                    @Override public void onScrollTextChanged(String eventId) {
                        if (AppUtils.isNotEmptyText(eventId) &&
                                !eventId.equals("spinsgen") &&
                                !eventId.equals("spinsreceivedfromsomeone") &&
                                !eventId.equals("x")) {
                            getLocalPlayer().markEventDone(eventId);
                            markEventSeen(eventId);
                        }
                    }
                    // When the ticker runs out, finished events are reported to the server and the
                    // next cached stock headline, if any, is added.
                    @Override public void onScrollFinished() {
                        sendPendingRemoval((MoneyRaceApi.ApiCallback) null);
                        showStockNews();
                    }
                });

                wheelImage = (ImageView) findViewById(R.id.iv_wheel);
                // Renders the wheel into a hardware layer, which the rotation animation then
                // transforms.
                wheelImage.setLayerType(View.LAYER_TYPE_HARDWARE, null);

                premiumBadge = (ImageView) findViewById(R.id.iv_icon_premium_badge);
                miniWheel = (ImageView) findViewById(R.id.iv_mini_wheel);

                profileImage = (CircleImageView) findViewById(R.id.iv_profile_pic);
                profileImage.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // Opens the player list without the checkout follow-up.
                        queueDialog(18, false, "s");
                    }
                });

                ImageView menuButton = (ImageView) findViewById(R.id.iv_icon_menu);
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (menuLayer.isOpened()) {
                            hideMenu();
                        } else {
                            showMenu();
                        }
                    }
                });

                spinButton = (ImageView) findViewById(R.id.iv_button_spin);
                spinButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // Out of spins without an unlimited plan opens the no-spins card;
                        // otherwise the button is disabled before the spin, so a second tap cannot
                        // start another, and spinRequested keeps finishResponse from enabling it
                        // again.
                        UserStore localAccount = getLocalAccount();
                        if (!localAccount.hasUnlimitedSpins() && localAccount.spins <= 0) {
                            // cannot spin, 0 spins
                            queueDialog(19, null, "d");
                        } else {
                            setSpinEnabled(false);
                            spinRequested = true;
                            spin();
                        }
                    }
                });

                // The finish button opens the goal card, type 13, the same card the passive income
                // bar queues after a win.
                finishButton = (Button) findViewById(R.id.button_finish_game);
                finishButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        queueDialog(13, null, "r");
                    }
                });

                Button incomeButton = (Button) findViewById(R.id.button_income_statement);
                incomeButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        queueDialog(6, null, "q");
                    }
                });

                Button balanceButton = (Button) findViewById(R.id.button_balance_sheet);
                balanceButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // The balance sheet opens with its flag set, which showSellStocksDialog
                        // passes to the panel as active.
                        queueDialog(7, true, "p");
                    }
                });

                // Each menu entry from here on closes the menu and queues its dialog type;
                // showNextDialog maps the type to its card.
                ImageView statsButton = (ImageView) findViewById(R.id.iv_menu_stats);
                statsButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        hideMenu();
                        queueDialog(8, false, "o");
                    }
                });

                ImageView stocksButton = (ImageView) findViewById(R.id.iv_menu_stocks);
                stocksButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        hideMenu();
                        queueDialog(10, null, "n");
                    }
                });

                ImageView realEstateMarketButton = (ImageView) findViewById(R.id.iv_menu_real_estate_market);
                realEstateMarketButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        hideMenu();
                        queueDialog(11, null, "m");
                    }
                });

                ImageView bankButton = (ImageView) findViewById(R.id.iv_menu_bank);
                bankButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        hideMenu();
                        queueDialog(12, null, "l");
                    }
                });

                ImageView resignButton = (ImageView) findViewById(R.id.iv_menu_resign);
                resignButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        hideMenu();
                        queueDialog(17, null, "k");
                    }
                });

                ImageView quitButton = (ImageView) findViewById(R.id.iv_menu_quit);
                quitButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // Quit goes through confirmExit, which may first tell the server a
                        // finished game is being left.
                        confirmExit();
                    }
                });

                // The loading dialog and the shared action panel exist only from this point;
                // GameActions is how the panel calls back into this activity.
                progressDialog = new LoadingDialog(context);
                actionPanel = new DialogManager((Activity) context, new GameActions(), null);

                // Must run before the first response is applied: it creates the regeneration timer
                // that applyGameState starts and clears every per-game flag.
                resetGameState();

                if (gameLoaded) {
                    try {
                        Bundle intentExtras = ActivityGame.this.getIntent().getExtras();
                        // Queued before the response, with the queue not started, so the
                        // first-enter tutorial card waits at the front until finishResponse starts
                        // the queue.
                        showTip("tutorial_game_first_enter", false);
                        processGameResponse(ActivityGame.pendingGameResponse);
                        // Cleared and marked consumed so a recreated activity fetches the game
                        // instead of replaying this response.
                        ActivityGame.pendingGameResponse = null;
                        intentConsumed = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (hasPendingResponse && AppUtils.isNotEmptyText(gameId)) {
                            MoneyRaceApi.getGameUser(gameId, getLocalAccount().getPlayerId(), new MoneyRaceApi.ApiCallback() {
                                @Override public void onRequestStarted() {
                                }
                                @Override public void onResult(String responseString) {
                                    applyGameState(responseString, true);
                                    processPlayerEvents();
                                }
                            });
                        } else {
                            exitToDashboard();
                        }
                    }
                } else {
                    // Without a handed-over response, the game is fetched with the ids restored
                    // from the saved state.
                    refreshFromServer(true, true);
                }

                // Two helpers on the same layout let the passive income tooltip stay up while
                // other tooltips come and go; isTutorialShown checks both.
                tooltipController = new TooltipHelper((ToolTipRelativeLayout) findViewById(R.id.tooltip_layout));
                passiveTooltipController = new TooltipHelper((ToolTipRelativeLayout) findViewById(R.id.tooltip_layout));

                // Centers the wheel container over the wheel frame once the layout has sizes.
                positionWheel();

                gameStarted = true;

                SoundPlayer.playSound("start_game.mp3");
            }
        });

        final View wheelLayout = (View) findViewById(R.id.rl_wheel);
        // Re-centers the wheel whenever the wheel area's height changes; a layout pass reporting
        // all-zero bounds is ignored, and the new height is remembered whenever it differs.
        wheelLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                                 int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (left == 0 && top == 0 && right == 0 && bottom == 0) {
                    return;
                }
                int width = view.getWidth();
                int height = view.getHeight();
                if (wheelHeight != height) {
                    // the first measured layout does not reposition the wheel
                    if (wheelHeight != 0 || height <= 0) {
                        positionWheel();
                    }
                    wheelHeight = height;
                }
            }
        });
    }

    /**
     * The anjlab processor gets the result first; only a result it does not handle reaches the
     * default handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Saves only the ids and the consumed flag; the game itself is refetched from the server after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean(consumedIntentKey, intentConsumed);
        savedInstanceState.putString(gameIdKey, gameId);
        savedInstanceState.putString(clientUserIdKey, clientUserId);
    }

    /**
     * Points the API and global state at this screen, logs a screen view and clears the
     * notification whose id notificationIdFor(1, null, null) gives. The first resume follows
     * creation, whose posted setup already loads the game, so only later resumes refetch; without
     * both ids there is nothing to refetch and the screen is left.
     */
    @Override
    public void onResume() {
        super.onResume();

        MoneyRaceApi.context = this;
        GlobalState.gameInForeground = true;

        analyticsTracker.setScreenName(getString(R.string.analytics_screen_game));
        analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        GameEventNotifier.cancelNotification(this, GameEventNotifier.notificationIdFor(1, null, null));

        if (resumed) {
            if (gameId != null && clientUserId != null) {
                refreshFromServer(true, true);
            } else {
                confirmExit();
            }
        } else {
            resumed = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Reports finished events to the server whenever the screen stops being visible.
     */
    @Override
    public void onStop() {
        super.onStop();

        sendPendingRemoval((MoneyRaceApi.ApiCallback) null);
    }

    /**
     * Stops the regeneration timer, releases the anjlab processor and clears the pending game that
     * applyGameState registered globally.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons();

        // passiveIncomeTimer is created in resetGameState inside the posted setup. Destroying the
        // activity before that runs finds it null.
        if (passiveIncomeTimer != null) {
            passiveIncomeTimer.stop();
        }
        if (billingProcessor != null) {
            billingProcessor.release();
        }

        GlobalState.setPendingGame(null, null);
    }

    @Override
    public void onPause() {
        super.onPause();

        GlobalState.gameInForeground = false;
    }

    /**
     * Back goes through handleBack so the menu and panel close before the screen is left.
     */
    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * Before API level 5 there is no onBackPressed, so the back key is caught here on those
     * versions; the key still goes on to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (android.os.Build.VERSION.SDK_INT < 5 &&
                keyCode == KeyEvent.KEYCODE_BACK &&
                event.getRepeatCount() == 0) {
            handleBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Closes the open menu first, then a dismissable panel; a panel that cannot be dismissed, or
     * no panel at all, leads to confirmExit.
     */
    public void handleBack() {
        if (menuLayer.isOpened()) {
            hideMenu();
        } else if (actionPanel.isShowing()) {
            if (actionPanel.isDismissable()) {
                actionPanel.hide();
            } else {
                confirmExit();
            }
        } else {
            confirmExit();
        }
    }

    @Override
    public void onBillingInitialized() {
        AppUtils.logDebug("IBillingHandler onBillingInitialized()");
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        AppUtils.logDebug("IBillingHandler onProductPurchased() " + productId);
    }

    /**
     * Only a successful update with purchases is handled; each product id of each purchase becomes
     * one server submission, so a purchase carrying two products is reported twice with the same
     * Purchase.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                for (String productId : purchase.getProducts()) {
                    submitAction(purchaseHelper.createRecord(productId, purchase), purchase);
                }
            }
        }
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        AppUtils.logDebug("IBillingHandler onBillingError()");
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    // A response to a call made to PurchasingService.getUserData
    @Override
    public void onUserDataResponse(final UserDataResponse response) {
    }

    // A response to a call made to PurchasingService.getProductData
    @Override
    public void onProductDataResponse(final ProductDataResponse response) {
    }

    // A response to a call made to PurchasingService.getPurchaseUpdates
    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        // Every status falls into the default branch, so no purchase updates are applied.
        PurchaseUpdatesResponse.RequestStatus requestStatus = response.getRequestStatus();
        switch (requestStatus) {
            default:
                return;
        }
    }

    // A response to a call made to PurchasingService.purchase
    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        response.getUserData().getUserId();

        // A successful Amazon purchase is only logged by its SKU; nothing is granted here.
        PurchaseResponse.RequestStatus requestStatus = response.getRequestStatus();
        switch (requestStatus) {

            case SUCCESSFUL:
                // get information about the SKU being purchased
                Receipt receipt = response.getReceipt();
                AppUtils.logDebug("Amazon purchase " + receipt.getSku());
                break;
            default:
                break;
        }
    }

    /**
     * Sets every per-game value back to its starting point and redraws the HUD with zeros; it
     * touches views, so it runs inside the posted setup. A new regeneration timer wired to
     * collectPassiveSpin is made on each call.
     */
    public void resetGameState() {
        averageLevel = 0;
        roundsPlayed = 0;
        turnsPlayed = 0;
        pendingActionType = -1;
        pendingItem = null;
        downpaymentLoans = new ArrayList<>();
        paydayPending = false;
        capitalDelta = 0;
        debtDelta = 0;
        paydayRounds = 0;
        targetSector = 0;

        spinning = false;
        spinNeedsSecondStep = true;
        // Spinning stays disabled until finishResponse finds a spin action on the local player's
        // turn.
        setSpinEnabled(false);

        // A null account shows 0 / 0 in the spins counter.
        updateSpinsText(null, 0, false);
        updateMoneyText(0, false, false);
        updateCashFlowText(0, false, false);
        updatePassiveIncome(0, false);
        spinRequested = false;
        incomeMismatch = false;
        achievementPending = false;
        bonusGranted = false;
        tradePending = false;
        finalWarning = false;
        marketEventPending = false;
        pendingValues = new ArrayList<>();
        eventQueue = new ArrayList<>();
        seenEventIds = new LinkedHashSet<>();
        lastDialogId = -1;
        lastEventId = "";

        passiveIncomeTimer = new CountdownTimer(new CountdownTimer.TimerListener() {
            @Override public void onTimerFinished() {
                collectPassiveSpin();
            }
            @Override public void onTick(long msUntilFinished) {
            }
        });
    }

    /**
     * The shield is shown with the menu so any tap outside closes it; the open checks keep
     * repeated calls from re-running the animation.
     */
    private void showMenu() {
        if (!menuLayer.isOpened()) {
            menuShield.setVisibility(View.VISIBLE);
            menuLayer.openLayer(true);
        }
    }

    private void hideMenu() {
        if (menuLayer.isOpened()) {
            menuShield.setVisibility(View.GONE);
            menuLayer.closeLayer(true);
        }
    }

    /**
     * Applies a server response with tips, and so the delayed finishResponse step, always on.
     */
    private void processGameResponse(String responseString) {
        applyGameState(responseString, true);
    }

    /**
     * Parses a full game response into this activity's fields, replacing players, bot market and
     * events, then decides which end-of-game, bankruptcy, market or payday flags apply. Values
     * from before the update are captured first so the payday card can show differences. When
     * showTips is true, finishResponse runs 75 ms later to show dialogs and refresh the HUD;
     * otherwise the caller processes events itself.
     */
    private void applyGameState(String responseString, Boolean showTips) {
        // Captured before firstLoad is cleared at the end, so the delayed step still knows whether
        // this was the first response.
        Boolean wasFirstLoad = firstLoad;
        long originalTotalCapital = 0;
        Boolean openStartScreen = false;
        Boolean checkedTutorials = true;
        Boolean isSpin = false;
        JSONObject json;
        try {
            json = new JSONObject(responseString);
        } catch (Exception e) {
            e.printStackTrace();
            json = null;
        }
        // A body that is not JSON is treated as a lost session and sends the user to login.
        if (json == null) {
            AppUtils.redirectToLoginNotLoggedIn(this);
        } else {
            long originalCreditCardsDebt = 0;
            int responseCode = -1;
            try {
                responseCode = json.getInt("responsecode");
                originalCreditCardsDebt = 0;
                if (responseCode == 104) { // bad request (expired)
                    AppUtils.redirectToLoginNotLoggedIn(this);
                    return;
                }
                int originalPassiveIncome;
                // Before-values come from the current state: total capital and card debt from the
                // local player, and the passive income percentage read back from the HUD text. On
                // the first load they are all zero.
                if (!wasFirstLoad) {
                    GameState currentPlayer = getLocalPlayer();
                    originalTotalCapital = currentPlayer.getCapitalSummary().get("total_capital");
                    originalPassiveIncome = (int) AppUtils.parseLongOrZero(passiveIncomeText.getText().toString());
                    originalCreditCardsDebt = currentPlayer.creditCardsDebt;
                } else {
                    originalTotalCapital = 0;
                    originalCreditCardsDebt = 0;
                    originalPassiveIncome = 0;
                }
                // These fields are required; a missing one throws, the catch below skips
                // everything after it, and hasPendingResponse and firstLoad are left unchanged.
                gameTime = json.getLong("time");
                gameId = json.getString("_id");
                gameType = json.getInt("type");
                gameState = json.getInt("state");
                averageLevel = json.getInt("average_level");
                isFinished = json.getBoolean("is_finished");
                howManyPlayers = json.getInt("how_many_players");
                whoseTurn = json.getInt("whose_turn");
                turnExpireTime = json.getLong("turn_expire_time");
                roundsPlayed = json.getInt("rounds");
                turnsPlayed = json.getInt("turns");
                // open_start_layer is optional and defaults to false.
                if (json.has("open_start_layer")) {
                    openStartScreen = json.getBoolean("open_start_layer");
                }

                JSONObject updatedStocks = null;
                if (json.has("last_updated_stocks") && !json.isNull("last_updated_stocks")) {
                    updatedStocks = json.getJSONObject("last_updated_stocks");
                }
                JSONObject conf = null;
                if (json.has("conf")) {
                    conf = json.getJSONObject("conf");
                }

                // Storage is scoped to this game before anything reads per-game values such as the
                // winning flag or the tutorial step.
                gameStorage.useScope(gameId, this);
                GameEventNotifier.cancelNotification(this, GameEventNotifier.notificationIdFor(0, gameId, gameStorage));

                // apply settings
                if (conf != null) {
                    // conf, when present, updates the payday cycle before the HUD uses it.
                    applySettings(conf);
                }

                // apply updated stocks
                if (updatedStocks != null) {
                    // Newer stock updates are merged into the cached list that feeds the ticker
                    // headlines.
                    mergeStocks(updatedStocks);
                }

                if (players.size() > 0) {
                    this.getLocalAccount().getPlayerId();
                }
                // Players are replaced wholesale, so any GameState reference held from before
                // this call is stale afterwards.
                players.clear();
                JSONArray playersArray = json.getJSONArray("players");
                for (int i = 0; i < playersArray.length(); i++) {
                    GameState player = new GameState(playersArray.getJSONObject(i).toString(), gameTime);
                    // The client entry sets clientUserId and decides on ads: hidden when the
                    // user's ads are disabled, otherwise one attempt per activity through
                    // allowAds.
                    if (player.isClient) {
                        clientUserId = player.user.getPlayerId();
                        if (!AppUtils.isAdsEnabled(player.user.getAdsEnabled())) {
                            Appodeal.hide(ActivityGame.this, 64);
                        } else if (allowAds) {
                            showAds();
                        }
                    }
                    players.add(player);
                }

                // Bot market and events are rebuilt from scratch; a missing key leaves them empty.
                botMarket.clear();
                if (json.has("bot_market")) {
                    JSONArray marketArray = json.getJSONArray("bot_market");
                    for (int i = 0; i < marketArray.length(); i++) {
                        GameItem stockItem = new GameItem(marketArray.getJSONObject(i).toString());
                        botMarket.add(stockItem);
                    }
                }

                events.clear();
                if (json.has("events")) {
                    JSONArray eventsArray = json.getJSONArray("events");
                    for (int i = 0; i < eventsArray.length(); i++) {
                        GameEvent event = new GameEvent(eventsArray.getJSONObject(i).toString());
                        events.add(event);
                    }
                }

                // Registers this game and a fresh GameActions globally for each response.
                GlobalState.setPendingGame(gameId, new GameActions());
                // The whole response is parsed a second time into a LevelSummary, and the level
                // start is dispatched for every applied response, not just the first.
                levelSummary = new Gson().fromJson(responseString, LevelSummary.class);
                actionDispatcher.dispatchLevelStart(levelSummary);

                // For a finished game, the earliest finisher with a win decides the outcome. A
                // local one sees the checkout dialog, with selling allowed in gameType 1 at
                // state 3 or when a 506 event exists. With no such player, or a remote one at
                // state 3, a local active player gets the final warning.
                if (isFinished) {
                    Boolean canResign = false;
                    GameState winner = findWinner();
                    if (winner != null) {
                        if (winner.isClient) {
                            Boolean canSell = null;
                            if (gameType == 1) {
                                if (gameState == 3) {
                                    canSell = true;
                                } else if (GameEvent.hasEventOfType(events, 506)) {
                                    canSell = true;
                                }
                            }
                            queueDialogEntry(14, canSell, null, false, true, "j");
                        } else {
                            if (gameState == 3) {
                                canResign = true;
                            } else {
                                queueDialogEntry(14, null, null, false, true, "i");
                            }
                        }
                    } else {
                        canResign = true;
                    }

                    if (canResign) {
                        // Only finished players without a win count as losers here; finalWarning
                        // is set only if the local player is one of them.
                        ArrayList<GameState> losers = getLosers();
                        for (int i = 0; i < losers.size(); i++) {
                            if (losers.get(i).isClient) {
                                finalWarning = true;
                                break;
                            }
                        }
                    }
                } else {
                    // A player still in the game, or any player once the bonus was granted, only
                    // matters when the bankrupt local player holds the turn with tips on, which
                    // raises tradePending. A finished local player raises the achievement for a
                    // win, unless the winning card was already shown, or the final warning for a
                    // loss.
                    for (int i = 0; i < players.size(); i++) {
                        GameState player = players.get(i);
                        if (player.gameOverTime == 0 || bonusGranted) {
                            if (showTips && player.isClient && isMyTurn()) {
                                if (player.isBankrupt) {
                                    tradePending = true;
                                }
                            }
                        } else {
                            if (player.isClient) {
                                if (player.isWinner) {
                                    if (firstLoad) {
                                        // Storage is read only on the first load; later responses
                                        // keep bonusGranted as the session left it.
                                        bonusGranted = gameStorage.isWinningShown();
                                    }
                                    if (!bonusGranted) {
                                        achievementPending = true;
                                    }
                                } else {
                                    finalWarning = true;
                                }
                            }
                        }
                    }
                    // After the winning card the finish button stays visible; on the first load
                    // the HUD is refreshed with animation a second later.
                    if (bonusGranted) {
                        if (finishButton.getVisibility() != View.VISIBLE) {
                            finishButton.setVisibility(View.VISIBLE);
                        }
                        if (wasFirstLoad) {
                            new Handler().postDelayed(new Runnable() {public void run() {
                                refreshHud(true, "bonus");
                            }}, 1000);
                        }
                    }
                    // Response code 131 marks a pending market event for this turn.
                    if (responseCode == 131) {
                        marketEventPending = true;
                    }

                    if (json.has("turn_action")) {
                        JSONObject turnAction = json.getJSONObject("turn_action");
                        // A payday compares the new passive income percentage with the one the HUD
                        // showed before; if the HUD showed 30 and the new figure is 35,
                        // incomeMismatch is set and the payday card waits 1000 ms instead of 100.
                        if (turnAction.has("is_payday") && turnAction.getBoolean("is_payday")) {
                            paydayPending = true;
                            Map<String, Long> expenses = getLocalPlayer().getIncomeSummary();
                            long totalExpenses = expenses.get("total_expenses").longValue();
                            if (AppUtils.percentage(expenses.get("passive_income").longValue(), totalExpenses) != originalPassiveIncome) {
                                incomeMismatch = true;
                            } else {
                                incomeMismatch = false;
                            }
                        } else {
                            paydayPending = false;
                            incomeMismatch = false;
                        }
                        // Only a turn action with an item leads to a spin: isSpin lets
                        // finishResponse enable the wheel for this action type.
                        if (turnAction.has("item")) {
                            pendingActionType = turnAction.getInt("type");
                            pendingItem = new GameItem(turnAction.getJSONObject("item").toString());
                            isSpin = true;
                        }
                        // Loans are replaced only when a turn action is present; a response
                        // without one keeps the previous list.
                        downpaymentLoans.clear();
                        if (turnAction.has("downpayment_loans")) {
                            JSONArray downpaymentLoansArray = turnAction.getJSONArray("downpayment_loans");
                            for (int i = 0; i < downpaymentLoansArray.length(); i++) {
                                downpaymentLoans.add(downpaymentLoansArray.getJSONObject(i).toString());
                            }
                        }
                    }
                }
                // Reached only when every step above succeeded.
                hasPendingResponse = true;
                firstLoad = false;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // passive income providing
            try {
                // Spin regeneration: below the maximum, the timer is set to the time left until
                // the next spin and started if idle; at the maximum it is stopped. Unlimited-spin
                // accounts are left alone, and a missing local player throws and is caught below.
                UserStore localAccount = getLocalAccount();
                if (!localAccount.hasUnlimitedSpins()) {
                    if (localAccount.spins < localAccount.spinsMax) {
                        long expires = localAccount.nextSpinTime - gameTime;
                        passiveIncomeTimer.setRemaining(expires);
                        if (passiveIncomeTimer.isStopped()) {
                            passiveIncomeTimer.start(localAccount.spinGen);
                        }
                    } else if (!passiveIncomeTimer.isStopped()) {
                        passiveIncomeTimer.stop();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // finishResponse runs 75 ms later with final copies of the locals, which the runnable
            // requires. Without tips it never runs, so callers such as refreshFromServer process
            // events themselves.
            if (showTips) {
                final Boolean finalOpenStartScreen = openStartScreen;
                final Boolean finalIsSpin = isSpin;
                final Boolean finalCheckedTutorials = checkedTutorials;
                final int finalResponseCode = responseCode;
                final long finalTotalCapital = originalTotalCapital;
                final long finalOriginalCreditCardsDebt = originalCreditCardsDebt;
                final Boolean finalWasFirstLoad = wasFirstLoad;
                new Handler().postDelayed(new Runnable() {public void run() {
                    finishResponse(finalOpenStartScreen,
                            finalCheckedTutorials,
                            finalResponseCode,
                            finalIsSpin,
                            finalWasFirstLoad,
                            finalTotalCapital,
                            finalOriginalCreditCardsDebt);
                }}, 75);
            }
        }
    }

    /**
     * Second half of applying a response: restarts the dialog queue, queues start-screen and
     * code-driven cards, enables the spin button when nothing blocks it, picks at most one turn
     * card, checks spins and redraws the HUD and top bar.
     */
    private void finishResponse(Boolean openStartScreen,
                                Boolean checkedTutorials,
                                int responseCode,
                                Boolean isSpin,
                                Boolean wasFirstLoad,
                                long originalTotalCapital,
                                long originalCreditCardsDebt) {

        // Dialogs queued while the panel was busy or the queue was not started are resumed first.
        if (actionPanel.isFree() && dialogQueue.size() > 0) {
            scheduleNextDialog();
        }

        // After five turns the menu tip is offered.
        if (turnsPlayed > 5) {
            showTutorialTip("tutorial_game_tip_menu_options");
        }

        // A start screen the server asks for opens only if the local player has not sent an action
        // yet; it also turns off the HUD's first animation below.
        if (openStartScreen && getLocalPlayer().actionsSent <= 0) {
            queueDialog(8, true, "h");
            checkedTutorials = false;
        }

        // Response code 164 puts the debt info card at the front of the queue.
        if (responseCode == 164) {
            queueDialog(21, false, true, "g");
        }

        // Waiting states 1 and 5 add a ticker line whose id is the state number.
        if (gameState == 1 || gameState == 5) {
            newsTicker.addText(getString(R.string.event_waiting_other_players_to_join),
                    String.valueOf(gameState), true);
        }

        // check if it's my turn and need to spin
        if (isMyTurn() && isSpin && !spinRequested && !achievementPending && !tradePending && !finalWarning && !marketEventPending) {
            // Spinning needs the local turn, a turn action with an item, no spin request in
            // flight, and none of the four blocking flags.
            setSpinEnabled(true);
        }

        // open action panel dialogs
        if (tradePending) {
            // Trade comes first, then the market event, then payday; only one of these is queued
            // per response, each only when the panel is free, and onPanelClosed repeats the same
            // choice later.
            if (actionPanel.isFree()) {
                queueDialog(15, null, "f");
            }
        } else if (marketEventPending) {
            if (actionPanel.isFree()) {
                queueDialog(1, null, true, "e");
            }
        } else if (isPaydayDue()) {
            // The server's available money is kept in paydayData, and the local copy is lowered by
            // the player's balance, so the HUD refresh below shows the lowered figure while the
            // payday card's listener has the full one.
            GameState player = getLocalPlayer();
            long paydayAmount = player.getBalance();

            paydayData.getData().put("ACTUAL_CLIENT_PLAYER_AVAILABLE_MONEY", player.availableMoney);
            player.availableMoney -= paydayAmount;

            if (!wasFirstLoad) {
                // capitalDelta is capital lost and debtDelta is debt gained: capital going from
                // 5000 to 4200 gives 800, and card debt going from 100 to 300 gives 200. A first
                // load has no before-values, so both are zero.
                capitalDelta = originalTotalCapital - player.getCapitalSummary().get("total_capital");
                debtDelta = player.creditCardsDebt - originalCreditCardsDebt;
            } else {
                capitalDelta = 0;
                debtDelta = 0;
            }

            if (actionPanel.isFree() && !tradePending) {
                // The payday card is delayed 1000 ms when the passive income changed and 100 ms
                // otherwise.
                queueDialogDelayed(9, incomeMismatch ? 1000 : 100);
            }
        }

        // check now if player has 0 spins
        UserStore account = getLocalAccount();
        // No spins left opens the no-spins card; otherwise, in gameType 1, a remote player holding
        // the turn with 0 spins (-1 excluded) gets the gift card when the local player has spins
        // to give.
        if (!account.hasUnlimitedSpins() && account.spins <= 0) {
            queueDialog(19, null, "d");
        } else {
            GameState turnPlayer = currentPlayer();
            if (gameType == 1 && !turnPlayer.isClient && turnPlayer.user.spins <= 0
                    && turnPlayer.user.spins != -1
                    && (account.hasUnlimitedSpins() || account.spins > 0)) {
                queueDialog(20, null, "c");
            }
        }

        // On the first load the HUD values appear without either animation; later, the first
        // animation follows checkedTutorials and the second is always on.
        refreshHudValues(wasFirstLoad ? false : checkedTutorials, !wasFirstLoad, "c");

        refreshTopBar();
    }

    /**
     * Compares player ids rather than isClient, against the player at whoseTurn in the current
     * list.
     */
    private Boolean isMyTurn() {
        UserStore account = getLocalAccount();
        GameState currentPlayer = players.get(whoseTurn);
        if (currentPlayer.user.getPlayerId().equals(account.getPlayerId())) {
            return true;
        }
        return false;
    }

    /**
     * Whoever holds the turn; the list must contain index whoseTurn.
     */
    private GameState currentPlayer() {
        return players.get(whoseTurn);
    }

    /**
     * The players who finished without a win.
     */
    private ArrayList<GameState> getLosers() {
        ArrayList<GameState> losers = new ArrayList<>();
        GameState player;
        for (int i = 0; i < players.size(); i++) {
            player = players.get(i);
            if (player.gameOverTime != 0
                    && !player.isWinner) {
                losers.add(player);
            }
        }
        return losers;
    }

    private GameState findWinner() {
        return findEarliestPlayer(true);
    }

    /**
     * Finds the player with the smallest nonzero gameOverTime whose isWinner equals hasWon; 0
     * means still playing. With times 300, 120 and 120 the second player is picked, because only a
     * strictly smaller time replaces the current pick. Returns null when nobody qualifies.
     */
    private GameState findEarliestPlayer(Boolean hasWon) {
        ArrayList<Integer> indices = new ArrayList<Integer>();
        GameState earliestPlayer = null, currentPlayer = null;
        for (int i = 0; i < players.size(); i++) {
            currentPlayer = players.get(i);
            if (currentPlayer.gameOverTime != 0 && currentPlayer.isWinner == hasWon) {
                indices.add(i);
            }
        }
        Integer playerIndex;
        if (indices.size() > 0) {
            long earliestTime = 0;
            for (int i = 0; i < indices.size(); i++) {
                playerIndex = indices.get(i);
                currentPlayer = players.get(playerIndex);
                // earliestTime 0 marks no pick yet, so the first candidate always takes it.
                if (currentPlayer.gameOverTime < earliestTime || earliestTime == 0) {
                    earliestTime = currentPlayer.gameOverTime;
                    earliestPlayer = currentPlayer;
                }
            }
        }
        return earliestPlayer;
    }

    /**
     * First player flagged isClient, or null before any response has filled the list.
     */
    public GameState getLocalPlayer() {
        GameState currentPlayer;
        for (int i = 0; i < players.size(); i++) {
            currentPlayer = players.get(i);
            if (currentPlayer.isClient) {
                return currentPlayer;
            }
        }
        return null;
    }

    /**
     * The local player's account, or null with no client player; many callers dereference it
     * directly, so they need a loaded game.
     */
    public UserStore getLocalAccount() {
        for (int i = 0; i < players.size(); i++) {
            GameState currentPlayer = players.get(i);
            if (currentPlayer.isClient) {
                return currentPlayer.user;
            }
        }
        return null;
    }

    /**
     * Shows the turn holder's picture and the title text. The picture reloads only when the view's
     * tag differs from the turn holder's id, with the placeholder standing in for nopic. In
     * gameType 0 the title is the local account's name, set once and marked by a tag; other types
     * show waiting text in states 1 and 5, else whose turn it is.
     */
    private void refreshTopBar() {
        TextView nameText = (TextView) findViewById(R.id.tv_top_bar_user_name);
        GameState player = currentPlayer();
        if (profileImage.getTag() == null || !profileImage.getTag().equals(player.user.getPlayerId())) {
            String picUrl = player.getProfilePicUrl();
            if (!picUrl.equals("nopic")) {
                ImageDisplay.getInstance().displayWithOptions(picUrl, profileImage);
            } else {
                profileImage.setImageResource(R.drawable.profile_pic_placeholder);
            }
            profileImage.setTag(player.user.getPlayerId());
        }
        if (gameType == 0) {
            if (nameText.getTag() == null) {
                UserStore account = getLocalAccount();
                nameText.setText(account.name);
                if (account.isPremium()) {
                    premiumBadge.setVisibility(View.VISIBLE);
                } else {
                    premiumBadge.setVisibility(View.GONE);
                }
                nameText.setTag(1);
            }
        } else {
            if (gameState == 1 ||
                    gameState == 5) {
                nameText.setText(getString(R.string.waiting_for_players));
                premiumBadge.setVisibility(View.GONE);
            } else {
                if (player.isClient) {
                    nameText.setText(getString(R.string.event_its_your_turn));
                } else {
                    nameText.setText(getString(R.string.players_turn, player.user.name));
                }
                if (player.user.isPremium()) {
                    premiumBadge.setVisibility(View.VISIBLE);
                } else {
                    premiumBadge.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Public entry that always passes true for the second group of animations.
     */
    public void refreshHud(Boolean animateHud, String caller) {
        refreshHudValues(animateHud, true, caller);
    }

    /**
     * Redraws spins, money, cash flow (income minus expenses) and the passive income percentage,
     * then handles pending events and the payday indicator. animateFirst animates spins, money and
     * cash flow; animateSecond forces the money and cash flow animation when animateFirst is on,
     * and animates the passive bar. It does nothing before a local player exists.
     */
    private void refreshHudValues(Boolean animateFirst, Boolean animateSecond, String caller) {
        GameState playerState = this.getLocalPlayer();
        if (playerState == null) {
            return;
        }
        Map<String, Long> playerExpenses = playerState.getIncomeSummary();
        long totalIncome = playerExpenses.get("total_income").longValue();
        long totalExpenses = playerExpenses.get("total_expenses").longValue();
        int originalPassiveRate = Math.round(playerExpenses.get("passive_income").longValue());

        updateSpinsText(playerState.user, 0, animateFirst);
        updateMoneyText(playerState.availableMoney, animateFirst, animateSecond);
        updateCashFlowText(AppUtils.subtract(totalIncome, totalExpenses), animateFirst, animateSecond);
        updatePassiveIncome(AppUtils.percentage(originalPassiveRate, totalExpenses), animateSecond);
        processPlayerEvents();
        updateWheelOpacity();
    }

    /**
     * gameType 0 measures progress with a cycle of local-player-index + turnsPerPayday *
     * playerCount turns. gameType 1 uses the turn number from getTurnNumber with a cycle of
     * turnsPerPayday. Any other type shows a fully opaque wheel.
     */
    private void updateWheelOpacity() {
        // display the progress towards the next payday as the mini wheel's opacity
        int turnsRemaining;
        // Example for gameType 0: local index 1, turnsPerPayday 1 and 3 players give a cycle of 4;
        // at turnsPlayed 5 the next turn is 6, the next multiple of 4 is 8, so 2 turns remain and
        // progress is 100 * (4 - 2) / 4 = 50.
        if (gameType == 0) {
            int myIndex = 0;
            for (int i = 0; i < players.size(); i++) {
                if (players.get(i).isClient) {
                    myIndex = i;
                    break;
                }
            }
            int targetDistance = myIndex + (turnsPerPayday * players.size());
            turnsRemaining = (int) Math.ceil((turnsPlayed + 1) * 1d / targetDistance) * targetDistance - (turnsPlayed + 1);
            turnsRemaining = (100 * (targetDistance - turnsRemaining)) / targetDistance;
        } else if (gameType == 1) {
            // Example for gameType 1: turns 7 with 2 players gives turn number 3, so the next turn
            // is 4; with turnsPerPayday 3 the next multiple is 6, 2 turns remain and progress is
            // 100 * 1 / 3 = 33.
            int targetTurn = getTurnNumber(gameState, players, roundsPlayed, turnsPlayed, multiTurns) + 1;
            int targetDistance = turnsPerPayday;
            turnsRemaining = (int) Math.ceil(targetTurn * 1d / targetDistance) * targetDistance - (targetTurn);
            turnsRemaining = (100 * (targetDistance - turnsRemaining)) / targetDistance;
        } else {
            turnsRemaining = 100;
        }
        // Progress maps onto alpha 0 to 255: 50 gives 127 and 33 gives 84.
        int alpha = (int) (255 * (double) turnsRemaining / 100);
        miniWheel.setAlpha(alpha);
    }

    /**
     * Shows spins / max, or the infinity symbol for unlimited spins. targetValue is added to the
     * shown count only, so callers can display a change before updating the model: 2 spins, max 5
     * and targetValue 1 show 3 / 5.
     */
    private void updateSpinsText(UserStore account, int targetValue, Boolean animated) {
        if (account == null) {
            spinsText.setText("0 / 0");
        } else if (account.hasUnlimitedSpins()) {
            spinsText.setText(AppUtils.getInfinitySymbol());
        } else {
            int spinsValue = account.spins;
            String metric = " / " + account.spinsMax;
            if (targetValue != 0) {
                spinsValue += targetValue;
            }
            if (animated) {
                new TextAnimator().animateNumber(spinsText, spinsValue, metric, true, getResources().getColor(R.color.white), 500, new int[]{150, 200}, false);
            } else {
                spinsText.setText(spinsValue + metric);
            }
        }
    }

    /**
     * Animates to the value or sets it formatted; forceAnimate is handed to TextAnimator.
     */
    private void updateMoneyText(long targetValue, Boolean animated, Boolean forceAnimate) {
        if (animated) {
            new TextAnimator().animateNumber(moneyText, targetValue, true, getResources().getColor(R.color.white), 500, forceAnimate);
        } else {
            moneyText.setText(AppUtils.formatNumber(targetValue));
        }
    }

    private void updateCashFlowText(long targetValue, Boolean animated, Boolean forceAnimate) {
        if (animated) {
            new TextAnimator().animateNumber(cashFlowText, targetValue, true, getResources().getColor(R.color.white), 500, forceAnimate);
        } else {
            cashFlowText.setText(AppUtils.formatNumber(targetValue));
        }
    }

    /**
     * The text shows the percentage as given, while the bar uses it clamped to 0 to 100. Any
     * positive value offers the passive income tooltip. The bar's end listener is where the
     * achievement and final warning flags become cards.
     */
    private void updatePassiveIncome(int targetValue, Boolean animated) {
        int percentage = 100;
        if (targetValue <= 100) {
            percentage = targetValue;
        }
        if (percentage < 0) {
            percentage = 0;
        }

        if (percentage > 0) {
            showTutorialTip("tutorial_game_tooltip_passive_income");
        }

        new TextAnimator().animateNumber(passiveIncomeText, targetValue, "%", false, getResources().getColor(R.color.background_darkblue), 500, animated);

        // grab the progress bar
        ImageView barBgImage = (ImageView) findViewById(R.id.iv_passive_income_bar_bg);
        final ImageView barImage = (ImageView) findViewById(R.id.iv_passive_income_bar);
        // Bar width is that percentage of the background width, with 1% drawn as 2%: a 400 px
        // background at 45% gives 180 px, and at 1% gives 8 px.
        int width = (percentage == 1 ? 2 : percentage) * barBgImage.getMeasuredWidth() / 100;
        // The sound follows the direction of change against the bar's current width: growing plays
        // jump, shrinking plays pop, equal plays nothing.
        if (animated) {
            int originalWidth = barImage.getMeasuredWidth();
            String soundEffect = null;
            if (width > originalWidth) {
                soundEffect = "jump.mp3";
            } else if (width < originalWidth) {
                soundEffect = "pop2.mp3";
            }
            if (AppUtils.isNotEmptyText(soundEffect)) {
                SoundPlayer.playSound(soundEffect);
            }
        }
        WidthAnimation barProgressAnimation = new WidthAnimation(barImage, width);
        barProgressAnimation.setDuration(500);
        final int finalTargetValue = percentage;
        barProgressAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // A full bar swaps to the full image. The achievement card takes precedence over
                // the final warning, and each flag is cleared before its card is queued 400 ms
                // later, so a second animation end does not queue it again.
                if (finalTargetValue >= 100) {
                    barImage.setImageResource(R.drawable.passive_income_bar_full);
                }
                if (achievementPending) {
                    achievementPending = false;
                    // Marking the win as shown, in the session and in storage, is what stops later
                    // loads from raising the achievement again.
                    bonusGranted = true;
                    gameStorage.markWinningShownFlag();
                    new Handler().postDelayed(new Runnable() {public void run() {
                        SoundPlayer.playSound("achievement.mp3");
                        queueDialog(13, null, "a");
                    }}, 400);
                } else if (finalWarning) {
                    finalWarning = false;
                    new Handler().postDelayed(new Runnable() {public void run() {
                        queueDialog(16, null, "b");
                    }}, 400);
                }
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // Below 100 the progress image is set as the animation starts, replacing an
                // earlier full image.
                if (finalTargetValue < 100) {
                    barImage.setImageResource(R.drawable.passive_income_bar_progress);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        barImage.startAnimation(barProgressAnimation);
    }

    /**
     * Shows each event the local player still has pending, has not finished and has not seen
     * recently: ones relevant to the player become event cards, the rest go to the ticker. If the
     * ticker has run out, a stock headline is added. It needs a local player.
     */
    private void processPlayerEvents() {
        GameState player = getLocalPlayer();

        for (int i = 0; i < events.size(); i++) {
            GameEvent gameEvent = events.get(i);
            if (player.hasPendingEvent(gameEvent.getId())
                    && !player.finishedEvents.contains(gameEvent.getId())
                    && !seenEventIds.contains(gameEvent.getId())) {
                if (gameEvent.isRelevantTo(player)) {
                    handleSpecialEvent(gameEvent);
                } else {
                    handleEvent(gameEvent);
                }
            }
        }

        if (newsTicker.isEnded()) {
            showStockNews();
        }
    }

    /**
     * Turns an event into ticker text; an event with no text is marked done and seen at once.
     * While a panel is showing, a blank entry is added and the ticker paused before the event's
     * text.
     */
    private void handleEvent(GameEvent gameEvent) {
        try {
            String eventMessage = GameEvent.getEventText(this, gameEvent, players, botMarket);
            if (AppUtils.isNotEmptyText(eventMessage)) {
                if (actionPanel.isShowing()) {
                    newsTicker.addText("", "", false);
                    newsTicker.pause();
                }

                Boolean hideScroller = gameEvent.isBreaking();

                newsTicker.addText(eventMessage, gameEvent.getId(), hideScroller);
            } else {
                getLocalPlayer().markEventDone(gameEvent.getId());
                markEventSeen(gameEvent.getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bounded to 20 ids: the set keeps insertion order, so its first element is the oldest and is
     * evicted when a 21st arrives. Adding an id already present keeps its old position.
     */
    private void markEventSeen(String gameEventId) {
        seenEventIds.add(gameEventId);
        // remember only the last 20 events
        if (seenEventIds.size() > 20) {
            seenEventIds.remove(seenEventIds.iterator().next());
        }
    }

    /**
     * Only types 501, 511 and 513 become cards; any other relevant event is not marked done here
     * and stays pending.
     */
    private void handleSpecialEvent(GameEvent gameEvent) {
        switch (gameEvent.getType()) {
            case 501:
                enqueueEvent(gameEvent);
                break;
            case 511:
                enqueueEvent(gameEvent);
                break;
            case 513:
                enqueueEvent(gameEvent);
                break;
            default:
                break;
        }
    }

    /**
     * Skips an event already queued or currently on screen, and shows it at once when the panel is
     * free.
     */
    private void enqueueEvent(GameEvent gameEvent) {
        for (int i = 0; i < eventQueue.size(); i++) {
            GameEvent queuedEvent = eventQueue.get(i);
            if (queuedEvent.getId().equals(gameEvent.getId())) {
                return;
            }
        }
        // lastEventId covers the card already on screen, which has left the queue.
        if (lastEventId.equals(gameEvent.getId())) {
            return;
        }
        eventQueue.add(gameEvent);
        if (actionPanel.isFree()) {
            showNextQueuedEvent();
        }
    }

    /**
     * Takes the oldest queued event and remembers its id as on screen. A 501 sent by the local
     * player shows the offer-accepted card; other 501s and 511s show the offer card, and 513 shows
     * a notice.
     */
    private void showNextQueuedEvent() {
        if (eventQueue.size() > 0) {
            GameEvent gameEvent = eventQueue.remove(0);
            int eventCode = gameEvent.getType();
            lastEventId = gameEvent.getId();
            switch (eventCode) {
                case 501:
                case 511:
                    if (eventCode == 501 && gameEvent.isSentBy(getLocalPlayer())) {
                        showOfferAcceptedDialog(gameEvent);
                        break;
                    }
                    showCardEventDialog(gameEvent);
                    break;
                case 513:
                    showSellEventDialog(gameEvent);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Queues at the back and starts the queue.
     */
    private void queueDialog(int actionType, Boolean active, String caller) {
        queueDialog(actionType, active, false, caller);
    }

    private void queueDialog(int actionType, Boolean active, Boolean addToFront, String caller) {
        queueDialogEntry(actionType, active, null, true, addToFront, caller);
    }

    /**
     * Adds a dialog to the queue and starts it when the panel is idle. Types 15, 14, 9, 1 and 20
     * are exclusive: one is not added while another is on screen or queued.
     */
    private void queueDialogEntry(int actionType, Boolean active, Object payload, Boolean startQueue, Boolean addToFront, String caller) {
        Boolean insertOk = true;
        if (actionType == 15
                || actionType == 14
                || actionType == 9
                || actionType == 1
                || actionType == 20) {
            // skip if the last dialog was an exceptional dialog
            if (lastDialogId == 15
                    || lastDialogId == 14
                    || lastDialogId == 9
                    || lastDialogId == 1
                    || lastDialogId == 20) {
                insertOk = false;
            } else {
                // skip if exceptional dialog queued
                int dialogId;
                for (int i = 0; i < dialogQueue.size(); i++) {
                    dialogId = dialogQueue.get(i).getType();
                    if (dialogId == 15
                            || dialogId == 14
                            || dialogId == 9
                            || dialogId == 1
                            || dialogId == 20) {
                        insertOk = false;
                        break;
                    }
                }
            }
        }
        // A tutorial tied to this type is requested before the dialog is added and may put a
        // tutorial card at the front; flag and payload are set only when given.
        if (insertOk) {
            showTutorialForId(actionType);

            DialogAction queuedDialog = new DialogAction(actionType);
            if (active != null) {
                queuedDialog.setFlag(active);
            }
            if (payload != null) {
                queuedDialog.setPayload(payload);
            }
            if (addToFront) {
                dialogQueue.add(0, queuedDialog);
            } else {
                dialogQueue.add(queuedDialog);
            }
        } else if (!startQueue || dialogQueue.size() <= 0
                || dialogQueue.get(0).getType() != actionType && dialogQueue.get(0).getType() != 40
                && TutorialText.tutorialKeyForStep(actionType) == null) {
            // A rejected dialog ends here unless the queue should start, is not empty, and its
            // head is the same type or a tutorial card, or the type has a tutorial; && binds
            // tighter than ||, so those three tests apply only after the first two pass.
            return;
        }
        // start dialog or continue tutorial
        if (startQueue && actionPanel.isFree() && !actionPanel.isShowing()) {
            // Started only when asked, with the panel free and not showing, so a card on screen is
            // never replaced.
            scheduleNextDialog();
        }
    }

    /**
     * Waits three seconds while the passive income tooltip, which lasts five seconds, is showing
     * before the next dialog.
     */
    private void scheduleNextDialog() {
        if (isTutorialShown("tutorial_game_tooltip_passive_income")) {
            new Handler().postDelayed(new Runnable() {public void run() {
                showNextDialog();
            }}, 3000);
        } else {
            showNextDialog();
        }
    }

    // Cycle through the queue and show the next dialog
    private void showNextDialog() {
        // Removes the head before showing it and records its type in lastDialogId; types without a
        // case are dropped.
        if (dialogQueue.size() > 0) {
            DialogAction dialog = dialogQueue.remove(0);
            lastDialogId = dialog.getType();
            switch (dialog.getType()) {
                case 0:
                    showCollectCashDialog();
                    break;
                case 1:
                    showDownpaymentDialog();
                    break;
                case 2:
                    showBuyBusinessDialog();
                    break;
                case 3:
                    showSellAssetDialog();
                    break;
                case 4:
                    showLoanDialog();
                    break;
                case 5:
                    showDonationDialog();
                    break;
                case 6:
                    showIncomeStatementDialog();
                    break;
                case 7:
                    showSellStocksDialog(dialog.getFlag());
                    break;
                case 8:
                    showSpinDialog(dialog.getFlag());
                    break;
                case 9:
                    showPaydayDialog();
                    break;
                case 10:
                    showMarketStocksDialog();
                    break;
                case 11:
                    showMarketEventsDialog();
                    break;
                case 12:
                    showBankDialog();
                    break;
                case 13:
                    showCardOfferDialog();
                    break;
                case 14:
                    showCheckoutDialog(dialog.getFlag());
                    break;
                case 15:
                    showEndGameDialog();
                    break;
                case 16:
                    showFinishDialog();
                    break;
                case 17:
                    showCashRequiredDialog();
                    break;
                case 18:
                    showPlayerPickDialog(dialog.getFlag());
                    break;
                case 19:
                    showRepayLoanDialog();
                    break;
                case 20:
                    showStatsDialog();
                    break;
                case 21:
                    showPassiveDialog(dialog.getFlag());
                    break;
                case 40:
                    showTutorialDialog((String) dialog.getPayload());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows the tutorial TutorialText ties to a dialog type, if any.
     */
    private void showTutorialForId(int actionType) {
        String tutorialName = TutorialText.tutorialKeyForStep(actionType);
        if (tutorialName != null) {
            showTutorialTip(tutorialName);
        }
    }

    /**
     * Starts the purchase for the local account; resumed is cleared so the resume after the
     * purchase flow does not refetch.
     */
    public void startPurchase(ItemInfo product) {
        purchaseHelper.purchase(getLocalAccount(), product);
        resumed = false;
    }

    /**
     * Reports a completed Play purchase to the server with its price, order, token, signature and
     * receipt data. Only response code 23 grants the product and consumes the purchase, so a
     * purchase the server does not confirm stays unconsumed; any other code shows an error.
     */
    private void submitAction(final BillingManager.PurchaseRecord purchase, final Purchase googlePurchase) {
        int productId = purchase.item.getId();
        final String sku = purchase.item.getName();
        String platform = context.getString(R.string.platform);
        Double price = purchase.priceMicros;
        String currency = purchase.priceText;
        String orderId = purchase.orderId;
        final String purchaseToken = purchase.purchaseToken;
        String signature = purchase.signature;
        String purchaseData = purchase.originalJson;
        String receiptId = purchase.label;
        MoneyRaceApi.iapPurchase(getLocalAccount().getPlayerId(), productId, sku, platform, price, currency, receiptId, orderId,
                purchaseToken, signature, purchaseData, new MoneyRaceApi.ApiCallback() {
            @Override public void onRequestStarted() {
                progressDialog.show();
            }
            @Override public void onResult(String responseString) {
                progressDialog.dismiss();
                try {
                    if (new JSONObject(responseString).getInt("responsecode") == 23) {
                        grantProduct(purchase.item);
                        purchaseHelper.consume(googlePurchase, new ConsumeResponseListener() {
                            @Override public void onConsumeResponse(BillingResult billingResult, String token) {
                            }
                        }, receiptId);
                    } else {
                        AppUtils.showErrorDialog((Activity) context, context.getString(R.string.iap_not_completed));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Product 812 continues the game through turn action 2; other products grant nothing here.
     */
    private void grantProduct(ItemInfo product) {
        switch (product.getId()) {
            case 812:
                sendTurnAction(2);
                break;
            default:
                break;
        }
    }

    /**
     * Maps a wheel action type to its card: 0 collect cash, 1 sell asset, 2 loan, 3 buy business,
     * 4 donation; any other type opens nothing.
     */
    private void openCardDialog(int actionType) {
        switch (actionType) {
            case 0:
                queueDialog(0, null, "kk");
                break;
            case 1:
                queueDialog(3, null, "jj");
                break;
            case 2:
                queueDialog(4, null, "hh");
                break;
            case 3:
                queueDialog(2, null, "gg");
                break;
            case 4:
                queueDialog(5, null, "ff");
                break;
            default:
                break;
        }
    }

    /**
     * Enabling records the turn it was opened on and shows the spin label; the label dims to 25%
     * when the account has no spins. Once the bonus was granted, the finish button follows the
     * spin button only while passive income covers 100% of expenses, and is disabled otherwise.
     */
    private void setSpinEnabled(Boolean enabled) {
        spinButton.setEnabled(enabled);
        if (enabled) {
            lastTurnOpened = turnsPlayed;
            spinTextView.setVisibility(View.VISIBLE);
        } else {
            spinTextView.setVisibility(View.GONE);
        }
        try {
            UserStore account = getLocalAccount();
            if (!account.hasUnlimitedSpins() && account.spins <= 0) {
                spinTextView.setAlpha(0.25F);
            } else {
                spinTextView.setAlpha(1.0F);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bonusGranted) {
            Map<String, Long> incomeStatement = getLocalPlayer().getIncomeSummary();
            long totalExpenses = incomeStatement.get("total_expenses").longValue();
            if (AppUtils.percentage(incomeStatement.get("passive_income").longValue(), totalExpenses) >= 100) {
                setFinishEnabled(enabled);
            } else {
                setFinishEnabled(false);
            }
        }
    }

    /**
     * Disabled shows the background at alpha 50 of 255.
     */
    private void setFinishEnabled(Boolean enabled) {
        if (enabled) {
            finishButton.getBackground().setAlpha(255);
            finishButton.setEnabled(true);
        } else {
            finishButton.getBackground().setAlpha(50);
            finishButton.setEnabled(false);
        }
    }

    /**
     * A payday is due when the local player holds the turn, a payday is pending for a turn after
     * the last one shown, the game is not finished and no achievement waits. The stored tutorial
     * step, written with turnsPlayed when the payday card opens, must also be below turnsPlayed: a
     * card shown at turn 12 blocks turn 12 even after a reload, and turn 13 passes.
     */
    private Boolean isPaydayDue() {
        Boolean canAct = currentPlayer().user.getPlayerId().equals(getLocalAccount().getPlayerId()) && paydayPending
                && paydayTurns < turnsPlayed && !isFinished && !achievementPending;
        return gameStorage.getTutorialStep() < turnsPlayed ? canAct.booleanValue() : false;
    }

    /**
     * Sends an action with only the finished-event list as parameters.
     */
    private void sendAction(int actionType) {
        sendActionRequest(actionType, new JSONObject());
    }

    /**
     * Adds one regenerated spin when below the maximum: the counter animates to the new value, the
     * model is incremented, and the timer restarts if room remains. The spin button reopens only
     * on the local player's turn if not yet opened this turn, and a client-made breaking event
     * with id spinsgen announces the spin in the ticker.
     */
    private void collectPassiveSpin() {
        GameState player = getLocalPlayer();
        if (!player.user.hasUnlimitedSpins() && player.user.spins < player.user.spinsMax) {
            try {
                SoundPlayer.playSound("pickup.mp3");
                updateSpinsText(player.user, 1, true);
                player.user.spins++;
                if (player.user.spins < player.user.spinsMax) {
                    // setRemaining takes milliseconds, while start keeps spinGen unscaled.
                    passiveIncomeTimer.setRemaining(player.user.spinGen * 1000);
                    passiveIncomeTimer.start(player.user.spinGen);
                }
                if (currentPlayer().user.getPlayerId().equals(player.user.getPlayerId()) && lastTurnOpened < turnsPlayed) {
                    setSpinEnabled(true);
                }
                spinTextView.setAlpha(1.0F);
                try {
                    JSONObject details = new JSONObject();
                    details.put("is_breaking", true);
                    details.put("player_id", player.user.getPlayerId());
                    JSONObject eventJson = new JSONObject();
                    eventJson.put("_id", "spinsgen");
                    eventJson.put("event", 509);
                    eventJson.put("time", 0);
                    eventJson.put("details", details);
                    handleEvent(new GameEvent(eventJson.toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                processPlayerEvents();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Attaches the finished events, drained from the player, to an action request. The response is
     * parked in the panel as a process_game_response item and the panel hidden, so the new state
     * is applied from onPanelClosed after the card closes, not here.
     */
    private void sendActionRequest(int actionType, JSONObject parameters) {
        try {
            parameters.put("player_pending_events_to_remove", getLocalPlayer().drainFinishedEvents());
        } catch (Exception e) {
            e.printStackTrace();
        }
        MoneyRaceApi.playerAction(gameId, getLocalAccount().getPlayerId(), actionType, parameters, new MoneyRaceApi.ApiCallback() {
            @Override public void onRequestStarted() {
                progressDialog.show();
            }
            @Override public void onResult(String responseString) {
                // Clearing the request flag lets the next response enable spinning again.
                spinRequested = false;

                ArrayList<GameServer.ServerRequest> items = new ArrayList<>();
                items.add(RequestFactory.processGameResponse(responseString));
                actionPanel.addResponses(items);

                progressDialog.dismiss();
                actionPanel.hide();
            }
        });
    }

    /**
     * Reports finished events with action 19 only when there are some; any failure, including no
     * local player yet, is caught.
     */
    private void sendPendingRemoval(MoneyRaceApi.ApiCallback callback) {
        try {
            if (getLocalPlayer().finishedEvents.size() > 0) {
                JSONObject parameters = new JSONObject();
                try {
                    parameters.put("player_pending_events_to_remove", getLocalPlayer().drainFinishedEvents());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                MoneyRaceApi.simpleAction(gameId, getLocalAccount().getPlayerId(), 19, parameters, callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Continues the game with a turn action. The panel gets the continue result first and the game
     * response second, and handlePanelItem runs them in that order; a body without a response code
     * skips only the first.
     */
    public void sendTurnAction(int actionType) {
        MoneyRaceApi.continueGame(gameId, getLocalAccount().getPlayerId(), actionType, new MoneyRaceApi.ApiCallback() {
            @Override public void onRequestStarted() {
                progressDialog.show();
            }
            @Override public void onResult(String responseString) {
                ArrayList<GameServer.ServerRequest> items = new ArrayList<GameServer.ServerRequest>();
                try {
                    items.add(RequestFactory.sendContinueRequest(new JSONObject(responseString).getInt("responsecode")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // add the game response
                items.add(RequestFactory.processGameResponse(responseString));
                actionPanel.addResponses(items);

                progressDialog.dismiss();
                actionPanel.hide();
            }
        });
    }

    /**
     * A finished gameType 1 game first sends action 20 when the local player is not the winner at
     * state 0, or is the winner at state 2 or 3. It then leaves unless the response
     * reports 104.
     */
    public void confirmExit() {
        if (gameType == 1 && isFinished) {
            GameState winner = findWinner();
            UserStore localAccount = getLocalAccount();
            if ((gameState == 0 && (winner == null || !winner.user.getPlayerId().equals(localAccount.getPlayerId())))
                    || ((gameState == 3 || gameState == 2) && winner != null && winner.user.getPlayerId().equals(localAccount.getPlayerId()))) {
                MoneyRaceApi.simpleAction(gameId, getLocalAccount().getPlayerId(), 20, null, new MoneyRaceApi.ApiCallback() {
                    @Override public void onRequestStarted() {
                        progressDialog.show();
                        hideMenu();
                    }
                    @Override public void onResult(String responseString) {
                        progressDialog.dismiss();
                        try {
                            if (new JSONObject(responseString).getInt("responsecode") == 104) { // bad request (expired)
                                AppUtils.redirectToLoginNotLoggedIn((Activity) context);
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        exitToDashboard();
                    }
                });
            } else {
                // A finished gameType 1 game that meets neither condition leaves without telling
                // the server.
                exitToDashboard();
            }
        } else {
            exitToDashboard();
        }
    }

    private void exitToDashboard() {
        launchDashboard((Bundle) null);
    }

    /**
     * Reorders an existing dashboard to the front instead of stacking a new one, and finishes this
     * screen.
     */
    private void launchDashboard(Bundle extras) {
        Intent dashboardIntent = new Intent(this, ActivityDashboard.class);
        dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (extras != null) {
            dashboardIntent.putExtras(extras);
        }
        startActivity(dashboardIntent);
        finish();
    }

    /**
     * Collect-cash card. Each card method installs its own button and sliding listeners on the
     * shared panel before showing it; opening pauses the ticker and closing runs onPanelClosed,
     * which continues the queue. Here the secondary button sends action 1 and dismissing sends
     * action 0.
     */
    private void showCollectCashDialog() {
        actionPanel.setListener(new DialogManager.DialogListener() {
            @Override public void onSecondaryAction() {
                sendAction(1);
                SoundPlayer.playSound("coin.mp3");
            }
            @Override public void onDismiss() {
                sendAction(0);
            }
            @Override public void onPrimaryAction() {
            }
            @Override public void onNeutralAction() {
            }
        });
        actionPanel.setSlidingListener(new SlidingLayer.OnInteractListener() {
            @Override public void onOpen() {}
            @Override public void b() {}
            @Override public void onOpened() {
                pauseNewsTicker();
            }
            @Override public void onClosed() {
                onPanelClosed();
            }
            @Override public void c() {}
            @Override public void onClose() {}
        });
        actionPanel.showCollectCash(pendingItem);

        // The first-business tip follows two seconds after the card.
        new Handler().postDelayed(new Runnable() {public void run() {
            showTutorialTip("tutorial_game_crouton_first_business_acceptable_roi");
        }}, 2000);
    }

    /**
     * Downpayment card. Opening it clears marketEventPending, so onPanelClosed will not queue it
     * again. The primary button switches the loan view, passing false when loan index 0 is
     * selected; the secondary button sends action 2 with the selected loan index, and dismissing
     * sends action 0.
     */
    private void showDownpaymentDialog() {
        marketEventPending = false;
        actionPanel.setListener(new DialogManager.DialogListener() {
            @Override public void onSecondaryAction() {
                JSONObject parameters = null;
                try {
                    parameters = new JSONObject();
                    parameters.put("downpayment_loan_index", actionPanel.getSelectedLoanIndex());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sendActionRequest(2, parameters);
            }
            @Override public void onDismiss() {
                sendAction(0);
            }
            @Override public void onPrimaryAction() {
                SoundPlayer.playSound("click.wav");
                if (actionPanel.getSelectedLoanIndex() == 0) {
                    actionPanel.switchDownpayment(false, downpaymentLoans, pendingItem, getLocalPlayer());
                } else {
                    actionPanel.switchDownpayment(true, downpaymentLoans, pendingItem, getLocalPlayer());
                }
            }
            @Override public void onNeutralAction() {
            }
        });
        actionPanel.setSlidingListener(new SlidingLayer.OnInteractListener() {
            @Override public void onOpen() {}
            @Override public void b() {}
            @Override public void onOpened() {
                pauseNewsTicker();
            }
            @Override public void onClosed() {
                onPanelClosed();
            }
            @Override public void c() {}
            @Override public void onClose() {}
        });
        actionPanel.showDownpayment(downpaymentLoans, pendingItem, getLocalPlayer());
    }

    /**
     * Buy card: primary sends action 4 and secondary action 3, and the panel is told whether
     * available money covers the item's cost; dismissing sends action 0.
     */
    private void showBuyBusinessDialog() {
        actionPanel.setListener(new DialogManager.DialogListener() {
            @Override public void onSecondaryAction() {
                sendAction(3);
            }
            @Override public void onDismiss() {
                sendAction(0);
            }
            @Override public void onPrimaryAction() {
                sendAction(4);
            }
            @Override public void onNeutralAction() {
            }
        });
        actionPanel.setSlidingListener(new SlidingLayer.OnInteractListener() {
            @Override public void onOpen() {}
            @Override public void b() {}
            @Override public void onOpened() {
                pauseNewsTicker();
            }
            @Override public void onClosed() {
                onPanelClosed();
            }
            @Override public void c() {}
            @Override public void onClose() {}
        });
        Boolean canSpendCash = true;
        if (getLocalPlayer().availableMoney < pendingItem.getCost()) {
            canSpendCash = false;
        }
        actionPanel.showBuyBusiness(pendingItem, canSpendCash);
    }

    /**
     * Sell card: secondary sends action 5, dismissing sends 0.
     */
    private void showSellAssetDialog() {
        actionPanel.setListener(new DialogManager.DialogListener() {
            @Override public void onSecondaryAction() {
                sendAction(5);
            }
            @Override public void onDismiss() {
                sendAction(0);
            }
            @Override public void onPrimaryAction() {
            }
            @Override public void onNeutralAction() {
            }
        });
        actionPanel.setSlidingListener(new SlidingLayer.OnInteractListener() {
            @Override public void onOpen() {}
            @Override public void b() {}
            @Override public void onOpened() {
                pauseNewsTicker();
            }
            @Override public void onClosed() {
                onPanelClosed();
            }
            @Override public void c() {}
            @Override public void onClose() {}
        });
        actionPanel.showSellAsset(pendingItem, getLocalPlayer());
    }

    /**
     * Loan card: secondary sends action 6, dismissing sends 0.
     */
    private void showLoanDialog() {
        actionPanel.setListener(new DialogManager.DialogListener() {
            @Override public void onSecondaryAction() {
                sendAction(6);
            }
            @Override public void onDismiss() {
                sendAction(0);
            }
            @Override public void onPrimaryAction() {
            }
            @Override public void onNeutralAction() {
            }
        });
        actionPanel.setSlidingListener(new SlidingLayer.OnInteractListener() {
            @Override public void onOpen() {}
            @Override public void b() {}
            @Override public void onOpened() {
                pauseNewsTicker();
            }
            @Override public void onClosed() {
                onPanelClosed();
            }
            @Override public void c() {}
            @Override public void onClose() {}
        });
        actionPanel.showLoan(pendingItem);
    }

    /**
     * Donation card: secondary sends action 7 with the chosen percent_to_donate, dismissing sends
     * 0.
     */
    private void showDonationDialog() {
        actionPanel.setListener(new DialogManager.DialogListener() {
            @Override
            public void onSecondaryAction() {
                JSONObject parameters = null;
                try {
                    parameters = new JSONObject();
                    parameters.put("percent_to_donate", actionPanel.getSelectedAmount());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sendActionRequest(7, parameters);
            }
            @Override public void onDismiss() {
                sendAction(0);
            }
            @Override public void onPrimaryAction() {
            }
            @Override public void onNeutralAction() {
            }
        });
        actionPanel.setSlidingListener(new SlidingLayer.OnInteractListener() {
            @Override public void onOpen() {}
            @Override public void b() {}
            @Override public void onOpened() {
                pauseNewsTicker();
            }
            @Override public void onClosed() {
                onPanelClosed();
            }
            @Override public void c() {}
            @Override public void onClose() {}
        });
        actionPanel.showDonation(pendingItem, getLocalPlayer());
    }

    /**
     * Income statement: primary and neutral switch between the two statement views and secondary
     * closes; no server call.
     */
    private void showIncomeStatementDialog() {
        actionPanel.setListener(new DialogManager.DialogListener() {
            @Override
            public void onSecondaryAction() {
                actionPanel.hide();
            }
            @Override public void onDismiss() {
            }
            @Override public void onPrimaryAction() {
                actionPanel.switchIncomeStatement(true, getLocalPlayer(), gameStorage);
            }
            @Override public void onNeutralAction() {
                actionPanel.switchIncomeStatement(false, getLocalPlayer(), gameStorage);
            }
        });
        actionPanel.setSlidingListener(new SlidingLayer.OnInteractListener() {
            @Override public void onOpen() {}
            @Override public void b() {}
            @Override public void onOpened() {
                pauseNewsTicker();
            }
            @Override public void onClosed() {
                onPanelClosed();
            }
            @Override public void c() {}
            @Override public void onClose() {}
        });
        actionPanel.showIncomeStatement(getLocalPlayer(), gameStorage);
    }

    /**
     * Balance sheet. Only a player holding items of type 1 triggers a stock fetch, and then the
     * sheet opens only on response code 9; code 104 goes to login and other codes open nothing. No
     * button listener is installed here.
     */
    private void showSellStocksDialog(final Boolean active) {
        actionPanel.setSlidingListener(new SlidingLayer.OnInteractListener() {
            @Override public void onOpen() {}
            @Override public void b() {}
            @Override public void onOpened() {
                pauseNewsTicker();
            }
            @Override public void onClosed() {
                onPanelClosed();
            }
            @Override public void c() {}
            @Override public void onClose() {}
        });
        if (getLocalPlayer().hasItemOfType(1)) {
            MoneyRaceApi.getStocks(getLocalAccount().getPlayerId(), getMarketLevel(gameType, averageLevel, getLocalPlayer().level), new MoneyRaceApi.ApiCallback() {
                @Override public void onRequestStarted() {
                    progressDialog.show();
                    hideMenu();
                }
                @Override public void onResult(String responseString) {
                    progressDialog.dismiss();
                    try {
                        JSONObject json = new JSONObject(responseString);
                        int responseCode = json.getInt("responsecode");
                        if (responseCode == 104) {
                            AppUtils.redirectToLoginNotLoggedIn((Activity) context);
                        } else if (responseCode == 9) {
                            JSONArray stocksArray = json.getJSONArray("stocks");
                            ArrayList<GameItem> stocks = new ArrayList<>();
                            for (int i = 0; i < stocksArray.length(); i++) {
                                stocks.add(new GameItem(stocksArray.getJSONObject(i).toString()));
                            }
                            actionPanel.showBalanceSheet(getLocalPlayer(), stocks, active, gameStorage);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            actionPanel.showBalanceSheet(getLocalPlayer(), new ArrayList<GameItem>(), active, gameStorage);
        }
    }

    /**
     * Stats card. On close with active set, the players-list tip is offered in gameType 1 and the
     * wheel tip 300 ms later.
     */
    private void showSpinDialog(final Boolean active) {
        actionPanel.setListener(new DialogManager.DialogListener() {
            @Override public void onSecondaryAction() {
                actionPanel.hide();
            }
            @Override public void onDismiss() {
            }
            @Override public void onPrimaryAction() {
            }
            @Override public void onNeutralAction() {
            }
        });
        actionPanel.setSlidingListener(new SlidingLayer.OnInteractListener() {
            @Override public void onOpen() {}
            @Override public void b() {}
            @Override public void onOpened() {
                pauseNewsTicker();
            }
            @Override public void onClosed() {
                onPanelClosed();
                if (active) {
                    if (gameType == 1) {
                        showTutorialTip("tutorial_game_multiplayer_first_players_list");
                    }
                    new Handler().postDelayed(new Runnable() {public void run() {
                        showTutorialTip("tutorial_game_wheel");
                    }}, 300);
                }
            }
            @Override public void c() {}
            @Override public void onClose() {}
        });
        // gameType 1 shows the per-player turn number, other types the round count.
        int turnNumber = gameType == 1 ? getTurnNumber(gameState, players, roundsPlayed, turnsPlayed, multiTurns) : roundsPlayed;
        actionPanel.showStats(getLocalPlayer(), turnNumber, active);
    }

    /**
     * Payday card. The pending flags are cleared and the turn is stored, in memory and as the
     * tutorial step, before the card shows, so isPaydayDue is false for the rest of this turn. The
     * primary button runs the rewarded video action, and the deltas are handed over once and
     * reset.
     */
    private void showPaydayDialog() {
        paydayPending = false;
        incomeMismatch = false;
        paydayRounds = roundsPlayed;
        paydayTurns = turnsPlayed;
        gameStorage.setTutorialStep(turnsPlayed);
        actionPanel.setListener(new DialogManager.DialogListener() {
            @Override public void onSecondaryAction() {
                actionPanel.hide();
            }
            @Override public void onDismiss() {
            }
            @Override public void onPrimaryAction() {
                new RewardedVideoAction(ActivityGame.this, actionPanel, progressDialog, gameId, clientUserId).execute();
            }
            @Override public void onNeutralAction() {
            }
        });
        actionPanel.setSlidingListener(new PaydayLayerListener(this, paydayData));
        actionPanel.showPayday(getLocalPlayer(), capitalDelta, debtDelta);
        capitalDelta = 0;
        debtDelta = 0;
    }

    /**
     * Stock market: fetches stocks at the market level and installs the listeners only when the
     * response code is 9, then opens the market with them.
     */
    private void showMarketStocksDialog() {
        MoneyRaceApi.getStocks(getLocalAccount().getPlayerId(), getMarketLevel(gameType, averageLevel, getLocalPlayer().level), new MoneyRaceApi.ApiCallback() {
            @Override public void onRequestStarted() {
                progressDialog.show();
                hideMenu();
            }
            @Override public void onResult(String responseString) {
                progressDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(responseString);
                    int responseCode = json.getInt("responsecode");
                    if (responseCode == 104) {
                        AppUtils.redirectToLoginNotLoggedIn((Activity) context);
                    } else if (responseCode == 9) {
                        JSONArray stocksArray = json.getJSONArray("stocks");
                        ArrayList<GameItem> stocks = new ArrayList<>();
                        for (int i = 0; i < stocksArray.length(); i++) {
                            stocks.add(new GameItem(stocksArray.getJSONObject(i).toString()));
                        }
                        actionPanel.setListener(new DialogManager.DialogListener() {
                            @Override public void onSecondaryAction() {
                                actionPanel.hide();
                            }
                            @Override public void onDismiss() {
                            }
                            @Override public void onPrimaryAction() {
                            }
                            @Override public void onNeutralAction() {
                            }
                        });
                        actionPanel.setSlidingListener(new SlidingLayer.OnInteractListener() {
                            @Override public void onOpen() {}
                            @Override public void b() {}
                            @Override public void onOpened() {
                                pauseNewsTicker();
                            }
                            @Override public void onClosed() {
                                onPanelClosed();
                            }
                            @Override public void c() {}
                            @Override public void onClose() {}
                        });
                        actionPanel.showStockMarket(stocks, getLocalPlayer());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Market card: primary shows the bot market, neutral the players' offers without it.
     */
    private void showMarketEventsDialog() {
        actionPanel.setListener(new DialogManager.DialogListener() {
            @Override public void onSecondaryAction() {
                actionPanel.hide();
            }
            @Override public void onDismiss() {
            }
            @Override public void onPrimaryAction() {
                actionPanel.switchMarket(true, players, botMarket, events);
            }
            @Override public void onNeutralAction() {
                actionPanel.switchMarket(false, players, null, events);
            }
        });
        actionPanel.setSlidingListener(new SlidingLayer.OnInteractListener() {
            @Override public void onOpen() {}
            @Override public void b() {}
            @Override public void onOpened() {
                pauseNewsTicker();
            }
            @Override public void onClosed() {
                onPanelClosed();
            }
            @Override public void c() {}
            @Override public void onClose() {}
        });
        actionPanel.showMarket(players, botMarket, events);
    }

    /**
     * Bank card; its actions come back through GameActions' repay and loan methods.
     */
    private void showBankDialog() {
        actionPanel.setSlidingListener(new SlidingLayer.OnInteractListener() {
            @Override public void onOpen() {}
            @Override public void b() {}
            @Override public void onOpened() {
                pauseNewsTicker();
            }
            @Override public void onClosed() {
                onPanelClosed();
            }
            @Override public void c() {}
            @Override public void onClose() {}
        });
        actionPanel.showBank(getLocalPlayer());
    }

    /**
     * Goal card. Primary runs the pending-events action and then hands the win handler to
     * getActionQueue, which runs it at once; secondary cancels the action.
     */
    private void showCardOfferDialog() {
        final PendingEventsAction goal = new PendingEventsAction(this);
        actionPanel.setListener(new DialogManager.DialogListener() {
            @Override public void onSecondaryAction() {
                goal.cancel();
            }
            @Override public void onDismiss() {
            }
            @Override public void onPrimaryAction() {
                goal.execute();
                getActionQueue().enqueue(new WinGameHandler(ActivityGame.this));
            }
            @Override public void onNeutralAction() {
            }
        });
        actionPanel.setSlidingListener(new SlidingLayer.OnInteractListener() {
            @Override public void onOpen() {}
            @Override public void b() {}
            @Override public void onOpened() {
                pauseNewsTicker();
            }
            @Override public void onClosed() {
                onPanelClosed();
            }
            @Override public void c() {}
            @Override public void onClose() {}
        });
        actionPanel.showGoalReached(gameType, averageLevel);
    }

    /**
     * Checkout card. Secondary leaves through confirmExit. Primary puts the player list, with its
     * checkout flag on, at the front without starting the queue, parks a show-next request and
     * hides, so the list opens from onPanelClosed. With no winner the game is logged as canceled
     * and the screen exits.
     */
    private void showCheckoutDialog(Boolean active) {
        actionPanel.setListener(new DialogManager.DialogListener() {
            @Override public void onSecondaryAction() {
                confirmExit();
            }
            @Override public void onDismiss() {
            }
            @Override public void onPrimaryAction() {
                queueDialogEntry(18, true, null, false, true, "ee");
                ArrayList<GameServer.ServerRequest> items = new ArrayList<>();
                items.add(RequestFactory.showNextCardToShow());
                actionPanel.addResponses(items);
                actionPanel.hide();
            }
            @Override public void onNeutralAction() {
            }
        });
        actionPanel.setSlidingListener(new SlidingLayer.OnInteractListener() {
            @Override public void onOpen() {}
            @Override public void b() {}
            @Override public void onOpened() {
                pauseNewsTicker();
                int score = getLocalPlayer().getStars();
                if (actionPanel.scoreVisible) {
                    actionPanel.showScore(score);
                }
            }
            @Override public void onClosed() {
                onPanelClosed();
            }
            @Override public void c() {}
            @Override public void onClose() {}
        });
        GameState winner = findWinner();
        if (winner != null) {
            int turnNumber = gameType == 1 ? getTurnNumber(gameState, players, roundsPlayed, turnsPlayed, multiTurns) : roundsPlayed;
            actionPanel.showGameOver(winner, getLocalPlayer(), averageLevel, turnNumber, gameType, active);
        } else {
            MyApplication.getInstance().addEntry(0, getString(R.string.game_canceled));
            exitToDashboard();
        }
    }

    /**
     * End game card for a bankrupt player: tradePending is cleared when it is shown, and the
     * offers include fetched stocks only for a player holding type 1 items.
     */
    private void showEndGameDialog() {
        tradePending = false;
        actionPanel.setSlidingListener(new SlidingLayer.OnInteractListener() {
            @Override public void onOpen() {}
            @Override public void b() {}
            @Override public void onOpened() {
                pauseNewsTicker();
            }
            @Override public void onClosed() {
                onPanelClosed();
            }
            @Override public void c() {}
            @Override public void onClose() {}
        });
        if (getLocalPlayer().hasItemOfType(1)) {
            MoneyRaceApi.getStocks(getLocalAccount().getPlayerId(), getMarketLevel(gameType, averageLevel, getLocalPlayer().level), new MoneyRaceApi.ApiCallback() {
                @Override public void onRequestStarted() {
                    progressDialog.show();
                    hideMenu();
                }
                @Override public void onResult(String responseString) {
                    progressDialog.dismiss();
                    try {
                        JSONObject json = new JSONObject(responseString);
                        int responseCode = json.getInt("responsecode");
                        if (responseCode == 104) {
                            AppUtils.redirectToLoginNotLoggedIn((Activity) context);
                        } else if (responseCode == 9) {
                            JSONArray stocksArray = json.getJSONArray("stocks");
                            ArrayList<GameItem> stocks = new ArrayList<>();
                            for (int i = 0; i < stocksArray.length(); i++) {
                                stocks.add(new GameItem(stocksArray.getJSONObject(i).toString()));
                            }
                            actionPanel.showOffers(getLocalPlayer(), stocks);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            actionPanel.showOffers(getLocalPlayer(), new ArrayList<GameItem>());
        }
    }

    /**
     * Finish card after a loss: secondary reports the level end as neither success nor resign and
     * cancels the post-game action; primary runs it. On opening, a visible continue button is
     * highlighted.
     */
    private void showFinishDialog() {
        final PostGameAction postGame = new PostGameAction(this);
        actionPanel.setListener(new DialogManager.DialogListener() {
            @Override public void onSecondaryAction() {
                endGame(false, false);
                postGame.cancel();
            }
            @Override public void onDismiss() {
            }
            @Override public void onPrimaryAction() {
                postGame.execute();
            }
            @Override public void onNeutralAction() {
            }
        });
        actionPanel.setSlidingListener(new SlidingLayer.OnInteractListener() {
            @Override public void onOpen() {
                if (actionPanel.continueVisible) {
                    actionPanel.highlightContinue();
                }
            }
            @Override public void b() {}
            @Override public void onOpened() {
                pauseNewsTicker();
            }
            @Override public void onClosed() {
                onPanelClosed();
            }
            @Override public void c() {}
            @Override public void onClose() {}
        });
        actionPanel.showDefeat(averageLevel, roundsPlayed, postGame.getAction());
    }

    /**
     * Resign card: the secondary button sends the game state with finished events. Response 12
     * reports a resigned level end and leaves; 104 goes to login; anything else is applied as a
     * game response.
     */
    private void showCashRequiredDialog() {
        actionPanel.setListener(new DialogManager.DialogListener() {
            @Override public void onSecondaryAction() {
                JSONObject parameters = new JSONObject();
                try {
                    parameters.put("player_pending_events_to_remove", getLocalPlayer().drainFinishedEvents());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                MoneyRaceApi.sendGameState(gameId, getLocalAccount().getPlayerId(), parameters, new MoneyRaceApi.ApiCallback() {
                    @Override public void onRequestStarted() {
                        progressDialog.show();
                        hideMenu();
                    }
                    @Override public void onResult(String responseString) {
                        progressDialog.dismiss();
                        try {
                            int responseCode = new JSONObject(responseString).getInt("responsecode");
                            if (responseCode == 104) {
                                AppUtils.redirectToLoginNotLoggedIn((Activity) context);
                            } else if (responseCode == 12) {
                                endGame(false, true);
                                confirmExit();
                            } else {
                                processGameResponse(responseString);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            @Override public void onDismiss() {
                actionPanel.hide();
            }
            @Override public void onPrimaryAction() {
            }
            @Override public void onNeutralAction() {
            }
        });
        actionPanel.setSlidingListener(new SlidingLayer.OnInteractListener() {
            @Override public void onOpen() {}
            @Override public void b() {}
            @Override public void onOpened() {
                pauseNewsTicker();
            }
            @Override public void onClosed() {
                onPanelClosed();
            }
            @Override public void c() {}
            @Override public void onClose() {}
        });
        actionPanel.showResign();
    }

    /**
     * Player list; closing it with showCheckout set queues the checkout card at the front and
     * parks a show-next request, which onPanelClosed turns into the next dialog.
     */
    private void showPlayerPickDialog(final Boolean showCheckout) {
        actionPanel.setListener(new DialogManager.DialogListener() {
            @Override public void onSecondaryAction() {
                actionPanel.hide();
            }
            @Override public void onDismiss() {
            }
            @Override public void onPrimaryAction() {
            }
            @Override public void onNeutralAction() {
            }
        });
        actionPanel.setSlidingListener(new SlidingLayer.OnInteractListener() {
            @Override public void onOpen() {}
            @Override public void b() {}
            @Override public void onOpened() {
                pauseNewsTicker();
            }
            @Override public void onClosed() {
                if (showCheckout) {
                    queueDialogEntry(14, null, null, false, true, "dd");
                    ArrayList<GameServer.ServerRequest> items = new ArrayList<>();
                    items.add(RequestFactory.showNextCardToShow());
                    actionPanel.addResponses(items);
                }
                onPanelClosed();
            }
            @Override public void c() {}
            @Override public void onClose() {}
        });
        actionPanel.showPlayers(players, whoseTurn, showCheckout);
    }

    /**
     * No-spins card, shown only while the account is still out of spins. Secondary stores offer
     * index 1 globally and leaves the game; storage records that the card was shown.
     */
    private void showRepayLoanDialog() {
        UserStore account = getLocalAccount();
        if (!account.hasUnlimitedSpins() && account.spins <= 0) {
            actionPanel.setListener(new DialogManager.DialogListener() {
                @Override public void onSecondaryAction() {
                    GlobalState.setPendingOfferIndex(1);
                    confirmExit();
                }
                @Override public void onDismiss() {
                    actionPanel.hide();
                }
                @Override public void onPrimaryAction() {
                    actionPanel.hide();
                }
                @Override public void onNeutralAction() {
                }
            });
            actionPanel.setSlidingListener(new SlidingLayer.OnInteractListener() {
                @Override public void onOpen() {}
                @Override public void b() {}
                @Override public void onOpened() {
                    pauseNewsTicker();
                }
                @Override public void onClosed() {
                    onPanelClosed();
                }
                @Override public void c() {}
                @Override public void onClose() {}
            });
            actionPanel.showNoSpins();
            gameStorage.setOutOfSpinsShown(true);
        }
    }

    /**
     * Spin gift card: in gameType 1, when a remote turn holder has no spins and the local player
     * has some, the chosen amount is sent. On response 16 or 221 the local count drops by that
     * amount unless unlimited: 3 sent from 10 shows and stores 7.
     */
    private void showStatsDialog() {
        final GameState targetPlayer = currentPlayer();
        if (gameType == 1 && !targetPlayer.isClient && targetPlayer.user.spins <= 0) {
            final UserStore account = getLocalAccount();
            if (account.hasUnlimitedSpins() || account.spins > 0) {
                actionPanel.setListener(new DialogManager.DialogListener() {
                    @Override public void onSecondaryAction() {
                        final int amount = (int) actionPanel.getSelectedAmount();
                        MoneyRaceApi.sendSpins(account.getPlayerId(), targetPlayer.user.getPlayerId(), amount, new MoneyRaceApi.ApiCallback() {
                            @Override public void onRequestStarted() {
                                progressDialog.show();
                                hideMenu();
                            }
                            @Override public void onResult(String responseString) {
                                progressDialog.dismiss();
                                try {
                                    int responseCode = new JSONObject(responseString).getInt("responsecode");
                                    if (responseCode == 104) {
                                        AppUtils.redirectToLoginNotLoggedIn((Activity) context);
                                        return;
                                    }
                                    if ((responseCode == 16 || responseCode == 221) && !account.hasUnlimitedSpins()) {
                                        int spinsDelta = amount * -1;
                                        updateSpinsText(account, spinsDelta, true);
                                        account.spins = spinsDelta + account.spins;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                actionPanel.hide();
                            }
                        });
                    }
                    @Override public void onDismiss() {
                        actionPanel.hide();
                    }
                    @Override public void onPrimaryAction() {
                    }
                    @Override public void onNeutralAction() {
                    }
                });
                actionPanel.setSlidingListener(new SlidingLayer.OnInteractListener() {
                    @Override public void onOpen() {}
                    @Override public void b() {}
                    @Override public void onOpened() {
                        pauseNewsTicker();
                    }
                    @Override public void onClosed() {
                        onPanelClosed();
                    }
                    @Override public void c() {}
                    @Override public void onClose() {}
                });
                actionPanel.showSnipe(targetPlayer.user.name, account.spins);
            }
        }
    }

    /**
     * Debt info card with the flag handed to the panel.
     */
    private void showPassiveDialog(Boolean active) {
        actionPanel.setListener(new DialogManager.DialogListener() {
            @Override public void onSecondaryAction() {
                actionPanel.hide();
            }
            @Override public void onDismiss() {
            }
            @Override public void onPrimaryAction() {
            }
            @Override public void onNeutralAction() {
            }
        });
        actionPanel.setSlidingListener(new SlidingLayer.OnInteractListener() {
            @Override public void onOpen() {}
            @Override public void b() {}
            @Override public void onOpened() {
                pauseNewsTicker();
            }
            @Override public void onClosed() {
                onPanelClosed();
            }
            @Override public void c() {}
            @Override public void onClose() {}
        });
        actionPanel.showDebtInfo(active);
    }

    /**
     * Offer card for events 501 and 511. Secondary accepts with market action 22 for 511 or 21
     * otherwise; dismissing a 511 declines with action 23, while dismissing a 501 sends nothing.
     * For 511 the accept result also carries the response code, and handlePanelItem shows an error
     * for code 125. The event counts as seen once the card opens.
     */
    private void showCardEventDialog(GameEvent gameEvent) {
        final int eventType = gameEvent.getType();
        final String eventId = gameEvent.getId();
        actionPanel.setListener(new DialogManager.DialogListener() {
            @Override public void onSecondaryAction() {
                JSONObject parameters = null;
                try {
                    parameters = new JSONObject();
                    parameters.put("event_id", eventId);
                    parameters.put("player_pending_events_to_remove", getLocalPlayer().drainFinishedEvents());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                int actionType = eventType == 511 ? 22 : 21;
                MoneyRaceApi.market(gameId, getLocalAccount().getPlayerId(), actionType, parameters, new MoneyRaceApi.ApiCallback() {
                    @Override public void onRequestStarted() {
                        progressDialog.show();
                    }
                    @Override public void onResult(String responseString) {
                        ArrayList<GameServer.ServerRequest> items = new ArrayList<>();
                        items.add(RequestFactory.processGameResponse(responseString));
                        if (eventType == 511) {
                            items.add(RequestFactory.marketOfferAccepted(AppUtils.getResponseCode(responseString)));
                        }
                        actionPanel.addResponses(items);
                        progressDialog.dismiss();
                        actionPanel.hide();
                    }
                });
            }
            @Override public void onDismiss() {
                if (eventType == 511) {
                    JSONObject parameters = null;
                    try {
                        parameters = new JSONObject();
                        parameters.put("event_id", eventId);
                        parameters.put("player_pending_events_to_remove", getLocalPlayer().drainFinishedEvents());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    MoneyRaceApi.market(gameId, getLocalAccount().getPlayerId(), 23, parameters, new MoneyRaceApi.ApiCallback() {
                        @Override public void onRequestStarted() {
                            progressDialog.show();
                        }
                        @Override public void onResult(String responseString) {
                            ArrayList<GameServer.ServerRequest> items = new ArrayList<>();
                            items.add(RequestFactory.processGameResponse(responseString));
                            actionPanel.addResponses(items);
                            progressDialog.dismiss();
                            actionPanel.hide();
                        }
                    });
                }
            }
            @Override public void onPrimaryAction() {
            }
            @Override public void onNeutralAction() {
            }
        });
        actionPanel.setSlidingListener(new SlidingLayer.OnInteractListener() {
            @Override public void onOpen() {}
            @Override public void b() {}
            @Override public void onOpened() {
                pauseNewsTicker();
                markEventSeen(eventId);
            }
            @Override public void onClosed() {
                onPanelClosed();
            }
            @Override public void c() {}
            @Override public void onClose() {}
        });
        actionPanel.showEventOffer(gameEvent, players, botMarket);
    }

    /**
     * Notice card for event 513; opening marks the event done and seen.
     */
    private void showSellEventDialog(GameEvent gameEvent) {
        gameEvent.getType();
        final String eventId = gameEvent.getId();
        actionPanel.setListener(new DialogManager.DialogListener() {
            @Override public void onSecondaryAction() {
                actionPanel.hide();
            }
            @Override public void onDismiss() {
            }
            @Override public void onPrimaryAction() {
            }
            @Override public void onNeutralAction() {
            }
        });
        actionPanel.setSlidingListener(new SlidingLayer.OnInteractListener() {
            @Override public void onOpen() {}
            @Override public void b() {}
            @Override public void onOpened() {
                pauseNewsTicker();
                getLocalPlayer().markEventDone(eventId);
                markEventSeen(eventId);
            }
            @Override public void onClosed() {
                onPanelClosed();
            }
            @Override public void c() {}
            @Override public void onClose() {}
        });
        actionPanel.showEventNotice(gameEvent, players, botMarket);
    }

    /**
     * Offer-accepted card: it shows the player's own copy of the event's item when found, falling
     * back to the event's item with a debug log, and nothing opens when the event yields no item.
     * Closing animates the HUD.
     */
    private void showOfferAcceptedDialog(GameEvent gameEvent) {
        GameItem eventItem = gameEvent.findItem(players, botMarket, context, "to be shown on card offer accepted");
        if (eventItem != null) {
            gameEvent.getType();
            final String eventId = gameEvent.getId();
            final GameState player = getLocalPlayer();
            actionPanel.setListener(new DialogManager.DialogListener() {
                @Override public void onSecondaryAction() {
                    actionPanel.hide();
                }
                @Override public void onDismiss() {
                }
                @Override public void onPrimaryAction() {
                }
                @Override public void onNeutralAction() {
                }
            });
            actionPanel.setSlidingListener(new SlidingLayer.OnInteractListener() {
                @Override public void onOpen() {}
                @Override public void b() {}
                @Override public void onOpened() {
                    pauseNewsTicker();
                    player.markEventDone(eventId);
                    markEventSeen(eventId);
                }
                @Override public void onClosed() {
                    refreshHud(true, "of acp clsd");
                    onPanelClosed();
                }
                @Override public void c() {}
                @Override public void onClose() {}
            });
            GameItem purchasedItem = player.findItem(eventItem.getObjectId());
            if (purchasedItem == null) {
                Map<String, String> details = new HashMap<>();
                details.put("game_id", GlobalState.pendingGameKey);
                details.put("event_id", gameEvent.getId());
                details.put("event_identifier", String.valueOf(gameEvent.getType()));
                details.put("locator", "Item purchased by player not found to be shown on card offer accepted B");
                AppUtils.logDebug("Item purchased by player not found to be shown on card offer accepted B "
                        + (context != null ? new PreferencesStore(context).getUserId() : null) + details);
                purchasedItem = eventItem;
            }
            actionPanel.showItem(purchasedItem, 1, false, true);
            actionPanel.titleText.setText(getString(R.string.offer_accepted_title));
            actionPanel.messageText.setText(GameEvent.getEventText(this, gameEvent, players, botMarket));
        }
    }

    /**
     * Tutorial card. Closing parks a show-next request, hides any tooltip, chains the follow-up
     * tip for three tutorials and stores the tutorial as shown; an empty name skips straight to
     * onPanelClosed.
     */
    private void showTutorialDialog(final String tutorialName) {
        if (AppUtils.isNotEmptyText(tutorialName)) {
            actionPanel.setSlidingListener(new SlidingLayer.OnInteractListener() {
                @Override public void onOpen() {}
                @Override public void b() {}
                @Override public void onOpened() {
                    pauseNewsTicker();
                }
                @Override public void onClosed() {
                    ArrayList<GameServer.ServerRequest> items = new ArrayList<>();
                    items.add(RequestFactory.showNextCardToShow());
                    actionPanel.addResponses(items);
                    onPanelClosed();
                    if (tooltipController.isShowing()) {
                        tooltipController.hide();
                    }
                    if (tutorialName.equals("tutorial_game_first_enter")) {
                        showTutorialTip("tutorial_game_crouton_understand_concepts");
                    } else if (tutorialName.equals("tutorial_game_wheel")) {
                        showTutorialTip("tutorial_game_tooltip_spin");
                    } else if (tutorialName.equals("tutorial_game_tip_menu_options")) {
                        showTutorialTip("tutorial_game_tooltip_menu_options");
                    }
                    gameStorage.setFlag(tutorialName, true);
                }
                @Override public void c() {}
                @Override public void onClose() {}
            });
            actionPanel.showTutorial(tutorialName);
        } else {
            onPanelClosed();
        }
    }

    /**
     * Starts a spin unless one is running.
     */
    public void spin() {
        if (!spinning) {
            SoundPlayer.playSound("click.wav");
            lastSpinTurn = turnsPlayed;
            getLocalPlayer();
            spinToTarget();
        }
    }

    /**
     * Aims at a random angle inside a position that matches the pending action, with two extra
     * full turns over four seconds.
     */
    public void spinToTarget() {
        targetSector = pickSector(pendingActionType);
        rotateWheel(getSectorAngle(targetSector, true), 2, true, 4000L);
    }

    /**
     * Rotates from the last angle to targetAngle plus at least turns full turns. From 100 to 200
     * with 2 turns, 920 - 100 = 820 is already at least 720, so it ends at 920. From 300 to 60,
     * 780 - 300 = 480 falls short and 480 / 360 = 1, so 360 more is added and it ends at 1140.
     * With 0 turns a short step can run backwards.
     */
    public void rotateWheel(int targetAngle, int turns, final Boolean accelerate, long duration) {
        int previousAngle = currentWheelAngle;
        currentWheelAngle = targetAngle;
        int endAngle = currentWheelAngle + turns * 360;
        int toAngle = endAngle - previousAngle < turns * 360
                ? endAngle + (turns - (int) Math.floor((endAngle - previousAngle) / 360)) * 360
                : endAngle;
        // Ticks sound only for rotations with full turns, not for the correction.
        WheelAnimation.SpinListener tickListener = turns > 0 ? new WheelAnimation.SpinListener() {
            @Override public void onSpin() {
                SoundPlayer.playSound("tick.wav");
            }
        } : null;
        WheelAnimation animation = new WheelAnimation(previousAngle, toAngle, 1, 0.5F, 1, 0.5F,
                ActivityGame.wheelSectors.length, tickListener);
        // The main spin eases in and out; the correction bounces into place.
        if (accelerate) {
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
        } else {
            animation.setInterpolator(new BounceInterpolator());
        }
        // Fill settings keep the wheel at the final angle after the animation, since the view
        // itself is never rotated.
        animation.setFillEnabled(true);
        animation.setFillBefore(true);
        animation.setFillAfter(true);
        animation.setDuration(duration);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
                spinning = true;
            }
            @Override public void onAnimationEnd(Animation animation) {
                if (accelerate) {
                    new Handler().postDelayed(new Runnable() {public void run() {
                        SoundPlayer.playSound("finish_spin.mp3");
                    }}, 300);
                }
                onWheelStopped();
            }
            @Override public void onAnimationRepeat(Animation animation) {
            }
        });
        wheelImage.startAnimation(animation);
    }

    /**
     * A first stop away from the target position's center triggers one bouncing correction; the
     * next stop clears the spin state and opens the action's card 500 ms later.
     */
    public void onWheelStopped() {
        int sectorAngle = getSectorAngle(targetSector, false);
        if (spinNeedsSecondStep && currentWheelAngle != sectorAngle) {
            int correction = getAngleCorrection(targetSector, currentWheelAngle);
            rotateWheel(currentWheelAngle + correction, 0, false, 1000L);
            spinNeedsSecondStep = false;
        } else {
            spinning = false;
            spinNeedsSecondStep = true;
            new Handler().postDelayed(new Runnable() {public void run() {
                openCardDialog(pendingActionType);
            }}, 500);
        }
    }

    /**
     * Integer-math angles with a 51-degree sector size; positions above 7 are clamped to 7.
     * Without randomize, position s sits at 360 - (s - 1) * 51: 1 at 360, 2 at 309, 7 at 54. With
     * randomize, the angle falls within 22 degrees of that center, so position 2 gives 287 to 331;
     * for position 1 the upper end wraps past 360, so the range is drawn from the lower bound
     * upward and wrapped.
     */
    public int getSectorAngle(int sector, Boolean randomize) {
        if (sector > wheelSectors.length) {
            sector = wheelSectors.length;
        }
        int sectorSize = 360 / wheelSectors.length;
        int angle;
        if (randomize) {
            float halfSector = sectorSize / 2;
            int minAngle = (int) (getSectorAngle(sector, false) - halfSector + 3);
            int maxAngle = (int) (halfSector + getSectorAngle(sector, false) - 3);
            if (3 + maxAngle > 360) {
                maxAngle -= 360;
            }
            if (minAngle > maxAngle) {
                angle = AppUtils.randomIntInRange(0, sectorSize) + minAngle;
                if (angle > 360) {
                    angle -= 360;
                }
            } else {
                angle = AppUtils.randomIntInRange(minAngle, maxAngle);
            }
        } else {
            angle = 360 - (sector - 1) * sectorSize;
        }
        return angle;
    }

    /**
     * Degrees from angle to the position's center, or -angle when the gap exceeds one sector:
     * position 2 with angle 300 gives 9, while position 1 with angle 5 gives -5, returning to 0,
     * the same place as 360.
     */
    public int getAngleCorrection(int sector, int angle) {
        int sectorAngle = getSectorAngle(sector, false);
        int sectorSize = 360 / wheelSectors.length;
        int difference = sectorAngle - angle;
        return difference > sectorSize ? angle * -1 : difference;
    }

    /**
     * Lists the 1-based positions whose value equals the action type and picks one at random when
     * there are several: type 0 yields 1 or 5, type 3 always 3. The type must occur in
     * wheelSectors, since an empty list has no first element.
     */
    public int pickSector(int actionType) {
        ArrayList<Integer> sectors = new ArrayList<>();
        for (int i = 0; i < wheelSectors.length; i++) {
            if (actionType == wheelSectors[i]) {
                sectors.add(i + 1);
            }
        }
        return sectors.size() > 1 ? sectors.get(AppUtils.randomIndex(sectors)).intValue() : sectors.get(0).intValue();
    }

    /** The board of stocks: a multiplayer game's average level, else the player's level. */
    private static int getMarketLevel(int gameType, int averageLevel, int playerLevel) {
        return gameType == 1 ? averageLevel : playerLevel;
    }

    /** A multiplayer game's turn number: the turns each player has had so far. */
    private static int getTurnNumber(int gameState, ArrayList<GameState> players, int rounds, int turns, int multiTurns) {
        // Integer division: 7 turns among 2 players gives 3; an empty list falls back to rounds.
        return players.size() > 0 ? turns / players.size() : rounds;
    }

    /**
     * Only types 1, 9, 14 and 15 are handled; 1 and 14 go to the front of the queue.
     */
    private void queueDialogDelayed(final int dialogId, int delay) {
        new Handler().postDelayed(new Runnable() {public void run() {
            switch (dialogId) {
                case 1:
                    queueDialog(1, null, true, "z");
                    break;
                case 9:
                    queueDialog(9, null, "aa");
                    break;
                case 14:
                    queueDialog(14, null, true, "cc");
                    break;
                case 15:
                    queueDialog(15, null, "bb");
                    break;
                default:
                    break;
            }
        }}, delay);
    }

    /**
     * Pauses only a ticker that is still running.
     */
    public void pauseNewsTicker() {
        if (!newsTicker.isEnded() && !newsTicker.isPaused()) {
            newsTicker.pause();
        }
    }

    /**
     * Runs after every card closes. It clears the on-screen ids, applies the parked responses,
     * which can change every flag, then picks what comes next: the checkout card for a finished
     * game without a final warning, else trade, market event and payday cards, each after its
     * delay; otherwise the queued dialogs, then queued events, and finally resumes the ticker and
     * any deferred passive income tip.
     */
    public void onPanelClosed() {
        int delay = 100;
        lastDialogId = -1;
        lastEventId = "";
        processPanelResults();
        int dialogId;
        if (isFinished) {
            if (!finalWarning) {
                dialogId = 14;
                delay = 400;
            } else {
                delay = 400;
                dialogId = -1;
            }
        } else if (tradePending) {
            dialogId = 15;
            delay = 500;
        } else if (marketEventPending) {
            dialogId = 1;
        } else if (isPaydayDue()) {
            dialogId = 9;
            if (incomeMismatch) {
                delay = 1000;
            }
        } else {
            delay = 400;
            dialogId = -1;
        }
        if (dialogId >= 0) {
            queueDialogDelayed(dialogId, delay);
        } else if (dialogQueue.size() > 0) {
            scheduleNextDialog();
        } else if (eventQueue.size() > 0) {
            showNextQueuedEvent();
        } else {
            if (!newsTicker.isEnded() && newsTicker.isPaused()) {
                newsTicker.startScrolling();
            }
            if (passiveTipPending) {
                passiveTipPending = false;
                // If the payday indicator tooltip is up, the passive tip waits a second.
                if (isTutorialShown("tutorial_game_tooltip_payday_indicator")) {
                    new Handler().postDelayed(new Runnable() {public void run() {
                        showTutorialTip("tutorial_game_tooltip_passive_income");
                    }}, 1000);
                } else {
                    showTutorialTip("tutorial_game_tooltip_passive_income");
                }
            }
        }
    }

    /**
     * Takes the responses cards parked in the panel and handles them in order.
     */
    private void processPanelResults() {
        ArrayList<GameServer.ServerRequest> items = actionPanel.takeResponses();
        for (int i = 0; i < items.size(); i++) {
            handlePanelItem(items.get(i));
        }
    }

    /**
     * Dispatches on the request's action name: apply a game response, show the buyer-money error
     * for code 125, play the start sound or show the finished-game error for a continue result (24
     * or 158), log for show_card, or schedule the next dialog after 1 ms.
     */
    private void handlePanelItem(GameServer.ServerRequest item) {
        if (item.action.equals("process_game_response")) {
            processGameResponse((String) item.params.get("gameresponse"));
        } else if (item.action.equals("market_offer_accepted")) {
            if (((Integer) item.params.get("responsecode")).intValue() == 125) {
                AppUtils.showErrorDialog((Activity) context, getString(R.string.buyer_not_enough_available_money));
            }
        } else if (item.action.equals("send_continue_request")) {
            int responseCode = (Integer) item.params.get("responsecode");
            if (responseCode == 24) {
                SoundPlayer.playSound("start_game.mp3");
            } else if (responseCode == 158) {
                AppUtils.showErrorDialog((Activity) context,
                        context.getString(R.string.gameover_continue_invalid_game_finished));
            }
        } else if (item.action.equals("show_card")) {
            AppUtils.logDebug("ERROR: THIS CALLBACK HAS NOT BEEN IMPLEMENTED  ! ! ! ! ");
        } else if (item.action.equals("show_next_card_to_show")) {
            new Handler().postDelayed(new Runnable() {public void run() {
                scheduleNextDialog();
            }}, 1L);
        }
    }

    /**
     * Centers the wheel container over the wheel frame's center in window coordinates by giving it
     * new layout params with margins.
     */
    private void positionWheel() {
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getSize(point);
        int screenWidth = point.x;
        int screenHeight = point.y;
        FrameLayout wheelFrame = (FrameLayout) findViewById(R.id.rl_wheel);
        int[] location = new int[2];
        wheelFrame.getLocationInWindow(location);
        wheelFrame.getLocationOnScreen(new int[2]);
        int centerX = location[0] + wheelFrame.getWidth() / 2;
        int centerY = location[1] + wheelFrame.getHeight() / 2;
        RelativeLayout wheelContainer = (RelativeLayout) findViewById(R.id.wheel_container);
        int width = wheelContainer.getWidth();
        int height = wheelContainer.getHeight();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.leftMargin = centerX - width / 2;
        params.topMargin = centerY - height / 2;
        wheelContainer.setLayoutParams(params);
    }

    /**
     * Clears allowAds first, so later responses never retry, then shows an ad when
     * AppUtils.randomChance(0.45) passes.
     */
    private void showAds() {
        allowAds = false;
        if (AppUtils.randomChance(0.45)) {
            Appodeal.show(this, 64);
        }
    }

    /**
     * Offers a tutorial and lets a queued tutorial card start the queue.
     */
    public void showTutorialTip(String tutorialName) {
        showTip(tutorialName, true);
    }

    private void showTip(String tutorialName, Boolean startQueue) {
        showTipChecked(tutorialName, startQueue, false);
    }

    /**
     * Offers a tutorial not yet flagged in storage, or any with force: a tooltip or message dialog
     * is shown and flagged at once, otherwise a tutorial card goes to the front of the queue with
     * the name as payload and is flagged when it closes.
     */
    private void showTipChecked(String tutorialName, Boolean startQueue, Boolean force) {
        if (force || !gameStorage.getFlag(tutorialName)) {
            if (!showTooltip(tutorialName) && !showCrouton(tutorialName)) {
                queueDialogEntry(40, null, tutorialName, startQueue, true, "y");
            } else {
                gameStorage.setFlag(tutorialName, true);
            }
        }
    }

    /**
     * Shows the tooltip for a known name; the passive income tip is deferred while a panel is
     * showing and is reported as shown even then, so the caller flags it.
     */
    private Boolean showTooltip(String tutorialName) {
        Boolean shown;
        if (tutorialName.equals("tutorial_game_tooltip_available_spins")) {
            String text = TutorialText.getTutorialTitle(tutorialName, this);
            tooltipController.show(this, spinsText, text, 3000);
            shown = true;
        } else if (tutorialName.equals("tutorial_game_tooltip_spin")) {
            String text = TutorialText.getTutorialTitle(tutorialName, this);
            tooltipController.show(this, spinButton, text, 3000);
            shown = true;
        } else if (tutorialName.equals("tutorial_game_tooltip_available_money")) {
            String text = TutorialText.getTutorialTitle(tutorialName, this);
            tooltipController.show(this, moneyText, text, 3000);
            shown = true;
        } else if (tutorialName.equals("tutorial_game_tooltip_passive_income")) {
            // While one is already deferred, a second request does nothing.
            if (!passiveTipPending) {
                ImageView barBgImage = (ImageView) findViewById(R.id.iv_passive_income_bar_bg);
                String text = TutorialText.getTutorialTitle(tutorialName, this);
                if (actionPanel.isShowing()) {
                    passiveTipPending = true;
                } else {
                    passiveTooltipController.show(this, barBgImage, text, 5000);
                }
            }
            shown = true;
        } else if (tutorialName.equals("tutorial_game_tooltip_cashflow")) {
            String text = TutorialText.getTutorialTitle(tutorialName, this);
            tooltipController.show(this, cashFlowText, text, 3000);
            shown = true;
        } else if (tutorialName.equals("tutorial_game_tooltip_payday_indicator")) {
            String text = TutorialText.getTutorialTitle(tutorialName, this);
            tooltipController.show(this, miniWheel, text, 3000);
            shown = true;
        } else if (tutorialName.equals("tutorial_game_tooltip_menu_options")) {
            ImageView menuButton = (ImageView) findViewById(R.id.iv_icon_menu);
            String text = TutorialText.getTutorialTitle(tutorialName, this);
            tooltipController.show(this, menuButton, text, 3000);
            shown = true;
        } else if (tutorialName.equals("tutorial_game_multiplayer_first_players_list")) {
            ImageView profilePic = (ImageView) findViewById(R.id.iv_profile_pic);
            String text = TutorialText.getTutorialTitle(tutorialName, this);
            tooltipController.show(this, profilePic, text, 5000);
            shown = true;
        } else {
            shown = false;
        }
        return shown;
    }

    /**
     * Two tutorials appear as message dialogs; other names return false.
     */
    private Boolean showCrouton(String tutorialName) {
        Boolean shown;
        if (tutorialName.equals("tutorial_game_crouton_understand_concepts")) {
            AppUtils.showMessageDialog(this, TutorialText.getTutorialTitle(tutorialName, this));
            shown = true;
        } else if (tutorialName.equals("tutorial_game_crouton_first_business_acceptable_roi")) {
            AppUtils.showMessageDialog(this, TutorialText.getTutorialTitle(tutorialName, this));
            shown = true;
        } else {
            shown = false;
        }
        return shown;
    }

    /**
     * True when either tooltip helper is showing the title text of this tutorial.
     */
    private boolean isTutorialShown(String tutorialName) {
        boolean mainShown = tooltipController != null && tooltipController.isShowing().booleanValue()
                && tooltipController.currentText.equals(TutorialText.getTutorialTitle(tutorialName, this));
        boolean passiveShown = passiveTooltipController != null && passiveTooltipController.isShowing().booleanValue()
                && passiveTooltipController.currentText.equals(TutorialText.getTutorialTitle(tutorialName, this));
        return mainShown || passiveShown;
    }

    /**
     * Both keys are read in order; if multi_turns is missing, turnsPerPayday is already updated
     * when the exception is caught.
     */
    private void applySettings(JSONObject conf) {
        try {
            turnsPerPayday = conf.getInt("turns_payday");
            multiTurns = conf.getInt("multi_turns");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges a newer stock update into the cached list: cached entries whose English name matches
     * an updated one are dropped, the updates are appended, and the list and server time are
     * saved. Cache [A, B] with update [B2, C] becomes [A, B2, C]. An update no newer than the
     * stored time is ignored. If reading fails, the cache preference is removed and this update is
     * not stored.
     */
    private void mergeStocks(JSONObject updatedStocks) {
        JSONArray cachedStocks = null;
        JSONArray newStocks = null;
        try {
            if (updatedStocks.getLong("date_updated") > gameStorage.getLastUpdatedStocksTime()) {
                newStocks = updatedStocks.getJSONArray("stocks");
                String stocksJson = gameStorage.getLastUpdatedStocks();
                cachedStocks = new JSONObject(stocksJson).getJSONArray("stocks");
            } else {
                newStocks = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            gameStorage.removePreference("last_updated_stocks");
        }
        if (newStocks != null && cachedStocks != null) {
            // drop cached stocks that are replaced by updated ones
            for (int i = 0; i < newStocks.length(); i++) {
                try {
                    // Matching uses the English name; only the first match is removed per updated
                    // stock.
                    String name = newStocks.getJSONObject(i).getJSONObject("name").getString("en");
                    for (int j = 0; j < cachedStocks.length(); j++) {
                        if (cachedStocks.getJSONObject(j).getJSONObject("name").getString("en").equals(name)) {
                            cachedStocks = AppUtils.removeJsonItem(cachedStocks, j);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            for (int i = 0; i < newStocks.length(); i++) {
                try {
                    cachedStocks.put(newStocks.getJSONObject(i));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                JSONObject stocksJson = new JSONObject();
                stocksJson.put("stocks", cachedStocks);
                gameStorage.setLastUpdatedStocks(stocksJson.toString());
                // The server's date_updated is stored, so the comparison above weighs server times
                // alone.
                gameStorage.setLastUpdatedStocksTime(updatedStocks.getLong("date_updated"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // shows the first cached stock matching the player's level in the ticker and drops it from the cache
    private void showStockNews() {
        try {
            String stocksJson = gameStorage.getLastUpdatedStocks();
            JSONArray stocksArray = new JSONObject(stocksJson).getJSONArray("stocks");
            String news = "";
            for (int i = 0; i < stocksArray.length(); i++) {
                try {
                    JSONObject stock = stocksArray.getJSONObject(i);
                    // Stocks outside the market level's range are skipped; the first one inside is
                    // consumed, so each call shows a different headline until the cache runs out.
                    if (!AppUtils.isInRange(getMarketLevel(gameType, averageLevel, getLocalPlayer().level),
                            stock.getInt("level_min"), stock.getInt("level_max"))) {
                        continue;
                    }
                    news = AppUtils.getLocalizedText(stock.getJSONObject("name").toString()) + " "
                            + stock.getString("variation_text");
                    stocksArray = AppUtils.removeJsonItem(stocksArray, i);
                    JSONObject remaining = new JSONObject();
                    remaining.put("stocks", stocksArray);
                    gameStorage.setLastUpdatedStocks(remaining.toString());
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (AppUtils.isNotEmptyText(news)) {
                newsTicker.addTextOptions(news, "", false, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reports the level's end once; resign: the player ended it (the resign card, or the goal card's finish: WinGameHandler). */
    public void endGame(Boolean success, Boolean resign) {
        actionDispatcher.dispatchResult(levelSummary, success, resign);
    }

    public ActionQueue getActionQueue() {
        // The returned ActionQueue runs each enqueued handler at once with the current level
        // summary and an empty map.
        return handler -> handler.handle(levelSummary, new HashMap<String, Object>());
    }

    /**
     * Fetches the game with the stored ids and applies it; without tips finishResponse is skipped,
     * so events are processed here instead.
     */
    public void refreshFromServer(final Boolean applyTips, final Boolean showProgress) {
        MoneyRaceApi.getGameUser(gameId, clientUserId, new MoneyRaceApi.ApiCallback() {
            @Override public void onRequestStarted() {
                if (showProgress) {
                    progressDialog.show();
                }
            }
            @Override public void onResult(String responseString) {
                if (showProgress) {
                    progressDialog.dismiss();
                }
                applyGameState(responseString, applyTips);
                if (!applyTips) {
                    processPlayerEvents();
                }
            }
        });
    }

    /**
     * Callbacks the DialogManager and global state use to reach this activity. Trading, banking
     * and market methods check money on the client before calling the server, and most park the
     * response in the panel and hide it so onPanelClosed applies it.
     */
    public class GameActions {
        public Boolean isGameStarted() {
            return gameStarted;
        }

        public void openStockMarket() {
            queueDialog(10, null, "x");
        }

        /**
         * Buys (action 8) or sells (action 9) a stock. Buying needs available money for price
         * times quantity, so 40 shares at 25 need 1000; selling needs that many shares held. A
         * failed check shows an error and sends nothing.
         */
        public void tradeStock(GameItem stock, long quantity, Boolean buying) {
            JSONObject parameters = null;
            try {
                parameters = new JSONObject();
                parameters.put("stock_id", stock.getStockId());
                parameters.put("quantity", quantity);
                parameters.put("player_pending_events_to_remove", getLocalPlayer().drainFinishedEvents());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (buying) {
                if (getLocalPlayer().availableMoney < stock.getCurrentPrice() * quantity) {
                    AppUtils.showErrorDialog((Activity) context, getString(R.string.not_enough_available_money));
                    return;
                }
                SoundPlayer.playSound("coin.mp3");
            } else if (getLocalPlayer().getDividendQuantity(stock.getStockId()) < quantity) {
                AppUtils.showErrorDialog((Activity) context, getString(R.string.not_enough_shares));
                return;
            }
            int actionType = buying.booleanValue() ? 8 : 9;
            MoneyRaceApi.stockAction(gameId, getLocalAccount().getPlayerId(), stock.getStockId(), actionType, parameters, new MoneyRaceApi.ApiCallback() {
                @Override public void onRequestStarted() {
                    progressDialog.show();
                }
                @Override public void onResult(String responseString) {
                    ArrayList<GameServer.ServerRequest> items = new ArrayList<>();
                    items.add(RequestFactory.processGameResponse(responseString));
                    actionPanel.addResponses(items);
                    progressDialog.dismiss();
                    actionPanel.hide();
                }
            });
        }

        /**
         * Repays debt entry debtIndex by amount with bank action 10 when available money covers
         * it.
         */
        public void repayDebt(int debtIndex, long amount) {
            JSONObject parameters = null;
            try {
                parameters = new JSONObject();
                parameters.put("debt_index", debtIndex);
                parameters.put("how_much", amount);
                parameters.put("player_pending_events_to_remove", getLocalPlayer().drainFinishedEvents());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (getLocalPlayer().availableMoney < amount) {
                AppUtils.showErrorDialog((Activity) context, getString(R.string.not_enough_available_money));
            } else {
                MoneyRaceApi.bankAction(gameId, getLocalAccount().getPlayerId(), 10, parameters, new MoneyRaceApi.ApiCallback() {
                    @Override public void onRequestStarted() {
                        progressDialog.show();
                    }
                    @Override public void onResult(String responseString) {
                        ArrayList<GameServer.ServerRequest> items = new ArrayList<>();
                        items.add(RequestFactory.processGameResponse(responseString));
                        actionPanel.addResponses(items);
                        progressDialog.dismiss();
                        actionPanel.hide();
                    }
                });
            }
        }

        /**
         * Repays the credit card debt with bank action 11 and applies the response at once; a type
         * 2 player then stays in the bank view, others close the panel. With no card debt, the
         * debt info card is queued at the front instead.
         */
        public void repayBankLoan(long amount) {
            if (getLocalPlayer().creditCardsDebt > 0L) {
                JSONObject parameters = null;
                try {
                    parameters = new JSONObject();
                    parameters.put("how_much", amount);
                    parameters.put("player_pending_events_to_remove", getLocalPlayer().drainFinishedEvents());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                MoneyRaceApi.bankAction(gameId, getLocalAccount().getPlayerId(), 11, parameters, new MoneyRaceApi.ApiCallback() {
                    @Override public void onRequestStarted() {
                        progressDialog.show();
                    }
                    @Override public void onResult(String responseString) {
                        progressDialog.dismiss();
                        processGameResponse(responseString);
                        if (getLocalPlayer().getType() == 2) {
                            actionPanel.switchBank(false, getLocalPlayer(), -998, false);
                        } else {
                            actionPanel.hide();
                        }
                    }
                });
            } else {
                queueDialog(21, true, true, "w");
                actionPanel.hide();
            }
        }

        /**
         * Requests a bank loan with action 12.
         */
        public void sendLoanRequest() {
            JSONObject parameters = null;
            try {
                parameters = new JSONObject();
                parameters.put("player_pending_events_to_remove", getLocalPlayer().drainFinishedEvents());
            } catch (Exception e) {
                e.printStackTrace();
            }
            MoneyRaceApi.bankAction(gameId, getLocalAccount().getPlayerId(), 12, parameters, new MoneyRaceApi.ApiCallback() {
                @Override public void onRequestStarted() {
                    progressDialog.show();
                }
                @Override public void onResult(String responseString) {
                    ArrayList<GameServer.ServerRequest> items = new ArrayList<>();
                    items.add(RequestFactory.processGameResponse(responseString));
                    actionPanel.addResponses(items);
                    progressDialog.dismiss();
                    actionPanel.hide();
                }
            });
        }

        /**
         * Lists inventory item itemIndex for sale with market action 13, unless its getForSale
         * value is 2, which shows the pending-confirmation error; the response is applied at once
         * and the market's offers view refreshed. The index must be within the inventory.
         */
        public void sellItem(int itemIndex) {
            GameState player = getLocalPlayer();
            if (player.inventory.get(itemIndex).getForSale().intValue() == 2) {
                AppUtils.showErrorDialog((Activity) context, getString(R.string.for_sale_pending_confirmation));
            } else {
                JSONObject parameters = null;
                try {
                    parameters = new JSONObject();
                    parameters.put("item_index", itemIndex);
                    parameters.put("player_pending_events_to_remove", getLocalPlayer().drainFinishedEvents());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                MoneyRaceApi.market(gameId, player.user.getPlayerId(), 13, parameters, new MoneyRaceApi.ApiCallback() {
                    @Override public void onRequestStarted() {
                        progressDialog.show();
                    }
                    @Override public void onResult(String responseString) {
                        progressDialog.dismiss();
                        processGameResponse(responseString);
                        actionPanel.switchMarket(false, players, null, events);
                    }
                });
            }
        }

        public void openMarket() {
            queueDialog(11, null, "u");
        }

        public void openBalanceSheet(Boolean active) {
            queueDialog(7, active, true, "t");
        }

        /**
         * Buys a market item with action 14 when available money covers price plus fee. Response
         * 213 shows the already-sold error and reloads without a progress dialog; other codes are
         * applied and a review notice shown; a body that is not JSON goes to login.
         */
        public void buyFromMarket(final GameItem item, String marketTag) {
            GameState player = getLocalPlayer();
            int feePercent = item.getForSaleModifier();
            long price = item.getCost();
            // The fee is rounded up. Example: price 1999 with fee 5 gives 9995 / 100 = 99.95, so
            // 100, total 2099.
            long total = price + (long) Math.ceil(feePercent * price / 100.0);
            if (player.availableMoney < total) {
                AppUtils.showErrorDialog((Activity) context, getString(R.string.not_enough_available_money));
            } else {
                SoundPlayer.playSound("coin.mp3");
                JSONObject parameters = null;
                try {
                    parameters = new JSONObject();
                    parameters.put("market_tag", marketTag);
                    parameters.put("player_pending_events_to_remove", getLocalPlayer().drainFinishedEvents());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                MoneyRaceApi.market(gameId, getLocalAccount().getPlayerId(), 14, parameters, new MoneyRaceApi.ApiCallback() {
                    @Override public void onRequestStarted() {
                        progressDialog.show();
                    }
                    @Override public void onResult(String responseString) {
                        progressDialog.dismiss();
                        JSONObject json;
                        try {
                            json = new JSONObject(responseString);
                        } catch (Exception e) {
                            e.printStackTrace();
                            json = null;
                        }
                        if (json == null) {
                            AppUtils.redirectToLoginNotLoggedIn((Activity) context);
                        } else {
                            try {
                                if (json.getInt("responsecode") == 213) {
                                    AppUtils.showErrorDialog((Activity) context,
                                            getString(R.string.asset_already_sold, item.getName()));
                                    refreshFromServer(true, false);
                                } else {
                                    processGameResponse(responseString);
                                    AppUtils.showMessageDialog((Activity) context,
                                            getString(R.string.market_offer_to_be_reviewed, item.getName()));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Map<String, String> details = new HashMap<>();
                                details.put("game_id", gameId);
                                details.put("pResponse", responseString);
                                AppUtils.logDebug(e + " " + getLocalAccount().getPlayerId() + details);
                            }
                            actionPanel.hide();
                        }
                    }
                });
            }
        }

        /**
         * Sells assets with bankruptcy action 18; an entry that fails to build is replaced by an
         * empty object, so the array keeps one element per sale.
         */
        public void sellAssets(ArrayList<AssetSale> sales) {
            JSONArray assetsArray = new JSONArray();
            for (int i = 0; i < sales.size(); i++) {
                AssetSale sale = sales.get(i);
                try {
                    JSONObject asset = new JSONObject();
                    asset.put("item_index", sale.id);
                    asset.put("item_quantity", sale.quantity);
                    assetsArray.put(asset);
                } catch (Exception e) {
                    e.printStackTrace();
                    assetsArray.put(new JSONObject());
                }
            }
            JSONObject parameters = null;
            try {
                parameters = new JSONObject();
                parameters.put("assets_to_sell", assetsArray);
                parameters.put("player_pending_events_to_remove", getLocalPlayer().drainFinishedEvents());
            } catch (Exception e) {
                e.printStackTrace();
            }
            MoneyRaceApi.bankruptcy(gameId, getLocalAccount().getPlayerId(), 18, parameters, new MoneyRaceApi.ApiCallback() {
                @Override public void onRequestStarted() {
                    progressDialog.show();
                }
                @Override public void onResult(String responseString) {
                    ArrayList<GameServer.ServerRequest> items = new ArrayList<>();
                    items.add(RequestFactory.processGameResponse(responseString));
                    actionPanel.addResponses(items);
                    progressDialog.dismiss();
                    actionPanel.hide();
                }
            });
        }

        /**
         * Reloads without a progress dialog.
         */
        public void reload(Boolean applyTips) {
            refreshFromServer(applyTips, false);
        }

        /**
         * After another player's move: refetches, applies with tips, then announces the turn
         * holder through a client-made breaking event with id x, which the ticker listener does
         * not mark done.
         */
        public void onTurnChanged() {
            MoneyRaceApi.getGameUser(gameId, getLocalAccount().getPlayerId(), new MoneyRaceApi.ApiCallback() {
                @Override public void onRequestStarted() {
                }
                @Override public void onResult(String responseString) {
                    applyGameState(responseString, true);
                    try {
                        JSONObject details = new JSONObject();
                        details.put("is_breaking", true);
                        details.put("player_id", currentPlayer().user.getPlayerId());
                        JSONObject eventJson = new JSONObject();
                        eventJson.put("_id", "x");
                        eventJson.put("event", 508);
                        eventJson.put("time", 0);
                        eventJson.put("details", details);
                        GameEvent gameEvent = new GameEvent(eventJson.toString());
                        handleEvent(gameEvent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    processPlayerEvents();
                }
            });
        }

        /**
         * After a spin gift: refetches, applies with tips, then announces sender and amount
         * through a client-made event with id spinsreceivedfromsomeone.
         */
        public void onSpinsReceived(final String sender, final int amount) {
            MoneyRaceApi.getGameUser(gameId, getLocalAccount().getPlayerId(), new MoneyRaceApi.ApiCallback() {
                @Override public void onRequestStarted() {
                }
                @Override public void onResult(String responseString) {
                    applyGameState(responseString, true);
                    try {
                        JSONObject details = new JSONObject();
                        details.put("is_breaking", true);
                        details.put("sender", sender);
                        details.put("amount", amount);
                        JSONObject eventJson = new JSONObject();
                        eventJson.put("_id", "spinsreceivedfromsomeone");
                        eventJson.put("event", 550);
                        eventJson.put("time", 0);
                        eventJson.put("details", details);
                        GameEvent gameEvent = new GameEvent(eventJson.toString());
                        handleEvent(gameEvent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    processPlayerEvents();
                }
            });
        }

        /**
         * Step 1 of three tutorials chains a tooltip on the spins, money or cash flow display;
         * other steps do nothing.
         */
        public void onTutorialStep(String tutorialName, int step) {
            if (tutorialName.equals("tutorial_game_wheel")) {
                switch (step) {
                    case 1:
                        showTutorialTip("tutorial_game_tooltip_available_spins");
                        break;
                    default:
                        break;
                }
            }
            if (tutorialName.equals("tutorial_game_first_action_business")) {
                switch (step) {
                    case 1:
                        showTutorialTip("tutorial_game_tooltip_available_money");
                        break;
                    default:
                        break;
                }
            }
            if (tutorialName.equals("tutorial_game_first_payday")) {
                switch (step) {
                    case 1:
                        showTutorialTip("tutorial_game_tooltip_cashflow");
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
