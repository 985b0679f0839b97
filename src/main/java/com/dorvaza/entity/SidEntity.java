/*
 * Requests a value from api/getsid through the base class helper. fromJson stores errno, output
 * and the rand field of the output object.
 */
package com.dorvaza.entity;

import android.content.Context;
import android.widget.Toast;

import com.dorvaza.network.HttpExe;
import com.dorvaza.network.NetOperationLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取sid
 */
public class SidEntity extends AbstractBaseEntity
{
	public String rand;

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
			// optString yields an empty string if rand is absent. A non-object output throws after
			// errno and output are already set.
			rand = obj.getJSONObject("output").optString("rand");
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
			Toast.makeText(parent, "连接服务器失败：" + errno + "," + output, Toast.LENGTH_SHORT)
					.show();
		}
		return false;
	}

	@Override
	public void getContent(HttpExe net)
	{
		String url = NetOperationLoader.urlroot + "api/getsid";
		super._getContent(net, url);
	}
}
