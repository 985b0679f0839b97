/*
 * Asks mobile/sendcode to send a code for an account. The request carries a timestamp and an Info
 * value made of the account and an MD5 over account, IMSI and timestamp. fromJson splits the
 * "errno|Sid" reply into errno and Sid, also copying Sid to output.
 */
package com.dorvaza.entity;

import android.text.format.DateFormat;

import com.dorvaza.network.HttpExe;
import com.dorvaza.network.MD5;

import java.util.Date;

public class CtSendCodeEntity extends AbstractBaseEntity {
	
	private String timeStamp;
	
	/**
	 * request
	 */
	public String AccNbr;
	public String IMSI;
	
	/**
	 * response
	 */
	public String Sid;

	public CtSendCodeEntity( String account,String imsi) {
		super();
		AccNbr=account;
		IMSI=imsi;
	}

	@Override
	public void fromJson(String json) {
		if (json.contains("|")) {
			// {errno|output}
			String[] result = json.split("\\|");
			if (result.length >= 2) {
				errno = Integer.parseInt(result[0]);
				Sid = result[1];
				output = result[1];
			}
		}

	}

	@Override
	public void getContent(HttpExe httpExe) {
		timeStamp = DateFormat.format("yyyyMMddkkmmss", new Date()).toString();
		

		String url = "mobile/sendcode" + "?" + "Type=1";
		url += ("&TimeStamp=" + timeStamp);
		// %7C is the percent-encoded "|", and the next line appends the hash. The decoded Info
		// value therefore reads account|HASH, with no separate parameter name.
		url += "&Info=" + AccNbr + "%7C";
		url += MD5.encodeUpcase(AccNbr + "|" + IMSI + "|" + timeStamp);
		super._getContent(httpExe, url);
	}
}
