/*
 * Holds client version fields parsed from the "latest_client_version" object. If parsing fails
 * partway, fields read before the failure are updated and the rest keep their values, which start
 * at 0, 2 and 0.
 */
package com.garvelor.moneyrace2.library.media;

import org.json.JSONObject;

public class AppVersion {
	public int versionNumber = 0;
	public int importance = 2;
	public int lastRequired = 0;

	public void parseVersion(String json) {
		try {
			JSONObject object = new JSONObject(json).getJSONObject("latest_client_version");
			versionNumber = object.getInt("version_number");
			importance = object.getInt("importance");
			lastRequired = object.getInt("last_required");
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
}
