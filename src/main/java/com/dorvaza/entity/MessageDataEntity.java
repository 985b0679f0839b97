/*
 * Fetches pending push messages for one device token. getContent posts the token as a form field
 * to the pushapi/getdata address and passes the UTF-8 reply to fromJson. fromJson records errno
 * and output, and only when errno is 0 does it replace msgs with the items built from output.
 */
package com.dorvaza.entity;

import com.dorvaza.message.PushMessageItem;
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

public class MessageDataEntity extends AbstractBaseEntity
{
	public String deviceToken;
	public ArrayList<PushMessageItem> msgs = new ArrayList<PushMessageItem>();

	public MessageDataEntity()
	{
		isNeedCookie = true;
	}

	@Override
	public void fromJson(String result)
	{
		// A body that is exactly the text null leaves errno, output and msgs untouched.
		if (result.equals("null"))
			return;
		try
		{
			JSONObject obj = new JSONObject(result);
			errno = obj.getInt("errno");
			output = obj.getString("output");
			if (errno == 0)
			{
				msgs = PushMessageItem.FromJson(output);
			}
		} catch (JSONException e)
		{

			e.printStackTrace();
		}
	}

	@Override
	public void getContent(HttpExe net)
	{
		NetOperationLoader loader = (NetOperationLoader) net;
		// net must be a NetOperationLoader, or the cast above throws. The full address joins
		// urlheader, the loader's own URL part and urlroot.
		String url = NetOperationLoader.urlheader + loader.getUrl()
				+ NetOperationLoader.urlroot + "pushapi/getdata";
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
