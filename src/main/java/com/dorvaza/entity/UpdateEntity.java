/*
 * Checks api/update without sending a cookie. fromJson reads the version number v, the url and the
 * note from the output object into code, url and note.
 */
package com.dorvaza.entity;

import com.dorvaza.network.HttpExe;
import com.dorvaza.network.NetOperationLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateEntity extends AbstractBaseEntity
{
	public int code;
	public String url;
	public String note;

	public UpdateEntity()
	{
		isNeedCookie = false;
	}

	@Override
	public void fromJson(String result)
	{
		if (result.equals("null"))
			return;
		try
		{
			JSONObject obj = new JSONObject(result);
			errno = obj.getInt("errno");
			output = obj.getString("output");
			JSONObject outputObj = obj.getJSONObject("output");
			code = outputObj.optInt("v");
			url = outputObj.optString("url");
			note = outputObj.optString("note");
		} catch (JSONException e)
		{

			e.printStackTrace();
		}
	}

	@Override
	public void getContent(HttpExe net)
	{
		// This local url is the request address; the url field holds the one taken from the reply.
		String url = NetOperationLoader.urlroot + "api/update";
		super._getContent(net, url);
	}
}
