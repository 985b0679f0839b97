/*
 * Converts between JSON keyed by device name and lists of DirInfo devices holding ChaInfo
 * channels. Each device object keeps its physical name under DevName, and its other keys name
 * channel objects with ChnlName plus optional PTZ, Audio, Talk, Preset and State. The encode
 * methods write that shape back without Preset or State.
 */
package com.dorvaza.contentframe;

import com.dorvaza.entity.ChaInfo;
import com.dorvaza.entity.DirInfo;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DevConfig {
    public static String devName = "DevName";
    public static String channelName = "ChnlName";
    public static String isPTZ = "PTZ";
    public static String isAudio = "Audio";
    public static String isTalk = "Talk";
    
    public static String state = "State";
    public static String preset = "Preset";
	
	/**
	 * Each top-level key becomes a device whose name and id are both the key. A JSONException
	 * stops parsing and returns the devices completed so far, so malformed input yields a partial
	 * or empty list.
	 */
	public static ArrayList<DirInfo> decode(String json){
		ArrayList<DirInfo> devs = new ArrayList<DirInfo>();
		try{
			JSONObject jRoot = new JSONObject(json);
			//获取到dev集合
			Iterator<String> devIterator = jRoot.keys();
			while(devIterator.hasNext()){
				String devKey = devIterator.next();
				DirInfo di = new DirInfo();
				di.name = devKey;
				di.id = devKey;
				//获取到cha集合
				JSONObject jDev = jRoot.getJSONObject(devKey);
				Iterator<String> chaIterator = jDev.keys();
				while(chaIterator.hasNext()){
					String chaKey = chaIterator.next();
					// A device-level State key is skipped; any other key must hold a JSON object,
					// or getJSONObject throws and the whole parse ends.
					if(chaKey.equals(devName)){
						di.phy = jDev.getString(chaKey);
					}else if(chaKey.equals(state)){
					}
					else{
						ChaInfo ci = new ChaInfo();
						ci.name = chaKey;
						JSONObject jChannel = jDev.getJSONObject(chaKey);
						// Because this is break, a channel without ChnlName ends the scan of this
						// device's remaining keys, and the device is still added with the channels
						// read before it.
						if(!jChannel.has(channelName)){
							break;
						}
						ci.phy = jChannel.optString(channelName);
						if(jChannel.has(isPTZ)){
							ci.ptz = jChannel.optBoolean(isPTZ);
						}
						if(jChannel.has(isAudio)){
							ci.audio = jChannel.optBoolean(isAudio);
						}
						if(jChannel.has(isTalk)){
							ci.talk = jChannel.optBoolean(isTalk);
						}
						if(jChannel.has(preset)){
							// Preset and State fall back to -1 when present but not numeric; an
							// absent key leaves the ChaInfo default.
							ci.preset = jChannel.optInt(preset, -1);
						}
						if(jChannel.has(state)){
							ci.state = jChannel.optInt(state, -1);
						}
						di.childCha.add(ci);
					}
				}
				// The player takes the device from the id's part before "::" in search results.
				for(ChaInfo ci : di.childCha) ci.id = di.phy + "::" + ci.phy;
				// Each channel id joins device and channel physical names, e.g. DevName "cam1" and
				// ChnlName "ch0" give "cam1::ch0"; with no DevName it is "null::ch0".
				devs.add(di);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		return devs;
	}
	
	/**
	 * Channel names are keys inside the device object, so a repeated device or channel name
	 * replaces the earlier entry; a JSONException returns null.
	 */
	public static String encode(ArrayList<DirInfo> devs){
		try{
			JSONObject jRoot = new JSONObject();
			for(DirInfo devInfo : devs){
				JSONObject jDevBody = new JSONObject();
				jDevBody.put(devName, devInfo.phy);
				for(ChaInfo channelInfo : devInfo.childCha){
					JSONObject jChaBody = new JSONObject();
					jChaBody.put(channelName, channelInfo.phy);
					jChaBody.put(isPTZ, channelInfo.ptz);
					jChaBody.put(isAudio, channelInfo.audio);
					jChaBody.put(isTalk, channelInfo.talk);
					jDevBody.put(channelInfo.name, jChaBody);
				}
				jRoot.put(devInfo.name, jDevBody);
			}
			return jRoot.toString();
		}catch(JSONException e){
			e.printStackTrace();
		}
		return null;
	}
	
	public static String encode(DirInfo devInfo){
		try{
			JSONObject jRoot = new JSONObject();
			JSONObject jDevBody = new JSONObject();
			jDevBody.put(devName, devInfo.phy);
			for(ChaInfo channelInfo : devInfo.childCha){
				JSONObject jChaBody = new JSONObject();
				jChaBody.put(channelName, channelInfo.phy);
				jChaBody.put(isPTZ, channelInfo.ptz);
				jChaBody.put(isAudio, channelInfo.audio);
				jChaBody.put(isTalk, channelInfo.talk);
				jDevBody.put(channelInfo.name, jChaBody);
			}
			jRoot.put(devInfo.name, jDevBody);
			return jRoot.toString();
		}catch(JSONException e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Builds a device from only the first key the iterator yields and leaves ids unset; strict
	 * getString and getBoolean make a wrongly typed value return null, as does an empty object.
	 */
	public static DirInfo decodeOne(String json){
		try{
			JSONObject jRoot = new JSONObject(json);
			//获取到dev集合
			Iterator<String> devIterator = jRoot.keys();
			if(devIterator.hasNext()){
				String devKey = devIterator.next();
				DirInfo di = new DirInfo();
				di.name = devKey;
				//获取到cha集合
				JSONObject jDev = jRoot.getJSONObject(devKey);
				Iterator<String> chaIterator = jDev.keys();
				while(chaIterator.hasNext()){
					String chaKey = chaIterator.next();
					if(chaKey.equals(devName)){
						di.phy = jDev.getString(chaKey);
					}else{
						ChaInfo ci = new ChaInfo();
						ci.name = chaKey;
						JSONObject jChannel = jDev.getJSONObject(chaKey);
						if(!jChannel.has(channelName)){
							break;
						}
						ci.phy = jChannel.getString(channelName);
						if(jChannel.has(isPTZ)){
							ci.ptz = jChannel.getBoolean(isPTZ);
						}
						if(jChannel.has(isAudio)){
							ci.audio = jChannel.getBoolean(isAudio);
						}
						if(jChannel.has(isTalk)){
							ci.talk = jChannel.getBoolean(isTalk);
						}
						di.childCha.add(ci);
					}
				}
				return di;
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		return null;
	}
}
