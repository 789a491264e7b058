/*
 * Turns one JSON game event string into either a live update of the open game or dashboard screen,
 * or a posted system notification. handleEvent reads "game_id" and "event" and hands the numeric
 * code to one handler. Each handler reads the shared GlobalState fields (pendingGameKey,
 * gameInForeground, dashboardInForeground and the two pending listeners) to decide whether a
 * listener can be refreshed in place or a notification must be shown instead. Notifications pass
 * through showGameNotification or go straight to postNotification, which wraps an
 * ActivityDashboard intent, posts it and then vibrates or plays a sound as the stored preferences
 * allow. Ids come from notificationIdFor, which keeps a per-game list in PreferencesStore so that
 * each game keeps the same notification id.
 */
package com.garvelor.moneyrace2.library;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.garvelor.moneyrace2.library.dashboard.ActivityDashboard;
import com.garvelor.moneyrace2.library.media.SoundPlayer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Posts system notifications (and game-event UI updates) for incoming game events. */
public class GameEventNotifier {

    /**
     * Each branch tests a different code, so at most one handler runs per event. A missing
     * "game_id" or "event", or a missing required field in "details", throws inside the outer try,
     * is printed, and drops the event with no UI change.
     */
    public static void handleEvent(String jsonEventStr, Context context)
    {
        // The context is stored on MoneyRaceApi before parsing, so it is set even when the payload
        // then fails.
        MoneyRaceApi.context = context;
        try
        {
            Integer eventId;
            String gameId;
            JSONObject jsonEvent = new JSONObject(jsonEventStr);
            gameId = jsonEvent.getString("game_id");

            // org.json's getInt also accepts a numeric string here, so "504" and 504 both dispatch
            // the same way.
            eventId = jsonEvent.getInt("event");

            // game over
            if(eventId == 504) {
                // "details" is optional for this event. Without it both ids stay null, and the
                // open game or the dashboard is only refreshed.
                String playerId = null;
                String winnerId = null;

                if(jsonEvent.has("details"))
                {
                    JSONObject details = jsonEvent.getJSONObject("details");
                    // Once "details" is present, "player_id" is required and its absence aborts
                    // the whole event, while "winner_id" may be left out.
                    playerId = details.getString("player_id");
                    if(details.has("winner_id"))
                        winnerId = details.getString("winner_id");
                }
                notifyGameOver(gameId, playerId, winnerId, eventId, context);
            }

            if(eventId == 506) {
                // Unlike 504, events 506, 507 and 508 need "details" with "player_id", and 507
                // also needs "player_name", or the outer catch drops them.
                JSONObject details = jsonEvent.getJSONObject("details");
                notifyGameWon(gameId, details.getString("player_id"), eventId, context);
            }

            if(eventId == 507) {
                JSONObject details = jsonEvent.getJSONObject("details");
                notifySomeoneWon(gameId,
                                 details.getString("player_id"),
                                 details.getString("player_name"),
                                 eventId,
                                 context);
                                 
            }

            if(eventId == 508) {
                JSONObject details = jsonEvent.getJSONObject("details");
                notifyYourTurn(gameId, details.getString("player_id"), eventId, context);
            }

            // market offer events
            if(
                    eventId == 500
                    || eventId == 501
                    || eventId == 511
                    || eventId == 513
                    || eventId == 514
                    )
            {
                // Each id is read in its own try, so a missing "seller_id" still lets "buyer_id"
                // be read. Whichever is missing stays null, and notifyMarketOffer then treats it
                // as not matching this user.
                String sellerId =null, buyerId = null;
                try{
                    JSONObject details = jsonEvent.getJSONObject("details");
                    try{
                        sellerId = details.getString("seller_id");
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                    try{
                        buyerId = details.getString("buyer_id");
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                } catch(Exception exDetail){
                    exDetail.printStackTrace();
                }
                // Event 500 also reaches notifyMarketOffer, but none of its flags match 500, so it
                // can only reload the open game when that game is in the foreground.
                notifyMarketOffer(gameId, sellerId, buyerId, eventId, context);
            }

            if(eventId == 551){
                JSONObject details = jsonEvent.getJSONObject("details");
                String invitator = details.getString("invitator");
                notifyInvitation(gameId, invitator, context);
            }

            if(eventId == 550){
                JSONObject details = jsonEvent.getJSONObject("details");                
                int amount = details.getInt("amount");

                // "sender", "sender_fb_id" and "sender_profile_pic" are all required; the picture
                // URL is built from the last two before the handler decides where to show it.
                notifySpinsReceived(details.getString("sender"),
                                    AppUtils.getProfilePictureUrl(details.getString("sender_fb_id"), details.getString("sender_profile_pic")),
                                    amount,
                                    context);

            }

            // Codes 503, 505 and 502 never post notifications; they differ only in the reload flag
            // passed to the open game and in whether a foreground dashboard is refreshed.
            if(eventId == 503) {
                applyGameUpdate(gameId, eventId, true, true);
            }

            if(eventId == 505) {
                applyGameUpdate(gameId, eventId, false, true);
            }


            if(eventId == 502) {
                updateGameStateSimple(gameId, eventId);
            }

        } catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Winner and loser are checked in that order. If a winner is named but is not this user,
     * control falls through to the loser check on playerId. Only this user's own win or loss can
     * produce a notification; any other outcome becomes a silent refresh.
     */
    @SuppressWarnings("deprecation")
    private static void notifyGameOver(String gameId, String playerId, String winnerId, int eventId, Context context)
    {
        String title;
        String message;
        Boolean inGame = false;
        Boolean needsReloadDashboardData = true;


        PreferencesStore store = new PreferencesStore(context);

        if(winnerId != null)
        {
            title = context.getString(StringIds.you_won);
            message = context.getString(StringIds.event_no_players_left);
            if(winnerId.equals(store.getUserId()))
            {
                NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Id 0 is cleared before deciding what to show; notificationIdFor returns 0 for
                // unknown types, while game notifications use ids of 99 and up.
                notificationManager.cancel(0);

                // When this game is the open one, a live listener (gameInForeground) is refreshed in
                // place. Otherwise a notification is posted instead.
                if(GlobalState.pendingGameKey != null &&
                    GlobalState.pendingGameKey.equals(gameId))
                {
                    // With the game screen visible, the listener is reloaded and no notification
                    // is posted. If the game is open but in the background, a notification is
                    // posted instead.
                    if(GlobalState.gameInForeground){
                        GlobalState.pendingGameListener.reload(needsReloadDashboardData);
                    }
                    else
                        showGameNotification(context, title, message, !inGame, inGame, gameId);
                }

                else{
                    showGameNotification(context, title, message, inGame, needsReloadDashboardData, gameId);
                }
                // Returning here stops the loser check from also running for the winner.
                return;
            }
        }

        // When playerId is null or someone else, the event only reloads the open game or refreshes
        // a foreground dashboard, both with true.
        if(playerId != null && playerId.equals(store.getUserId()))
        {
            title = context.getString(StringIds.bankrupcy_title);
            message = context.getString(StringIds.you_lost);
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(0);

            if(GlobalState.pendingGameKey != null && GlobalState.pendingGameKey.equals(gameId))
            {
                if(GlobalState.gameInForeground)
                    GlobalState.pendingGameListener.reload(needsReloadDashboardData);
                else
                    showGameNotification(context, title, message, !inGame, inGame, gameId);
            }
            else{
                showGameNotification(context, title, message, inGame, needsReloadDashboardData, gameId);
            }
        }
        else
        {
            applyGameUpdate(gameId, eventId, needsReloadDashboardData, needsReloadDashboardData);
        }
    }

    /**
     * Only players other than the winner are told. When the winner is this user nothing happens
     * here, and playerId must not be null or the call throws.
     */
    private static void notifySomeoneWon(String gameId, String playerId, String playerName, int eventId, Context context)
    {
        Boolean inGame = false;
        Boolean needsReloadDashboardData = true;

        String title;
        String message;
        title = context.getString(StringIds.event_someone_won, playerName);
        message = context.getString(StringIds.view_results);

        PreferencesStore store = new PreferencesStore(context);
        if(!playerId.equals(store.getUserId()))
        {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(0);
            if(GlobalState.pendingGameKey != null && GlobalState.pendingGameKey.equals(gameId))
            {
                if(GlobalState.gameInForeground)
                    GlobalState.pendingGameListener.reload(true);
                else
                    showGameNotification(context, title, message, !inGame, inGame, gameId);
             }
            else{
                showGameNotification(context, title, message, inGame, needsReloadDashboardData, gameId);
            }
        }
    }

    private static void notifySpinsReceived(String senderName, String senderProfilePicUrl, int amount, Context context)
    {
        // An amount of 1 or less picks the singular word. For example, amount 3 gives the plural
        // string, and the message is formatted with sender name, 3 and that word.
        boolean isSingular = amount <= 1;
        String spin_s = context.getString(StringIds.spins_single);
        if (!isSingular) {
            spin_s = context.getString(StringIds.spins);
        }
        String title = context.getString(StringIds.spins_received);
        String message = context.getString(StringIds.someone_sent_you_spins, senderName, amount, spin_s);


        PreferencesStore store = new PreferencesStore(context);
        // A non-null pendingGameKey means a game screen is open, so the spins go to it rather than
        // to the dashboard.
        if (GlobalState.pendingGameKey != null) {
            if (GlobalState.gameInForeground) {
                GlobalState.pendingGameListener.onSpinsReceived(senderName, amount);
            }

            else
            {
                // The event carries no game of its own, so the notification points at whichever
                // game is currently open.
                showGameNotification(context, title, message, true, false, GlobalState.pendingGameKey);
            }
        }
        else
        {
            if (GlobalState.dashboardInForeground) {
                GlobalState.pendingDashboardListener.onGiftReceived(amount, senderName, senderProfilePicUrl);
            }
            else
            {
                // These extras let the dashboard show the spins card when it is opened from the
                // notification.
                Intent intent = new Intent(context, ActivityDashboard.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Bundle params = new Bundle();
                params.putBoolean("show_spins_received_card", true);
                params.putInt("spins_received_amount", amount);
                params.putString("spins_received_sender_name", senderName);
                params.putString("spins_received_profile_pic_url", senderProfilePicUrl);

                intent.putExtras(params);

                // notificationIdFor(1, ...) always returns 2, so a newer spins notification
                // replaces an older one rather than stacking.
                postNotification(context, title, message, intent, notificationIdFor(1, null, null));

            }
        }
    }

    @SuppressWarnings("deprecation")
    private static void notifyGameWon(String gameId, String playerId, int eventId, Context context)
    {
        String title;
        String message;
        Boolean inGame = false;
        Boolean needsReloadDashboardData = true;
        title = context.getString(StringIds.you_won);
        message = context.getString(StringIds.event_no_players_left);
        PreferencesStore store = new PreferencesStore(context);
        if(playerId.equals(store.getUserId()))
        {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(0);
            if(GlobalState.pendingGameKey != null && GlobalState.pendingGameKey.equals(gameId))
            {
                if(GlobalState.gameInForeground)
                    GlobalState.pendingGameListener.reload(true);
                else
                    showGameNotification(context, title, message, true, false, gameId);
            }
            else{
                showGameNotification(context, title, message, false, true, gameId);

            }
        }
    }

    /**
     * Reloads the open game with false and never touches the dashboard.
     */
    private static void updateGameStateSimple(String gameId, int eventId)
    {
        applyGameUpdate(gameId, eventId, false, false);
    }

    /**
     * The open game takes priority. The dashboard is refreshed only when no matching game is open,
     * the dashboard is in the foreground and refreshDashboard is true.
     */
    private static void applyGameUpdate(String gameId, int eventId, Boolean reload, Boolean refreshDashboard)
    {

        if(GlobalState.pendingGameKey != null && GlobalState.pendingGameKey.equals(gameId))
            GlobalState.pendingGameListener.reload(reload);
        else if(GlobalState.dashboardInForeground && refreshDashboard)
            GlobalState.pendingDashboardListener.reloadUserData();
     }

    /**
     * The turn change is always passed on to a visible game or dashboard, but a notification is
     * posted only when it is this user's turn.
     */
    private static void notifyYourTurn(String gameId, String playerId, int eventId, Context context){
        PreferencesStore store = new PreferencesStore(context);
        String title = context.getString(StringIds.event_its_your_turn);
        String message = context.getString(StringIds.continue_playing);
        if(GlobalState.pendingGameKey != null && GlobalState.pendingGameKey.equals(gameId)){
             // In the foreground the listener is told for every player's turn; in the background
             // only this user's turn produces a notification.
             if(GlobalState.gameInForeground)
                GlobalState.pendingGameListener.onTurnChanged();
            else
                if(playerId.equals(store.getUserId()))
                    showGameNotification(context, title, message, true, false, gameId);
        }
        else{
            // Outside the game both steps may run: the dashboard refresh and, for this user's
            // turn, a notification.
            if(GlobalState.dashboardInForeground)
                GlobalState.pendingDashboardListener.reloadUserData();
            if(playerId.equals(store.getUserId()))
                showGameNotification(context, title, message, false, true, gameId);
        }
    }

    private static void notifyMarketOffer(String gameId, String sellerId, String buyerId, int eventId, Context context){
        PreferencesStore store = new PreferencesStore(context);
        // Each flag pairs one event code with the role this user plays in it: seller for 511, and
        // buyer for 513, 501 and 514. A null id simply yields false.
        Boolean client_is_seller = eventId == 511 && sellerId != null && sellerId.equals(store.getUserId());
        Boolean client_is_buyer_rejected = eventId == 513 && buyerId != null && buyerId.equals(store.getUserId());
        Boolean client_is_buyer_accepted = eventId == 501 &&  buyerId != null && buyerId.equals(store.getUserId());
        Boolean client_is_buyer_another_failed = eventId == 514 &&  buyerId != null && buyerId.equals(store.getUserId());
        Boolean clientShouldNotify =
                  (client_is_seller || client_is_buyer_rejected || client_is_buyer_accepted || client_is_buyer_another_failed );
        Boolean showInGameNotification = false;
        Boolean showFakeGlobalNotification = true;

        String pendingGameId = GlobalState.pendingGameKey;
        // The visible game is reloaded with false whatever the flags say; notifications need the
        // game to be hidden or not open, and a matching flag.
        if(pendingGameId != null && pendingGameId.equals(gameId)){
            if(GlobalState.gameInForeground){
                GlobalState.pendingGameListener.reload(showInGameNotification);
            }
            else{
                if(clientShouldNotify)
                    notifyMarketEvent(context, eventId, showFakeGlobalNotification, showInGameNotification, gameId, store);
            }
        }
        else{
            if(clientShouldNotify)
                notifyMarketEvent(context, eventId, showInGameNotification, showFakeGlobalNotification, gameId, store);
        }
    }

    /**
     * No game state is checked: a visible dashboard is refreshed, and otherwise a notification is
     * posted.
     */
    private static void notifyInvitation(String gameId, String invitator, Context context){
        String title = context.getString(StringIds.invitation_received, invitator);
        String message = context.getString(StringIds.would_you_like_accept_invitation);
        PreferencesStore store = new PreferencesStore(context);
        if(GlobalState.dashboardInForeground)
            GlobalState.pendingDashboardListener.reloadUserData();
        else{
            Intent intent = new Intent(context, ActivityDashboard.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // notificationIdFor(2, ...) always returns 1, so invitations share one slot and the
            // newest replaces the last.
            postNotification(context, title, message, intent, notificationIdFor(2, null, null));
        }

    }

    /**
     * Public, so it may be called with a null store, in which case one is created. Only codes 501,
     * 511, 513 and 514 have text.
     */
    public static void notifyMarketEvent(Context context, int eventId, Boolean refreshDashboardData, Boolean needsPopup, String gameId, PreferencesStore store)
    {
        String title = "";
        String message = "";
        if(store == null)
            store = new PreferencesStore(context);

        switch(eventId){
            case 501:
                title = context.getString(StringIds.event_market_offer_accepted_notification_title);
                message = context.getString(StringIds.event_market_offer_accepted_notification_descrip);
                break;
            case 511:
                title = context.getString(StringIds.event_market_offer_made_notification_title);
                message = context.getString(StringIds.event_market_offer_made_notification_descrip);
                break;
            case 513:
                title = context.getString(StringIds.event_market_offer_rejected_notification_title);
                message = context.getString(StringIds.event_market_offer_rejected_notification_descrip);
                break;
            case 514:
                title = context.getString(StringIds.event_market_offer_not_enough_money_notification_title);
                message = context.getString(StringIds.event_market_offer_not_enough_money_notification_descrip);
                break;
            default:
                break;

        }
        // Any other code, such as 500, leaves both strings empty, so nothing is posted.
        if(AppUtils.isNotEmptyText(title) && AppUtils.isNotEmptyText(message)){
            showGameNotification(context, title, message, refreshDashboardData, needsPopup, gameId);
        }
    }

    @SuppressWarnings("deprecation")
    private static void showGameNotification(Context context, String title, String message,
                                             Boolean refreshDashboardData, Boolean needsPopup, String gameId) {

        Intent intent;


        PreferencesStore storage = new PreferencesStore(context);
        // Each game gets its own id, so notifications for different games stay separate while a
        // new one for the same game replaces the old.
        int notificationId = notificationIdFor(0, gameId, storage);
        intent = new Intent(context, ActivityDashboard.class);
        // REORDER_TO_FRONT brings an existing dashboard forward instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        Bundle bundleData = new Bundle();
        // The extras tell the dashboard which game to open at once and for which user.
        bundleData.putBoolean("load_game_inmediately", true);
        bundleData.putString("game_id", gameId);
        bundleData.putString("user_id", storage.getUserId());
        intent.putExtras(bundleData);
        postNotification(context, title, message, intent, notificationId);

    }

    /**
     * Posts the notification, then gives feedback. Vibration and sound are checked separately, so
     * either, both or neither may follow.
     */
    @SuppressWarnings("deprecation")
    private static void postNotification(Context context, String title, String message, Intent intent, int notificationId) {
        PendingIntent mIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // The notification id doubles as the request code, so each id keeps its own
            // PendingIntent; with FLAG_UPDATE_CURRENT a repost for the same id replaces the old
            // extras.
            mIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        else
            mIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        Notification notification = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.icon)
                .setContentIntent(mIntent)
                .setAutoCancel(true)
                .build();


        NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        // Posting with an id already in use replaces the visible notification with that id.
        mManager.notify(notificationId, notification);
        PreferencesStore store = new PreferencesStore(context);

        if (store.isVibrationEnabled())
            SoundPlayer.vibrateDefault(context);

        if (store.isSoundEnabled())
            SoundPlayer.playSound("notification.mp3", 1F, true);

    }

    public static void cancelNotification(Context context, int notificationId)
    {
        NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mManager.cancel(notificationId);
    }

    /**
     * Type 0 maps a game key to a stable id of 100 or more. Type 1 gives 2, type 2 gives 1 and any
     * other type gives 0. Ids are never freed, so each new game takes the next number.
     */
    public static int notificationIdFor(int type, String gameKey, PreferencesStore store)
    {
        int baseNumber = 99;
        int result = 0;
        switch (type) {
            case 0:
                JSONObject jsonNotificationData = null;
                try{
                    // A null store or stored data that won't parse throws here and falls back to
                    // 99, so such games all share id 99.
                    jsonNotificationData = new JSONObject(store.getGamesNotifications());
                    JSONArray jsonArray = jsonNotificationData.getJSONArray("list");
                    int index = -1;
                    for (int i=0; i < jsonArray.length(); i++) {
                        String gameStr = jsonArray.getString(i);
                        if (gameStr.equals(gameKey))
                        {
                            index = i;
                            break;
                        }
                    }

                    // The position is kept one-based. For a list ["a","b"], key "b" is found at
                    // index 1, giving result 2, which becomes id 101.
                    if(index >= 0)
                        result = index+1;
                    else{
                        // An unseen key gets the next slot and is saved. With two entries, key "c"
                        // gets result 3 (id 102) and is appended, so the next call finds it at
                        // index 2 and returns the same id.
                        result = jsonArray.length() + 1;
                        store.addGamesNotification(gameKey);
                    }
                } catch(Exception e){
                    e.printStackTrace();
                    return baseNumber;
                }

                break;

            case 1:
                return 2;

            case 2:
                return 1;

            default:
                return 0;
        }

        // The base of 99 keeps game ids apart from the fixed ids 0, 1 and 2.
        result = baseNumber + result;
        return result;
    }
}
