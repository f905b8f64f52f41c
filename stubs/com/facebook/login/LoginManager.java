package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

/**
 * Stand-in for Facebook login (see com.facebook.FacebookSdk). Logging in starts the stand-in login
 * screen for a result; when the host delivers that result to the CallbackManager, the sign-in
 * succeeds only if a test's own call to setIdentity has set an identity. Otherwise it ends as
 * cancelled.
 */
public class LoginManager {
    public static final int LOGIN_REQUEST_CODE = 64206;
    public static final String LOGIN_ACTION = "com.facebook.login.STAND_IN_LOGIN";

    private static LoginManager sInstance;
    private static String[] sIdentity;

    public static LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /** For tests: the user that signs in (id, token, name, email), or null for none. */
    public static void setIdentity(String id, String token, String name, String email) {
        sIdentity = (id == null) ? null : new String[]{id, token, name, email};
    }

    public static String identityName() {
        return sIdentity == null ? null : sIdentity[2];
    }

    public static String identityEmail() {
        return sIdentity == null ? null : sIdentity[3];
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((LoginCallbackManager) callbackManager).mCallback = callback;
    }

    /**
     * The permissions are ignored here.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(LOGIN_ACTION), LOGIN_REQUEST_CODE);
    }

    /** What CallbackManager.Factory makes. */
    public static class LoginCallbackManager implements CallbackManager {
        FacebookCallback<LoginResult> mCallback;

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != LOGIN_REQUEST_CODE || mCallback == null) {
                return false;
            }
            if (sIdentity != null) {
                mCallback.onSuccess(new LoginResult(new AccessToken(sIdentity[1], sIdentity[0])));
            } else {
                mCallback.onCancel();
            }
            return true;
        }
    }
}
