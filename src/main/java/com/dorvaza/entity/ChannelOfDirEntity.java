/*
 * Loads the channels inside one directory. getContent appends dirId to the getchaofdir URL.
 * fromJson parses errno, the raw output text and, when output is an array, each element as a
 * ChaInfo appended to channels. Calling getContent twice on one instance adds to the same list.
 */
package com.dorvaza.entity;

import android.content.Context;
import android.widget.Toast;

import com.dorvaza.network.HttpExe;
import com.dorvaza.network.NetOperationLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelOfDirEntity extends AbstractBaseEntity {

	public String dirId;
	public ArrayList<ChaInfo> channels;

	public ChannelOfDirEntity(String dirid) {

		super();
		dirId = dirid;
		channels = new ArrayList<ChaInfo>();
		isNeedCookie = true;
	}

	/**
	 * Leaves dirId null, so the caller must assign it before getContent or the URL ends in "null".
	 */
	public ChannelOfDirEntity() {
		super();
		channels = new ArrayList<ChaInfo>();
		isNeedCookie = true;
	}

	@Override
	public void fromJson(String json) {
		// A null body or the literal text "null" is skipped, leaving errno at -99, so printError
		// shows the network-failure toast.
		if (json != null && !json.equals("null")) {
			JSONObject j;
			try {
				j = new JSONObject(json);
				errno = j.getInt("errno");
				output = j.getString("output");
				// optJSONArray returns null when output is a string or object, so an error reply
				// yields no channels instead of an exception.
				JSONArray jds = j.optJSONArray("output");
				if (jds != null) {
					for (int i = 0; i < jds.length(); i++) {
						String sci = jds.getString(i);
						ChaInfo ci = new ChaInfo();
						ci.fromJson(sci);
						channels.add(ci);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean printError(Context context) {
		if (!super.printError(context)) {
			Toast.makeText(context, "获取通道失败：" + errno + "," + output,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	@Override
	public void getContent(HttpExe httpExe) {
		String tmpurl = NetOperationLoader.urlroot + "api/getchaofdir&id="
				+ dirId;
		super._getContent(httpExe, tmpurl);
	}

}
