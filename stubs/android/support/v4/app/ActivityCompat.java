package android.support.v4.app;

import android.app.Activity;
import android.content.Context;

/**
 * Replacement for the support library's ActivityCompat (not served by Maven Central): only the
 * members this project calls, each doing its work through the framework.
 */
public class ActivityCompat {
    /**
     * Both need API 23, unlike the library's.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
