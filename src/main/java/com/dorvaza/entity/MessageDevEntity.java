/*
 * Asks the server about the device registered under deviceToken. getContent posts the token to
 * pushapi/getdev and passes the UTF-8 reply to fromJson, which only records errno and output for
 * the caller to read.
 */
package com.dorvaza.entity;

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

public class MessageDevEntity extends AbstractBaseEntity
{
	public String deviceToken;

	public MessageDevEntity()
	{
		isNeedCookie = true;
	}

	@Override
	public void fromJson(String result)
	{
		// A literal null body keeps the earlier errno and output.
		if (result.equals("null"))
			return;
		try
		{
			// A reply without an integer errno or an output field throws here and is only printed,
			// so anything stored before the failing step stays.
			JSONObject obj = new JSONObject(result);
			errno = obj.getInt("errno");
			output = obj.getString("output");
		} catch (JSONException e)
		{

			e.printStackTrace();
		}
	}

	@Override
	public void getContent(HttpExe net)
	{
		NetOperationLoader loader = (NetOperationLoader) net;
		String url = NetOperationLoader.urlheader + loader.getUrl()
				+ NetOperationLoader.urlroot + "pushapi/getdev";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("deviceToken", deviceToken));
		try
		{
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
			byte[] output = net.requestPost(url, entity);
			String result = new String(output, "utf-8");
			fromJson(result);
		} catch (UnsupportedEncodingException e)
		{

			e.printStackTrace();
		}
	}
}
