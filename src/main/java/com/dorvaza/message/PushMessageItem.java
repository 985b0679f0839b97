/*
 * Holds one push message and converts it to and from JSON. Incoming lists are JSON arrays whose
 * elements are each read as a string and parsed as an object; outgoing lists are written as arrays
 * of objects.
 */
package com.dorvaza.message;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageItem{
	public String message;
	public String sendtime;
	public int messagetype;
	public String from;
	
	public JSONObject toJsonObject()
	{
		JSONObject result=new JSONObject();
		try {
			result.put("message", message);
			result.put("sendtime", sendtime);
			result.put("messagetype", messagetype);
			result.put("from", from);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Elements that fail to parse are dropped. If the array text itself is malformed, or an
	 * element cannot be read, the items collected so far are returned, which may be an empty list.
	 */
	public static ArrayList<PushMessageItem> FromJson(String jsonArray)
	{
		ArrayList<PushMessageItem>result=new ArrayList<PushMessageItem>();
		try {
			JSONArray js=new JSONArray(jsonArray);
			int l=js.length();		
			for(int i=0;i<l;i++)
			{
				String ji= js.getString(i);
				PushMessageItem item=new PushMessageItem();
				if(item.fromJson(ji))
				{
					result.add(item);				
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	public static JSONArray toJsonObject(ArrayList<PushMessageItem>messageList)
	{
		JSONArray ja=new JSONArray();
		try {
			for(int i=0;i<messageList.size();++i)
			{
				ja.put(i,messageList.get(i).toJsonObject());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return ja;
	}
	/**
	 * Returns false when any of the four keys is missing or has the wrong type. Fields assigned
	 * before the failing key keep their new values.
	 */
	public boolean fromJson(String jsonStr)
	{
		boolean result=true;
		try {
			JSONObject json=new JSONObject(jsonStr);
			sendtime=json.getString("sendtime");
			from=json.getString("from");
			message=json.getString("message");
			messagetype=json.getInt("messagetype");
		} catch (JSONException e) {
			result=false;
		}
		return result;
	}
	/**
	 * Two items are equal when message and sendtime match; from and messagetype are ignored.
	 */
	@Override
	public boolean equals(Object v) {
		if(v instanceof PushMessageItem)
		{
			PushMessageItem item=(PushMessageItem)v;
			if(item.message.equals(message)&&item.sendtime.equals(sendtime))
			{
				return true;
			}
		}
		return false;
	}
}
