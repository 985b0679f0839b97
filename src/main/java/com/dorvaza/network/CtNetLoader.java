/*
 * A NetOperationLoader fixed to the authorization host that CTAuthorize uses.
 */
package com.dorvaza.network;

public class CtNetLoader extends NetOperationLoader {
	private static String CT_AUTH_URL="auth.example/";
	private CtNetLoader(String mUrl) {
		super(mUrl);
	}
	public CtNetLoader(){
		super(CT_AUTH_URL);
	}

}
