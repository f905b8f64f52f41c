package org.yytx.KWUI;

import android.app.Activity;
import android.util.Log;

/**
 * Plain stand-in for the engine's KWUI helper library, which is not available here: it only
 * records the activity it was given and logs the lifecycle calls.
 */
public class KWUIHelper {
    private static final String TAG = "KWUIHelper";
    private static Activity sActivity;

    public static void init(Activity activity) {
        sActivity = activity;
        Log.i(TAG, "init " + activity);
    }

    public static void onResume() {
        Log.i(TAG, "onResume " + sActivity);
    }

    public static void onPause() {
        Log.i(TAG, "onPause " + sActivity);
    }
}
