package com.dorvaza.network;

import com.dorvaza.pem.UserBaseInfo;

/**
 * Plays a channel named by a pem:// link: logs in with the ip, port, username and password that
 * the link set on this caller instead of the stored user.
 */
public class UrlSDkCaller extends SingleSDKCaller {
    public UrlSDkCaller(UserBaseInfo userBaseInfo) {
        super(userBaseInfo);
    }

    public UrlSDkCaller() {
    }

    @Override
    public void login() {
        mPemsdk.login(ip, port, username, password);
    }
}
