/*
 * Sends blocking HTTP GET and POST requests with the Apache client and returns the raw response
 * body. On any failure it returns the bytes of the text "null" instead, so callers must check for
 * that marker rather than for an exception or a null result. One CookieStore is kept across
 * requests. Each new client is given the stored cookies, and after a successful response the store
 * is taken back from the client, which carries session cookies forward.
 */
package com.dorvaza.network;

import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class NetOperationLoader implements HttpExe {
	public static final String TAG = "PEM";
	public static String urlheader = "http://";
	public static String urlroot = "/index.php?r=";
	public static String ActiveURL ="http://vendor.example/apicode.php";
	private String mUrl;
	/**
	 * Shared by every request on this loader; it is null until the first successful request or a
	 * setCookieStore call.
	 */
	private CookieStore mCookieStore;
	public CookieStore getCookieStore() {
		return mCookieStore;
	}
	public void setCookieStore(CookieStore cookieStore) {
		this.mCookieStore = cookieStore;
	}
	public String getUrl() {
		return mUrl;
	}
	public NetOperationLoader(String mUrl) {
		super();
		this.mUrl = mUrl;
	}
	/**
	 * Empties the shared store so the next request starts without cookies; when there is no store
	 * yet, it does nothing.
	 */
	public void resetCookie(){
		if(mCookieStore!=null)
			mCookieStore.clear();
	}
	@Override
	public byte[] requestGet(String serverUrl) {
		// The URL is urlheader, then mUrl, then serverUrl, with no separator added, so mUrl must
		// end where serverUrl begins, for example with a trailing slash.
		String url = urlheader + this.mUrl + serverUrl;
		byte[] strRet = "null".getBytes();
		DefaultHttpClient httpclient = null;
		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpClientParams.setRedirecting(httpParameters, true);
			// Both the connect and read timeouts are 5000 ms, and redirects are followed.
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					5000);
			HttpConnectionParams.setSoTimeout(httpParameters,
					5000);
			HttpClientParams.setCookiePolicy(httpParameters,
					CookiePolicy.BROWSER_COMPATIBILITY);
			httpclient = new DefaultHttpClient(httpParameters);
			if(mCookieStore!=null)
				httpclient.setCookieStore(mCookieStore);
			HttpGet httpget = new HttpGet(url);
			HttpResponse response = httpclient.execute(httpget);
			if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				HttpEntity entity = response.getEntity();
				strRet = EntityUtils.toByteArray(entity);
				Log.d(NetOperationLoader.TAG,url+":"+ response.getStatusLine().toString()+" length:"+strRet.length);
				// Cookies are saved only after a 200 response; a failed request keeps the old
				// store.
				mCookieStore=httpclient.getCookieStore();
			}else{
				HttpEntity entity = response.getEntity();
				// A non-200 body is only logged, never returned.
				Log.d(NetOperationLoader.TAG,url+":"+ response.getStatusLine().toString()+EntityUtils.toString(entity));
				strRet = "null".getBytes();
			}
		} catch (Exception e) {
			strRet = "null".getBytes();
			e.printStackTrace();
		} finally {
			// Each request has its own client; its connections go with it.
			if(httpclient!=null)
				httpclient.getConnectionManager().shutdown();
		}
		return strRet;
	}

	@Override
	public byte[] requestPost(String serverUrl, HttpEntity requestEntity) {
		byte[] strRet = "null".getBytes();
		DefaultHttpClient httpclient = null;
		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpClientParams.setRedirecting(httpParameters, true);
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					5000);
			HttpConnectionParams.setSoTimeout(httpParameters,
					5000);
			HttpClientParams.setCookiePolicy(httpParameters,
					CookiePolicy.BROWSER_COMPATIBILITY);
			httpclient = new DefaultHttpClient(httpParameters);
			if(mCookieStore!=null)
				httpclient.setCookieStore(mCookieStore);
			// Unlike requestGet, serverUrl is used whole, without urlheader or mUrl.
			HttpPost httpPost = new HttpPost(serverUrl);
			httpPost.setEntity(requestEntity);
			HttpResponse response = httpclient.execute(httpPost);
			if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				HttpEntity entity = response.getEntity();
				strRet = EntityUtils.toByteArray(entity);
				Log.d(NetOperationLoader.TAG,serverUrl+":"+ response.getStatusLine().toString());
				Log.d(NetOperationLoader.TAG,"length:"+strRet.length);
				// A body shorter than 4 bytes is turned into the same "null" marker and does not
				// update cookies, so a 3-byte reply looks the same as an error.
				if(strRet.length<4)
					strRet="null".getBytes();
				else
					mCookieStore=httpclient.getCookieStore();
			}else{
				Log.d(NetOperationLoader.TAG,serverUrl+":"+ response.getStatusLine().toString());
				Log.d(NetOperationLoader.TAG,new String(EntityUtils.toByteArray(response.getEntity())));
				strRet = "null".getBytes();
			}
		} catch (Exception e) {
			strRet = "null".getBytes();
			e.printStackTrace();
		} finally {
			// Each request has its own client; its connections go with it.
			if(httpclient!=null)
				httpclient.getConnectionManager().shutdown();
		}
		return strRet;
	}

}
