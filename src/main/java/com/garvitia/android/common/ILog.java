/*
 * Writes debug and error lines to Android's log, turning a null message into the text "null"
 * through String.valueOf.
 */
package com.garvitia.android.common;

import android.util.Log;

/**
 * The SDK's log.
 */
public class ILog {
    public static void d(String aTag, String aMessage) {
        Log.d(aTag, String.valueOf(aMessage));
    }

    public static void e(String aTag, String aMessage) {
        Log.e(aTag, String.valueOf(aMessage));
    }
}
