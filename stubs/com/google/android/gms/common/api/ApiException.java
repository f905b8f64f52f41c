package com.google.android.gms.common.api;

/**
 * Stand-in (see com.google.android.gms.auth.api.signin.GoogleSignIn).
 */
public class ApiException extends Exception {
    private final int mStatusCode;

    public ApiException(int statusCode) {
        super(String.valueOf(statusCode));
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
