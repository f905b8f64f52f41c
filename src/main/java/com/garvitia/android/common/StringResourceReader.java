/*
 * Static helpers that read per-app configuration values from string resources and the host
 * package's version info through an Activity passed in by the caller. Each call does its own
 * lookup, and nothing is cached between calls.
 */
package com.garvitia.android.common;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.garvitia.android.R;

public class StringResourceReader {

  private static final String TAG = "StringResourceReader";

  /**
   * Reads from the host app's resources, so every app using the SDK must define this string
   * resource or the lookup throws.
   */
  public static String getSdkKey(Activity aActivity) {
    return aActivity.getString(R.string.sdk_key);
  }

  public static String getGameId(Activity aActivity) {
    return aActivity.getString(R.string.game_id);
  }

  public static String getDeviceId() {
    return "";
  }

  public static String getDeviceModel() {
    return "";
  }

  public static String getDeviceBrand() {
    return "";
  }

  public static int getOSVersionCode() {
    return 0;
  }

  public static String getOSVersionName() {
    return "";
  }

  public static int getGameVersionCode(Activity aActivity) {
    int versionCode = -1;
    try {
      // Looks up the activity's own package with no extra flags; a failed lookup is logged, and
      // the method returns -1.
      PackageInfo pInfo = aActivity.getPackageManager().getPackageInfo(aActivity.getPackageName(), 0);
      versionCode = pInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      ILog.e(TAG, e.getMessage());
    }
    return versionCode;
  }

  public static String getGameVersionName(Activity aActivity) {
    // Stays null when the package lookup fails, so callers must handle a null version name.
    String versionName = null;
    try {
      PackageInfo pInfo = aActivity.getPackageManager().getPackageInfo(aActivity.getPackageName(), 0);
      versionName = pInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      ILog.e(TAG, e.getMessage());
    }
    return versionName;
  }

  public static String getGoogleWebClientId(Activity aActivity) {
    return aActivity.getString(R.string.google_web_client_id);
  }
}
