/*
 * Base for request and reply objects. A subclass builds a URL in getContent and passes it to
 * _getContent, which fetches the bytes through HttpExe, decodes them as UTF-8 and hands the text
 * to the subclass's fromJson, which fills errno and output. printError then reports the outcome.
 */
package com.dorvaza.entity;

import android.content.Context;
import android.widget.Toast;

import com.dorvaza.network.HttpExe;

import java.io.UnsupportedEncodingException;

public abstract class AbstractBaseEntity {
	/**
	 * Starts at -99, the value printError reports as a network failure, so it keeps that meaning
	 * until fromJson overwrites it from a parsed reply.
	 */
	public int errno = -99;
	public String output;
	public boolean isNeedCookie = false;
	/**
	 * 请求中字符编码为utf-8 
	 */
	public abstract void getContent(HttpExe httpExe);

	public abstract void fromJson(String json);

	/**
	 * @return true表示网络连接失败且已打印出错误信息，否则为false
	 */
	public boolean printError(Context context) {
		boolean haserror = false;
		switch (errno) {
		  case -99://无网络连接
		   Toast.makeText(context, "网络连接失败", Toast.LENGTH_SHORT).show();
		   haserror = true;
		   break;
		  default:;
		}
		
		return haserror;
	}
	
	
	protected void _getContent(HttpExe httpExe, String url){
		try {
			fromJson(new String(httpExe.requestGet(url), "utf-8"));
	  } catch (UnsupportedEncodingException e) {
	   e.printStackTrace();
	  }
	}
}
