/*
 * Sends two kinds of log to the account server through RequestFactory, each tagged with the last
 * user id kept in SharedPreferencesManager. The server's answer is only written to the debug log
 * with its status code, and nothing is returned to the caller. The single instance is created on
 * the first getInstance call and holds no state beyond the tag, so callers pass the Activity on
 * every call.
 */
package com.garvitia.android.manager;

import android.app.Activity;

import com.garvitia.android.common.ILog;
import com.garvitia.android.manager.net.RequestFactory;

/**
 * Singleton that sends the game's logs to the account server with the cached user id.
 */
public class LogManager {
    private final String TAG = "Indo.LM";

    private static LogManager mSingletonInstance;

    private LogManager() {
    }

    public static LogManager getInstance() {
        if (mSingletonInstance == null) {
            mSingletonInstance = new LogManager();
        }
        return mSingletonInstance;
    }

    public void doLogTransaction(Activity aActivity, String aDatetime, String aPaymentGateway, String aCurrency,
                                 String aServerId, String aInGameName, String aOrderId, String aTotalAmount) {
        // The user id is read at send time, so the log follows the account most recently stored in
        // the preferences.
        String userId = SharedPreferencesManager.getInstance(aActivity).getLastUserId();
        RequestFactory.getInstance(aActivity).postTransactionLog(userId, aDatetime, aPaymentGateway, aCurrency,
                aServerId, aInGameName, aOrderId, aTotalAmount, logAnswer("transaction"));
    }

    public void doLogPushNotificationOpen(Activity aActivity, String aAdsId, String aImageUrl) {
        SharedPreferencesManager preferences = SharedPreferencesManager.getInstance(aActivity);
        // Besides the user id, this log carries the FCM token kept in the same preferences.
        RequestFactory.getInstance(aActivity).postAdsTrackingLog(preferences.getLastUserId(), preferences.getFCMToken(),
                aAdsId, aImageUrl, logAnswer("push notification open"));
    }

    /**
     * Each request gets its own listener, so the debug line names the log that answered, e.g. "log
     * transaction: 200"; the body is ignored.
     */
    private RequestFactory.MOkHttpListener logAnswer(final String aLogName) {
        return new RequestFactory.MOkHttpListener() {
            @Override
            public void OnOkComplete(int aStatusCode, byte[] aBody) {
                ILog.d(TAG, "log " + aLogName + ": " + aStatusCode);
            }
        };
    }
}
