package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Stand-in (see com.facebook.FacebookSdk).
 */
public class LoginResult {
    private final AccessToken mAccessToken;

    LoginResult(AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }
}
