package android.support.v4.content;

import android.content.Context;

/**
 * Replacement for the support library's ContextCompat (not served by Maven Central): only the
 * member this project calls, doing its work through the framework.
 */
public class ContextCompat {
    /**
     * Needs API 23, unlike the library's.
     */
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
