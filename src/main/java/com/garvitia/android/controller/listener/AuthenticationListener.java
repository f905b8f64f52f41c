package com.garvitia.android.controller.listener;

import com.garvitia.android.model.Account;

/**
 * Told how a login screen ended: Constants.ECSuccess with the account, or ECCancel with null when
 * the user closed it.
 */
public interface AuthenticationListener {
    /**
     * Check aResultCode before using aAccount, which can be null.
     */
    void onAuthenticated(int aResultCode, Account aAccount);
}
