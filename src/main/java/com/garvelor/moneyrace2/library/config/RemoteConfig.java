/*
 * Reads one long from the session's live-ops title data JSON, returning the caller's default when
 * save data is not loaded, the JSON is empty, or parsing fails.
 */
package com.garvelor.moneyrace2.library.config;

import com.garvelor.moneyrace2.library.MyApplication;
import com.garvelor.moneyrace2.library.sync.SaveManager;

import org.json.JSONObject;

public class RemoteConfig {
	public static Long getLong(String key, Long defaultValue) {
		String json = MyApplication.getInstance().getSession().getLiveOpsTitleDataJson();
		
		Long value = defaultValue;
		
    	if(isConfigLoaded() && !json.isEmpty()) {
    		try {
    			// A missing key or a value that is not numeric throws here, and the default is
    			// kept.
    			value = new JSONObject(json).getLong(key);
    		}
    		catch(Exception exception) {
    			exception.printStackTrace();
    		}
    	}

    	return value;
	}
	
	private static Boolean isConfigLoaded() {
		try {
			return SaveManager.getInstance().getSaveData().isLoaded();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
