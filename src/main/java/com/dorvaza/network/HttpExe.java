/*
 * Contract for fetching a URL's response bytes by GET or POST.
 */
package com.dorvaza.network;

import org.apache.http.HttpEntity;

public interface HttpExe {
	public byte[] requestGet(String url);
	public byte[] requestPost(String url,HttpEntity requestEntity);
}
