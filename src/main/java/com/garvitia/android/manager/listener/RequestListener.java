package com.garvitia.android.manager.listener;

/**
 * Result of a request: Constants.ECSuccess, or ECError with the message to show.
 */
public interface RequestListener {
    /**
     * Same codes as LoginListener, for requests whose answer carries no account.
     */
    void onRequestComplete(int aErrorCode, String aMessage);
}
