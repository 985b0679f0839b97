/*
 * Holds one channel's attributes. fromJson reads them from a JSON object string, and toJsonObject
 * writes them back under the same keys, so a channel round-trips through DirInfo's serialized
 * tree.
 */
package com.dorvaza.entity;

import com.dorvaza.contentframe.PEMHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ChaInfo {
	public String name;
	public String id;
	public boolean ptz = false;
	public boolean audio = false;
	public boolean gps = false;
	public boolean talk = false;
	/**
	 * 9999 is outside both coordinate ranges, so a channel whose reply had no lat or lng fails
	 * isLocate.
	 */
	public double lat = 9999;
	public double lng = 9999;
	public int preset = -1;
	public String phy;
	public int state = -1;

	public boolean fromJson(String json) {
		try {
			JSONObject j = new JSONObject(json);
			name = j.optString("name");
			// Only id is required. If it is missing, the exception makes fromJson return false,
			// while name, set just before, already holds its new value.
			id = j.getString("id");
			ptz = PEMHelper.getBoolean(j.optString("ptz"));
			audio = PEMHelper.getBoolean(j.optString("audio"));
			gps = PEMHelper.getBoolean(j.optString("gps"));
			phy = j.optString("phy");
			talk = PEMHelper.getBoolean(j.optString("talk"));
			lat = j.optDouble("lat",9999);
			lng = j.optDouble("lng",9999);
			preset = j.optInt("preset", -1);
			state = j.optInt("state",-1);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean isLocate() {
		return (lat >= -90 && lng >= -180 && lat <= 90 && lng <= 180);

	}

	public JSONObject toJsonObject() {
		JSONObject j = new JSONObject();
		try {
			j.put("name", name);
			j.put("id", id);
			j.put("ptz", ptz);
			j.put("audio", audio);
			j.put("gps", gps);
			j.put("phy", phy);
			j.put("talk", talk);
			j.put("lat", lat);
			j.put("lng", lng);
			j.put("state",state);
			j.put("preset", preset);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return j;
	}
	
	public boolean isEnable(){
		// -1 is the default when the reply has no state, so channels without a state count as
		// enabled, as do channels with state 1.
		return state==1||state==-1;
	}

}
