/*
 * Holds the user's profile, spin counters, race records, messages, achievements and stats, filled
 * from the server's user JSON. loadFromJson overwrites only fields whose keys are present, and it
 * can move spin regeneration forward by an elapsed time through AppUtils.calculateRecurrence.
 * Lists and the stats map are replaced when their key is present and kept otherwise. The getters
 * return the live lists.
 */
package com.garvelor.moneyrace2.library;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserStore {
	public Boolean isGuest, isFbUser;
	private Boolean premium, adsEnabled; 
	private String playerId, facebookId;
	public String email, name, profilePic;
	private ArrayList<RaceRecord> races = new ArrayList<RaceRecord>();
	public Map<String,Long> stats = new HashMap<String, Long>();
	private ArrayList<Message> messages = new ArrayList<Message>();
	private ArrayList<Achievement> achievements = new ArrayList<Achievement>();
	
	public int level=0, spins=0, spinsMax=0, spinGen=0;
	private int freeContinues=0;
	public long nextSpinTime;
	
	public UserStore(){
		playerId="";
		facebookId="";
		isGuest=false;
		email="";
		name="";
		isFbUser=false;
		profilePic="";
		premium=false;
		adsEnabled=true;
	}
	/**
	 * Unlike the no-argument constructor, this one sets no defaults, so Boolean and String fields
	 * whose keys are absent stay null.
	 */
	public UserStore(String json){
		loadFromJson(json);
	}
	public void setPremium(Boolean value){
	}
	public Boolean isPremium(){
		return premium;
	}
	public Boolean getAdsEnabled(){
		return adsEnabled;
	}
	public ArrayList<Achievement> getAchievements(){
		return achievements;
	}
	public String getFacebookId(){
		return facebookId;
	}
	public int getFreeContinues(){
		return freeContinues;
	}
	public String getPlayerId(){
		return playerId;
	}
	public ArrayList<Message> getMessages(){
		return messages;
	}
	public String getProfilePicUrl() {
		return AppUtils.getProfilePictureUrl(getFacebookId(), profilePic);
	}
	public ArrayList<RaceRecord> getRaces(){
		return races;
	}
	public Boolean hasUnlimitedSpins(){
		// Unlimited spins are marked by -1 in all three counters; a different value in any one of
		// them means limited spins.
		return spins==-1 && spinsMax==-1 && spinGen==-1;
	}
 	public void loadFromJson(String json){
 		loadFromJson(json,0);
 	}
	/**
	 * playerId and name are required: if either key is missing, getString throws before anything
	 * else loads. Any exception stops loading at that point, keeps the fields already set, and is
	 * printed rather than rethrown.
	 */
	public void loadFromJson(String json,long timeElapsed){
		try {
			JSONObject item = new JSONObject(json);
			playerId = item.getString("_id");
			name = item.getString("name");
			if (item.has("is_guest"))
				isGuest = item.getBoolean("is_guest");
			if (item.has("email"))
				email = item.getString("email");
			if (item.has("is_fb_user"))
				isFbUser = item.getBoolean("is_fb_user");
			if (item.has("fb_id"))
				facebookId = item.getString("fb_id");
			if (item.has("version"))
				item.getInt("version");
			if (item.has("push_id"))
				item.getString("push_id");
			if (item.has("level"))
				level = item.getInt("level");			
			if (item.has("profile_pic"))
				profilePic = item.getString("profile_pic");
			if (item.has("premium"))
				premium = item.getBoolean("premium");		
			if (item.has("ads"))
				adsEnabled = item.getBoolean("ads");
			if (item.has("free_continues"))
				freeContinues = item.getInt("free_continues");
			if (item.has("spins")){
				JSONObject spinsData = item.getJSONObject("spins");
				if (spinsData.has("available"))
					spins = spinsData.getInt("available");
				// Max, speed and next time are read only together. If any is missing, all three
				// keep their previous values and no regeneration is applied. When timeElapsed is
				// above 0, the recurrence returns the new spins at index 0 and the next time at
				// index 1. The one-argument overload passes 0, so the server values stay as they
				// are.
				if (spinsData.has("max") && spinsData.has("gen_speed") && spinsData.has("next_generation_time")){
					spinsMax = spinsData.getInt("max");
					spinGen = spinsData.getInt("gen_speed");
					nextSpinTime = spinsData.getLong("next_generation_time");
					if (timeElapsed>0){
						long[] newSpins = AppUtils.calculateRecurrence(spins, spinsMax, spinGen, nextSpinTime, timeElapsed);
						spins = (int) newSpins[0];
						nextSpinTime=newSpins[1];
					}
				}
			}
			if (item.has("race")){
				// The list is cleared only when its key is present, so an update without races
				// keeps the old ones; messages, achievements and stats work the same way.
				races.clear();
				JSONArray raceArray = item.getJSONArray("race");
				for (int i=0;i<raceArray.length();i++){
					JSONObject currentRace = raceArray.getJSONObject(i);
					races.add(new RaceRecord(currentRace.getInt("stars"),currentRace.getLong("record")));
				}
			}
			if (item.has("messages")){
				messages.clear();
				JSONArray messagesArray = item.getJSONArray("messages");
				for (int i=0;i<messagesArray.length();i++){
					Message m = new Message(messagesArray.getJSONObject(i).toString());
					messages.add(m);
				}
			}
			if (item.has("achievements")){
				achievements.clear();
				JSONArray achievementsArray = item.getJSONArray("achievements");
				// Order follows VALID_IDS, ids outside it are dropped, and duplicates appear once.
				// VALID_IDS {1,2,3} with the array [3,9,1,3] gives 1 then 3.
				for (int i=0;i<Achievement.VALID_IDS.length;i++){
					int id = Achievement.VALID_IDS[i];
					for (int j=0;j<achievementsArray.length();j++){
						int currentId = achievementsArray.getInt(j);
						if (currentId == id){
							achievements.add(new Achievement(currentId, null, null));
							break;
						}
					}
				}
			}
			if (item.has("stats")){
				stats.clear();
				JSONObject statsObject = item.getJSONObject("stats");
				Iterator<String> keys = statsObject.keys();
				while (keys.hasNext()){
					String stat = keys.next();
					// A value that cannot be read as a long throws here and leaves stats partly
					// filled.
					Long value = statsObject.getLong(stat);
					stats.put(stat, value);
				}
			}
			
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	public class RaceRecord {
		public int stars;
		RaceRecord(int stars,long record){
			this.stars=stars;
		}
	}
}
