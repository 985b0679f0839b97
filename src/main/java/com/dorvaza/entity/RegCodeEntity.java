/*
 * Activates with a registration code. getContent posts code, a fixed productName and the Base64 of
 * deviceInfo to NetOperationLoader.ActiveURL. fromJson then reads errno, output and the platform
 * type from the reply.
 */
package com.dorvaza.entity;

import android.content.Context;
import android.widget.Toast;

import android.util.Base64;
import com.dorvaza.network.HttpExe;
import com.dorvaza.network.NetOperationLoader;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegCodeEntity extends AbstractBaseEntity
{
	public String code;
	/**
	 * Stays -1 until a reply carries output.type, and optInt also falls back to -1 when type is
	 * missing.
	 */
	public int platform = -1;
	public String deviceInfo;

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
			// For {"errno":0,"output":{"type":2}}, platform becomes 2. If output is not an object,
			// getJSONObject throws, but errno and output are already stored.
			platform = obj.getJSONObject("output").optInt("type", -1);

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
					"激活失败：" + errno + "," + output, Toast.LENGTH_SHORT)
					.show();
		}
		return false;
	}

	@Override
	public void getContent(HttpExe net)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("code", code));
		params.add(new BasicNameValuePair("productName", "PEM"));
		try
		{
			// deviceInfo must be set. Flag 0 is Base64.DEFAULT, whose output can contain line
			// breaks that the form encoding then escapes.
			params.add(new BasicNameValuePair("deviceInfo", Base64.encodeToString(deviceInfo.getBytes("utf-8"),0)));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
			byte[] output = net.requestPost(NetOperationLoader.ActiveURL,
					entity);
			String result = new String(output, "utf-8");
			fromJson(result);
		} catch (UnsupportedEncodingException e)
		{

			e.printStackTrace();
		}

	}
}
