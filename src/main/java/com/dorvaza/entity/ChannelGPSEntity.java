/*
 * Fetches GPS data for the channels of one type. getContent puts the public type field into the
 * getchagps URL, and the shared _getContent call feeds the reply to fromJson. fromJson reads errno
 * and output, then turns each element of the Channel array inside output into a ChaInfo appended
 * to channels.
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

public class ChannelGPSEntity extends AbstractBaseEntity {
	public ArrayList<ChaInfo> channels;
	public String type;
	public ChannelGPSEntity() {
		channels = new ArrayList<ChaInfo>();
		isNeedCookie = true;
	}

	@Override
	public void fromJson(String json) {
		JSONObject j;
		try {
			j = new JSONObject(json);
			errno = j.getInt("errno");
			// getString keeps output as text; the next line rereads it as an object, which is null
			// when output is a plain string, leaving channels empty.
			output = j.getString("output");
			JSONObject jt = j.optJSONObject("output");
			if (jt != null) {
				// A missing channel array is a parse error: no channels.
				JSONArray jds = jt.getJSONArray(DirInfo.TYPE_CHA);
				for (int i = 0; i < jds.length(); i++) {
					String sci = jds.getString(i);
					ChaInfo ci = new ChaInfo();
					// The result is not checked, so an element without an id is still added with
					// whatever fields were parsed before the failure.
					ci.fromJson(sci);
					channels.add(ci);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean printError(Context context) {
		if (!super.printError(context)) {
			Toast.makeText(context, "获取GPS信息失败：" + errno + "," + output,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	@Override
	public void getContent(HttpExe httpExe) {
		// type must be assigned before this call; a null type is concatenated as the text "null".
		String tmpurl = NetOperationLoader.urlroot + "api/getchagps&type="+type;
		super._getContent(httpExe, tmpurl);
	}
}
