/*
 * Holds a user's login details: name, password, server address, the remember flag and the
 * auto-login flag. It serialises them to and from JSON under short keys. setUrl splits an
 * "ip:port" address into IP and port and falls back to port 6888 when no port is given.
 */
package com.dorvaza.pem;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginInfo {

	private String mIP;
	private short DEFAULT_PORT = 6888;
	private String mUrl = "";
	private String mName = "";
	private String mPwd = "";
	private boolean isRemember = false;
	private boolean isAutoLogin = false;
	private short mPort = 0;

	public UserLoginInfo() {
		mUrl = "";
	}

	public JSONObject toJsonObject() {
		JSONObject object = new JSONObject();
		try {
			object.put("name", mName);
			object.put("uri", mUrl);
			object.put("pwd", mPwd);
			object.put("rem", isRemember);
			object.put("auto", isAutoLogin);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Any missing key makes this return false, but fields read before the failing key are already
	 * overwritten; mUrl is assigned directly, so mIP and mPort are not derived from it.
	 */
	public boolean fromJson(String json) {
		try {
			JSONObject node = new JSONObject(json);
			mName = node.getString("name");
			mUrl = node.getString("uri");
			mPwd = node.getString("pwd");
			isAutoLogin = node.getBoolean("auto");
			isRemember = node.getBoolean("rem");
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * A port from 0 to 65535, kept in a short as its 16 bits; anything else throws
	 * NumberFormatException.
	 */
	public static short toPort(String s) {
		int port = Integer.parseInt(s);
		if (port < 0 || port > 65535)
			throw new NumberFormatException(s);
		// Ports above 32767 come out negative, for example 6888 stays 6888 and 65535 becomes -1.
		return (short) port;
	}

	public short getPort() {
		return mPort;
	}

	public String getIP() {
		return mIP;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String mUrl) {
		String[] u = mUrl.split(":");
		if(u.length==2){
		mIP = u[0];
		try {
			mPort = toPort(u[1]);
		} catch (Exception e) {
			// An address with a bad port is refused like one with more than one colon.
			mUrl = null;
			mPort = DEFAULT_PORT;
		}
		}else if (u.length==1) {
			mIP = u[0];
			mPort =DEFAULT_PORT;
		}else {
			mUrl = null;
			mPort=DEFAULT_PORT;
		}
		this.mUrl = mUrl;
	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public String getPwd() {
		return mPwd;
	}

	public void setPwd(String mPwd) {
		this.mPwd = mPwd;
	}

	public boolean isRemember() {
		return isRemember;
	}

	public void setRemember(boolean isRemember) {
		this.isRemember = isRemember;
	}

	public boolean isAutoLogin() {
		return isAutoLogin;
	}

	public void setAutoLogin(boolean isAutoLogin) {
		this.isAutoLogin = isAutoLogin;
	}
}
