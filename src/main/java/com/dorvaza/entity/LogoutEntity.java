/*
 * Logs out with a POST to api/logout carrying deviceToken as a form field. The absolute URL is
 * built from the loader's header, host and root. The reply body is not parsed.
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

public class LogoutEntity extends AbstractBaseEntity {

	public String deviceToken;

	public LogoutEntity(String deviceToken) {
		super();
		this.deviceToken = deviceToken;
		isNeedCookie = true;
	}

	@Override
	public void fromJson(String json) {
		// Any decoded body counts as success. errno keeps -99 only when
		// UnsupportedEncodingException is thrown before fromJson runs.
		errno = 0;
	}

	@Override
	public void getContent(HttpExe httpExe) {
		// The cast requires the passed HttpExe to be a NetOperationLoader; any other
		// implementation throws ClassCastException.
		NetOperationLoader nol = (NetOperationLoader) httpExe;
		String url = NetOperationLoader.urlheader + nol.getUrl()
				+ NetOperationLoader.urlroot + "api/logout";

		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("deviceToken", deviceToken));
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(list);
			fromJson(new String(httpExe.requestPost(url,entity),"utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}
}
