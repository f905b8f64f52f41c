package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in (see FacebookSdk): the "me" request answers, on the main thread, with the fields of the
 * identity that signed in, as far as they were asked for.
 */
public class GraphRequest {
    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    /**
     * Builds the answer locally from the identity set by the test instead of querying the Graph
     * API over the network. It also returns nothing, where the library returns the running async
     * task.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = new JSONObject();
                try {
                    me.put("id", mAccessToken.getUserId());
                    String fields = mParameters.getString("fields", "");
                    for (String field : fields.split(",")) {
                        if (field.equals("name")) {
                            me.put("name", LoginManager.identityName());
                        } else if (field.equals("email")) {
                            me.put("email", LoginManager.identityEmail());
                        }
                    }
                } catch (JSONException e) {
                    throw new FacebookException(e.getMessage());
                }
                mCallback.onCompleted(me, new GraphResponse());
            }
        });
    }
}
