/*
 * Logs in and collects the module list. getContent hashes the password with rand into auth and
 * calls api/login. When errno is 0, fromJson turns each output.module entry into a DirInfo
 * appended under modules, giving the two built-in module ids a default icon and marking modules
 * with a url as skipped.
 */
package com.dorvaza.entity;

import android.content.Context;
import android.widget.Toast;

import com.dorvaza.network.HttpExe;
import com.dorvaza.network.MD5;
import com.dorvaza.network.NetOperationLoader;
import com.dorvaza.pem.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginEntity extends AbstractBaseEntity {

	public DirInfo modules;
	public String username;
	public String password;
	/**
	 * Must be set before getContent, because it enters the auth hash; a null value is hashed as
	 * the text "null".
	 */
	public String rand;
	private String auth;

	public LoginEntity() {
		super();
		modules = new DirInfo();
		isNeedCookie = true;
	}

	@Override
	public void fromJson(String json) {
		JSONObject j;
		try {
			j = new JSONObject(json);
			errno = j.getInt("errno");
			output = j.getString("output");
			// Module entries are read only when errno is 0; on any other value modules stays empty
			// and only errno and output are filled.
			if (errno == 0) {
				JSONArray ms = j.optJSONObject("output").optJSONArray("module");
				if (ms != null) {
					for (int i = 0; i < ms.length(); i++) {
						JSONObject mi = ms.getJSONObject(i);
						DirInfo m = new DirInfo();
						m.name = mi.getString("name");
						m.id = mi.getString("id");
						// icoId comes from the reply when present. Otherwise Channel and LocalFile
						// modules get a bundled drawable's resource id as a string, and other
						// modules keep null.
						m.icoId = mi.optString("icoId", null);
						m.phy = mi.optString("url",null);
						if(m.icoId==null){
							if (m.id.equals(DirInfo.TYPE_CHA)) {
								m.icoId = String.valueOf(R.drawable.live);
							} else if (m.id.equals(DirInfo.TYPE_File)) {
								m.icoId = String.valueOf(R.drawable.localfile);
							}
						}
						// A module with a url is added to modules.skipModule, so lookups started
						// from modules never search its subtree.
						if(m.phy!=null){
							modules.skipModule.add(m.id);//第三方模块的跳过实时视频的目录
						}
						modules.childDir.add(m);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean printError(Context context) {
		if (!super.printError(context)) {
			Toast.makeText(context, "登录失败：" + errno + "," + output,
					Toast.LENGTH_SHORT).show();
			return true;
		}
		return false;
	}

	@Override
	public void getContent(HttpExe httpExe) {
		// auth = MD5(MD5(username + MD5(password)) + rand). Only username and auth go into the
		// URL, never the password itself.
		auth = MD5.encode(MD5.encode(username + MD5.encode(password)) + rand);
		String url = NetOperationLoader.urlroot + "api/login";
		url += "&userName=" + username + "&auth=" + auth;
		super._getContent(httpExe, url);
	}

}
