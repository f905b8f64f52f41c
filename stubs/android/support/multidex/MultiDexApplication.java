package android.support.multidex;

import android.app.Application;

/**
 * Replacement for the support library's MultiDexApplication (not served by Maven Central). The
 * hosts this project runs on load every class without secondary dex files, so this is a plain
 * Application.
 */
public class MultiDexApplication extends Application {
}
