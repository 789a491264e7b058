/*
 * Wraps one private SharedPreferences file with typed getters and setters for settings, counters,
 * cached JSON and per-user or per-device flags. Each setter commits at once through the instance's
 * single editor. The one-argument constructor opens the app-wide file, while passing a scope opens
 * a separate file named by the MD5 hex of that scope. A second, scoped instance created by
 * useScope holds the tutorial step and the level started, finished and winning flags. Those
 * accessors write nothing and read defaults until useScope has been given a non-null scope.
 */
package com.garvelor.moneyrace2.library;

import android.content.Context;
import android.content.SharedPreferences;

import com.garvelor.moneyrace2.library.liveops.status.CompletionStatus;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreferencesStore {
    /**
     * Set only by useScope. While it is null, the tutorial-step and level-flag methods write
     * nothing and read their defaults (0 or false).
     */
    private PreferencesStore scopedStore = null;
    private SharedPreferences prefs = null;
    /**
     * The constructor creates one editor that every setter reuses; because each setter commits
     * right after its put, no edit is left pending between calls.
     */
    private SharedPreferences.Editor editor = null;

    /**
     * Builds the default value for games_notifications, a JSON object with an empty list array
     * serialized as {"list":[]}. A failure in put is only printed, and the object is still
     * returned.
     */
    private String emptyListJson(){
        JSONObject obj = new JSONObject();
        try {
            obj.put("list", new JSONArray());
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return obj.toString();
    }

    public void markLevelFinishedFlag(){
        this.markLevelFinished(scopedStore);
    }
    public void markLevelStartedFlag(){
        this.markLevelStarted(scopedStore);
    }

    public void markWinningShownFlag(){
        this.markWinningShown(scopedStore);
    }

    /**
     * Replaces the scoped store with one backed by this scope's file. A null scope leaves any
     * existing scoped store in place, so this call cannot clear the scope.
     */
    public void useScope(String scope, Context context){
        if (scope!=null){
            this.scopedStore = new PreferencesStore(context, scope);
        }
    }

    public void updateAutologinTime(){
        // Stores the current wall-clock time in epoch milliseconds under the key that
        // getLastAutologinTime reads; that getter returns 0 until this runs.
        Date d = new Date();
        editor.putLong("last_autologin_attemp", d.getTime());
        editor.commit();
    }
    public void setFirstRun(Boolean value){
        editor.putBoolean("first_run", value);
        editor.commit();
    }
    public void removePreference(String key){
        editor.remove(key);
        editor.commit();
    }

    public int getInterstitialSkips(){
        return prefs.getInt("interstitial_skips", 0);
    }
    public void setInterstitialSkips(int skips){
        editor.putInt("interstitial_skips", skips);
        editor.commit();
    }

    public Boolean isFirstRun(){
        // Defaults to true, so a fresh install reports a first run until setFirstRun(false) is
        // stored.
        return prefs.getBoolean("first_run", true);
    }
    /* Next time to ask for rating */
    public void setNextRateRequest(int attempts){
        editor.putInt("next_rate_request", attempts);
        editor.commit();
    }
    public int getNextRateRequest(){
        // Returns 20 until setNextRateRequest stores a value.
        return prefs.getInt("next_rate_request", 20);
    }
    public int getNextRegisterAccountIfGuest(String formattedNumber){
        // Each formatted number gets its own key: for example, "123" reads
        // next_register_account_if_guest_123, which defaults to 6 when never set.
        String key = new StringBuilder("next_register_account_if_guest_").append(formattedNumber).toString();
        return prefs.getInt(key, 6);
    }

    /* Notifications preferences */
    public void setVibrationEnabled(Boolean enabled){
        editor.putBoolean("setting_notifications_vibration", enabled);
        editor.commit();
    }
    public long getLastAutologinTime(){
        return prefs.getLong("last_autologin_attemp", 0);
    }

    // Flags
    public Boolean getFlag(String key){
        // Any key can serve as a flag and reads false until setFlag stores it. Flags share the
        // file with every other key, so reusing one of those names while it holds a non-boolean
        // value makes getBoolean throw ClassCastException.
        return prefs.getBoolean(key, false);
    }
    public String getLastDashboard(){
        return prefs.getString("last_dashboard", "");
    }
    public void setLastDashboard(String json){
        editor.putString("last_dashboard", json);
        editor.commit();
    }
    public int getLove(){
        return prefs.getInt("love", 0);
    }
    public String getMecredOne(){
        return prefs.getString("mecredone","");
    }
    public String getMecredTwo(){
        return prefs.getString("mecredtwo","");
    }
    public void setUserId(String userid){
        editor.putString("userid", userid);
        editor.commit();
    }

    // Version, device and code, stored encrypted
    public void setVersionDeviceCode(String code){
        String encrypted = "";
        // Only text accepted by AppUtils.isNotEmptyText is encrypted; anything else is stored as
        // an empty string. getVersionDeviceCode decrypts with the same key and IV, so both must
        // change together.
        if (AppUtils.isNotEmptyText(code)) {
            encrypted = AppUtils.encryptMessage(code, "<ENCRYPTION_KEY>", "<ENCRYPTION_IV>");
        }
        editor.putString("version_device_code", encrypted);
        editor.commit();
    }

    public Boolean isSoundEnabled(){
        return prefs.getBoolean("setting_notifications_sound", true);
    }
    public Boolean isVibrationEnabled(){
        return prefs.getBoolean("setting_notifications_vibration", true);
    }
    public long getNextUpdateNotification(){
        return prefs.getLong("next_update_notification", 0);
    }
    public int getTotalTurnsPlayed(){
        return prefs.getInt("total_turns_played", 0);
    }
    public String getLastUpdatedStocks(){
        // Defaults to a JSON object with an empty stocks array, so parsing it before anything is
        // cached yields an empty list.
        return prefs.getString("last_updated_stocks", "{\"stocks\":[]}");
    }
    public Long getLastUpdatedStocksTime(){
        return prefs.getLong("last_updated_stocks_time", 0);
    }
    public String getUserId(){
        return prefs.getString("userid","");
    }
    public String getVersionDeviceCode(){
        String s = prefs.getString("version_device_code","");
        // Decrypts whatever is stored, including the empty default when nothing was set, using the
        // key and IV that setVersionDeviceCode encrypts with.
        return AppUtils.decryptMessage(s, "<ENCRYPTION_KEY>", "<ENCRYPTION_IV>");
    }
    public Boolean isLevelFinished(){
        return this.isLevelFinishedFlag(scopedStore);
    }
    public Boolean isLevelStarted(){
        return this.isLevelStartedFlag(scopedStore);
    }


    public PreferencesStore(Context context){
        this(context, null);
    }

    public PreferencesStore(Context context, String scope){
        super();
        // A scope maps to the file named by AppUtils.md5Hex(scope). Reopening with the same scope
        // string reaches the same file, and different scopes keep separate values; without a scope
        // the shared app file is used. MODE_PRIVATE keeps the file private to this app.
        this.prefs = context.getSharedPreferences((scope!=null ? AppUtils.md5Hex(scope) : "com.garvelor.moneyrace2" ), Context.MODE_PRIVATE);
        this.editor = prefs.edit();
    }

    public void setLove(int value){
        editor.putInt("love", value);
        editor.commit();
    }
    public int getOfferLayoutDisplayCount(String deviceIdentifier){
        // Counters are kept per device identifier in keys such as
        // next_dashboard_loads_to_display_offer_layout_<id> and read as 0 until set.
        String key = new StringBuilder("next_dashboard_loads_to_display_offer_layout_").append(deviceIdentifier).toString();
        return prefs.getInt(key, 0);
    }
    public long getCoreConfigLoadedTime(){
        return prefs.getLong("lastcoreconfigloadedtime", 0);
    }
    public void setCoreConfigJson(String json){
        editor.putString("coreconfigjson", json);
        editor.commit();
    }
    public void setLiveOpsTitleDataJson(String json){
        editor.putString("liveopstitledatajson", json);
        editor.commit();
    }
    public void setMecredOne(String value){
        editor.putString("mecredone",value);
        editor.commit();
    }
    public void setMecredTwo(String value){
        editor.putString("mecredtwo",value);
        editor.commit();
    }
    public void setLastUpdatedStocks(String json){
        editor.putString("last_updated_stocks", json);
        editor.commit();
    }
    public int getAutologinAttempts(){
        return prefs.getInt("autologin_attemps", 0);
    }
    public void setFlag(String key, Boolean value){
        editor.putBoolean(key, value);
        editor.commit();
    }
    public void setGameSoundsEnabled(Boolean enabled){
        editor.putBoolean("setting_game_sounds", enabled);
        editor.commit();
    }
    public void setSoundEnabled(Boolean enabled){
        editor.putBoolean("setting_notifications_sound", enabled);
        editor.commit();
    }
    public String getGamesNotifications(){
        return prefs.getString("games_notifications", emptyListJson());
    }
    public String getLiveOpsTitleDataJson(){
        return prefs.getString("liveopstitledatajson", "");
    }
    public Boolean isMusicEnabled(){
        return prefs.getBoolean("setting_game_music", true);
    }

    /**
     * Writes through the given store's own editor, so the flag lands in the scoped file. A null
     * store makes the call a no-op.
     */
    private void markWinningShown(PreferencesStore store){
        if (store!=null){
            store.editor.putBoolean("winningshown", true);
            store.editor.commit();
        }
    }
    public void setAutologinAttempts(int attempts){
        editor.putInt("autologin_attemps", attempts);
        editor.commit();
    }
    public boolean isDisclosureCardAccepted(String loggedUserId) {
        // The key embeds the user id, so acceptance is tracked per user; a null id yields the key
        // suffix "null" through string concatenation.
        String key = "is_disclosure_card_accepted_by_user_" + loggedUserId;
        return prefs.getBoolean(key, false);
    }
    public int getOfferTooltipDisplayCount(String deviceIdentifier){
        String key = new StringBuilder("next_dashboard_loads_to_display_offer_tooltip_").append(deviceIdentifier).toString();
        return prefs.getInt(key, 0);
    }
    public Boolean isGameSoundsEnabled(){
        return prefs.getBoolean("setting_game_sounds", true);
    }
    public void setLastUpdatedStocksTime(Long time){
        editor.putLong("last_updated_stocks_time", time);
        editor.commit();
    }
    public CompletionStatus getLiveOpsEventState(String scope){
        String liveOpsEventKey = new StringBuilder("liveopsevent_state_").append(scope).toString();
        String state = prefs.getString(liveOpsEventKey, CompletionStatus.NOT_COMPLETED.name());
        // valueOf parses the stored enum name back and throws IllegalArgumentException if the
        // stored text is not a CompletionStatus constant name. An unset scope reads as
        // NOT_COMPLETED.
        return CompletionStatus.valueOf(state);
    }
    public void setTotalTurnsPlayed(int times){
        editor.putInt("total_turns_played", times);
        editor.commit();
    }

    private void markLevelStarted(PreferencesStore store){
        if (store!=null){
            store.editor.putBoolean("lvlstarted_evnt", true);
            store.editor.commit();
        }
    }
    public void setDisclosureCardAccepted(String loggedUserId, Boolean accept) {
        String key = "is_disclosure_card_accepted_by_user_" + loggedUserId;
        editor.putBoolean(key, accept);
        editor.commit();
    }
    public void setMusicEnabled(Boolean enabled){
        editor.putBoolean("setting_game_music", enabled);
        editor.commit();
    }
    public void setOutOfSpinsShown(Boolean value){
        editor.putBoolean("out_of_spins_shown", value);
        editor.commit();
    }
    public Boolean isWinningShown(){
        return this.isWinningShownFlag(scopedStore);
    }

    private void markLevelFinished(PreferencesStore store){
        if (store!=null){
            store.editor.putBoolean("lvlfnshd_evnt", true);
            store.editor.commit();
        }
    }
    public void setOfferLayoutDisplayCount(String deviceIdentifier, int plays) {
        String key = new StringBuilder("next_dashboard_loads_to_display_offer_layout_").append(deviceIdentifier).toString();
        editor.putInt(key, plays);
        editor.commit();
    }
    public int getTutorialStep(){
        return this.readTutorialStep(scopedStore);
    }

    private Boolean isLevelStartedFlag(PreferencesStore store){
        return (store!=null ? store.prefs.getBoolean("lvlstarted_evnt",false) : false);
    }

    public void setNextRegisterAccountIfGuest(String formattedNumber, int loops) {
        String key = new StringBuilder("next_register_account_if_guest_").append(formattedNumber).toString();
        editor.putInt(key, loops);
        editor.commit();
    }
    public void setOfferTooltipDisplayCount(String deviceIdentifier, int plays) {
        String key = new StringBuilder("next_dashboard_loads_to_display_offer_tooltip_").append(deviceIdentifier).toString();
        editor.putInt(key, plays);
        editor.commit();
    }

    private Boolean isLevelFinishedFlag(PreferencesStore store){
        return (store!=null ? store.prefs.getBoolean("lvlfnshd_evnt",false) : false);
    }
    public void setNextUpdateNotification(long nextUpdate){
        editor.putLong("next_update_notification", nextUpdate);
        editor.commit();
    }
    public String getCoreConfigJson(){
        return prefs.getString("coreconfigjson","");
    }
    public void setTutorialStep(int step){
        this.writeTutorialStep(step, scopedStore);
    }

    private Boolean isWinningShownFlag(PreferencesStore store){
        return (store!=null ? store.prefs.getBoolean("winningshown",false) : false);
    }
    /**
     * Reads the current list ({"list":[]} if unset), appends the response string as a new element
     * and writes the whole object back. If the stored value is not a JSON object with a list
     * array, the exception is printed and nothing is saved. Example: {"list":["a"]} plus "b"
     * becomes {"list":["a","b"]}.
     */
    public void addGamesNotification(String response){
        String json = getGamesNotifications();
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray arr = obj.getJSONArray("list");
            arr.put(response);
            obj.put("list", arr);
            editor.putString("games_notifications", obj.toString());
            editor.commit();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }
    public void setLiveOpsEventState(String scope, CompletionStatus state){
        String liveOpsEventKey = new StringBuilder("liveopsevent_state_").append(scope).toString();
        // Stores the enum by name so getLiveOpsEventState can rebuild it; a null state throws
        // NullPointerException before anything is written.
        editor.putString(liveOpsEventKey, state.name());
        editor.commit();
    }
    public void setLastCoreConfigLoadedTime(Long date){
        editor.putLong("lastcoreconfigloadedtime", date);
        editor.commit();
    }

    /**
     * The step goes to key tuset in the scoped file. readTutorialStep returns 0 for a missing key
     * or when no scope is set, so a stored step 0 and a never-set step read the same.
     */
    private void writeTutorialStep(int step, PreferencesStore store){
        if (store!=null){
            store.editor.putInt("tuset", step);
            store.editor.commit();
        }
    }
    private int readTutorialStep(PreferencesStore store){
        return (store!=null ? store.prefs.getInt("tuset", 0) : 0);
    }
}
