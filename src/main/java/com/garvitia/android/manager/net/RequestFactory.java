/*
 * Builds and sends form-encoded HTTP requests to an account and logging backend through OkHttp,
 * and hands each result back on the Android main thread. Each public post method fills an ordered
 * LinkedHashMap of short parameter keys and passes it through signParams, which appends two more
 * entries read through StringResourceReader. The map then goes through okHttpPost into the shared
 * okHttp method. okHttp attaches headers that are rebuilt for every request, including a
 * semicolon-separated description of the device and game, and enqueues the call on a per-request
 * client derived from one shared OkHttpClient. Results reach the caller only through
 * MOkHttpListener, with -1 and a one-byte body standing for failures that produce no usable
 * response.
 */
package com.garvitia.android.manager.net;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.garvitia.android.common.Constants;
import com.garvitia.android.common.ILog;
import com.garvitia.android.common.StringResourceReader;
import com.garvitia.android.manager.SharedPreferencesManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RequestFactory {
    private static final String BASE_URL = System.getProperty("garvitia.baseUrl", "https://api.sdk-service.example/");
    private static final String REGISTER_URL = BASE_URL + "auth";
    private static final String LOGIN_URL = BASE_URL + "auth/login";
    private static final String READ_USER_DATA = BASE_URL + "user/read";
    private static final String LOGOUT_URL = BASE_URL + "auth/logout";
    private static final String CHANGE_PASSWORD_URL = BASE_URL + "user/change_password";
    private static final String FORGOT_PASSWORD_URL = BASE_URL + "user/forgot-password";
    private static final String UPDATE_PROFILE_URL = BASE_URL + "user/update_profile";
    private static final String BIND_ACCOUNT_URL = BASE_URL + "user/bind";
    private static final String BIND_GARVITIA_ACCOUNT_URL = BASE_URL + "bindAccount";
    private static final String DEVICE_UPDATE_URL = BASE_URL + "update/device";
    private static final String LOG_TRANSACTION_URL = BASE_URL + "transaction/log";
    private static final String LOG_ADS_TRACKING_URL = BASE_URL + "ads/tracking";

    /**
     * These three are public and are not requested by this class; CUSTOMER_SERVICE_URL is the only
     * one ending with a slash.
     */
    public static final String EULA_URL = BASE_URL + "url/eula";
    public static final String EVENT_URL = BASE_URL + "url/event";
    public static final String CUSTOMER_SERVICE_URL = BASE_URL + "url/cs/";

    /**
     * The values are in milliseconds, and getClient applies the three Http* values to every
     * request made here.
     */
    public static final int HttpConnectionTimeout = 15000;
    public static final int HttpReadTimeout = 20000;
    public static final int HttpWriteTimeout = 10000;
    public static final int TopupHttpConnectionTimeout = 20000;
    public static final int TopupHttpReadTimeout = 120000;

    private static final String TAG = "Indo.RF";

    private static final String CONTENT_TYPE_HEADER_NAME = "Content-Type";
    private static final String CONTENT_TYPE_HEADER_VALUE = "application/x-www-form-urlencoded";
    private static final String CACHE_CONTROL = "Cache-Control";
    private static final String VERSION_HEADER_NAME = "IF-SDK";

    /**
     * This is the context for StringResourceReader lookups. It is the Activity from the first
     * getInstance call and is kept for the life of the singleton.
     */
    private Activity mActivity;
    /**
     * getClient copies this base client for each request; copies made with newBuilder share its
     * connection pool and dispatcher.
     */
    private OkHttpClient mOkHttpClient;

    private static RequestFactory mSingletonInstance;

    private RequestFactory(Activity aActivity) {
        mActivity = aActivity;
        mOkHttpClient = new OkHttpClient();
    }

    /**
     * The single instance is created lazily on the first call, and any Activity passed afterwards
     * is ignored, so all resource reads go through the first one.
     */
    public static RequestFactory getInstance(Activity aActivity) {
        if (mSingletonInstance == null) {
            mSingletonInstance = new RequestFactory(aActivity);
        }
        return mSingletonInstance;
    }

    /**
     * Builds the IF-SDK header value as key=value pairs joined by semicolons, for example
     * "versionName=1.2;versionCode=12;gameId=...;osVersionCode=30". Any exception while gathering
     * values, including from the reflective lookup, makes the whole value null rather than
     * partial.
     */
    private String constructVersionHeader() {
        String version;
        try {
            SharedPreferencesManager.getInstance(mActivity);

            String versionName = StringResourceReader.getGameVersionName(mActivity);
            int versionCode = StringResourceReader.getGameVersionCode(mActivity);
            String gameId = StringResourceReader.getGameId(mActivity);
            String locale = Locale.getDefault().getCountry();

            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            String brand = Build.BRAND;
            String product = Build.PRODUCT;
            // The name of the Build.VERSION_CODES field whose value is SDK_INT, found by reflection.
            String osVersionName = null;
            // Takes the first int field returned by getFields whose value matches SDK_INT. If none
            // matches, the text "null" ends up in the header.
            for (java.lang.reflect.Field field : Build.VERSION_CODES.class.getFields()) {
                if (osVersionName == null && field.getType() == int.class && field.getInt(null) == android.os.Build.VERSION.SDK_INT) {
                    osVersionName = field.getName();
                }
            }
            String osVersionCode = String.valueOf(android.os.Build.VERSION.SDK_INT);

            version
                    = "versionName=" + versionName
                    + ";versionCode=" + versionCode
                    + ";gameId=" + gameId
                    + ";locale=" + locale
                    + ";manufacturer=" + manufacturer
                    + ";model=" + model
                    + ";brand=" + brand
                    + ";product=" + product
                    + ";osVersionName=" + osVersionName
                    + ";osVersionCode=" + osVersionCode;
        } catch (Exception e) {
            version = null;
            ILog.e(TAG, "Failed to extract version from manifest.\n" + e.getMessage());
        }
        return version;
    }

    /**
     * The headers are rebuilt for every request, so the device description is recomputed each
     * time. OkHttp's Headers.Builder rejects a null value, so when constructVersionHeader returns
     * null this throws, and okHttp's catch reports -1 to the listener.
     */
    private Headers getHeaders() {
        String version = constructVersionHeader();
        Headers.Builder headerBuilder = new Headers.Builder()
                .add(CONTENT_TYPE_HEADER_NAME, CONTENT_TYPE_HEADER_VALUE)
                .add(VERSION_HEADER_NAME, version)
                .add(CACHE_CONTROL, "no-cache");
        return headerBuilder.build();
    }

    /**
     * Returns a fresh client per request with a 15 s connect, 20 s read and 10 s write timeout and
     * no response cache. Together with the no-cache header and FORCE_NETWORK in okHttp, this makes
     * every response come from the network.
     */
    private OkHttpClient getClient() {
        return mOkHttpClient.newBuilder()
                .connectTimeout(HttpConnectionTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(HttpReadTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(HttpWriteTimeout, TimeUnit.MILLISECONDS)
                .cache(null)
                .build();
    }

    /**
     * Single callback for every request: statusCode is the HTTP status with the raw body, or -1
     * with a one-element zero byte array when the request could not be built, sent or read. It
     * runs on the main thread, except when request setup itself fails, in which case it runs on
     * the caller's thread.
     */
    public interface MOkHttpListener {
        void OnOkComplete(int statusCode, byte[] body);
    }

    /**
     * This overload passes no form parameters and serves the GET path; POST must use the other
     * overload because the POST branch iterates aParams.
     */
    private Call okHttp(HttpMethod aMethod,
                        final String aUrl,
                        String aLastUpdate,
                        Map<String, String> aAdditionalAuthorizationParam,
                        final MOkHttpListener aListener) {
        return okHttp(aMethod, aUrl, null, aLastUpdate, aAdditionalAuthorizationParam, aListener);
    }

    /**
     * Returns the enqueued Call so callers can cancel it, or null if building or enqueueing threw.
     */
    private Call okHttp(HttpMethod aMethod,
                        final String aUrl,
                        Map<String, String> aParams,
                        String aLastUpdate,
                        Map<String, String> aAdditionalAuthorizationParam,
                        final MOkHttpListener aListener) {
        Call call = null;
        try {
            Request.Builder requestBuilder = new Request.Builder();
            // Only POST gets a body; a GET is built without one and keeps OkHttp's default method.
            if (aMethod == HttpMethod.POST) {
                FormBody.Builder formBody = new FormBody.Builder();
                for (Map.Entry<String, String> param : aParams.entrySet()) {
                    ILog.d(TAG, "params: " + param.getKey());
                    // Entries with null values are left out of the form rather than sent empty, so
                    // a null argument to a public method means that field is absent.
                    if (param.getValue() != null) {
                        formBody.add(param.getKey(), param.getValue());
                    }
                }
                requestBuilder.post(formBody.build());
            }
            requestBuilder.url(aUrl);
            requestBuilder.headers(getHeaders());
            requestBuilder.cacheControl(CacheControl.FORCE_NETWORK);

            Request request = requestBuilder.build();

            // The start time is captured before enqueueing so that both callbacks can log how long
            // the request took.
            final long startTime = System.currentTimeMillis();
            call = getClient().newCall(request);
            call.enqueue(new Callback() {
                // Listener calls are posted to the main looper because OkHttp runs these callbacks
                // on its own worker threads.
                final Handler mainHandler = new Handler(Looper.getMainLooper());

                @Override
                public void onFailure(Call call, IOException e) {
                    long endTime = System.currentTimeMillis();
                    ILog.d(TAG, "response time: " + (endTime - startTime));
                    ILog.d(TAG, "onFailure: " + aUrl);
                    ILog.d(TAG, "IOException: " + e.toString());
                    e.printStackTrace();

                    if (aListener != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // This is the failure signal shared by every error path: status -1
                                // with a single zero byte.
                                aListener.OnOkComplete(-1, new byte[]{(byte) 0});
                            }
                        });
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    long endTime = System.currentTimeMillis();
                    ILog.d(TAG, "response time: " + (endTime - startTime));
                    ILog.d(TAG, "onResponse: " + aUrl);
                    ILog.d(TAG, "statusCode: " + response.code());
                    ILog.d(TAG, "isSuccessful: " + response.isSuccessful());
                    ILog.d(TAG, "message: " + response.message());
                    ILog.d(TAG, "header: ");
                    for (Map.Entry<String, List<String>> it : response.headers().toMultimap().entrySet()) {
                        ILog.d(TAG, "  " + it.getKey() + "=" + it.getValue().toString());
                    }

                    if (aListener != null) {
                        try {
                            final int code = response.code();
                            // The body is read fully here on the worker thread, because the
                            // main-thread runnable runs later, after response.close() below has
                            // released the body.
                            final byte[] body = response.body().source().readByteArray();
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // If the listener throws, it is called a second time with the
                                    // failure values, so a listener can see two callbacks for one
                                    // response.
                                    try {
                                        aListener.OnOkComplete(code, body);
                                    } catch (Exception e) {
                                        ILog.d(TAG, "Exception1: " + e.getMessage());
                                        aListener.OnOkComplete(-1, new byte[]{(byte) 0});
                                    }
                                }
                            });
                        } catch (Exception e) {
                            // This is reached when reading the body fails, for example on a null
                            // body or a broken stream; the listener then gets the failure values
                            // instead of the status.
                            ILog.d(TAG, "Exception2: " + e.getMessage());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    aListener.OnOkComplete(-1, new byte[]{(byte) 0});
                                }
                            });
                        }
                    }
                    // releases the connection, whether the body was read or not
                    response.close();
                }
            });
        } catch (Exception e) {
            // Setup failures, including the null header value case, are reported synchronously on
            // the caller's thread and make this method return null.
            ILog.d(TAG, "okHttpGet Exception: " + aUrl);
            ILog.d(TAG, "Exception: " + e.toString());
            e.printStackTrace();
            call = null;

            if (aListener != null) {
                aListener.OnOkComplete(-1, new byte[]{(byte) 0});
            }
        }
        return call;
    }

    private Call okHttpGet(final String aUrl,
                           final MOkHttpListener aListener) {
        return okHttpGet(aUrl, null, aListener);
    }

    private Call okHttpGet(String aUrl,
                           Map<String, String> aParams,
                           final MOkHttpListener aListener) {
        return okHttpGet(aUrl, aParams, null, null, aListener);
    }

    private Call okHttpGet(String aUrl,
                           Map<String, String> aParams,
                           String aLastUpdate,
                           Map<String, String> aAdditionalAuthorizationParam,
                           final MOkHttpListener aListener) {
        if (aParams != null) {
            aUrl = String.format("%s?%s", aUrl, processGetParams(aParams));
        }
        ILog.d(TAG, "okHttpGet: " + aUrl);

        return okHttp(HttpMethod.GET, aUrl, aLastUpdate, aAdditionalAuthorizationParam, aListener);
    }

    private Call okHttpPost(String aUrl,
                            Map<String, String> aParams,
                            final MOkHttpListener aListener) {
        return okHttpPost(aUrl, aParams, null, null, aListener);
    }

    /**
     * The map is handed to okHttp as the form body, so aParams must be non-null here.
     */
    private Call okHttpPost(String aUrl,
                            Map<String, String> aParams,
                            String aLastUpdate,
                            Map<String, String> aAdditionalAuthorizationParam,
                            final MOkHttpListener aListener) {
        ILog.d(TAG, "okHttpPost: " + aUrl);

        return okHttp(HttpMethod.POST, aUrl, aParams, aLastUpdate, aAdditionalAuthorizationParam, aListener);
    }

    private enum HttpMethod {
        GET,
        POST,
    }

    /**
     * Builds a query string in which only values are URL-encoded as UTF-8. Keys go in as given,
     * empty keys are skipped and a null value becomes the literal text null. Each pair ends with
     * '&', so {"u":"a b","p":null} gives "u=a+b&p=null&", and an empty or null map gives "".
     */
    private String processGetParams(Map<String, String> aParamList) {
        String query = "";
        if (aParamList != null) {
            for (Map.Entry<String, String> entry : aParamList.entrySet()) {
                try {
                    final String key = entry.getKey();

                    if (!"".equals(key)) {
                        String val = entry.getValue();
                        if (val == null) {
                            val = "null";
                        }
                        val = URLEncoder.encode(val, "UTF-8");

                        query += String.format("%s=%s&", key, val);
                    }
                } catch (UnsupportedEncodingException e) {
                    // no-op. keep going.
                }
            }
        }
        return query;
    }

    /**
     * This is a plain concatenation with processGetParams; the map is used exactly as given, so
     * the s and g entries appear only if signParams ran on it first.
     */
    private String getSignedUrl(String aUrl, LinkedHashMap<String, String> aParamList) {
        return aUrl + "?" + processGetParams(aParamList);
    }

    /**
     * Mutates the map and returns the same object. The two entries go after all the caller's
     * entries, which makes them the last form fields. A null map is returned as null.
     */
    private LinkedHashMap<String, String> signParams(LinkedHashMap<String, String> aParams) {
        if (aParams != null) {
            // Append the SDK key and the game id.
            aParams.put("s", StringResourceReader.getSdkKey(mActivity));
            aParams.put("g", StringResourceReader.getGameId(mActivity));
        }

        return aParams;
    }

    //POST Guest Login
    public Call postGuestLoginRequest(String aUsername, String aPassword, MOkHttpListener aListener) {
        // Guest login goes to LOGIN_URL, while the other sign-in and register methods below post
        // to REGISTER_URL.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("a", String.valueOf(Constants.API_KEY_GUEST));
        params.put("u", aUsername);
        params.put("p", aPassword);

        params = signParams(params);
        return okHttpPost(LOGIN_URL, params, aListener);
    }

    public Call postFacebookLoginRequest(String aFacebookId, String aFacebookToken, String aFullname, String aEmail, MOkHttpListener aListener) {
        // The LinkedHashMap's insertion order is the order of the fields in the form body; a null
        // aEmail or aFullname simply drops that field.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("a", String.valueOf(Constants.API_KEY_FACEBOOK));
        params.put("ai", aFacebookId);
        params.put("t", aFacebookToken);
        params.put("e", aEmail);
        params.put("n", aFullname);

        params = signParams(params);
        return okHttpPost(REGISTER_URL, params, aListener);
    }

    public Call postGoogleLoginRequest(String aGoogleId, String aGoogleToken, String aFullname, String aEmail, MOkHttpListener aListener) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("a", String.valueOf(Constants.API_KEY_GOOGLE));
        params.put("ai", aGoogleId);
        params.put("t", aGoogleToken);
        params.put("e", aEmail);
        params.put("n", aFullname);

        params = signParams(params);
        return okHttpPost(REGISTER_URL, params, aListener);
    }

    public Call postRegisterGarvitiaRequest(String aUsername, String aPassword, String aEmail, MOkHttpListener aListener) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("a", String.valueOf(Constants.API_KEY_GUEST));
        params.put("u", aUsername);
        params.put("p", aPassword);
        params.put("e", aEmail);

        params = signParams(params);
        return okHttpPost(REGISTER_URL, params, aListener);
    }

    public Call postRegisterPlayNowRequest(MOkHttpListener aListener) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("a", String.valueOf(Constants.API_KEY_GUEST));
        // No credentials are sent: the pn flag plus the signed entries make up the whole request.
        params.put("pn", "1");

        params = signParams(params);
        return okHttpPost(REGISTER_URL, params, aListener);
    }

    /**
     * Binding an Garvitia account goes to BIND_GARVITIA_ACCOUNT_URL, while the Facebook and Google
     * binds use BIND_ACCOUNT_URL.
     */
    public Call postBindGarvitiaRequest(String aUserId, String aToken, String aUsername, String aPassword, String aEmail, MOkHttpListener aListener) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // The a field uses the same value as guest login and register, even though this is a bind.
        params.put("a", String.valueOf(Constants.API_KEY_GUEST));
        params.put("i", aUserId);
        params.put("tk", aToken);
        params.put("u", aUsername);
        params.put("p", aPassword);
        params.put("e", aEmail);

        params = signParams(params);
        return okHttpPost(BIND_GARVITIA_ACCOUNT_URL, params, aListener);
    }

    public Call postBindFacebookRequest(String aUserId, String aToken, String aFacebookId, String aFacebookToken, String aFullname, String aEmail, MOkHttpListener aListener) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("a", String.valueOf(Constants.API_KEY_FACEBOOK));
        params.put("i", aUserId);
        params.put("tk", aToken);
        params.put("ai", aFacebookId);
        params.put("t", aFacebookToken);
        params.put("e", aEmail);
        params.put("n", aFullname);

        params = signParams(params);
        return okHttpPost(BIND_ACCOUNT_URL, params, aListener);
    }

    public Call postBindGoogleRequest(String aUserId, String aToken, String aGoogleId, String aGoogleToken, String aFullname, String aEmail, MOkHttpListener aListener) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("a", String.valueOf(Constants.API_KEY_GOOGLE));
        params.put("i", aUserId);
        params.put("tk", aToken);
        params.put("ai", aGoogleId);
        params.put("t", aGoogleToken);
        params.put("e", aEmail);
        params.put("n", aFullname);

        params = signParams(params);
        return okHttpPost(BIND_ACCOUNT_URL, params, aListener);
    }

    public Call postReadUserDataRequest(String aUserId, String aToken, MOkHttpListener aListener) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // The read, change-password, forgot-password, logout and profile calls send the literal 1
        // for a instead of a Constants value.
        params.put("a", String.valueOf(1));
        params.put("i", aUserId);
        params.put("tk", aToken);

        params = signParams(params);
        return okHttpPost(READ_USER_DATA, params, aListener);
    }

    public Call postChangePasswordRequest(String aUserId, String aToken, String aOldPassword, String aNewPassword, MOkHttpListener aListener) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("a", String.valueOf(1));
        params.put("i", aUserId);
        params.put("tk", aToken);
        // The new password is added before the old one, so np precedes cp in the body.
        params.put("np", aNewPassword);
        params.put("cp", aOldPassword);

        params = signParams(params);
        return okHttpPost(CHANGE_PASSWORD_URL, params, aListener);
    }

    public Call postForgotPasswordRequest(String aEmail, MOkHttpListener aListener) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("a", String.valueOf(1));
        params.put("e", aEmail);

        params = signParams(params);
        return okHttpPost(FORGOT_PASSWORD_URL, params, aListener);
    }

    public Call postLogoutRequest(String aUserId, String aToken, MOkHttpListener aListener) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("a", String.valueOf(1));
        params.put("i", aUserId);
        params.put("tk", aToken);

        params = signParams(params);
        return okHttpPost(LOGOUT_URL, params, aListener);
    }

    /**
     * Unlike the other user calls, this one sends no tk field; the user is identified only by i.
     */
    public Call postUpdateProfileRequest(String aUserId, String aUsername,
                                         String aFullname, String aEmail,
                                         String aPhoneNumber, String aGender,
                                         String aCity, String aBirthdate,
                                         String aQuestion, String aQuestionAnswer, MOkHttpListener aListener) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("a", String.valueOf(1));
        params.put("i", aUserId);
        params.put("u", aUsername);
        params.put("n", aFullname);
        params.put("e", aEmail);
        params.put("ph", aPhoneNumber);
        params.put("gd", aGender);
        params.put("ct", aCity);
        params.put("bd", aBirthdate);
        params.put("q", aQuestion);
        params.put("qa", aQuestionAnswer);

        params = signParams(params);
        return okHttpPost(UPDATE_PROFILE_URL, params, aListener);
    }

    public Call postTransactionLog(String aUserId, String aDatetime,
                                   String aPaymentGateway, String aCurrency,
                                   String aServerId, String aInGameName,
                                   String aOrderId, String aTotalAmount,
                                   MOkHttpListener aListener) {
        // The transaction, device and ads calls send no a field, and every value is passed exactly
        // as the caller formatted it, such as the amount as a string.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("i", aUserId);
        params.put("dt", aDatetime);
        params.put("gt", aPaymentGateway);
        params.put("cr", aCurrency);
        params.put("sv", aServerId);
        params.put("ig", aInGameName);
        params.put("oi", aOrderId);
        params.put("ta", aTotalAmount);

        params = signParams(params);
        return okHttpPost(LOG_TRANSACTION_URL, params, aListener);
    }

    public Call postDeviceUpdate(String aUserId, String aFirebaseToken,
                                 String aDeviceId, String aDeviceModel,
                                 String aDeviceBrand, String aOSType,
                                 String aMobileCountryCode, String aMobileNetworkCode,
                                 String aIMSI, MOkHttpListener aListener) {
        // Null values here, such as an unavailable IMSI, are dropped from the form by okHttp.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("i", aUserId);
        params.put("f", aFirebaseToken);
        params.put("di", aDeviceId);
        params.put("dm", aDeviceModel);
        params.put("db", aDeviceBrand);
        params.put("o", aOSType);
        params.put("mc", aMobileCountryCode);
        params.put("mn", aMobileNetworkCode);
        params.put("im", aIMSI);

        params = signParams(params);
        return okHttpPost(DEVICE_UPDATE_URL, params, aListener);
    }

    public Call postAdsTrackingLog(String aUserId, String aFirebaseToken,
                                   String aAdsId,
                                   String aImageUrl,
                                   MOkHttpListener aListener) {
        // The image URL is sent under im, the same key postDeviceUpdate uses for aIMSI; the two
        // requests go to different endpoints.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("i", aUserId);
        params.put("f", aFirebaseToken);
        params.put("ia", aAdsId);
        params.put("im", aImageUrl);

        params = signParams(params);
        return okHttpPost(LOG_ADS_TRACKING_URL, params, aListener);
    }
}
