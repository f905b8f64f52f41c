package com.facebook;

/**
 * Plain stand-in for the Facebook SDK, which is not served here and whose sign-in is not rebuilt.
 * See login.LoginManager for how a sign-in ends.
 */
public final class FacebookSdk {
    private static boolean sIsDebugEnabled;

    public static void setIsDebugEnabled(boolean enabled) {
        sIsDebugEnabled = enabled;
    }
}
