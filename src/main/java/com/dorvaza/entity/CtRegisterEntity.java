/*
 * Registers through mobile/register. getContent sends a timestamp, Sid and a Key equal to the
 * upper-case MD5 of IMSI, Code and the timestamp. fromJson splits the "errno|Id" reply into errno
 * and Id, also copying Id to output.
 */
package com.dorvaza.entity;

import android.text.format.DateFormat;

import com.dorvaza.network.HttpExe;
import com.dorvaza.network.MD5;

import java.util.Date;

public class CtRegisterEntity extends AbstractBaseEntity {

	private String timeStamp;
	
	/**
	 * request
	 */						
	public String IMSI;
	public String Code;
	public String Sid;

	public CtRegisterEntity(String imsi, String code, String sid) {
		super();
		IMSI = imsi;
		Code = code;
		Sid = sid;
	}

	/**
	 * response
	 */
	public String Id;

	@Override
	public void fromJson(String json) {
		// {errno|output}
		if (json.contains("|")) {
			String[] result = json.split("\\|");
			// split drops trailing empty strings, so a reply such as "0|" gives one element and
			// sets nothing, leaving errno at -99.
			if (result.length >= 2) {
				errno = Integer.parseInt(result[0]);
				Id = result[1];
				output = result[1];
			}
		}
	}

	@Override
	public void getContent(HttpExe httpExe) {
		timeStamp = DateFormat.format("yyyyMMddkkmmss", new Date()).toString();
		String url = "mobile/register" + "?" + "Type=1";
		url += ("&TimeStamp=" + timeStamp);
		url += ("&SId=" + Sid);
		// IMSI and Code are not sent in plain text; they appear only inside the Key hash.
		url += "&Key=" + MD5.encodeUpcase(IMSI + "|" + Code + "|" + timeStamp);
		super._getContent(httpExe, url);
	}

}
