/*
 * Shared SDK constants: version name and code, integer login-provider identifiers, activity
 * request codes, and integer result codes.
 */
package com.garvitia.android.common;

public class Constants {
    public static final String SDK_VERSION_NAME = "0.0.1";
    public static final int SDK_VERSION_CODE = 1;
    public static final int API_KEY_GUEST = 1;
    public static final int API_KEY_FACEBOOK = 2;
    public static final int API_KEY_GOOGLE = 3;
    public static final int RC_GG_RESOLVE_ERROR = 1001;
    public static final int RC_GG_SIGN_IN = 1002;
    /**
     * Result codes: error and cancel are negative, while success is positive.
     */
    public static final int ECError = -1;
    public static final int ECSuccess = 1;
    public static final int ECCancel = -2;
}
