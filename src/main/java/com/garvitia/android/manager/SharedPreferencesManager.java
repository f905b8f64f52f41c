package com.garvitia.android.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.garvitia.android.model.Account;

/**
 * Singleton SharedPreferences Manager handler.
 * To be used for caching data.
 */
public class SharedPreferencesManager {
    /**
     * Lookups go by exact name, so changing the file name or any key string leaves previously
     * saved values unreadable.
     */
    private final String PREFERENCES_NAME = "shared.preferences.garvitia";
    private final String BASE_KEY = "shared_preferences.garvitia.";
    private final String KEY_LOG_ENABLED = BASE_KEY + "key_enabled";

    private final String KEY_LAST_USER_ID = BASE_KEY + "last_user_id";
    private final String KEY_LAST_USERNAME = BASE_KEY + "last_username";
    private final String KEY_LAST_PASSWORD = BASE_KEY + "last_password";
    private final String KEY_LAST_TOKEN = BASE_KEY + "last_token";
    private final String KEY_LAST_IS_PLAYNOW = BASE_KEY + "last_user_is_playnow";
    private final String KEY_LAST_PLAYNOW_TOKEN = BASE_KEY + "last_play_now_token";
    private final String KEY_LAST_PLAYNOW_USER_ID = BASE_KEY + "last_play_now_user_id";
    /**
     * The stored key text spells "binded". Keep it as is so values already saved can still be
     * read.
     */
    private final String KEY_LAST_IS_BOUND_WITH_GARVITIA = BASE_KEY + "last_user_is_binded_with_garvitia";
    private final String KEY_LAST_IS_BOUND_WITH_FACEBOOK = BASE_KEY + "last_user_is_binded_with_facebook";
    private final String KEY_LAST_IS_BOUND_WITH_GOOGLE = BASE_KEY + "last_user_is_binded_with_google";

    private final String KEY_FCM_TOKEN = BASE_KEY + "fcm_token";
    private final String KEY_LAST_PUSH_ADS_ID = BASE_KEY + "last_push_ads_id";
    private final String KEY_LAST_PUSH_IMAGE_URL = BASE_KEY + "last_push_image_url";

    private Context mContext;
    private static SharedPreferencesManager mSingletonInstance;

    private SharedPreferencesManager(Context aContext) {
        mContext = aContext;
    }

    /**
     * Only the first call creates the instance. The Context passed on later calls is ignored, so
     * every read and write uses the first caller's Context.
     */
    public static SharedPreferencesManager getInstance(Context aContext) {
        if (mSingletonInstance == null) {
            mSingletonInstance = new SharedPreferencesManager(aContext);
        }
        return mSingletonInstance;
    }

    /**
     * Sets whether logging is enabled.
     *
     * @param isLogEnabled true if log is enabled, false otherwise.
     */
    public void setLogEnabled(boolean isLogEnabled) {
        SharedPreferences preferences = mContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_LOG_ENABLED, isLogEnabled);
        // apply() updates the in-memory values at once, so a getter called right after sees the
        // new value. The disk write happens later in the background.
        editor.apply();
    }

    /**
     * Checks whether logging is enabled.
     *
     * @return true if log enabled, false otherwise. Defaults to false.
     */
    public boolean isLogEnabled() {
        SharedPreferences preferences = mContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        return preferences.getBoolean(KEY_LOG_ENABLED, false);
    }

    /**
     * Sets the user ID which logged in last time.
     *
     * @param userId last user's ID
     */
    public void setLastUserId(String userId) {
        SharedPreferences preferences = mContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_LAST_USER_ID, userId);
        editor.apply();
    }

    /**
     * Gets last user ID which logged in.
     *
     * @return last user ID
     */
    public String getLastUserId() {
        SharedPreferences preferences = mContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // The null default is what makes isUserLoggedIn false when no ID was ever set or after
        // clearUserData.
        return preferences.getString(KEY_LAST_USER_ID, null);
    }

    /**
     * Sets the user name which logged in last time.
     *
     * @param username last user's name
     */
    public void setLastUsername(String username) {
        SharedPreferences preferences = mContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_LAST_USERNAME, username);
        editor.apply();
    }

    /**
     * Gets last user name which logged in.
     *
     * @return last user name
     */
    public String getLastUsername() {
        SharedPreferences preferences = mContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // Unlike the other string getters, this defaults to "" rather than null when nothing is
        // stored.
        return preferences.getString(KEY_LAST_USERNAME, "");
    }

    /**
     * Sets the user password which logged in last time.
     *
     * @param password last user's password
     */
    public void setLastPassword(String password) {
        SharedPreferences preferences = mContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_LAST_PASSWORD, password);
        editor.apply();
    }

    /**
     * Gets last user password which logged in.
     *
     * @return last user password
     */
    public String getLastPassword() {
        SharedPreferences preferences = mContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        return preferences.getString(KEY_LAST_PASSWORD, null);
    }

    /**
     * Sets the user token which logged in last time.
     *
     * @param token last user's token
     */
    public void setLastToken(String token) {
        SharedPreferences preferences = mContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_LAST_TOKEN, token);
        editor.apply();
    }

    /**
     * Gets last user token which logged in.
     *
     * @return last user token
     */
    public String getLastToken() {
        SharedPreferences preferences = mContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        return preferences.getString(KEY_LAST_TOKEN, null);
    }

    /**
     * Gets last PlayNow user token which logged in.
     *
     * @return last PlayNow user token
     */
    public String getLastPlayNowToken() {
        SharedPreferences preferences = mContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        return preferences.getString(KEY_LAST_PLAYNOW_TOKEN, null);
    }

    /**
     * Sets last PlayNow user token which logged in.
     *
     * @param token last user token
     */
    public void setLastPlayNowToken(String token) {
        SharedPreferences preferences = mContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_LAST_PLAYNOW_TOKEN, token);
        editor.apply();
    }

    /**
     * Sets last PlayNow user ID which logged in.
     *
     * @param userId last PlayNow user ID
     */
    public void setLastPlayNowUserId(String userId) {
        SharedPreferences preferences = mContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_LAST_PLAYNOW_USER_ID, userId);
        editor.apply();
    }

    /**
     * Gets last PlayNow user ID which logged in.
     *
     * @return last PlayNow user ID
     */
    public String getLastPlayNowUserId() {
        SharedPreferences preferences = mContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        return preferences.getString(KEY_LAST_PLAYNOW_USER_ID, null);
    }

    /**
     * Sets whether last logged in user is a PlayNow user or not.
     *
     * @param isPlayNow true if user is a PlayNow user, false otherwise
     */
    public void setLastUserIsPlayNow(boolean isPlayNow) {
        SharedPreferences preferences = mContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_LAST_IS_PLAYNOW, isPlayNow);
        editor.apply();
    }

    /**
     * Determines whether last logged in user is a PlayNow user or not.
     *
     * @return true if user is a PlayNow user, false otherwise. Defaults to false.
     */
    public boolean isLastUserPlayNow() {
        SharedPreferences preferences = mContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        return preferences.getBoolean(KEY_LAST_IS_PLAYNOW, false);
    }

    /**
     * Sets whether last logged in user is bound to GarviTia or not.
     *
     * @param isBoundWithGarvitia true if user is bound to GarviTia, false otherwise
     */
    public void setLastUserIsBoundWithGarvitia(boolean isBoundWithGarvitia) {
        SharedPreferences preferences = mContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_LAST_IS_BOUND_WITH_GARVITIA, isBoundWithGarvitia);
        editor.apply();
    }

    /**
     * Determines whether last logged in user is bound to GarviTia or not.
     *
     * @return true if last logged in user is bound to GarviTia, false otherwise. Defaults to false.
     */
    public boolean isLastUserBoundWithGarvitia() {
        SharedPreferences preferences = mContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        return preferences.getBoolean(KEY_LAST_IS_BOUND_WITH_GARVITIA, false);
    }

    /**
     * Sets whether last logged in user is bound to Facebook or not.
     *
     * @param isBoundWithFacebook true if user is bound to Facebook, false otherwise
     */
    public void setLastUserIsBoundWithFacebook(boolean isBoundWithFacebook) {
        SharedPreferences preferences = mContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_LAST_IS_BOUND_WITH_FACEBOOK, isBoundWithFacebook);
        editor.apply();
    }

    /**
     * Determines whether last logged in user is bound to Facebook or not.
     *
     * @return true if last logged in user is bound to Facebook, false otherwise. Defaults to false.
     */
    public boolean isLastUserBoundWithFacebook() {
        SharedPreferences preferences = mContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        return preferences.getBoolean(KEY_LAST_IS_BOUND_WITH_FACEBOOK, false);
    }

    /**
     * Sets whether last logged in user is bound to Google or not.
     *
     * @param isBoundWithGoogle true if user is bound to Google, false otherwise
     */
    public void setLastUserIsBoundWithGoogle(boolean isBoundWithGoogle) {
        SharedPreferences preferences = mContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_LAST_IS_BOUND_WITH_GOOGLE, isBoundWithGoogle);
        editor.apply();
    }

    /**
     * Determines whether last logged in user is bound to Google or not.
     *
     * @return true if last logged in user is bound to Google, false otherwise. Defaults to false.
     */
    public boolean isLastUserBoundWithGoogle() {
        SharedPreferences preferences = mContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        return preferences.getBoolean(KEY_LAST_IS_BOUND_WITH_GOOGLE, false);
    }

    /**
     * Caches the last logged in Account.
     *
     * @param account user account
     */
    public void setLastAccount(Account account) {
        // Any getIsPlayNow value other than 0 takes the PlayNow branch. That branch leaves the
        // username and the regular token untouched, so values from an earlier regular login stay
        // stored.
        if (account.getIsPlayNow() == 0) {
            setLastUserIsPlayNow(false);
            setLastUsername(account.getUsername());
            // the password is not kept on the device: the token stands for it
            setLastPassword(null);
            setLastToken(account.getToken());
        } else {
            setLastUserIsPlayNow(true);
            setLastPlayNowToken(account.getToken());
            setLastPlayNowUserId(account.getId());
        }
        // The user ID is written for both kinds of account and is the one field isUserLoggedIn
        // checks. Each setter runs its own edit and apply, so the fields are stored one after
        // another rather than as one batch.
        setLastUserId(account.getId());
        // Only exactly 1 counts as bound. For example, 2 is stored as false and reads back as 0.
        setLastUserIsBoundWithGarvitia(account.getIsBoundToGarvitia() == 1);
        setLastUserIsBoundWithFacebook(account.getIsBoundToFacebook() == 1);
        setLastUserIsBoundWithGoogle(account.getIsBoundToGoogle() == 1);
    }

    /**
     * Gets last Account logged in.
     *
     * @return last account logged in. Returns null if no user is logged in.
     */
    public Account getLastAccount() {
        // For a PlayNow user the username is whatever a previous regular login stored, or "" if
        // there was none.
        if (isUserLoggedIn()) {
            Account account = new Account();
            account.setUsername(getLastUsername());
            // This is always null after setLastAccount, which clears the stored password.
            account.setPassword(getLastPassword());
            // The token comes from the key that matches the stored PlayNow flag. Because the flags
            // are stored as booleans, they come back only as 1 or 0.
            account.setToken(isLastUserPlayNow() ? getLastPlayNowToken() : getLastToken());
            account.setIsPlayNow(isLastUserPlayNow() ? 1 : 0);
            account.setId(getLastUserId());
            account.setIsBoundToGarvitia(isLastUserBoundWithGarvitia() ? 1 : 0);
            account.setIsBoundToFacebook(isLastUserBoundWithFacebook() ? 1 : 0);
            account.setIsBoundToGoogle(isLastUserBoundWithGoogle() ? 1 : 0);
            return account;
        } else {
            return null;
        }
    }

    /**
     * Determines if current state is there is a user currently logged in.
     *
     * @return true if user is logged in, false otherwise.
     */
    public boolean isUserLoggedIn() {
        // Logged in means only that a user ID is stored; the token and the other fields are not
        // checked.
        return (getLastUserId() != null);
    }

    /**
     * Removes user data from SharedPreferences, such as last user token, username, etc.
     */
    public void clearUserData() {
        SharedPreferences preferences = mContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = preferences.edit();
        // The PlayNow token and PlayNow user ID keys are not in this list, so they remain after
        // this call. The FCM token, push data and log flag are kept too.
        editor.remove(KEY_LAST_USER_ID);
        editor.remove(KEY_LAST_USERNAME);
        editor.remove(KEY_LAST_PASSWORD);
        editor.remove(KEY_LAST_TOKEN);
        editor.remove(KEY_LAST_IS_PLAYNOW);
        editor.remove(KEY_LAST_IS_BOUND_WITH_GARVITIA);
        editor.remove(KEY_LAST_IS_BOUND_WITH_FACEBOOK);
        editor.remove(KEY_LAST_IS_BOUND_WITH_GOOGLE);
        editor.apply();
    }

    /**
     * Caches the FCM token under its own key. clearUserData does not remove it, so it survives a
     * logout.
     */
    public void setFCMToken(String fcmToken) {
        SharedPreferences preferences = mContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_FCM_TOKEN, fcmToken);
        editor.apply();
    }

    /**
     * Returns null if no token was ever stored.
     */
    public String getFCMToken() {
        SharedPreferences preferences = mContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE
        );
        return preferences.getString(KEY_FCM_TOKEN, null);
    }

    /**
     * Caches the ads ID from the last push.
     *
     * @param adsId ads ID
     */
    public void setLastPushAdsId(String adsId) {
        SharedPreferences preferences = mContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_LAST_PUSH_ADS_ID, adsId);
        editor.apply();
    }

    /**
     * Gets last cached push ads ID.
     *
     * @return ads ID
     */
    public String getLastPushAdsId() {
        SharedPreferences preferences = mContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE
        );
        return preferences.getString(KEY_LAST_PUSH_ADS_ID, null);
    }

    /**
     * Caches the image URL from the last push.
     *
     * @param imageUrl image URL inside push
     */
    public void setLastPushImageUrl(String imageUrl) {
        SharedPreferences preferences = mContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_LAST_PUSH_IMAGE_URL, imageUrl);
        editor.apply();
    }

    /**
     * Gets cached push image URL.
     *
     * @return push image URL
     */
    public String getLastPushImageUrl() {
        SharedPreferences preferences = mContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE
        );
        return preferences.getString(KEY_LAST_PUSH_IMAGE_URL, null);
    }

    /**
     * Clears last push data.
     */
    public void clearLastPushData() {
        SharedPreferences preferences = mContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = preferences.edit();
        // Putting null removes the key, so both push getters return their null default afterwards.
        editor.putString(KEY_LAST_PUSH_IMAGE_URL, null);
        editor.putString(KEY_LAST_PUSH_ADS_ID, null);
        editor.apply();
    }
}
