package com.dorvaza.network;

import com.dorvaza.pem.UserBaseInfo;

/**
 * Adds nothing to SingleSDKCaller, and both constructors only delegate.
 */
public class UrlSDkCaller extends SingleSDKCaller {
    public UrlSDkCaller(UserBaseInfo userBaseInfo) {
        super(userBaseInfo);
    }

    public UrlSDkCaller() {
    }
}
