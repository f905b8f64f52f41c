package com.garvitia.android.manager.listener;

import com.garvitia.android.model.Account;

/**
 * Result of a request that answers with an account: Constants.ECSuccess with the account, or
 * ECError with the message to show.
 */
public interface LoginListener {
    /**
     * A successful registration reports 1 here, as the tests check.
     */
    void onLoginComplete(int aErrorCode, String aMessage, Account aAccount);
}
