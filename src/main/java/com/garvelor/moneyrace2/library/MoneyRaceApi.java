/*
 * Static client for a game server's HTTP API: each public method fills a URL template and, where
 * needed, builds a JSON body, then hands both to sendRequest. sendRequest wraps them in an
 * ApiRequest whose ApiTask runs off the UI thread. The task either posts form fields (data, plus
 * ct and client when context is set) or issues a GET with the data appended as a path segment. It
 * then hands the response body, or an empty string on an exception or a non-2xx status, to the
 * ApiCallback's onResult on the UI thread. Auth, update and purchase payloads are encrypted
 * through AppUtils before sending. All tasks share one cookie-holding HttpContext, so cookies set
 * by one response are sent with later requests.
 */
package com.garvelor.moneyrace2.library;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import com.garvelor.moneyrace2.library.liveops.api.model.UserMetadata;
import com.garvelor.moneyrace2.library.promotion.PromotionInfo;

public class MoneyRaceApi {

    /**
     * Read once when the class loads, from the system property moneyrace.host with a fallback
     * host; every template below is concatenated at the same moment, so setting the property later
     * changes no URL.
     */
    private static final String BASE_URL = System.getProperty("moneyrace.host", "https://api.gameserver.example");

    private static final String SIGNUP_URL = BASE_URL + "/auth/signup";
    private static final String SIGNUP_GUEST_URL = BASE_URL + "/auth/signup/guest";
    private static final String LOGOUT_URL = BASE_URL + "/auth/logout";
    private static final String LOGIN_URL = BASE_URL + "/auth/login";
    private static final String LOGIN_CT_URL = BASE_URL + "/auth/login/ct";
    /**
     * Each %s is filled in order by String.format, here the game id first and the user id second,
     * matching the argument order of the methods that use it.
     */
    private static final String PAYDAY_URL = BASE_URL + "/games/%s/user/%s/payday";
    private static final String DASHBOARD_URL = BASE_URL + "/dashboard/user/%s";
    private static final String FRIENDS_GAMES_URL = BASE_URL + "/dashboard/user/%s/friendsgames";
    private static final String PLAYER_ACTION_URL = BASE_URL + "/games/%s/user/%s/playeraction";
    private static final String SIMPLE_ACTION_URL = BASE_URL + "/games/%s/user/%s/simpleaction";
    private static final String GET_GAME_URL = BASE_URL + "/games/%s/user/%s";
    private static final String MESSAGE_READED_URL = BASE_URL + "/user/%s/messages/%s/readed";
    private static final String PROCESS_INVITATION_URL = BASE_URL + "/games/%s/user/%s/processinvitation";
    private static final String UPDATE_SETTINGS_URL = BASE_URL + "/user/%s/update";
    private static final String PROFILE_PHOTO_URL = BASE_URL + "/user/%s/update/profilepic";
    private static final String FACEBOOK_LOGIN_URL = BASE_URL + "/auth/facebook";
    private static final String PUBLISH_ON_FACEBOOK_URL = BASE_URL + "/user/%s/facebook/publish";
    private static final String SEND_SPINS_URL = BASE_URL + "/user/%s/sendspins";
    private static final String GET_STOCKS_URL = BASE_URL + "/games/user/%s/stocks";
    /**
     * Three slots, filled with the game id, the user id and then the asset id.
     */
    private static final String STOCK_ACTION_URL = BASE_URL + "/games/%s/user/%s/stocks/%s";
    private static final String BANK_URL = BASE_URL + "/games/%s/user/%s/bank";
    private static final String IAP_PURCHASE_URL = BASE_URL + "/user/%s/iap";
    /**
     * Filled with the user id, the promotion's type id and the promotion's id, in that order.
     */
    private static final String PROMOTION_URL = BASE_URL + "/promotions/user/%s/%s/%s";
    private static final String BANKRUPCY_URL = BASE_URL + "/games/%s/user/%s/bankrupcy";
    private static final String GAME_STATE_URL = BASE_URL + "/games/%s/user/%s/gamestate";
    private static final String MARKET_URL = BASE_URL + "/games/%s/user/%s/market";
    private static final String FORGOT_PASSWORD_URL = BASE_URL + "/forgotpassword";
    private static final String DROP_ACCOUNT_URL = BASE_URL + "/user/%s/dropaccount";
    private static final String CONTINUE_URL = BASE_URL + "/games/%s/user/%s/continue";
    /**
     * The action id and board id are ints formatted into %s slots, so for example user "u1",
     * action 2 and board 5 give /games/user/u1/type/2/level/5.
     */
    private static final String LEVEL_ACTION_URL = BASE_URL + "/games/user/%s/type/%s/level/%s";
    private static final String COMMERCEMETADATA_URL = BASE_URL + "/v2/usermetadataevents";

    private static final String CORECONFIG_URL = BASE_URL + "/v2/coreconfig";


    /**
     * Created lazily by the first ApiTask constructor and reused by every later request, so its
     * cookie store carries cookies from earlier responses into later calls.
     */
    private static HttpContext httpContext;
    /**
     * Holds only the most recently started request; each sendRequestWithFile overwrites it, so
     * earlier requests keep running but can no longer be reached by cancelActiveRequest.
     */
    private static ApiRequest activeRequest;

    /**
     * Must be set before the login and signup builders run, because they read the platform string
     * from it. A null context there throws inside their try block, and every field after device is
     * left out. ApiTask skips the ct and client form fields when it is null.
     */
    public static Context context;

    /**
     * ApiTask builds requests only for GET and POST.
     */
    public enum HttpMethod {
        GET, POST, PUT, DELETE
    }

    /**
     * Same as signup with no account id to sync, so user_id_to_sync is sent as an empty string.
     */
    public static void signupDefault(String email, String password, String name, Boolean isNewCt, ApiCallback callback) {
        signup(email, password, name, isNewCt, null, callback);
    }

    /**
     * The payload is fully encrypted by buildSignupPayload; the URL matches the /auth/signup
     * exclusion in normalizeIfNeeded, so the ciphertext is posted unchanged.
     */
    public static void signup(String email, String password, String name, Boolean isNewCt, String userIdToSync, ApiCallback callback) {
        String data = buildSignupPayload(name, email, password, true, userIdToSync, isNewCt);
        sendRequest(SIGNUP_URL, data, HttpMethod.POST, callback);
    }

    /**
     * Name, email and password are null, so the builder leaves them out and new_ct is forced true.
     */
    public static void signupGuest(ApiCallback callback) {
        String data = buildSignupPayload(null, null, null, true, null, true);
        sendRequest(SIGNUP_GUEST_URL, data, HttpMethod.POST, callback);
    }

    /**
     * Sends no body, so the server gets only the null data field plus ct and client when context
     * is set.
     */
    public static void loginWithCt(ApiCallback callback) {
        sendRequest(LOGIN_CT_URL, null, HttpMethod.POST, callback);
    }

    /**
     * The body comes from UserMetadata.toJson; this URL is not in the exclusion list, so it passes
     * through normalizeJson before posting.
     */
    public static void commercemetadata(UserMetadata m, ApiCallback callback) {
        sendRequest(COMMERCEMETADATA_URL, m.toJson(), HttpMethod.POST, callback);
    }

    /**
     * A GET with null data, so ApiTask requests the URL exactly as built.
     */
    public static void getCoreConfig(ApiCallback callback) {
        sendRequest(CORECONFIG_URL, null, HttpMethod.GET, callback);
    }

    /**
     * Reuses the signup builder with no name, so the encrypted body carries email, password and
     * the same key and device fields.
     */
    public static void login(String email, String password, Boolean isNewCt, ApiCallback callback) {
        String data = buildSignupPayload(null, email, password, false, null, isNewCt);
        sendRequest(LOGIN_URL, data, HttpMethod.POST, callback);
    }

    /**
     * Facebook login with no account to sync.
     */
    public static void facebookLoginDefault(String accessToken, Boolean isNewCt, ApiCallback callback) {
        facebookLogin(accessToken, null, isNewCt, callback);
    }

    /**
     * The token and the optional sync id are encrypted inside buildLoginPayload; /auth/facebook is
     * excluded from normalization, so the ciphertext is posted unchanged.
     */
    public static void facebookLogin(String accessToken, String userIdToSync, Boolean isNewCt, ApiCallback callback) {
        String data = buildLoginPayload(accessToken, userIdToSync, isNewCt);
        sendRequest(FACEBOOK_LOGIN_URL, data, HttpMethod.POST, callback);
    }

    /**
     * Uses POST even though it sends no body, so the request carries only the form fields ApiTask
     * adds.
     */
    public static void getDashboard(String userId, ApiCallback callback) {
        String url = String.format(DASHBOARD_URL, userId);
        sendRequest(url, null, HttpMethod.POST, callback);
    }

    public static void getFriendsGames(String userId, ApiCallback callback) {
        String url = String.format(FRIENDS_GAMES_URL, userId);
        sendRequest(url, null, HttpMethod.POST, callback);
    }

    /**
     * The body has the shape {"player_action":n,"details":{...}}, built by buildActionJson.
     */
    public static void playerAction(String gameId, String userId, int playerAction, JSONObject playerDetails, ApiCallback callback) {
        String data = buildActionJson(playerAction, playerDetails);
        String url = String.format(PLAYER_ACTION_URL, gameId, userId);
        sendRequest(url, data, HttpMethod.POST, callback);
    }

    /**
     * A GET with no data, so the session cookies in the shared context are what identify the user.
     */
    public static void logout(ApiCallback callback) {
        sendRequest(LOGOUT_URL, null, HttpMethod.GET, callback);
    }

    public static void payday(String gameId, String userId, int playerAction, JSONObject playerDetails, ApiCallback callback) {
        String data = buildActionJson(playerAction, playerDetails);
        String url = String.format(PAYDAY_URL, gameId, userId);
        sendRequest(url, data, HttpMethod.POST, callback);
    }

    public static void getGameUser(String gameId, String userId, ApiCallback callback) {
        String url = String.format(GET_GAME_URL, gameId, userId);
        sendRequest(url, null, HttpMethod.POST, callback);
    }

    public static void markMessageRead(String userId, String messageId, ApiCallback callback) {
        String url = String.format(MESSAGE_READED_URL, userId, messageId);
        sendRequest(url, null, HttpMethod.POST, callback);
    }

    /**
     * If put throws, the body keeps whichever keys were added before it and is still sent.
     */
    public static void processInvitation(String gameId, String userId, Boolean isApproved, String messageId, ApiCallback callback) {
        String url = String.format(PROCESS_INVITATION_URL, gameId, userId);

        String data;
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("accepted", isApproved);
            jsonObj.put("message_id", messageId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        data = jsonObj.toString();
        sendRequest(url, data, HttpMethod.POST, callback);
    }

    public static void simpleAction(String gameId, String userId, int playerAction, JSONObject playerDetails, ApiCallback callback) {
        String data = buildActionJson(playerAction, playerDetails);
        String url = String.format(SIMPLE_ACTION_URL, gameId, userId);
        sendRequest(url, data, HttpMethod.POST, callback);
    }

    /**
     * purchasePrice is unboxed into buildIapPayload's double parameter, so a null price throws
     * NullPointerException here before any request is made. The builder takes purchaseJsonData
     * before purchaseSignature, the reverse of this method's parameter order.
     */
    public static void iapPurchase(String userId, int iapId, String sku, String platform, Double purchasePrice, String currency, String vendorUserId, String purchaseId, String receipt, String purchaseSignature, String purchaseJsonData, ApiCallback callback) {
        String data = buildIapPayload(iapId, sku, platform, purchasePrice, currency, vendorUserId, purchaseId, receipt, purchaseJsonData, purchaseSignature);
        String url = String.format(IAP_PURCHASE_URL, userId);
        sendRequest(url, data, HttpMethod.POST, callback);
    }

    /**
     * The language comes from AppUtils.getCurrentLanguage; if that throws, the body is sent as an
     * empty object.
     */
    public static void publishToFacebook(String userId, String publishType, int achievementId, ApiCallback callback) {
        String data;
        JSONObject jsonObj = new JSONObject();
        try {
            String lang = AppUtils.getCurrentLanguage();
            jsonObj.put("publish_type", publishType);
            jsonObj.put("lang", lang);
            jsonObj.put("achievement", achievementId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        data = jsonObj.toString();
        String url = String.format(PUBLISH_ON_FACEBOOK_URL, userId);
        sendRequest(url, data, HttpMethod.POST, callback);
    }

    /**
     * The amount goes in as a JSON number and the recipient id as a string.
     */
    public static void sendSpins(String userId, String toUserId, int amount, ApiCallback callback) {
        String data;
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("to_id", toUserId);
            jsonObj.put("amount", amount);
        } catch (Exception e) {
            e.printStackTrace();
        }

        data = jsonObj.toString();
        String url = String.format(SEND_SPINS_URL, userId);
        sendRequest(url, data, HttpMethod.POST, callback);
    }

    /**
     * The board id is sent under the key "level".
     */
    public static void getStocks(String userId, int boardId, ApiCallback callback) {
        String data;
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("level", boardId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        data = jsonObj.toString();
        String url = String.format(GET_STOCKS_URL, userId);
        sendRequest(url, data, HttpMethod.POST, callback);
    }

    public static void stockAction(String gameId, String userId, String assetId, int playerAction, JSONObject playerDetails, ApiCallback callback) {
        String data = buildActionJson(playerAction, playerDetails);
        String url = String.format(STOCK_ACTION_URL, gameId, userId, assetId);
        sendRequest(url, data, HttpMethod.POST, callback);
    }

    public static void bankAction(String gameId, String userId, int playerAction, JSONObject playerDetails, ApiCallback callback) {
        String data = buildActionJson(playerAction, playerDetails);
        String url = String.format(BANK_URL, gameId, userId);
        sendRequest(url, data, HttpMethod.POST, callback);
    }

    /**
     * Does nothing when no request has been started. An abort only happens once the task has begun
     * network I/O; before that the task runs to completion as usual.
     */
    public static void cancelActiveRequest() {
        if (activeRequest != null) activeRequest.cancel();
    }

    /**
     * The user id travels as encrypted query parameters rather than in the body, which stays null.
     */
    public static void promotion(String userId, PromotionInfo promotionInfo, ApiCallback callback) {
        String url = String.format(PROMOTION_URL, userId, promotionInfo.getTypeId(), promotionInfo.getId());

        // Plain text that gets encrypted, for example "user_id=42" for user id "42".
        String keyMessage = "user_id=" + userId;
        // The hash result is not used
        try {
            AesCipher.sha256("SECRET_PLACEHOLDER_5").toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        String hexPass = "";
        try {
            // A fresh hex string is generated per call; it is sent in the clear as data1 and also
            // passed as the second encryption argument for data2.
            hexPass = AesCipher.generateKeyHex();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        String cipherKeyMessage = AppUtils.encryptMessageWithKey(keyMessage, "SECRET_PLACEHOLDER_5", hexPass);
        // Both values go into the query string, while the POST body holds only the form fields
        // ApiTask adds.
        url += "?data1=" + hexPass + "&data2=" + cipherKeyMessage;
        sendRequest(url, null, HttpMethod.POST, callback);
    }

    /**
     * The type id is sent under the key "type".
     */
    public static void continueGame(String gameId, String userId, int typeId, ApiCallback callback) {
        String data;
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("type", typeId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        data = jsonObj.toString();
        String url = String.format(CONTINUE_URL, gameId, userId);
        sendRequest(url, data, HttpMethod.POST, callback);
    }

    public static void bankruptcy(String gameId, String userId, int playerAction, JSONObject playerDetails, ApiCallback callback) {
        String data = buildActionJson(playerAction, playerDetails);
        String url = String.format(BANKRUPCY_URL, gameId, userId);
        sendRequest(url, data, HttpMethod.POST, callback);
    }

    /**
     * The URL matches no exclusion in normalizeIfNeeded, so this plain JSON is normalized before
     * posting.
     */
    public static void forgotPassword(String email, ApiCallback callback) {
        String data;
        JSONObject jsonObj = new JSONObject();
        try {
            String lang = AppUtils.getCurrentLanguage();
            jsonObj.put("email", email);
            jsonObj.put("lang", lang);
        } catch (Exception e) {
            e.printStackTrace();
        }
        data = jsonObj.toString();
        sendRequest(FORGOT_PASSWORD_URL, data, HttpMethod.POST, callback);
    }

    /**
     * Same body shape as playerAction, with the action code supplied by the caller.
     */
    public static void gameState(String gameId, String userId, int playerAction, JSONObject playerDetails, ApiCallback callback) {
        String data = buildActionJson(playerAction, playerDetails);
        String url = String.format(GAME_STATE_URL, gameId, userId);
        sendRequest(url, data, HttpMethod.POST, callback);
    }

    /**
     * The caller's JSON is sent as given, and null means no body; it does not go through
     * buildActionJson.
     */
    public static void levelAction(String userId, int actionId, int boardId, JSONObject json, ApiCallback callback) {
        String data = json != null ? json.toString() : null;
        String url = String.format(LEVEL_ACTION_URL, userId, actionId, boardId);
        sendRequest(url, data, HttpMethod.POST, callback);
    }

    public static void market(String gameId, String userId, int playerAction, JSONObject playerDetails, ApiCallback callback) {
        String data = buildActionJson(playerAction, playerDetails);
        String url = String.format(MARKET_URL, gameId, userId);
        sendRequest(url, data, HttpMethod.POST, callback);
    }

    /**
     * Same endpoint as gameState, with the action code fixed at 17.
     */
    public static void sendGameState(String gameId, String userId, JSONObject playerDetails, ApiCallback callback) {
        String data = buildActionJson(17, playerDetails);
        String url = String.format(GAME_STATE_URL, gameId, userId);
        sendRequest(url, data, HttpMethod.POST, callback);
    }

    /**
     * The URL contains /update, so the encrypted body skips normalization.
     */
    public static void updateUser(String userId, String pushId, String name, String password, ApiCallback callback) {
        String url = String.format(UPDATE_SETTINGS_URL, userId);
        String data = buildUpdatePayload(name, password, pushId);
        sendRequest(url, data, HttpMethod.POST, callback);
    }

    /**
     * The file is posted as a multipart "image" part; data is null, so the data part is sent as an
     * empty string.
     */
    public static void updateProfilePic(String userId, File file, ApiCallback callback) {
        String url = String.format(PROFILE_PHOTO_URL, userId);
        sendRequestWithFile(url, null, file, HttpMethod.POST, callback);
    }

    public static void dropAccount(String userId, ApiCallback callback) {
        String url = String.format(DROP_ACCOUNT_URL, userId);
        sendRequest(url, null, HttpMethod.POST, callback);
    }

    public static void sendRequest(String url, String data, HttpMethod method, ApiCallback callback) {
        sendRequestWithFile(url, data, null, method, callback);
    }

    /**
     * Creating the ApiRequest also creates its ApiTask, whose constructor calls onRequestStarted
     * synchronously on this thread before execute starts the background work. AsyncTask requires
     * this to run on the UI thread.
     */
    public static void sendRequestWithFile(String url, String data, File file, HttpMethod method, ApiCallback callback) {
        activeRequest = new ApiRequest(url, data, file, method, callback);
        activeRequest.execute();
    }

    /**
     * Example: action 3 with details {"x":1} gives {"player_action":3,"details":{"x":1}}; with
     * null details only player_action is present.
     */
    private static String buildActionJson(int playerAction, JSONObject playerDetail) {
        String data;
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("player_action", playerAction);
            if (playerDetail != null) jsonObj.put("details", playerDetail);
        } catch (Exception e) {
            e.printStackTrace();
        }
        data = jsonObj.toString();
        return data;
    }

    /**
     * Two random 16-character base-36 strings encrypt the token and the optional sync id. They are
     * then joined as "p1/p2" and encrypted with one fixed pair into key, and the whole JSON is
     * encrypted with the other fixed pair. The two fixed pairs are swapped relative to
     * buildSignupPayload.
     */
    private static String buildLoginPayload(String accessToken, String userIdToSync, Boolean isNewCt) {

        String p1 = AppUtils.randomBase36(16);
        String p2 = AppUtils.randomBase36(16);

        String accessTokenCipher = AppUtils.encryptMessage(accessToken, p1, p2);

        // Always sent, as an empty string when there is no account to sync.
        String userIdToSyncCipher = "";
        if (AppUtils.isNotEmptyText(userIdToSync)) {
            userIdToSyncCipher = AppUtils.encryptMessage(userIdToSync, p1, p2);
        }

        String keyPlain = p1 + "/" + p2;
        String key = AppUtils.encryptMessage(keyPlain, "SECRET_PLACEHOLDER_1", "SECRET_PLACEHOLDER_3");

        String data;
        JSONObject jsonObj = new JSONObject();
        // Falls back to 0 if the version lookup throws, so the request is still built.
        int versionCode = 0;
        try {
            versionCode = AppUtils.getAppVersionCode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            jsonObj.put("device", context.getString(StringIds.platform));
            jsonObj.put("version", versionCode);
            jsonObj.put("user_id_to_sync", userIdToSyncCipher);
            jsonObj.put("access_token", accessTokenCipher);
            jsonObj.put("key", key);
            // new_ct is added only when true. A null isNewCt throws on unboxing, but since this is
            // the last put, only new_ct goes missing.
            if (isNewCt) jsonObj.put("new_ct", isNewCt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The result is the ciphertext of the whole JSON, which becomes the data form field.
        data = AppUtils.encryptMessage(jsonObj.toString(), "SECRET_PLACEHOLDER_2", "SECRET_PLACEHOLDER_4");

        return data;
    }

    /**
     * Generates the same kind of per-call random parts as buildLoginPayload. Here "p1/p2" is
     * encrypted with the pair that wraps the whole login body, and the body is encrypted with the
     * pair used for the login key.
     */
    private static String buildSignupPayload(String name, String email, String password, Boolean isSignup, String userIdToSync, Boolean isNewCt) {

        String p1 = AppUtils.randomBase36(16);
        String p2 = AppUtils.randomBase36(16);

        String keyPlain = p1 + "/" + p2;
        String key = AppUtils.encryptMessage(keyPlain, "SECRET_PLACEHOLDER_2", "SECRET_PLACEHOLDER_4");


        // Stays null for guest signup, and JSONObject.put with a null value leaves the key out of
        // the JSON.
        String passwordCipher = null;
        if (AppUtils.isNotEmptyText(password)) {
            passwordCipher = AppUtils.encryptMessage(password, p1, p2);
        }

        String userIdToSyncCipher = "";
        if (AppUtils.isNotEmptyText(userIdToSync)) {
            userIdToSyncCipher = AppUtils.encryptMessage(userIdToSync, p1, p2);
        }

        String data;
        JSONObject jsonObj = new JSONObject();
        int versionCode = 0;
        try {
            versionCode = AppUtils.getAppVersionCode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Null name or email, as in login and guest signup, is left out of the object.
            jsonObj.put("name", name);
            jsonObj.put("email", email);
            jsonObj.put("password", passwordCipher);
            jsonObj.put("key", key);
            jsonObj.put("device", context.getString(StringIds.platform));
            jsonObj.put("version", versionCode);
            jsonObj.put("user_id_to_sync", userIdToSyncCipher);
            // Unboxing a null isNewCt throws here after every other field is set, so only new_ct
            // is missing.
            if (isNewCt) jsonObj.put("new_ct", isNewCt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        data = AppUtils.encryptMessage(jsonObj.toString(), "SECRET_PLACEHOLDER_1", "SECRET_PLACEHOLDER_3");

        return data;
    }

    /**
     * Only non-empty push id, name and password are included; version and key are always present.
     * The key and body encryption use pairings different from both other builders.
     */
    private static String buildUpdatePayload(String name, String password, String pushId) {

        String p1 = AppUtils.randomBase36(16);
        String p2 = AppUtils.randomBase36(16);

        String keyPlain = p1 + "/" + p2;
        String key = AppUtils.encryptMessage(keyPlain, "SECRET_PLACEHOLDER_1", "SECRET_PLACEHOLDER_4");

        String passwordCipher = null;
        if (AppUtils.isNotEmptyText(password)) {
            passwordCipher = AppUtils.encryptMessage(password, p1, p2);
        }

        String data;
        JSONObject jsonObj = new JSONObject();
        int versionCode = 0;
        try {
            versionCode = AppUtils.getAppVersionCode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (AppUtils.isNotEmptyText(pushId))
                jsonObj.put("push_id", pushId);
            if (AppUtils.isNotEmptyText(name))
                jsonObj.put("name", name);
            if (AppUtils.isNotEmptyText(passwordCipher))
                jsonObj.put("password", passwordCipher);
            jsonObj.put("version", versionCode);
            jsonObj.put("key", key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        data = AppUtils.encryptMessage(jsonObj.toString(), "SECRET_PLACEHOLDER_2", "SECRET_PLACEHOLDER_3");

        return data;
    }

    /**
     * Unlike the other builders, this one has no per-call random parts and no key field; the whole
     * JSON is encrypted with one fixed pair.
     */
    private static String buildIapPayload(int iapId, String sku, String platform, double purchasePrice, String currency, String vendorUserId, String purchaseId, String receipt, String purchaseJsonData, String purchaseSignature) {

        String data;
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("iap_id", iapId);
            jsonObj.put("sku", sku);
            jsonObj.put("platform", platform);
            jsonObj.put("price", purchasePrice);
            jsonObj.put("currency", currency);
            jsonObj.put("vendor_user_id", vendorUserId);
            jsonObj.put("purchase_id", purchaseId);
            jsonObj.put("purchase_token", receipt);
            // Only the MD5 hex of the signature is sent, never the raw signature.
            String purchaseSignatureHash = AppUtils.md5Hex(purchaseSignature);
            jsonObj.put("purchase_signature", purchaseSignatureHash);
            jsonObj.put("purchase_json", purchaseJsonData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        data = AppUtils.encryptMessage(jsonObj.toString(), "SECRET_PLACEHOLDER_1", "SECRET_PLACEHOLDER_4");
        return data;
    }

    // Auth, update and purchase payloads are sent as they are; others go through normalizeJson when it gives a result
    public static String normalizeIfNeeded(String url, String content) {
        if (content != null) {
            // Matching is by substring, so /auth/login/ct, /auth/signup/guest and
            // /user/7/update/profilepic are all returned unchanged too.
            if (AppUtils.containsAny(url,
                    new String[]{"/auth/facebook", "/auth/login", "/auth/signup", "/update", "/iap"})) return content;

            String normalized = AppUtils.normalizeJson(content);
            // A null from normalizeJson means the original content is sent as it was.
            if (normalized != null) return normalized;

            return content;
        }
        return content;
    }

    /**
     * Subclasses must override onResult, because the default implementation throws.
     * onRequestStarted fires when the request object is created, before any network traffic.
     */
    public static class ApiCallback {
        /**
         * Receives the body of a 2xx response, and an empty string after any exception or other
         * status, so an empty result covers every failure as well as an empty 2xx body.
         */
        public void onResult(String response) {
            throw new NullPointerException();
        }

        public void onRequestStarted() {
        }
    }

    /**
     * Pairs a callback with its ApiTask so the static API can start or abort the request through
     * one handle.
     */
    public static class ApiRequest {
        private ApiTask task;
        public ApiCallback callback = null;

        ApiRequest(String url, String data, File file, HttpMethod method, ApiCallback callback) {
            this.callback = callback;
            task = new ApiTask(url, data, file, method, this);
        }

        /**
         * On API 11 and above the thread-pool executor lets requests run in parallel instead of
         * queuing on AsyncTask's serial default executor.
         */
        public void execute() {
            if (Build.VERSION.SDK_INT >= 11)
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else task.execute();
        }

        public void cancel() {
            // Delegates to the task; if the network call has not started yet, this has no effect.
            task.abortRequest();
        }
    }

    public static class ApiTask extends AsyncTask<Void, Void, String> {

        ApiRequest requestHandle;
        String url;
        String data;
        File file;
        /**
         * True from just before the HTTP call until onPostExecute; it is volatile because
         * abortRequest reads it from another thread.
         */
        volatile Boolean started;
        HttpMethod method;

        public ApiTask(String url, String data, File file, HttpMethod method, ApiRequest requestHandle) {
            this.url = url;
            this.data = data;
            this.file = file;
            this.method = method;
            this.requestHandle = requestHandle;
            started = false;

            // Runs on the caller's thread during construction, so the shared context exists before
            // any background task reads it.
            if (httpContext == null) {
                CookieStore store = new BasicCookieStore();
                httpContext = new BasicHttpContext();
                httpContext.setAttribute(ClientContext.COOKIE_STORE, store);
            }
            if (this.requestHandle.callback != null) {
                this.requestHandle.callback.onRequestStarted();
            }
        }

        @Override
        protected String doInBackground(Void... params) {

            String result = "";
            HttpResponse response;
            HttpEntity resEntity;
            // A new client is created per request; only the cookie-holding context is shared
            // across requests.
            HttpClient httpClient = new DefaultHttpClient();

            try {
                if (method == HttpMethod.POST) {
                    // Runs on the background thread just before the data is placed in the form
                    // field.
                    data = normalizeIfNeeded(url, data);

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
                    nameValuePairs.add(new BasicNameValuePair("data", data));
                    if (context != null) {
                        PreferencesStore session = new PreferencesStore(context);
                        nameValuePairs.add(new BasicNameValuePair("ct", session.getVersionDeviceCode()));
                        String appName = AppUtils.getPlatformName(context);
                        nameValuePairs.add(new BasicNameValuePair("client", appName));
                    }
                    HttpPost httpPost = new HttpPost(url);
                    // Without a file the fields are URL-encoded. With a file they become
                    // plain-text multipart parts next to the image.
                    if (file == null) {
                        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    } else {
                        MultipartEntityBuilder eBuilder = MultipartEntityBuilder.create();
                        eBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                        for (int i = 0; i < nameValuePairs.size(); i++) {
                            NameValuePair pair = nameValuePairs.get(i);
                            // StringBody needs a string, so a null value, such as the data field
                            // of a profile-picture upload, becomes an empty part.
                            String val = pair.getValue() != null ? pair.getValue() : "";
                            eBuilder.addPart(pair.getName(), new StringBody(val, ContentType.TEXT_PLAIN));
                        }
                        eBuilder.addPart("image", new FileBody(file));
                        httpPost.setEntity(eBuilder.build());
                    }
                    request = httpPost;
                } else if (method == HttpMethod.GET) {
                    // Example: ".../v2/coreconfig" with data "abc" becomes
                    // ".../v2/coreconfig/abc"; null or empty data leaves the URL unchanged.
                    String urlMethod = url;
                    if (AppUtils.isNotEmptyText(data)) {
                        urlMethod += "/" + data;
                    }
                    request = new HttpGet(urlMethod);
                }

                // Set only after request is assigned, so abortRequest never sees started true
                // while request is still unset.
                started = true;
                response = httpClient.execute(request, httpContext);
                resEntity = response.getEntity();
                // The body is read before the status check so that a failing response can be
                // logged with its content.
                result = EntityUtils.toString(resEntity);

                // Responses outside the 2xx range count as failures
                int statusCode = response.getStatusLine().getStatusCode();
                // Example: 404 or 500 turns the result into an empty string, while 201 or 204
                // keeps whatever body was read.
                if (statusCode < 200 || statusCode > 299) {
                    AppUtils.logDebug("API Request Failed with status " + statusCode + ": " + result);
                    result = "";
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // A collected client shuts its connection down: the client is held until the body is read.
                httpClient.getConnectionManager().shutdown();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            // Runs on the UI thread. An aborted request also ends here, with an empty result,
            // because the abort surfaces as an exception in doInBackground.
            started = false;
            if (requestHandle.callback != null)
                requestHandle.callback.onResult(result);
        }

        /**
         * Written on the background thread and read by the abort thread, hence volatile.
         */
        volatile HttpUriRequest request;

        public void abortRequest() {
            if (started) {
                // The abort runs on its own thread so the calling thread does not take part in
                // shutting down the connection.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        request.abort();
                    }
                });

                thread.start();
            }
        }

    }
}
