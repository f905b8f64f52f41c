package com.garvitia.android.controller.listener;

/**
 * Runs when a status popup is closed.
 */
public interface PopupViewListener {
    /**
     * Runs after the popup's view is already removed from the container.
     */
    void onCallback();
}
