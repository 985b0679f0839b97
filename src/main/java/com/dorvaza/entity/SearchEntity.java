/*
 * Runs a keyword search. getContent URL-encodes key as UTF-8 and asks api/search for entries 0 to
 * 15 through the base class helper. fromJson hands the output text to the DirInfo held in search,
 * whose id is fixed to pemsearch.
 */
package com.dorvaza.entity;

import com.dorvaza.network.HttpExe;
import com.dorvaza.network.NetOperationLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchEntity extends AbstractBaseEntity
{
	public String key;
	public DirInfo search = new DirInfo();

	public SearchEntity()
	{
		search.id = "pemsearch";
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
			search.fromJson(output);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void getContent(HttpExe net)
	{
		try
		{
			String url = NetOperationLoader.urlroot
					+ "api/search&from=0&to=15&key=" + URLEncoder.encode(key, "utf-8");
			super._getContent(net, url);
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}
}
