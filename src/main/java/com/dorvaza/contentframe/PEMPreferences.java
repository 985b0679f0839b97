/*
 * Wraps one private SharedPreferences file in typed getters and setters, each tied to one fixed
 * key. Every setter commits its own edit, so each value is written as soon as it is set. Lists and
 * records are stored as JSON text and rebuilt on every read, so the lists returned are fresh
 * copies. Class names are stored as strings and loaded back with Class.forName.
 */
package com.dorvaza.contentframe;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvaza.entity.DirInfo;
import com.dorvaza.pem.UserLoginInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's stored settings, all in one SharedPreferences file. Lists are kept as JSON arrays.
 */
public class PEMPreferences {
	private static final String NAME = "pem";
	/**
	 * The singleton, rebuilt by getInstence when the SharedPreferences object changes.
	 */
	private static PEMPreferences instence;
	private SharedPreferences mPreferences;

	private PEMPreferences(SharedPreferences preferences) {
		mPreferences = preferences;
	}

	/**
	 * The preferences are fetched on every call, and the instance is replaced only when a
	 * different object comes back; synchronized so two threads don't build two instances.
	 */
	public static synchronized PEMPreferences getInstence(Context context) {
		SharedPreferences p = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		if (instence == null || instence.mPreferences != p)
			instence = new PEMPreferences(p);
		return instence;
	}

	private String getString(String key, String def) {
		return mPreferences.getString(key, def);
	}

	private void putString(String key, String value) {
		// commit writes synchronously, and every put is a separate edit and commit.
		mPreferences.edit().putString(key, value).commit();
	}

	private int getInt(String key, int def) {
		return mPreferences.getInt(key, def);
	}

	private void putInt(String key, int value) {
		mPreferences.edit().putInt(key, value).commit();
	}

	private boolean getBool(String key, boolean def) {
		return mPreferences.getBoolean(key, def);
	}

	private void putBool(String key, boolean value) {
		mPreferences.edit().putBoolean(key, value).commit();
	}

	private List<String> getStringList(String key) {
		ArrayList<String> list = new ArrayList<String>();
		try {
			// A missing key reads as "[]", so the list is empty; unparseable stored text also ends
			// as an empty list.
			JSONArray a = new JSONArray(getString(key, "[]"));
			for (int i = 0; i < a.length(); i++)
				list.add(a.getString(i));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	private void putStringList(String key, List<String> list) {
		putString(key, new JSONArray(list).toString());
	}

	/**
	 * Null when nothing is stored or the stored name can't be loaded.
	 */
	private Class<?> getClass(String key) {
		String name = getString(key, null);
		if (name == null)
			return null;
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * Removes every key, including the current user, the lists and all settings.
	 */
	public void Clear() {
		mPreferences.edit().clear().commit();
	}

	/**
	 * The current user record that the login screen writes: uri, name, pwd, remember, auto.
	 */
	public String getUserNow() {
		return getString("usernow", "");
	}

	public void setUserNow(String json) {
		putString("usernow", json);
	}

	/**
	 * The current user from the record of setUserNow; empty when there is none. Keys read before
	 * a missing one keep their values.
	 */
	public UserLoginInfo getUserLoginInfo() {
		UserLoginInfo info = new UserLoginInfo();
		try {
			// With nothing stored, the "" default is not valid JSON, so the info comes back empty.
			JSONObject o = new JSONObject(getUserNow());
			info.setUrl(o.getString("uri"));
			info.setName(o.getString("name"));
			info.setPwd(o.getString("pwd"));
			info.setRemember(o.getBoolean("remember"));
			info.setAutoLogin(o.getBoolean("auto"));
		} catch (JSONException e) {
		}
		return info;
	}

	public List<String> getUrlList() {
		return getStringList("urllist");
	}

	public void setUrlList(List<String> list) {
		putStringList("urllist", list);
	}

	public List<UserLoginInfo> getUserList() {
		ArrayList<UserLoginInfo> list = new ArrayList<UserLoginInfo>();
		try {
			JSONArray a = new JSONArray(getString("userlist", "[]"));
			for (int i = 0; i < a.length(); i++) {
				UserLoginInfo u = new UserLoginInfo();
				// Entries that fromJson rejects are dropped rather than failing the whole list.
				if (u.fromJson(a.getString(i)))
					list.add(u);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	public void setUserList(List<UserLoginInfo> list) {
		JSONArray a = new JSONArray();
		for (UserLoginInfo u : list)
			a.put(u.toJsonObject());
		putString("userlist", a.toString());
	}

	public List<String> getOpenUrlList() {
		return getStringList("openurllist");
	}

	public void setOpenUrlList(List<String> list) {
		putStringList("openurllist", list);
	}

	public String getOpenUrlNow() {
		return getString("openurlnow", "");
	}

	public void setOpenUrlNow(String url) {
		putString("openurlnow", url);
	}

	public DirInfo getModules() {
		DirInfo modules = new DirInfo();
		// With no stored modules, fromJson receives null.
		modules.fromJson(getString("modules", null));
		return modules;
	}

	public void setModules(DirInfo modules) {
		putString("modules", modules.toJsonObject().toString());
	}

	public Class<?> getLogCaller() {
		return getClass("logcaller");
	}

	public void setLogCaller(Class<?> caller) {
		// Stores the fully qualified name that getClass passes to Class.forName.
		putString("logcaller", caller.getName());
	}

	public Class<?> getPlayCaller() {
		return getClass("playcaller");
	}

	public void setPlayCaller(Class<?> caller) {
		putString("playcaller", caller.getName());
	}

	/**
	 * The push messages of one tag (server and user), as a JSON array.
	 */
	public String getMessageList(String tag) {
		// One key per tag; the tag "a" reads the key "message_a".
		return getString("message_" + tag, "[]");
	}

	public void setMessageList(String tag, String json) {
		putString("message_" + tag, json);
	}

	/**
	 * The favourite folder of one server, as JSON; "" when there is none.
	 */
	public String getFavourite(String url) {
		return getString("favourite_" + url, "");
	}

	public void setFavourite(String url, String json) {
		putString("favourite_" + url, json);
	}

	public int getCacheTime() {
		// 200 when never set.
		return getInt("cachetime", 200);
	}

	public void setCacheTime(int cachetime) {
		putInt("cachetime", cachetime);
	}

	public boolean getPushMessage() {
		return getBool("pushmessage", true);
	}

	public void setPushMessage(boolean pm) {
		putBool("pushmessage", pm);
	}

	public int getPlatform() {
		return getInt("platform", 0);
	}

	public void setPlatform(int platform) {
		putInt("platform", platform);
	}

	public int getRegPlatform() {
		// -1 when never set, unlike getPlatform, whose default is 0.
		return getInt("regplatform", -1);
	}

	public void setRegPlatform(int platform) {
		putInt("regplatform", platform);
	}

	public String getActiveCode() {
		return getString("activecode", null);
	}

	public void setActiveCode(String code) {
		putString("activecode", code);
	}

	public void setActiveTime(long time) {
		// Stored as a long; this class has no getter for it.
		mPreferences.edit().putLong("activetime", time).commit();
	}

	public boolean getApnEnable() {
		return getBool("apnenable", false);
	}

	public void setApnEnable(boolean enable) {
		putBool("apnenable", enable);
	}

	public boolean getApnApnAsPemUser() {
		return getBool("apnaspemuser", false);
	}

	public void setApnAsPemUser(boolean asPemUser) {
		putBool("apnaspemuser", asPemUser);
	}

	public String getApnname() {
		return getString("apnname", "");
	}

	public void setApnname(String name) {
		putString("apnname", name);
	}

	public String getApnusername() {
		return getString("apnusername", "");
	}

	public void setApnusername(String username) {
		putString("apnusername", username);
	}

	public String getApnpassword() {
		return getString("apnpassword", "");
	}

	public void setApnpassword(String password) {
		putString("apnpassword", password);
	}

	public String getApnid() {
		return getString("apnid", null);
	}

	public void setApnid(String id) {
		putString("apnid", id);
	}

	public int getCTAuthRegId() {
		// -1 when never set.
		return getInt("ctauthregid", -1);
	}

	public void setCTAuthRegId(int id) {
		putInt("ctauthregid", id);
	}

	public String getCTAuthRegIMSI() {
		return getString("ctauthregimsi", null);
	}

	public void setCTAuthRegIMSI(String imsi) {
		putString("ctauthregimsi", imsi);
	}

	public String getCTAuthRegSid() {
		return getString("ctauthregsid", "");
	}

	public void setCTAuthRegSid(String sid) {
		putString("ctauthregsid", sid);
	}
}
