package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Plain stand-in for Google sign-in (Play services are not served here and sign-in is not
 * rebuilt). The sign-in intent is started for a result; when the host delivers that result, the
 * sign-in gives the account only if a test's own call to setIdentity has set an identity.
 * Otherwise it ends as cancelled (status 12501).
 */
public final class GoogleSignIn {
    public static final String SIGN_IN_ACTION = "com.google.android.gms.auth.STAND_IN_SIGN_IN";
    public static final int SIGN_IN_CANCELLED = 12501;

    private static GoogleSignInAccount sIdentity;

    /** For tests: the user that signs in (id, id token, display name, email), or a null id for none. */
    public static void setIdentity(String id, String idToken, String displayName, String email) {
        sIdentity = (id == null) ? null : new GoogleSignInAccount(id, idToken, displayName, email);
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /**
     * Ignores the intent; the outcome rests only on setIdentity.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (sIdentity == null) {
            return new Task<GoogleSignInAccount>(null, new ApiException(SIGN_IN_CANCELLED));
        }
        return new Task<GoogleSignInAccount>(sIdentity, null);
    }
}
