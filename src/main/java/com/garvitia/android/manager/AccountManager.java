/*
 * Turns the screens' account actions into requests built by RequestFactory, then turns each raw
 * answer into a result code, a message and sometimes an Account for the caller's listener.
 * Facebook and Google go through the provider first. startSignIn keeps the activity, the provider
 * and either a login or a bind listener. The provider's result arrives in onSuccess, onCancel or
 * onError, or in onActivityResult for Google, and leads to onProviderSignedIn or
 * onProviderSignInEnded. These post the request or report the failure, then clear that state. The
 * cached user id and token read by userId and userToken come from SharedPreferencesManager.
 */
package com.garvitia.android.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.garvitia.android.common.Constants;
import com.garvitia.android.common.ILog;
import com.garvitia.android.common.StringResourceReader;
import com.garvitia.android.manager.listener.LoginListener;
import com.garvitia.android.manager.listener.RequestListener;
import com.garvitia.android.manager.net.RequestFactory;
import com.garvitia.android.model.Account;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.Arrays;

/**
 * Singleton that runs the account requests of the screens against the account server and reports
 * each result on the main thread. The server answers {"code":1,"message":...,"data":{account}}, or
 * another code with the message to show. A successful login or bind caches the account as the
 * last one; user requests are made with the cached user id and token.
 */
public class AccountManager implements FacebookCallback<LoginResult> {
    private final String TAG = "Indo.AM";
    /**
     * Shown when no HTTP answer arrived; Answer keeps it as its default message.
     */
    private static final String CONNECTION_ERROR = "Cannot connect to the server, please try again";
    /**
     * Replaces the message when the body cannot be read as JSON.
     */
    private static final String INVALID_ANSWER = "The server sent an invalid answer, please try again";
    /**
     * Both sign-in messages are chosen by onProviderSignInEnded from the code it is given.
     */
    private static final String SIGN_IN_CANCELLED = "Sign-in cancelled";
    private static final String SIGN_IN_FAILED = "Sign-in failed, please try again";

    /**
     * Created on the first getInstance call and shared by every later one.
     */
    private static AccountManager mSingletonInstance;

    /**
     * Created and registered with LoginManager only once, on the first prepareSignIn, so Facebook
     * results are always delivered to this object's callbacks.
     */
    private CallbackManager mFacebookCallbackManager;
    /**
     * Rebuilt on each prepareSignIn with the activity passed in.
     */
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * The Facebook or Google sign-in in progress: it ends in a login when mSignInLoginListener is
     * set, and in a bind when mSignInBindListener is.
     */
    private Activity mSignInActivity;
    /**
     * Compared only with API_KEY_FACEBOOK; any other value is handled as Google. clearSignIn
     * leaves it set.
     */
    private int mSignInApiKey;
    private LoginListener mSignInLoginListener;
    private RequestListener mSignInBindListener;

    private AccountManager() {
    }

    public static AccountManager getInstance() {
        if (mSingletonInstance == null) {
            mSingletonInstance = new AccountManager();
        }
        return mSingletonInstance;
    }

    /**
     * Prepares both providers so that a Facebook result arriving later finds the callback manager
     * registered.
     */
    public void onStart(Activity aActivity) {
        prepareSignIn(aActivity);
    }

    public void onStop(Activity aActivity) {
    }

    /**
     * Google results are picked out by request code; every other code goes to Facebook's callback
     * manager, which calls onSuccess, onCancel or onError. Before any prepareSignIn the manager is
     * null and such results are dropped.
     */
    public void onActivityResult(Activity aActivity, int aRequestCode, int aResultCode, Intent aData) {
        if (aRequestCode == Constants.RC_GG_SIGN_IN) {
            try {
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(aData).getResult(ApiException.class);
                onProviderSignedIn(account.getId(), account.getIdToken(), account.getDisplayName(), account.getEmail());
            } catch (ApiException e) {
                ILog.d(TAG, "Google sign-in status: " + e.getStatusCode());
                // Only Google's own cancel status becomes ECCancel; every other status becomes
                // ECError.
                onProviderSignInEnded(e.getStatusCode() == GoogleSignIn.SIGN_IN_CANCELLED ? Constants.ECCancel : Constants.ECError);
            }
        } else if (mFacebookCallbackManager != null) {
            mFacebookCallbackManager.onActivityResult(aRequestCode, aResultCode, aData);
        }
    }

    /**
     * Reuses the stored play-now id and token to read the user; if either is missing, a new
     * play-now user is registered instead. Both answers are cached as the last account.
     */
    public void doPlayNowLogin(Activity aActivity, LoginListener aListener) {
        SharedPreferencesManager preferences = SharedPreferencesManager.getInstance(aActivity);
        String userId = preferences.getLastPlayNowUserId();
        String token = preferences.getLastPlayNowToken();
        if (userId != null && token != null) {
            RequestFactory.getInstance(aActivity).postReadUserDataRequest(userId, token, accountAnswer(aActivity, null, true, aListener));
        } else {
            RequestFactory.getInstance(aActivity).postRegisterPlayNowRequest(accountAnswer(aActivity, null, true, aListener));
        }
    }

    public void doGarvitiaLogin(Activity aActivity, String aUsername, String aPassword, LoginListener aListener) {
        // The typed password is passed on because Answer.account sets the password from this
        // argument, not from the server's data.
        RequestFactory.getInstance(aActivity).postGuestLoginRequest(aUsername, aPassword, accountAnswer(aActivity, aPassword, true, aListener));
    }

    public void doRegisterGarvitia(Activity aActivity, String aUsername, String aPassword, String aEmail, LoginListener aListener) {
        RequestFactory.getInstance(aActivity).postRegisterGarvitiaRequest(aUsername, aPassword, aEmail, accountAnswer(aActivity, aPassword, true, aListener));
    }

    /**
     * Only a login listener is set, so the provider's result ends in a login request.
     */
    public void doFacebookLogin(Activity aActivity, LoginListener aListener) {
        startSignIn(aActivity, Constants.API_KEY_FACEBOOK, aListener, null);
    }

    public void doGoogleLogin(Activity aActivity, LoginListener aListener) {
        startSignIn(aActivity, Constants.API_KEY_GOOGLE, aListener, null);
    }

    /**
     * The bind is made for the cached user, and the account that comes back replaces the cached
     * one through bindAnswer.
     */
    public void doBindWithGarvitia(Activity aActivity, String aUsername, String aPassword, String aEmail, RequestListener aListener) {
        RequestFactory.getInstance(aActivity).postBindGarvitiaRequest(userId(aActivity), userToken(aActivity),
                aUsername, aPassword, aEmail, bindAnswer(aActivity, aPassword, aListener));
    }

    /**
     * Only a bind listener is set, so the provider's result ends in a bind of the cached user.
     */
    public void doBindWithFacebook(Activity aActivity, RequestListener aListener) {
        startSignIn(aActivity, Constants.API_KEY_FACEBOOK, null, aListener);
    }

    public void doBindWithGoogle(Activity aActivity, RequestListener aListener) {
        startSignIn(aActivity, Constants.API_KEY_GOOGLE, null, aListener);
    }

    /**
     * Passes false, so the account read here is given to the listener but not cached.
     */
    public void doReadUserData(Activity aActivity, LoginListener aListener) {
        RequestFactory.getInstance(aActivity).postReadUserDataRequest(userId(aActivity), userToken(aActivity),
                accountAnswer(aActivity, null, false, aListener));
    }

    public void doUpdateProfile(Activity aActivity, String aFullname, String aEmail, String aPhoneNumber, String aGender,
                                String aCity, String aBirthdate, String aQuestion, String aQuestionAnswer, RequestListener aListener) {
        // Identifies the user by the cached id and cached username; no token is sent with this
        // request.
        RequestFactory.getInstance(aActivity).postUpdateProfileRequest(userId(aActivity),
                SharedPreferencesManager.getInstance(aActivity).getLastUsername(), aFullname, aEmail, aPhoneNumber,
                aGender, aCity, aBirthdate, aQuestion, aQuestionAnswer, requestAnswer(aListener));
    }

    public void doChangePassword(Activity aActivity, String aOldPassword, String aNewPassword, RequestListener aListener) {
        RequestFactory.getInstance(aActivity).postChangePasswordRequest(userId(aActivity), userToken(aActivity),
                aOldPassword, aNewPassword, requestAnswer(aListener));
    }

    public void doForgotPassword(Activity aActivity, String aEmail, RequestListener aListener) {
        RequestFactory.getInstance(aActivity).postForgotPasswordRequest(aEmail, requestAnswer(aListener));
    }

    /**
     * Facebook sign-in succeeded: its id, name and email are asked for before the account request.
     */
    @Override
    public void onSuccess(LoginResult aResult) {
        // The provider user id and token come from the access token; name and email come from a
        // Graph "me" request. A null object from that request is reported as ECError.
        final AccessToken accessToken = aResult.getAccessToken();
        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject aObject, GraphResponse aResponse) {
                if (aObject == null) {
                    onProviderSignInEnded(Constants.ECError);
                } else {
                    onProviderSignedIn(accessToken.getUserId(), accessToken.getToken(),
                            aObject.optString("name"), aObject.optString("email"));
                }
            }
        });
        Bundle parameters = new Bundle();
        // Limits the Graph answer to the three fields read in onCompleted.
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    @Override
    public void onCancel() {
        onProviderSignInEnded(Constants.ECCancel);
    }

    @Override
    public void onError(FacebookException aError) {
        ILog.e(TAG, "Facebook sign-in: " + aError.getMessage());
        onProviderSignInEnded(Constants.ECError);
    }

    /**
     * Google's client asks for an ID token for the configured web client id and for the email,
     * both of which onActivityResult reads from the signed-in account.
     */
    private void prepareSignIn(Activity aActivity) {
        if (mFacebookCallbackManager == null) {
            mFacebookCallbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(mFacebookCallbackManager, this);
        }
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(StringResourceReader.getGoogleWebClientId(aActivity))
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(aActivity, options);
    }

    /**
     * Exactly one of the two listeners is expected. A second call before the first sign-in ends
     * overwrites this state, so only the newer listener is ever told.
     */
    private void startSignIn(Activity aActivity, int aApiKey, LoginListener aLoginListener, RequestListener aBindListener) {
        prepareSignIn(aActivity);
        mSignInActivity = aActivity;
        mSignInApiKey = aApiKey;
        mSignInLoginListener = aLoginListener;
        mSignInBindListener = aBindListener;
        if (aApiKey == Constants.API_KEY_FACEBOOK) {
            LoginManager.getInstance().logInWithReadPermissions(aActivity, Arrays.asList("public_profile", "email"));
        } else {
            // Google's answer comes back through onActivityResult with RC_GG_SIGN_IN.
            aActivity.startActivityForResult(mGoogleSignInClient.getSignInIntent(), Constants.RC_GG_SIGN_IN);
        }
    }

    /**
     * Posts the provider's id, token, name and email as a login or as a bind of the cached user.
     */
    private void onProviderSignedIn(String aProviderId, String aProviderToken, String aName, String aEmail) {
        // The state is read before clearSignIn runs at the end. When neither listener is set, no
        // request is posted and the state is still cleared.
        Activity activity = mSignInActivity;
        RequestFactory requestFactory = RequestFactory.getInstance(activity);
        if (mSignInLoginListener != null) {
            // Passes a null password because provider logins carry none, so the cached account
            // gets none either.
            RequestFactory.MOkHttpListener answer = accountAnswer(activity, null, true, mSignInLoginListener);
            if (mSignInApiKey == Constants.API_KEY_FACEBOOK) {
                requestFactory.postFacebookLoginRequest(aProviderId, aProviderToken, aName, aEmail, answer);
            } else {
                requestFactory.postGoogleLoginRequest(aProviderId, aProviderToken, aName, aEmail, answer);
            }
        } else if (mSignInBindListener != null) {
            RequestFactory.MOkHttpListener answer = bindAnswer(activity, null, mSignInBindListener);
            if (mSignInApiKey == Constants.API_KEY_FACEBOOK) {
                requestFactory.postBindFacebookRequest(userId(activity), userToken(activity), aProviderId, aProviderToken, aName, aEmail, answer);
            } else {
                requestFactory.postBindGoogleRequest(userId(activity), userToken(activity), aProviderId, aProviderToken, aName, aEmail, answer);
            }
        }
        clearSignIn();
    }

    private void onProviderSignInEnded(int aCode) {
        // Only ECCancel gets the cancel text; every other code gets the failure text. The account
        // is always null here.
        String message = (aCode == Constants.ECCancel) ? SIGN_IN_CANCELLED : SIGN_IN_FAILED;
        if (mSignInLoginListener != null) {
            mSignInLoginListener.onLoginComplete(aCode, message, null);
        } else if (mSignInBindListener != null) {
            mSignInBindListener.onRequestComplete(aCode, message);
        }
        clearSignIn();
    }

    private void clearSignIn() {
        mSignInActivity = null;
        mSignInLoginListener = null;
        mSignInBindListener = null;
    }

    private String userId(Activity aActivity) {
        return SharedPreferencesManager.getInstance(aActivity).getLastUserId();
    }

    /**
     * A play-now user's requests carry the play-now token.
     */
    private String userToken(Activity aActivity) {
        SharedPreferencesManager preferences = SharedPreferencesManager.getInstance(aActivity);
        // A play-now user sends the play-now token; any other user sends the last login token.
        return preferences.isLastUserPlayNow() ? preferences.getLastPlayNowToken() : preferences.getLastToken();
    }

    /**
     * Reports an answer that holds an account; aPassword, when given, is kept with it.
     */
    private RequestFactory.MOkHttpListener accountAnswer(final Activity aActivity, final String aPassword,
                                                         final boolean aCacheAccount, final LoginListener aListener) {
        // Every answer reaches the listener; on failure the account is null and nothing is cached.
        // The account is cached only when it is present and aCacheAccount is true.
        return new RequestFactory.MOkHttpListener() {
            @Override
            public void OnOkComplete(int aStatusCode, byte[] aBody) {
                Answer answer = new Answer(aStatusCode, aBody);
                Account account = answer.account(aPassword);
                if (account != null && aCacheAccount) {
                    SharedPreferencesManager.getInstance(aActivity).setLastAccount(account);
                }
                aListener.onLoginComplete(answer.mCode, answer.mMessage, account);
            }
        };
    }

    /**
     * Reports the answer to a bind, which holds the bound account.
     */
    private RequestFactory.MOkHttpListener bindAnswer(final Activity aActivity, final String aPassword, final RequestListener aListener) {
        return new RequestFactory.MOkHttpListener() {
            @Override
            public void OnOkComplete(int aStatusCode, byte[] aBody) {
                // Any account in the answer is cached, but the listener is given only the code and
                // the message.
                Answer answer = new Answer(aStatusCode, aBody);
                Account account = answer.account(aPassword);
                if (account != null) {
                    SharedPreferencesManager.getInstance(aActivity).setLastAccount(account);
                }
                aListener.onRequestComplete(answer.mCode, answer.mMessage);
            }
        };
    }

    private RequestFactory.MOkHttpListener requestAnswer(final RequestListener aListener) {
        return new RequestFactory.MOkHttpListener() {
            @Override
            public void OnOkComplete(int aStatusCode, byte[] aBody) {
                // Used for requests whose answer holds no account that is needed, so mData is
                // ignored.
                Answer answer = new Answer(aStatusCode, aBody);
                aListener.onRequestComplete(answer.mCode, answer.mMessage);
            }
        };
    }

    /**
     * One answer of the server: success only for HTTP 200 with code 1.
     */
    private static class Answer {
        /**
         * These defaults stand when no answer arrived or the body fails to parse.
         */
        int mCode = Constants.ECError;
        String mMessage = CONNECTION_ERROR;
        JSONObject mData;

        Answer(int aStatusCode, byte[] aBody) {
            // A status of -1 stands for no HTTP answer, so the body is not read at all.
            if (aStatusCode == -1) {
                return;
            }
            try {
                // A null body or text that is not JSON throws here; the catch then sets
                // INVALID_ANSWER and the code stays ECError.
                JSONObject json = new JSONObject(new String(aBody, "UTF-8"));
                mMessage = json.optString("message");
                mData = json.optJSONObject("data");
                // HTTP 200 with code 1 succeeds. HTTP 200 with code 2, or HTTP 500 with code 1,
                // stays ECError but keeps the server's message.
                if (aStatusCode == HttpURLConnection.HTTP_OK && json.optInt("code") == Constants.ECSuccess) {
                    mCode = Constants.ECSuccess;
                }
            } catch (Exception e) {
                mMessage = INVALID_ANSWER;
            }
        }

        /**
         * The account of a successful answer, or null.
         */
        Account account(String aPassword) {
            // A successful answer without a data object still yields null. Missing keys become ""
            // or 0 through optString and optInt.
            if (mCode != Constants.ECSuccess || mData == null) {
                return null;
            }
            Account account = new Account();
            account.setId(mData.optString("id"));
            account.setUsername(mData.optString("username"));
            account.setPassword(aPassword);
            account.setToken(mData.optString("token"));
            account.setName(mData.optString("name"));
            account.setEmail(mData.optString("email"));
            account.setCountry(mData.optString("country"));
            account.setPhoneNumber(mData.optString("phone"));
            account.setBirthdate(mData.optString("birthdate"));
            account.setGender(mData.optString("gender"));
            // The flags are kept as ints. A missing is_secured becomes 0, which the login screen
            // handles as an account that is not secured.
            account.setIsSecured(mData.optInt("is_secured"));
            account.setIsPlayNow(mData.optInt("is_playnow"));
            account.setIsBoundToGarvitia(mData.optInt("is_bound_garvitia"));
            account.setIsBoundToFacebook(mData.optInt("is_bound_facebook"));
            account.setIsBoundToGoogle(mData.optInt("is_bound_google"));
            return account;
        }
    }
}
