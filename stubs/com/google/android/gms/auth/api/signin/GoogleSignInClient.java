package com.google.android.gms.auth.api.signin;

import android.content.Intent;

/**
 * Stand-in (see GoogleSignIn).
 */
public class GoogleSignInClient {
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.SIGN_IN_ACTION);
    }
}
