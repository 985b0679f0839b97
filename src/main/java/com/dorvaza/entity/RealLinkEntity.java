/*
 * Requests the connection details of one channel. getContent sends the channel id and type to
 * api/getreallink through the base class helper, and fromJson copies tcsip, tcsport, devname,
 * channelname and auth out of the output object.
 */
package com.dorvaza.entity;

import android.content.Context;
import android.widget.Toast;

import com.dorvaza.network.HttpExe;
import com.dorvaza.network.NetOperationLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class RealLinkEntity extends AbstractBaseEntity
{
	public String chaId;// 通道id
	public String type;
	public String tcsip;
	public String tcsport;
	public String devname;
	public String channelname;
	public String auth;

	public RealLinkEntity(String chaId)
	{
		this.chaId = chaId;
		isNeedCookie = true;
	}

	@Override
	public void fromJson(String result)
	{
		try
		{
			JSONObject obj = new JSONObject(result);
			errno = obj.getInt("errno");
			output = obj.getString("output");
			// optJSONObject gives null when output is not an object, for example an error text, so
			// the detail fields then keep their old values.
			JSONObject outputObj = obj.optJSONObject("output");
			if (outputObj != null)
			{
				tcsip = outputObj.optString("tcsip");
				tcsport = outputObj.optString("tcsport");
				devname = outputObj.optString("devname");
				channelname = outputObj.optString("channelname");
				auth = outputObj.optString("auth");
			}
		} catch (JSONException e)
		{

			e.printStackTrace();
		}
	}

	@Override
	public boolean printError(Context parent)
	{
		if (!super.printError(parent))
		{
			Toast.makeText(parent,
					"获取视频信息失败：" + errno + "," + output, Toast.LENGTH_SHORT)
					.show();
		}
		// False is returned whether or not a toast was shown.
		return false;
	}

	@Override
	public void getContent(HttpExe net)
	{
		// type must be set before this call, since it goes straight into the query.
		String url = NetOperationLoader.urlroot
				+ "api/getreallink&id=" + chaId + "&type=" + this.type;
		super._getContent(net, url);
	}
}
