/*
 * Sends an authorization request built from Id, ProdId, ActionId and a timestamp. The request is
 * signed with an upper-case MD5 over those values plus IMSI, and the signature on the reply is
 * checked. getContent must run before fromJson, because it stores the timestamp that fromJson
 * reuses to rebuild the expected signature.
 */
package com.dorvaza.entity;

import android.text.format.DateFormat;

import com.dorvaza.network.HttpExe;
import com.dorvaza.network.MD5;

import java.util.Date;

public class CtAuthorizeEntity extends AbstractBaseEntity {

	private String timeStamp;

	/**
	 * request
	 */
	public String Id;
	public String ProdId = "1";
	public String ActionId = "1";
	public String IMSI;

	/**
	 * response
	 */

	public String State;
	public String md5;

	public CtAuthorizeEntity(String id, String imsi) {
		super();
		Id = id;
		IMSI = imsi;
	}

	@Override
	public void fromJson(String json) {
		// {errno|output}
		if (json.contains("|")) {
			// The reply is "errno|signature". The first part becomes both errno and State, the
			// second both md5 and output. A non-numeric first part makes parseInt throw
			// NumberFormatException, which is not caught here.
			String[] result = json.split("\\|");
			if (result.length >= 2) {
				errno = Integer.parseInt(result[0]);
				State = result[0];

				md5 = result[1];
				output = result[1];

				String md5c = MD5.encodeUpcase(Id + "|" + ProdId + "|"
						+ ActionId + "|" + IMSI + "|" + State + "|" + timeStamp);
				// The expected signature adds the returned State to the request fields; any
				// mismatch sets errno to -100.
				if (!md5.equals(md5c)) {
					errno = -100;
				}
			}
		}
	}

	@Override
	public void getContent(HttpExe httpExe) {
		timeStamp = DateFormat.format("yyyyMMddkkmmss", new Date()).toString();
		// The path is relative, with no urlroot prefix, and IMSI is never sent in plain text; it
		// only enters the Key hash.
		String url = "mobile/authorize" + "?" + "Id=" + Id;
		url += ("&ProdId=" + ProdId);
		url += ("&ActionId=" + ActionId);
		url += ("&TimeStamp=" + timeStamp);
		url += "&Key="
				+ MD5.encodeUpcase(Id + "|" + ProdId + "|" + ActionId + "|"
						+ IMSI + "|" + timeStamp);
		super._getContent(httpExe, url);
	}

}
